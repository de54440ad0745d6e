/*
 * Encodes and decodes a command body as a short command at tag 0 followed by a byte array at tag
 * 1; both methods print a failure instead of passing it to the caller.
 */
package com.tencent.qqgame.core.common.jceCommonHttp;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TCmdBodyReq {
    public static void readTCmdBodyReq(byte[] sBuffer) {
        try {
            JceInputStream jis = new JceInputStream(sBuffer);
            jis.readShort(0, true);
            jis.readByteArray(1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeTCmdBodyReq(JceOutputStream jos, short nCmd,
            byte[] vecBody) {
        try {
            jos.write(nCmd, 0);
            jos.write(vecBody, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
