/*
 * Keeps the command list and matching stamp list that the start request reports to the server,
 * loading them from shared preferences or a fixed default. It then sends that start request
 * through ProtocolEncoder and the installer's HTTP sender. The three arrays are shared static
 * state: loadStampInfoFromRMS fills them, and sendMsg_StartReq reads cmdList and stampList.
 */
package com.tencent.qqgame.installer;

import android.content.Context;
import android.content.SharedPreferences;

import com.qq.taf.jce.JceOutputStream;
import com.tencent.qqgame.core.common.protocol.ProtocolEncoder;
import com.tencent.qqgame.installer.communicator.HttpCommunicatorCenter;
import com.tencent.qqgame.installer.communicator.HttpMsg;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyStartReq;

public class MsgHandle {
	public static short[] cmdList;

	public static int[] stampList;

	public static boolean[] needSendReq;

	private static String RMS_cmdStamp = "QQRMS_cmdStamp";

	public final static short CMDID_GETSPLASH = 2;// 请求闪屏信息
	public final static short CMDID_GETGRID = 3;// 请求栏目列表信息
	public final static short CMDID_GETAD = 5;// 请求广告信息
	public final static short CMDID_GETSYSMSG = 6;// 系统消息
	public final static short CMDID_START2 = 11;// 启动命令
	public final static short CMDID_GETDOWNINFO = 22;// 请求下载信息

	public static final short HALL_RET_SUCC = 0;
	public static final short HALL_RET_ERR = 1;
	public static final short HALL_RET_PACKERR = 2;
	public static final short HALL_RET_PARAMERR = 3;

	/**
	 * 从本地存储读取命令列表和对应的stamp列表，没有时使用默认命令列表
	 */
	public static void loadStampInfoFromRMS() {
		SharedPreferences preferences = QQGameInstaller.installer.getSharedPreferences(RMS_cmdStamp, Context.MODE_PRIVATE);
		// A stored count of zero or a missing key leaves the arrays as they were, so the defaults
		// below apply only while any array is still null.
		int count = preferences.getInt("MsgHandle.cmdList_Count", 0);
		if (count > 0) {
			cmdList = new short[count];
			for (int i = 0; i < cmdList.length; i++) {
				// Command ids are stored as ints under keys without the MsgHandle. prefix, unlike
				// the stamp keys and both counts.
				cmdList[i] = (short)preferences.getInt("cmdList_"+i, 0);
			}
			
			// The stamp count is read separately, so stampList can differ in length from cmdList,
			// while needSendReq always matches cmdList and starts all false.
			stampList = new int[preferences.getInt("MsgHandle.stampList_Count", 0)];
			for (int i = 0; i < stampList.length; i++) {
				stampList[i] = preferences.getInt("MsgHandle.stampList_"+i, 0);
			}
			
			needSendReq = new boolean[cmdList.length];
		}
		
		// On a first run with nothing stored, this yields five commands, each with stamp zero.
		if (cmdList == null || stampList == null || needSendReq == null) {			
			// 默认命令列表
			cmdList = new short[] { CMDID_GETSPLASH, CMDID_GETGRID, CMDID_GETAD, CMDID_GETSYSMSG, CMDID_START2 };
			stampList = new int[cmdList.length];
			needSendReq = new boolean[cmdList.length];
		}
	}
	
	/**
	 * Sends command 11 with the current cmdList and stampList, so loadStampInfoFromRMS should run
	 * first. Failures are only printed, never rethrown.
	 */
	public static void sendMsg_StartReq() {
		try {
			JceOutputStream os = new JceOutputStream();
			TBodyStartReq.writeTBodyStartReq(os, cmdList, stampList, HttpCommunicatorCenter.APNType, HttpCommunicatorCenter.NetworkName, HttpCommunicatorCenter.APNName, HttpCommunicatorCenter.MProxyType, HttpCommunicatorCenter.EXTENDFLAG_OWN);
			// The encoded start body becomes the single command body of the POST package.
			HttpMsg msg = ProtocolEncoder.makeMessage(CMDID_START2, os.getFlushBytes());
			
			QQGameInstaller.installer.sendHttpMsg(msg);
			System.out.println("--sendStart_V4_JCE new-- FIRST_URL = " + HttpCommunicatorCenter.FIRST_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
