/*
 * Wraps one command body in a package request that carries the protocol, hall version, platform,
 * channel and device fields read from HttpCommunicatorCenter and Common. It then turns the encoded
 * bytes into a POST message aimed at FIRST_URL.
 */
package com.tencent.qqgame.core.common.protocol;

import android.util.Log;

import com.qq.taf.jce.JceOutputStream;
import com.tencent.qqgame.core.common.jceCommonHttp.TPackageReq;
import com.tencent.qqgame.installer.communicator.Common;
import com.tencent.qqgame.installer.communicator.HttpCommunicatorCenter;
import com.tencent.qqgame.installer.communicator.HttpMsg;

public class ProtocolEncoder {
	public static HttpMsg makeMessage(short nCmd, byte[] arrayBodyData) throws Exception {
		// The whole package is encoded before HttpMsg is built, so an encoding failure propagates
		// as an exception and no message is created.
		HttpMsg msg = new HttpMsg(nCmd, HttpCommunicatorCenter.FIRST_URL,
				makePackageReqStream(nCmd, arrayBodyData).getFlushBytes(), null);
		msg.setRequestMethod("POST");
		return msg;
	}

	private static JceOutputStream makePackageReqStream(short nCmd, byte[] arrayBodyData) {
		JceOutputStream os = new JceOutputStream();
		// The screen size is sent as width_height, for example 480_800.
		final String screenSizeStr = Common.getPhysicalWidth()+"_"+Common.getPhysicalHeight();
		Log.d("Benson", "send msg pack, appid = 1002 version = 10001 screenSize = "+screenSizeStr+" ChannelID == " + HttpCommunicatorCenter.Channel);
		// The command and body lists each hold one element, so every message carries exactly one
		// command and its body.
		TPackageReq.writeTPackageReq(os,
				HttpCommunicatorCenter.ProtocolVer,
				Common.hallVersion,
				HttpCommunicatorCenter.Platform,
				HttpCommunicatorCenter.Channel,
				HttpCommunicatorCenter.UUID,
				HttpCommunicatorCenter.UA_deviceName,
				screenSizeStr,
				1200000300,
				1002,
				new short[] { nCmd },// cmd list
				new byte[][] { arrayBodyData });// body list
		return os;
	}
}
