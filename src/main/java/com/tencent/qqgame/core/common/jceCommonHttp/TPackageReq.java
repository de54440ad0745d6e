/*
 * Writes and reads a request package: nine header fields at tags 0 to 8, then at tag 9 a list of
 * command entries, each a struct of a short command at tag 0 and a byte array at tag 1. The writer
 * frames the list with head type 9 and each entry with head types 10 and 11, which are the types
 * the reader checks for. The reader decodes into locals and prints any failure rather than
 * rethrowing it.
 */
package com.tencent.qqgame.core.common.jceCommonHttp;

import com.qq.taf.jce.JceDecodeException;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TPackageReq {
    public static void readTPackageReq(byte[] sBuffer) {
        try {
            JceInputStream jis = new JceInputStream(sBuffer);
            int nProtocolVer_9 = jis.readShort(0, true);
            int iHallVer_10 = jis.readInt(1, true);
            byte nSourceType_11 = jis.readByte(2, true);
            String sLocaleInfo_12 = jis.readString(3, true);
            String sUin_13 = jis.readString(4, true);
            String sTicket_14 = jis.readString(5, true);
            String sMachineCode_15 = jis.readString(6, true);
            int iResultID_16 = jis.readInt(7, true);
            int eEncryptType_17 = jis.readInt(8, true);
            {
                int iSize_19 = 0;
                short[] vCmdBody_nCmd = null;
                byte[][] vCmdBody_vecBody = null;
                // Tag 9 is required, and its head type must be 9, the list type that
                // writeTPackageReq writes.
                if (jis.skipToTag(9)) {
                    int[] iResultBuf_19 = new int[2];
                    jis.readHead(iResultBuf_19);
                    switch (iResultBuf_19[0]) {
                        case 9: {
                            // The element count sits at tag 0 inside the list; a negative count,
                            // or one above the buffer length such as 5000 in a 200-byte buffer, is
                            // rejected before the arrays are allocated.
                            iSize_19 = jis.readInt(0, true);
                            if (iSize_19 < 0 || iSize_19 > sBuffer.length) {
                                throw new JceDecodeException(
                                        "iSize_14 invalid: " + iSize_19);
                            }
                            vCmdBody_nCmd = new short[iSize_19];
                            vCmdBody_vecBody = new byte[iSize_19][];
                            {
                                for (int i_19 = 0; i_19 < iSize_19; i_19++) {
                                    try {
                                        int nCmd_21 = 0;
                                        byte[] vecBody_21 = null;
                                        if (jis.skipToTag(0)) {
                                            int[] iResultBuf_21 = new int[2];
                                            jis.readHead(iResultBuf_21);
                                            switch (iResultBuf_21[0]) {
                                                case 10: {
                                                    nCmd_21 = jis.readShort(0, true);
                                                    vecBody_21 = jis.readByteArray(1, true);
                                                    // Moves the stream past any fields after tag 1 and
                                                    // the entry's closing head, so the next loop pass
                                                    // starts at the following entry.
                                                    jis.skipToStructEnd();
                                                    break;
                                                }
                                                default:
                                                    throw new JceDecodeException("type mismatch.");
                                            }
                                        } else {
                                            throw new JceDecodeException("isRequire_14 field not exist.");
                                        }
                                        // The short was widened to int in nCmd_21 and is narrowed
                                        // back here, so its value is unchanged.
                                        vCmdBody_nCmd[i_19] = (short) nCmd_21;
                                        vCmdBody_vecBody[i_19] = vecBody_21;
                                    } catch (Exception e) {
                                        throw new Exception(" read msg decode error ");
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            throw new JceDecodeException("type mismatch.");
                        }
                    }
                } else {
                    throw new JceDecodeException("isRequire_13 field not exist...");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeTPackageReq(JceOutputStream jos, short nProtocolVer,
            int iHallVer, byte nSourceType, String sLocaleInfo,
            String sUin, String sTicket, String sMachineCode,
            int iResultID, int eEncryptType, short[] vCmdBody_nCmd,
            byte[][] vCmdBody_vecBody) {
        try {
            jos.write(nProtocolVer, 0);
            jos.write(iHallVer, 1);
            jos.write(nSourceType, 2);
            jos.write(sLocaleInfo, 3);
            jos.write(sUin, 4);
            jos.write(sTicket, 5);
            jos.write(sMachineCode, 6);
            jos.write(iResultID, 7);
            jos.write(eEncryptType, 8);
            {
                int iSize_16 = 0;
                {
                    // A null command array writes an empty list with count 0, and the body array
                    // is then never read.
                    if (vCmdBody_nCmd == null) {
                        iSize_16 = 0;
                    } else {
                        iSize_16 = vCmdBody_nCmd.length;
                    }
                }
                jos.writeHead((byte) 9, 9);
                {
                    jos.write(iSize_16, 0);
                    // vCmdBody_vecBody must have at least iSize_16 entries; a shorter one throws
                    // out of the loop, the catch prints it, and jos keeps whatever was already
                    // written.
                    for (int i_16 = 0; i_16 < iSize_16; i_16++) {
                        // Each entry is framed by head type 10 before and type 11 after, the
                        // struct start and end that the reader expects.
                        jos.writeHead((byte) 10, 0);
                        jos.write(vCmdBody_nCmd[i_16], 0);
                        jos.write(vCmdBody_vecBody[i_16], 1);
                        jos.writeHead((byte) 11, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
