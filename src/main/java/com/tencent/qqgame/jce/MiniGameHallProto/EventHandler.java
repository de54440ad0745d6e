package com.tencent.qqgame.jce.MiniGameHallProto;

/**
 * Callbacks the message decoders call with decoded fields. Every body is empty, so these calls
 * have no effect.
 */
public class EventHandler {

	public static void executeReadTBodyStartResp(int iRet, int iType,
			String sMd5, String sDownUrl, String sName, String sDescription,
			String sIcon, String sVersion, String sPackage, int iPkgSize,
			short[] vecRuleId, int[] vecServiceId, short[] vecItemIndex,
			String[] vecGuid, short[] vecReserved, String[] vecReserved1,
			short[] vecDeviceInfo, int[] vecUserInfo, byte[] vecUserPic,
			String[] vecReserved2, int[] vecReserved3, int[] vecScene,
			int[] vecReserved4, int iPVid, String sExtInfo) {

	}

	public static void executeReadTBodyDownInfoResp(int[] vecDownInfo_iGameId,
			String[] vecDownInfo_sDownUrl, int[] vecDownInfo_iPkgSize,
			boolean[] vecDownInfo_bScrMatch) {
	}

	public static void executeReadTBodyStartReq(short[] vecHallId,
			int[] vecHallServiceId, int iSN, String sGuid, String sWuathkey,
			int iStyle, int iKeycode) {

	}

	public static void executeReadTBodyDownInfoReq(int[] vecGameId) {
	}
}
