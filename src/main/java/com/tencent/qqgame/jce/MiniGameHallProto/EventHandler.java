/*
 * Receives decoded message fields as scalars and parallel arrays; every method body is empty, so a
 * call has no effect. The message classes' read methods call these statically. The download-info
 * readers call them only when passed a non-null handler, and the start-request reader always
 * calls.
 */
package com.tencent.qqgame.jce.MiniGameHallProto;

public class EventHandler {

	public static void executeReadTBodyStartResp(int tStartInfo_iMinVersion, int tStartInfo_iMaxVersion,
			String tStartInfo_sMgHallDownUrl, String tStartInfo_sHallVisitUrl, String tStartInfo_sResBaseUrl, String tStartInfo_sInnerImageUrl,
			String tStartInfo_sUserProfileUrl, String tStartInfo_sHelpUrl, String tStartInfo_sSaverUrl, int tStartInfo_iPkgSize,
			short[] vecCmdTimeStampInfo_nCmd, int[] vecCmdTimeStampInfo_iTimeStamp, short[] vecMProxyInfo_nSvrID,
			String[] vecMProxyInfo_sSvrIP, short[] vecMProxyInfo_nSvrPort, String[] vecMProxyInfo_sCDMAIP,
			short[] vecMProxyInfo_nCDMAPort, int[] vecMProxyInfo_iOnlineNum, byte[] vecMProxyInfo_cNetFlag,
			String[] vecMProxyInfo_sSvrName, int[] vecMProxyInfo_iSupportedType, int[] vecMProxyInfo_iExtendFlag,
			int[] vecMProxyInfo_iMaxOnlineNum, int iAccessType, String sUUID) {

	}

	/**
	 * Index i of all four arrays comes from the same decoded list element.
	 */
	public static void executeReadTBodyDownInfoResp(int[] vecDownInfo_iGameId,
			String[] vecDownInfo_sDownUrl, int[] vecDownInfo_iPkgSize,
			boolean[] vecDownInfo_bScrMatch) {
	}

	public static void executeReadTBodyStartReq(short[] vecCmd,
			int[] vecTimeStamp, int iApnType, String sNetworkName, String sApnName,
			int iMProxyType, int iExtendFlag) {

	}

	public static void executeReadTBodyDownInfoReq(int[] vecGameId) {
	}
}
