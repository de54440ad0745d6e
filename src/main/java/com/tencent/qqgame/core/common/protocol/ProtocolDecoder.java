/*
 * Decodes a server reply into a TCmdBodyResp. The command id and result code are always copied,
 * and the body bytes are parsed only when the start or download-info command succeeded.
 */
package com.tencent.qqgame.core.common.protocol;

import com.tencent.qqgame.core.common.jceCommonHttp.TCmdBodyResp;
import com.tencent.qqgame.installer.MsgHandle;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyDownInfoResp;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyStartResp;

public class ProtocolDecoder {
	public static Object decode(short nCmd, int iResultID, byte[] byteMessage) throws Exception {
		TCmdBodyResp resp = new TCmdBodyResp();
		resp.nCmd = nCmd;
		resp.iResultID = iResultID;

		Object obj = null;
		// Any other command, or a nonzero result, leaves vecBody null.
		switch(nCmd) {
			case MsgHandle.CMDID_START2:{
				if (iResultID == 0) {
					obj = new TBodyStartResp().readTBodyStartResp(byteMessage, null);
				}
				break;
			}
			case MsgHandle.CMDID_GETDOWNINFO:{
				if (iResultID == 0) {
					obj = new TBodyDownInfoResp().readTBodyDownInfoResp(byteMessage, null);
				}
				break;
			}
		}

		resp.vecBody = obj;
		return resp;
	}

}
