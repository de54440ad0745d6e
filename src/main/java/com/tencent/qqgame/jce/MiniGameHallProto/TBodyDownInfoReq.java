/*
 * Encodes and decodes a download-info request whose body is one int array of game ids at tag 0.
 * Reading requires that tag and hands the array to EventHandler only when a handler is given;
 * errors are printed and swallowed.
 */
package com.tencent.qqgame.jce.MiniGameHallProto;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

public class TBodyDownInfoReq {

	public static void writeTBodyDownInfoReq(JceOutputStream JosBody,
			int[] vecGameId) {
		try {
			JosBody.write(vecGameId, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void readTBodyDownInfoReq(byte[] TSMobileBody,
			EventHandler handle) {

		try {
			int[] argVecGameId;
			JceInputStream JisTemp = new JceInputStream(TSMobileBody);
			// 1
			argVecGameId = JisTemp.readIntArray(0, true);
			if (null != handle) {
				EventHandler.executeReadTBodyDownInfoReq(argVecGameId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
