/*
 * Encodes and decodes a start response in the JCE tagged binary format, and keeps the decoded
 * values in flat public fields. The fields hold a start-info struct, a command/timestamp list
 * stored as two parallel arrays, a proxy server list stored as eleven parallel arrays, an access
 * type and a UUID. The static writer takes every value as an argument and emits them in tag order.
 * The instance reader parses a buffer into this object's fields, passes them all to
 * EventHandler.executeReadTBodyStartResp and returns this object.
 */
package com.tencent.qqgame.jce.MiniGameHallProto;

import com.qq.taf.jce.JceDecodeException;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TBodyStartResp {

    public TBodyStartResp() {
    }





    /* TStartInfo 开始 */
    public int tStartInfo_iMinVersion = 0;                                      //最低版本
    public int tStartInfo_iMaxVersion = 0;                                      //最高版本
    public String tStartInfo_sMgHallDownUrl = "";                               //大厅Ｗａｐ下载地址
    public String tStartInfo_sHallVisitUrl = "";                                //大厅Ｗａｐ访问地址
    public String tStartInfo_sResBaseUrl = "";                                  //资源下载基地址
    public String tStartInfo_sInnerImageUrl = "";                               //系统图片下载地址
    public String tStartInfo_sUserProfileUrl = "";                              //用户头像下载地址
    public String tStartInfo_sHelpUrl = "";                                     //帮助地址
    public String tStartInfo_sSaverUrl = "";                                    //切换到省流量地址
    public int tStartInfo_iPkgSize = 0;                                         //手机游戏切包策略
    /* TStartInfo 结束 */

    /* vecCmdTimeStampInfo 开始 */

    /* TCmdTimeStampInfo 开始 */
    public short[] vecCmdTimeStampInfo_nCmd = null;                          //命令字标示
    /**
     * Parallel to vecCmdTimeStampInfo_nCmd: index i of both arrays is one command/timestamp
     * record. The reader always allocates both arrays with the same length.
     */
    public int[] vecCmdTimeStampInfo_iTimeStamp = null;                          //时间戳

    /* TCmdTimeStampInfo 结束 */

    /* vecCmdTimeStampInfo 结束 */

    /* vecMProxyInfo 开始 */

    /* TMProxy 开始 */
    public short[] vecMProxyInfo_nSvrID = null;                                  //ＡＡⅡ服务器ＩＤ
    /**
     * These eleven arrays are parallel, and index i across all of them is one proxy record. The
     * writer takes the record count from vecMProxyInfo_nSvrID alone, so every other array must be
     * at least that long.
     */
    public String[] vecMProxyInfo_sSvrIP = null;                                 //ＡＡⅡ服务器ＩＰ
    public short[] vecMProxyInfo_nSvrPort = null;                                //ＡＡⅡ服务器端口
    public String[] vecMProxyInfo_sCDMAIP = null;                                //ＣＤＭＡ服务器ＩＰ
    public short[] vecMProxyInfo_nCDMAPort = null;                               //ＣＤＭＡ服务器端口
    public int[] vecMProxyInfo_iOnlineNum = null;                                //ＡＡⅡ服务器在线人数
    public byte[] vecMProxyInfo_cNetFlag = null;                                 //服务器是否联通　０:ＣＤＭＡ　１:ＷＩＦＩ
    public String[] vecMProxyInfo_sSvrName = null;                               //ＡＡⅡ服务器名称
    public int[] vecMProxyInfo_iSupportedType = null;                            //ＡＡⅡ服务器ＩＤ　位标示
    public int[] vecMProxyInfo_iExtendFlag = null;                               //AAⅡ服务器扩展字段
    public int[] vecMProxyInfo_iMaxOnlineNum = null;                             //局域网最大人数

    /* TMProxy 结束 */

    /* vecMProxyInfo 结束 */

    public int iAccessType = 0;                                       //未知类型的处理方式 0:老大厅 1:新大厅
    /**
     * Top-level tag 4, read after both lists and required by the reader.
     */
    public String sUUID = "";

    /**
     * Writes top-level tags 0 to 4 in order: a struct, two lists (head type 9), an int and a
     * string. Any exception, such as a parallel array shorter than its count array, is caught and
     * printed, which leaves whatever was already written in jceOS.
     */
    public static void writeTBodyStartResp(JceOutputStream jceOS, int TStartInfo_iMinVersion, int TStartInfo_iMaxVersion, String TStartInfo_sMgHallDownUrl, String TStartInfo_sHallVisitUrl, String TStartInfo_sResBaseUrl, String TStartInfo_sInnerImageUrl, String TStartInfo_sUserProfileUrl, String TStartInfo_sHelpUrl, String TStartInfo_sSaverUrl, int TStartInfo_iPkgSize, short[] vecCmdTimeStampInfo_nCmd, int[] vecCmdTimeStampInfo_iTimeStamp, short[] vecMProxyInfo_nSvrID, String[] vecMProxyInfo_sSvrIP, short[] vecMProxyInfo_nSvrPort, String[] vecMProxyInfo_sCDMAIP, short[] vecMProxyInfo_nCDMAPort, int[] vecMProxyInfo_iOnlineNum, byte[] vecMProxyInfo_cNetFlag, String[] vecMProxyInfo_sSvrName, int[] vecMProxyInfo_iSupportedType, int[] vecMProxyInfo_iExtendFlag, int[] vecMProxyInfo_iMaxOnlineNum, int iAccessType, String sUUID) {
        try {
            // A head of type 10 opens a struct at tag 0. Fields 0 to 9 go inside it, and the type
            // 11 head after tag 9 closes it.
            jceOS.writeHead((byte) 10, 0);


            jceOS.write(TStartInfo_iMinVersion, 0);

            jceOS.write(TStartInfo_iMaxVersion, 1);

            jceOS.write(TStartInfo_sMgHallDownUrl, 2);

            jceOS.write(TStartInfo_sHallVisitUrl, 3);

            jceOS.write(TStartInfo_sResBaseUrl, 4);

            jceOS.write(TStartInfo_sInnerImageUrl, 5);

            jceOS.write(TStartInfo_sUserProfileUrl, 6);

            jceOS.write(TStartInfo_sHelpUrl, 7);

            jceOS.write(TStartInfo_sSaverUrl, 8);

            jceOS.write(TStartInfo_iPkgSize, 9);
            jceOS.writeHead((byte) 11, 0);

            // The list length comes only from vecCmdTimeStampInfo_nCmd, and null is written as an
            // empty list. For example, an nCmd of length 3 writes count 3 and then three element
            // structs.
            int iSize_84;
            if (vecCmdTimeStampInfo_nCmd == null) {
                iSize_84 = 0;
            } else {
                iSize_84 = vecCmdTimeStampInfo_nCmd.length;
            }

            // The list layout is a type 9 head at tag 1, then the element count as an int at tag
            // 0, then that many element structs.
            jceOS.writeHead((byte) 9, 1);
            jceOS.write(iSize_84, 0);

            for (int i = 0; i < iSize_84; i++) {
                // Each element is its own struct, so its tags restart at 0 for the command and 1
                // for the timestamp.
                jceOS.writeHead((byte) 10, 0);


                jceOS.write(vecCmdTimeStampInfo_nCmd[i], 0);

                jceOS.write(vecCmdTimeStampInfo_iTimeStamp[i], 1);
                jceOS.writeHead((byte) 11, 0);
            }

            // Same count rule as the command list: null vecMProxyInfo_nSvrID gives an empty list
            // at tag 2.
            int iSize_88;
            if (vecMProxyInfo_nSvrID == null) {
                iSize_88 = 0;
            } else {
                iSize_88 = vecMProxyInfo_nSvrID.length;
            }

            jceOS.writeHead((byte) 9, 2);
            jceOS.write(iSize_88, 0);

            for (int i = 0; i < iSize_88; i++) {
                jceOS.writeHead((byte) 10, 0);


                jceOS.write(vecMProxyInfo_nSvrID[i], 0);

                jceOS.write(vecMProxyInfo_sSvrIP[i], 1);

                jceOS.write(vecMProxyInfo_nSvrPort[i], 2);

                jceOS.write(vecMProxyInfo_sCDMAIP[i], 3);

                jceOS.write(vecMProxyInfo_nCDMAPort[i], 4);

                jceOS.write(vecMProxyInfo_iOnlineNum[i], 5);

                jceOS.write(vecMProxyInfo_cNetFlag[i], 6);

                jceOS.write(vecMProxyInfo_sSvrName[i], 7);

                jceOS.write(vecMProxyInfo_iSupportedType[i], 8);

                jceOS.write(vecMProxyInfo_iExtendFlag[i], 9);

                // Tag 10 is always written here, although the reader accepts records without it.
                jceOS.write(vecMProxyInfo_iMaxOnlineNum[i], 10);
                jceOS.writeHead((byte) 11, 0);
            }

            // Tags 3 and 4 sit at the top level, after the struct and list that precede them.
            jceOS.write(iAccessType, 3);

            jceOS.write(sUUID, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are overwritten in stream order. If a decode exception is thrown partway, the earlier
     * fields keep their new values, the later ones keep their old values, and the handler call at
     * the end is skipped.
     */
    public TBodyStartResp readTBodyStartResp(byte[] jceBuffer, EventHandler event) throws Exception {
        JceInputStream jceIS = new JceInputStream(jceBuffer);
        // Tag 0 must exist and carry a struct head, whose type readHead places in vInt[0].
        // Otherwise decoding stops with a JceDecodeException.
        if (jceIS.skipToTag(0)) {
            int[] vInt = new int[2];
            jceIS.readHead(vInt);
            if (vInt[0] != 10) {
                throw new JceDecodeException("type mismatch.");
            }
            tStartInfo_iMinVersion = jceIS.readInt(0, true);

            tStartInfo_iMaxVersion = jceIS.readInt(1, true);

            tStartInfo_sMgHallDownUrl = jceIS.readString(2, true);

            tStartInfo_sHallVisitUrl = jceIS.readString(3, true);

            tStartInfo_sResBaseUrl = jceIS.readString(4, true);

            tStartInfo_sInnerImageUrl = jceIS.readString(5, true);

            tStartInfo_sUserProfileUrl = jceIS.readString(6, true);

            tStartInfo_sHelpUrl = jceIS.readString(7, true);

            tStartInfo_sSaverUrl = jceIS.readString(8, true);

            tStartInfo_iPkgSize = jceIS.readInt(9, true);

            // Skips any fields left in the struct up to its end marker, so the stream is
            // positioned after the struct before tag 1 is sought.
            jceIS.skipToStructEnd();
        } else {
            throw new JceDecodeException("isRequire_72 field not exist.");
        }

        if (jceIS.skipToTag(1)) {
            int[] vInt = new int[2];
            int iSize_84 = 0;
            jceIS.readHead(vInt);

            // Only a list head (type 9) is accepted for tag 1. Any other type throws.
            switch (vInt[0]) {
                case 9: {
                    iSize_84 = jceIS.readInt(0, true);

                    // Each element takes at least one byte, so a count above the buffer length
                    // cannot be valid. For example, a 20-byte buffer rejects a count of 50 before
                    // any array is allocated.
                    if (iSize_84 < 0 || iSize_84 > jceBuffer.length) {
                        throw new JceDecodeException("iSize_84 invalid: " + iSize_84);
                    }

                    // Fresh arrays replace any held earlier, so old records never mix with new
                    // ones.
                    vecCmdTimeStampInfo_nCmd = new short[iSize_84];
                    vecCmdTimeStampInfo_iTimeStamp = new int[iSize_84];

                    for (int i = 0; i < iSize_84; i++) {
                        // Each element is expected as a struct head at tag 0 and is then read
                        // field by field.
                        if (jceIS.skipToTag(0)) {
                            int[] vObj = new int[2];
                            jceIS.readHead(vObj);
                            if (vObj[0] != 10) {
                                throw new JceDecodeException("type mismatch.");
                            }
                            vecCmdTimeStampInfo_nCmd[i] = jceIS.readShort(0, true);

                            vecCmdTimeStampInfo_iTimeStamp[i] = jceIS.readInt(1, true);

                            // Moves past any extra fields in this element so the next element's
                            // head is read next.
                            jceIS.skipToStructEnd();
                        } else {
                            throw new JceDecodeException("isRequire_84 field not exist.");
                        }
                    }
                    break;
                }

                default: {
                    throw new JceDecodeException("type mismatch.");
                }
            }
        } else {
            throw new JceDecodeException("isRequire_83 field not exist...");
        }

        if (jceIS.skipToTag(2)) {
            int[] vInt = new int[2];
            int iSize_88 = 0;
            jceIS.readHead(vInt);

            switch (vInt[0]) {
                case 9: {
                    iSize_88 = jceIS.readInt(0, true);

                    // Same bound as the command list: a negative count or one larger than the
                    // buffer is rejected.
                    if (iSize_88 < 0 || iSize_88 > jceBuffer.length) {
                        throw new JceDecodeException("iSize_88 invalid: " + iSize_88);
                    }

                    // All eleven arrays get the same length, which keeps index i aligned across
                    // them for one proxy record.
                    vecMProxyInfo_nSvrID = new short[iSize_88];
                    vecMProxyInfo_sSvrIP = new String[iSize_88];
                    vecMProxyInfo_nSvrPort = new short[iSize_88];
                    vecMProxyInfo_sCDMAIP = new String[iSize_88];
                    vecMProxyInfo_nCDMAPort = new short[iSize_88];
                    vecMProxyInfo_iOnlineNum = new int[iSize_88];
                    vecMProxyInfo_cNetFlag = new byte[iSize_88];
                    vecMProxyInfo_sSvrName = new String[iSize_88];
                    vecMProxyInfo_iSupportedType = new int[iSize_88];
                    vecMProxyInfo_iExtendFlag = new int[iSize_88];
                    vecMProxyInfo_iMaxOnlineNum = new int[iSize_88];

                    for (int i = 0; i < iSize_88; i++) {
                        if (jceIS.skipToTag(0)) {
                            int[] vObj = new int[2];
                            jceIS.readHead(vObj);
                            if (vObj[0] != 10) {
                                throw new JceDecodeException("type mismatch.");
                            }
                            vecMProxyInfo_nSvrID[i] = jceIS.readShort(0, true);

                            vecMProxyInfo_sSvrIP[i] = jceIS.readString(1, true);

                            vecMProxyInfo_nSvrPort[i] = jceIS.readShort(2, true);

                            vecMProxyInfo_sCDMAIP[i] = jceIS.readString(3, true);

                            vecMProxyInfo_nCDMAPort[i] = jceIS.readShort(4, true);

                            vecMProxyInfo_iOnlineNum[i] = jceIS.readInt(5, true);

                            vecMProxyInfo_cNetFlag[i] = jceIS.readByte(6, true);

                            vecMProxyInfo_sSvrName[i] = jceIS.readString(7, true);

                            vecMProxyInfo_iSupportedType[i] = jceIS.readInt(8, true);

                            vecMProxyInfo_iExtendFlag[i] = jceIS.readInt(9, true);

                            // This is the only record field read as optional (false), so records
                            // without tag 10 still decode. The other ten fields are required.
                            vecMProxyInfo_iMaxOnlineNum[i] = jceIS.readInt(10, false);

                            // Without this skip, extra fields in one record would be mistaken for
                            // the next record's head.
                            jceIS.skipToStructEnd();
                        } else {
                            throw new JceDecodeException("isRequire_88 field not exist.");
                        }
                    }
                    break;
                }

                default: {
                    throw new JceDecodeException("type mismatch.");
                }
            }
        } else {
            throw new JceDecodeException("isRequire_87 field not exist...");
        }
        // These are read as required top-level tags after the proxy list. Their absence throws.
        iAccessType = jceIS.readInt(3, true);
        sUUID = jceIS.readString(4, true);

        // Runs only after every tag has decoded without exception. It hands over the arrays held
        // in the fields, not separate copies made here.
        EventHandler.executeReadTBodyStartResp(tStartInfo_iMinVersion, tStartInfo_iMaxVersion, tStartInfo_sMgHallDownUrl, tStartInfo_sHallVisitUrl, tStartInfo_sResBaseUrl, tStartInfo_sInnerImageUrl, tStartInfo_sUserProfileUrl, tStartInfo_sHelpUrl, tStartInfo_sSaverUrl, tStartInfo_iPkgSize, vecCmdTimeStampInfo_nCmd, vecCmdTimeStampInfo_iTimeStamp, vecMProxyInfo_nSvrID, vecMProxyInfo_sSvrIP, vecMProxyInfo_nSvrPort, vecMProxyInfo_sCDMAIP, vecMProxyInfo_nCDMAPort, vecMProxyInfo_iOnlineNum, vecMProxyInfo_cNetFlag, vecMProxyInfo_sSvrName, vecMProxyInfo_iSupportedType, vecMProxyInfo_iExtendFlag, vecMProxyInfo_iMaxOnlineNum, iAccessType, sUUID);
        return this;
    }

    /**
     * Command id for the start exchange. Nothing in this class reads it.
     */
    public static final short CMDID_START2 = 0x000B;  //请求开始
}
