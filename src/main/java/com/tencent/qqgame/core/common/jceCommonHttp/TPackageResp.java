/*
 * Holds a decoded response package and converts it to and from bytes: three header fields at tags
 * 0 to 2, then at tag 3 a list of command entries, each a struct of a short command, an int result
 * and a byte array. writeTPackageResp is static and takes the values as arguments, while
 * readTPackageResp fills this object's fields. The three vCmdBody arrays are parallel, with index
 * i in each belonging to the same entry.
 */
package com.tencent.qqgame.core.common.jceCommonHttp;

import com.qq.taf.jce.JceDecodeException;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TPackageResp {
    public short nProtocolVer = 0;
    public int iHallVer = 0;
    public int iResultID = 0;
    /**
     * Parallel per-entry arrays, null until a read passes the count check; an empty list gives
     * zero-length arrays.
     */
    public short[] vCmdBody_nCmd = null;
    public int[] vCmdBody_iResultID = null;
    public byte[][] vCmdBody_vecBody = null;

    public TPackageResp() {
    }

    /**
     * Writes the list at tag 3 with head type 9 and each entry between head types 10 and 11; the
     * entry count comes from vCmdBody_nCmd, with null meaning zero, and the other two arrays must
     * be at least that long or the loop throws, the catch prints it, and the output is left partly
     * written.
     */
    public
    static
    void
    writeTPackageResp(JceOutputStream jos
    ,
    short nProtocolVer
    ,
    int iHallVer
    ,
    int iResultID
    ,
    short[] vCmdBody_nCmd
    ,
    int[] vCmdBody_iResultID
    ,
    byte[][] vCmdBody_vecBody)
    {
        try
        {
            jos.write(nProtocolVer , 0);
            jos.write(iHallVer , 1);
            jos.write(iResultID , 2);
            {
                int iSize_26 = 0;
                {
                    if(vCmdBody_nCmd == null)
                    {
                        iSize_26 = 0;
                    }
                    else
                    {
                        iSize_26 = vCmdBody_nCmd.length;
                    }
                }
                jos.writeHead((byte)9, 3);
                {
                    jos.write(iSize_26, 0);
                    for(int i_26 = 0; i_26 < iSize_26; i_26++)
                    {
                        jos.writeHead((byte)10, 0);
                        jos.write(vCmdBody_nCmd[i_26], 0);
                        jos.write(vCmdBody_iResultID[i_26], 1);
                        jos.write(vCmdBody_vecBody[i_26], 2);
                        jos.writeHead((byte)11, 0);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Unlike the request reader, this method catches nothing, so any decode error reaches the
     * caller and fields already assigned keep their new values; for example, a bad third entry
     * leaves the header set and the arrays allocated with only entries 0 and 1 filled.
     */
    public void readTPackageResp(byte[] sBuffer) throws Exception
    {
        JceInputStream jis = new JceInputStream(sBuffer);
        this.nProtocolVer = jis.readShort(0,  true);
        this.iHallVer = jis.readInt(1,  true);
        this.iResultID = jis.readInt(2,  true);
        {
            int iSize_26 = 0;
            if(jis.skipToTag(3))
            {
                int[] iResultBuf_26 = new int[2];
                jis.readHead(iResultBuf_26);
                switch(iResultBuf_26[0])
                {
                    case 9:
                    {
                        iSize_26 = jis.readInt(0, true);
                        // Rejects a negative count, or one larger than the buffer length, before
                        // the three arrays are allocated.
                        if(iSize_26 < 0 || iSize_26 > sBuffer.length)
                        {
                            throw new JceDecodeException("iSize_26 invalid: " + iSize_26);
                        }
                        this.vCmdBody_nCmd = new short[iSize_26];
                        this.vCmdBody_iResultID = new int[iSize_26];
                        this.vCmdBody_vecBody = new byte[iSize_26][];
                        {
                            for(int i_26 = 0; i_26 < iSize_26; i_26++)
                            {
                                int nCmd_28 = 0;
                                int iResultID_28 = 0;
                                byte[] vecBody_30 = null;
                                if(jis.skipToTag(0))
                                {
                                    int[] iResultBuf_28 = new int[2];
                                    jis.readHead(iResultBuf_28);
                                    // Each entry must open with head type 10; skipToStructEnd then
                                    // moves past anything after tag 2, so the next pass starts at
                                    // the next entry.
                                    switch(iResultBuf_28[0])
                                    {
                                        case 10:
                                        {
                                            nCmd_28 = jis.readShort(0, true);
                                            iResultID_28 = jis.readInt(1, true);
                                            vecBody_30 = jis.readByteArray(2, true);
                                            jis.skipToStructEnd();
                                            break;
                                        }
                                        default:
                                        {
                                            throw new JceDecodeException("type mismatch.");
                                        }
                                    }
                                }
                                else
                                {
                                    throw new JceDecodeException("isRequire_26 field not exist.");
                                }
                                this.vCmdBody_nCmd[i_26] = (short) nCmd_28;
                                this.vCmdBody_iResultID[i_26] = iResultID_28;
                                this.vCmdBody_vecBody[i_26] = vecBody_30;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        throw new JceDecodeException("type mismatch.");
                    }
                }
            }
            else
            {
                throw new JceDecodeException("isRequire_25 field not exist...");
            }
        }
    }
}
