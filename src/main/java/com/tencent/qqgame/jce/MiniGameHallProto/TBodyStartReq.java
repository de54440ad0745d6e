/*
 * Encodes and decodes the start request, whose field layout is described on writeTBodyStartReq.
 * The reader walks the same tags and requires every one. It passes the decoded values to
 * EventHandler.executeReadTBodyStartReq without checking the handle argument. Any decoding error
 * is printed and swallowed, and the handler is then not called.
 */
package com.tencent.qqgame.jce.MiniGameHallProto;

import com.qq.taf.jce.JceDecodeException;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TBodyStartReq {

	/**
	 * Writes tag 0 as a list of structs, each with a command as a short at tag 0 and its time stamp
	 * as an int at tag 1. Tag 1 is a struct holding iApnType, sNetworkName and sApnName at tags 0
	 * to 2. iMProxyType goes at tag 2 and iExtendFlag at tag 3. readTBodyStartReq reads them back
	 * in this order. vecTimeStamp must be at least as long as vecCmd.
	 */
	public static void writeTBodyStartReq(JceOutputStream JosBody,
			short[] vecCmd, int[] vecTimeStamp, int iApnType, String sNetworkName,
			String sApnName, int iMProxyType, int iExtendFlag) {
		try {
			// 1，

			int iSize = 0;
			// A null vecCmd writes an empty list, and vecTimeStamp is then not read.
			if (vecCmd == null) {
				iSize = 0;
			} else {
				iSize = vecCmd.length;
			}
			// 9: 列表, 10: 结构开始, 11: 结构结束
			JosBody.writeHead((byte) 9, 0);
			JosBody.write(iSize, 0);

			for (int idx = 0; idx < iSize; ++idx) {

				JosBody.writeHead((byte) 10, 0);
				JosBody.write(vecCmd[idx], 0);
				JosBody.write(vecTimeStamp[idx], 1);
				JosBody.writeHead((byte) 11, 0);

			}
			// 3
			JosBody.writeHead((byte) 10, 1);
			JosBody.write(iApnType, 0);
			JosBody.write(sNetworkName, 1);
			JosBody.write(sApnName, 2);
			// Closes the struct opened at tag 1 before the top-level tags 2 and 3 follow.
			JosBody.writeHead((byte) 11, 0);
			// 4,
			JosBody.write(iMProxyType, 2);

			// 5,
			JosBody.write(iExtendFlag, 3);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void readTBodyStartReq(byte[] TSMobileBody, EventHandler handle) {

		short[] argvecCmd = null;
		int[] argvecTimeStamp = null;
		int argiApnType;
		String argsNetworkName;
		String argsApnName;
		int argiMProxyType;
		int argiExtendFlag;

		String sMsg_62 = " read msg decode error ";
		try {
			boolean bSkip_62;

			JceInputStream JisTemp = new JceInputStream(TSMobileBody);
			// 1
			int MsgTag_61 = 0;
			bSkip_62 = JisTemp.skipToTag(MsgTag_61);
			boolean isRequire_62 = true;
			if (bSkip_62) {
				int[] tags_62 = new int[2];
				JisTemp.readHead(tags_62);
				switch (tags_62[0]) {
				case 9: {

					int iSize_62 = JisTemp.readInt(0, true);
					// Each element needs at least one byte, so a count above the body length is
					// rejected before the arrays are allocated; a 10-byte body that claims 50
					// commands fails here.
					if (iSize_62 < 0 || iSize_62 > TSMobileBody.length) {
						throw new JceDecodeException("iSize_62 invalid: "
								+ iSize_62);
					}

					argvecCmd = new short[iSize_62];
					argvecTimeStamp = new int[iSize_62];

					for (int idx = 0; idx < iSize_62; ++idx) {

						try {

							// Each element is a struct written at tag 0, so its head is sought at
							// tag 0 and must be type 10.
							bSkip_62 = JisTemp.skipToTag(0);
							isRequire_62 = true;
							if (bSkip_62) {
								int[] tags_63_0 = new int[2];
								JisTemp.readHead(tags_63_0);
								if (tags_63_0[0] != 10) {
									throw new JceDecodeException(
											"type mismatch.");
								}
								argvecCmd[idx] = JisTemp.readShort(0, true);

								argvecTimeStamp[idx] = JisTemp.readInt(1,
										true);

								// Skips any extra fields so the next element's head lines up.
								JisTemp.skipToStructEnd();
							} else {
								if (isRequire_62) {
									throw new JceDecodeException(
											"isRequire_62 field not exist.");
								}
							}
						} catch (Exception e) {

							// Any element failure becomes one generic message, which the outer
							// catch prints.
							throw new Exception(sMsg_62);
						}
					}
				}
					break;

				default:
					throw new JceDecodeException("type mismatch.");
				}
			} else {
				if (isRequire_62) {
					throw new JceDecodeException(
							"isRequire_61 field not exist...");
				}
			}

			// end 1

			// 3
			try {
				boolean isRequire_65 = true;
				int MsgTag_65 = 1;
				// Tag 1 must hold a struct of APN type, network name and APN name; with
				// isRequire_65 true, its absence throws.
				bSkip_62 = JisTemp.skipToTag(MsgTag_65);

				if (bSkip_62) {
					int[] tags_65 = new int[2];
					JisTemp.readHead(tags_65);
					if (tags_65[0] != 10) {

						throw new JceDecodeException("type mismatch.");
					}
					argiApnType = JisTemp.readInt(0, true);

					argsNetworkName = JisTemp.readString(1, true);

					argsApnName = JisTemp.readString(2, true);

					JisTemp.skipToStructEnd();

				} else {
					if (isRequire_65)
						throw new JceDecodeException("isRequire_65 field not exist.");
					argsApnName = "";
					argsNetworkName = "";
					argiApnType = 0;
				}
			} catch (Exception e) {

				// Failures in the tag 1 struct also collapse into the generic message.
				throw new Exception(sMsg_62);
			}

			// 4
			argiMProxyType = JisTemp.readInt(2, true);

			// 5
			argiExtendFlag = JisTemp.readInt(3, true);

			EventHandler.executeReadTBodyStartReq(argvecCmd,
					argvecTimeStamp, argiApnType, argsNetworkName, argsApnName,
					argiMProxyType, argiExtendFlag);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
