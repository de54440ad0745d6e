/*
 * Encodes and decodes the download-info response, a list at tag 0 whose elements are structs of
 * game id, download URL, package size and a flag at tags 0 to 3. The writer prints and swallows
 * any error. The reader fills this object's four parallel arrays and passes them to EventHandler
 * when a handler is given; it prints any failure and then rethrows it.
 */
package com.tencent.qqgame.jce.MiniGameHallProto;

import com.qq.taf.jce.JceDecodeException;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TBodyDownInfoResp {
	public int[] vecDownInfo_iGameId = null;
	public String[] vecDownInfo_sDownUrl = null;
	public int[] vecDownInfo_iPkgSize = null;
	public boolean[] vecDownInfo_bScrMatch = null;

	public static void writeTBodyDownInfoResp(JceOutputStream JosBody,
			int[] vecDownInfo_iGameId, String[] vecDownInfo_sDownUrl,
			int[] vecDownInfo_iPkgSize, boolean[] vecDownInfo_bScrMatch) {
		try {
			// 1，

			int iSize = 0;
			if (vecDownInfo_iGameId == null) {
				iSize = 0;
			} else {
				iSize = vecDownInfo_iGameId.length;
			}
			// 9: 列表, 10: 结构开始, 11: 结构结束
			JosBody.writeHead((byte) 9, 0);
			JosBody.write(iSize, 0);

			for (int idx = 0; idx < iSize; ++idx) {

				JosBody.writeHead((byte) 10, 0);
				JosBody.write(vecDownInfo_iGameId[idx], 0);
				JosBody.write(vecDownInfo_sDownUrl[idx], 1);
				JosBody.write(vecDownInfo_iPkgSize[idx], 2);
				JosBody.write(vecDownInfo_bScrMatch[idx], 3);
				JosBody.writeHead((byte) 11, 0);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes into this instance's fields and returns the same instance.
	 */
	public TBodyDownInfoResp readTBodyDownInfoResp(byte[] TSMobileBody,
			EventHandler handle) throws Exception {

		String sMsg_467 = " read msg decode error ";
		try {
			boolean bSkip_467;

			JceInputStream JisTemp = new JceInputStream(TSMobileBody);
			// 1
			int MsgTag_466 = 0;
			bSkip_467 = JisTemp.skipToTag(MsgTag_466);
			boolean isRequire_467 = true;
			if (bSkip_467) {
				int[] tags_467 = new int[2];
				JisTemp.readHead(tags_467);
				switch (tags_467[0]) {
				case 9: {

					int iSize_467 = JisTemp.readInt(0, true);
					// Every element takes at least one byte, so a count above the body length
					// cannot be valid; this stops a 20-byte body that claims 1000 elements from
					// allocating arrays of that size.
					if (iSize_467 < 0 || iSize_467 > TSMobileBody.length) {
						throw new JceDecodeException("iSize_467 invalid: "
								+ iSize_467);
					}

					vecDownInfo_iGameId = new int[iSize_467];
					vecDownInfo_sDownUrl = new String[iSize_467];
					vecDownInfo_iPkgSize = new int[iSize_467];
					vecDownInfo_bScrMatch = new boolean[iSize_467];

					for (int idx = 0; idx < iSize_467; ++idx) {

						try {

							bSkip_467 = JisTemp.skipToTag(0);
							isRequire_467 = true;
							if (bSkip_467) {
								int[] tags_468_0 = new int[2];
								JisTemp.readHead(tags_468_0);
								if (tags_468_0[0] != 10) {
									throw new JceDecodeException(
											"type mismatch.");
								}
								vecDownInfo_iGameId[idx] = JisTemp.readInt(0,
										true);
								vecDownInfo_sDownUrl[idx] = JisTemp.readString(
										1, true);
								vecDownInfo_iPkgSize[idx] = JisTemp.readInt(2,
										true);
								// Tag 3 is read as optional, unlike the three required fields
								// before it.
								vecDownInfo_bScrMatch[idx] = JisTemp
										.readBoolean(3, false);
								// Skips any further fields up to the struct end so the next
								// element's head is read in step.
								JisTemp.skipToStructEnd();
							} else {
								if (isRequire_467) {
									throw new JceDecodeException(
											"isRequire_467 field not exist.");
								}
							}
						} catch (Exception e) {

							// Any element failure becomes one generic message, rethrown below.
							// The fields keep whatever was decoded before it.
							throw new Exception(sMsg_467);
						}
					}
				}
					break;

				default:
					throw new JceDecodeException("type mismatch.");
				}
			} else {
				// isRequire_467 is set true above, so a body without tag 0 always throws here.
				if (isRequire_467) {
					throw new JceDecodeException(
							"isRequire_466 field not exist...");
				}
			}

			// end 1

			if (null != handle) {
				EventHandler.executeReadTBodyDownInfoResp(vecDownInfo_iGameId,
						vecDownInfo_sDownUrl, vecDownInfo_iPkgSize,
						vecDownInfo_bScrMatch);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return this;
	}
}
