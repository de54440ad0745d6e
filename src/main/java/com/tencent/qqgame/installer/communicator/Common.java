/*
 * Holds process-wide static state for the installer's network session: client identification
 * constants, the current login mode, hello-packet timing, reconnect bookkeeping and the physical
 * screen size. The methods only read or reset these shared fields. The flags that may be touched
 * from several places are volatile; the counters and timestamps are plain statics. initHelloData
 * restarts the hello timer and clears hasSendHello, and testNetDrop calls it whenever the session
 * is not already in reconnect mode.
 */
package com.tencent.qqgame.installer.communicator;

public class Common {
	public static final int PLATFORM_ID = 12;
	
	//推广用户的userTypeID
	public final static byte userTypeID = -120;
	
	public static int flag = 7;
	public static byte iFlag = 1;
	
	public static int getUserTypeId()	{
		// userTypeID is stored as a signed byte, so masking with 0xff returns its unsigned value:
		// -120 becomes 136.
		return userTypeID & 0xff;
	}
	
	public static short loginFlag=0;
	/** 普通登陆*/
	public static final short LOGIN_NORMAL=0;
	/** 快速开始登录*/
	public static final short LOGIN_QUICKPLAY= 0x01;
	/**掉线重登录*/
	public static final short LOGIN_REPLAY= 0x02;
	
	
	public static final short  pVision = 0x0648;
	
	public static final short iMobileTypeID=21999;
	
	public static final int hallVersion	=  10001;

	
	/** 加密密钥*/
	public static String KEY = "";

	
	public static  final long MAX_PERIOD = 20000;//20秒
	
	public static final int HELLO_SPEED = 10000;//ms
	private static final int CLIENT_FEATURE_REPLAY		= 0x00000001;
	private static final int CLIENT_FEATURE_SPEEDTEST	= 0x00000002;
	private static final int CLIENT_FEATURE_QUICKSPEED	= 0x00000004;
	private static final int CLIENT_FEATURE_LISTZONE2	= 0x00000008;
	public static final int TEST_SPEED = 30000;	//ms
	    
	   /**
	    * 错误时，已经发送退登所录包
	    */
	    public static boolean hasSendLogout = false;
	    /**
	     * 是否需要忽略错误
	     */
	    public static boolean ifIgnoreError(){
	    	return hasSendLogout;
	    }
		public static final byte MAX_SEND_NUM = 6;
		/**
		 * 是否发送了HELLO包
		 */
		public static volatile  boolean hasSendHello = false;
		
		/**
		 * 是否发了快速登录包
		 */
		public static volatile boolean hasSendQuickPlay = false;
		/**
		 * 登录
		 */
		public static volatile boolean isLogin = false;

		/**
		 * 是否重连模式
		 */
		public static volatile boolean reConnectState = false;
		
		public static byte  sendCount = 0;
		
		/**
		 * 开始记数时间
		 */
		public static long startHelloTime = 0;
		public static long currHelloTime = 0;
		/**
		 * With reservation true, the timer restarts from the last stored currHelloTime instead of
		 * the clock. Either way hasSendHello is cleared, so a new hello can be sent.
		 */
		public static void initHelloData(boolean reservation) {
			if(reservation) {
				startHelloTime = currHelloTime;
			} else {
				startHelloTime = System.currentTimeMillis();
			}
			hasSendHello = false;
		}
		
		/**
		 * Clears the reconnect flag, the quick-play flag and the send counter together, so a later
		 * reconnect attempt starts from a clean state.
		 */
		public static void initReConnectData() {
			reConnectState = false;
			hasSendQuickPlay = false;
			sendCount = 0;
		}
		
		/**
		 * While reconnecting, it returns false and leaves the timer alone. Otherwise it restarts
		 * the hello timer from the current time and reports a drop by returning true.
		 */
		public static boolean testNetDrop(short command) {
			if(reConnectState) {
				return false;
			} else {
				initHelloData(false);
				return true;
			}
		}
		
		
		/** 机器物理分辨率*/
		private static int physicalHeight;
		private static int physicalWidth;

		public static int getPhysicalHeight() {
			return physicalHeight;
		}

		public static void setPhysicalHeight(int heightPixels) {
			physicalHeight = heightPixels;
		}

		public static int getPhysicalWidth() {
			return physicalWidth;
		}

		public static void setPhysicalWidth(int widthPixels) {
			physicalWidth = widthPixels;
		}

		
}
