package com.tencent.qqgame.core.common.jceCommonHttp;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TCmdBodyResp {
    public short nCmd = 0;
    public int iResultID = 0;
    /**
     * Declared as Object, but readTCmdBodyResp stores a byte[] here.
     */
    public Object vecBody = null;

    public TCmdBodyResp() {
    }

    public static void writeTCmdBodyResp(JceOutputStream jos, short nCmd,
            int iResultID, byte[] vecBody) {
        try {
            jos.write(nCmd, 0);
            jos.write(iResultID, 1);
            jos.write(vecBody, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If decoding fails partway, the fields read so far hold new values and the rest keep their
     * old ones, and the exception reaches the caller.
     */
    public void readTCmdBodyResp(byte[] sBuffer) throws Exception {
        try {
            JceInputStream jis = new JceInputStream(sBuffer);
            this.nCmd = jis.readShort(0, true);
            this.iResultID = jis.readInt(1, true);
            this.vecBody = jis.readByteArray(2, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
