/*
 * Builds the fixed binary header for outgoing HTTP requests and turns responses into installer
 * commands. decode queues each request/response pair, and handleHttpMessage takes the oldest pair
 * and passes the response body to execute. execute parses the body as a TPackageResp, decodes each
 * command body through ProtocolDecoder and hands it to the installer, flagging a network error on
 * a nonzero result or any exception. start refreshes the static network fields that
 * getFixHeadWriter later writes into each header.
 */
package com.tencent.qqgame.installer.communicator;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tencent.qqgame.core.common.jceCommonHttp.TPackageResp;
import com.tencent.qqgame.core.common.protocol.ProtocolDecoder;
import com.tencent.qqgame.installer.QQGameInstaller;

import java.util.Vector;

/**
 * HTTP 消息中心类
 */
public class HttpCommunicatorCenter extends HttpCommunicator implements IProcessor{

	/**
	 * Each entry is a two-element array {request, response}; entries are added at the tail by
	 * decode and removed from the head by fetchResponse.
	 */
	private final Vector<Object> responseList  = new Vector<Object>();


	public static final byte startFlag = 2;
	public static final byte endFlag = 3;
	public static short ProtocolVer = 1;
	public static byte Platform = 5;
	public static String UUID = "0000000";
	
	
	public static int headLength = 0;
	public static String NetworkName = "MOBILE";
	public static String APNName = "cmnet";
	public static int APNType = 1;
	
	public static int MProxyType = 0;
	public static String Channel = "211310012";
	public static String UA_deviceName;
	public static String FIRST_URL_DEFAULT = "http://gamesvc.example/minigamehall/m/";
	public static String FIRST_URL = FIRST_URL_DEFAULT;
	public static String GAME_HALL_URL = FIRST_URL_DEFAULT;
	
	public static  String  ResourceBaseUrl = "http://203.0.113.10/mobile/data/";
	/**
	 * 加密密钥
	 */
	public static String KEY = "";
	public static int EXTENDFLAG_OWN = 0x01;
	public static int EXTENDFLAG_CO = 0x02;
	
	static {
		// If reading the device model fails, the exception is swallowed and UA_deviceName stays
		// null rather than failing class initialisation.
		try {
			UA_deviceName = Build.MODEL; 
		} catch (Exception e) {
		}
	}

	/**
	 * 构造请求的固定包头
	 */
	public static BytesWriter getFixHeadWriter(short currentLogicFlag){
		
		// The header opens with startFlag and then an int of zero where the length belongs. This
		// method never fills that slot in, so the final length has to be written elsewhere.
		BytesWriter w  = new BytesWriter();
		//StartFlag
		w.writeByte(startFlag);				//1
		
		//长度占位
		w.writeInt(0);				//5
		
		//协议版本号
		w.writeShort(ProtocolVer );
		//游戏大厅版本号
		w.writeInt(Common.hallVersion);
		//手机平台号
		w.writeByte(Platform );
		
		//渠道号
		w.writeUTF2(Channel);
		
		w.writeUTF2(UUID);
		
		//设备名
		DisplayMetrics dm = QQGameInstaller.displayMetrics;
		String deviceName = UA_deviceName;
		// Adding 0.5 before the int cast rounds the scaled size to the nearest pixel. For example,
		// widthPixels 720 with scaledDensity 1.5 gives 1080.5, which becomes 1080, so the suffix
		// reads "/sz_1080_…".
		int w_screen = (int) (dm.widthPixels * dm.scaledDensity + 0.5f);
		int h_screen = (int) (dm.heightPixels * dm.scaledDensity + 0.5f);
		deviceName += "/" + "sz_" + w_screen + "_" + h_screen;
		Log.d("", "getFixHeadWriter deviceName=" + deviceName);
		w.writeUTF2(deviceName);
		
		w.writeInt(1200000300);
		
		//分辨率
		w.writeInt(1002);
		
		//联网方式
		w.writeByte(APNType);
		
		//联网名称
		w.writeUTF2(NetworkName);
		
		//联网APN名称
		w.writeUTF2(APNName);
		
		//逻辑指令
		w.writeShort(currentLogicFlag);
		
		// The writer is returned after the logic command, so the caller can append the request
		// body behind the header.
		return w;
		
	}
	
	public HttpCommunicatorCenter(int connectTimeout, int readTimeout) {
		super(connectTimeout, readTimeout);
		// This overwrites the static Channel shared by every instance. With user type 136 and
		// mobile type 21999 the value is 1200000000 + 13600000 + 21999 = 1213621999.
		Channel = Integer.toString(1200000000 + Common.getUserTypeId() *100000+ Common.iMobileTypeID);
	}

	private HttpMsg[] fetchResponse() {
		HttpMsg[] o = null;

		if (responseList.size() > 0) {
			o = (HttpMsg[])responseList.elementAt(0);
			responseList.removeElementAt(0);
		}
		return o;
	}

    public void decode(HttpMsg requestMsg, HttpMsg respMsg) {
	    	Log.d("InstallerNet","HttpCommunicatorCenter decode received data!");

    		HttpMsg[] p = new HttpMsg[2];
    		p[0] = requestMsg;
    		p[1] = respMsg;
    		responseList.addElement(p);
	}
	public void handleError(HttpMsg msg,HttpMsg errorMsg){
		Log.e("InstallerNet","HttpCommunicatorCenter handleError response code :"+errorMsg.responseCode + " Error String = "+ errorMsg.getErrorString());
		
		QQGameInstaller.installer.setNetworkError(true, errorMsg.getErrorString());
	}
	/**
	 * status indexes the names array, so any value outside 0–5 throws. The method always returns
	 * true.
	 */
	public boolean statusChanged(HttpMsg requestMsg, HttpMsg respMsg,int status){	
	    	String []statusNames = {
	                "STATUS_ADD",
	                "STATUS_OPEN",
	                "STATUS_OPENED",
	                "STATUS_GOT_HEAD",
	                "STATUS_GOT_DATA",
	                "STATUS_END"
	        };
	    	System.out.println("statusChanged status:" + statusNames[status] + ",request:"
                    + requestMsg + ", response:" + respMsg +
                    " data:" + ((respMsg==null)?null:respMsg.getData()));
	    	return true;
	}

	/**
	 * Handles at most one queued pair per call and does nothing when the queue is empty.
	 */
	public void handleHttpMessage() {
		HttpMsg[] p = fetchResponse();
		if(p != null) {
			/**jce解包*/
			byte[] receiveData = p[1].getData();
			execute(receiveData);
		}
	}
	/**
	 * http JCE解包
	 */
	public void execute(byte[] receiveData) {
		Log.d("InstallerNet", "execute_HTTP_JCE receiveData="
				+ ((null == receiveData) ? 0 : receiveData.length));
		// A null or empty body returns silently without flagging a network error.
		if (null == receiveData || receiveData.length == 0) {
			return;
		}
		try {
			TPackageResp packageResp = new TPackageResp();
			packageResp.readTPackageResp(receiveData);

			Log.d("InstallerNet", "==packageResp.iHallVer==" + packageResp.iHallVer);
			Log.d("InstallerNet", "==packageResp.iResultID==" + packageResp.iResultID);
			Log.d("InstallerNet", "==packageResp.nProtocolVer==" + packageResp.nProtocolVer);
			Log.d("InstallerNet", "==packageResp.vCmdBody.size()==" + packageResp.vCmdBody_vecBody.length);

			// Command bodies are dispatched only when the package result is zero. Any other value
			// flags a network error with no message.
			if (packageResp.iResultID == 0) {
				if (null != packageResp.vCmdBody_vecBody) {
					for (int i = 0; i < packageResp.vCmdBody_vecBody.length; i++) {

						Log.d("InstallerNet", "packageResp.vCmdBody_nCmd["
										+ i
										+ "] = "
										+ packageResp.vCmdBody_nCmd[i]
										+ " cmd result id ["
										+ i
										+ "] = "
										+ packageResp.vCmdBody_iResultID[i]
										+ " data["
										+ i
										+ "] size = "
										+ (null == packageResp.vCmdBody_vecBody[i] ? "null"
												: packageResp.vCmdBody_vecBody[i].length));
								
						// The command id, result id and body arrays are read in parallel at index
						// i, so they must be the same length. Commands are executed in array
						// order.
						QQGameInstaller.installer.execute(packageResp.vCmdBody_nCmd[i],
								ProtocolDecoder.decode(packageResp.vCmdBody_nCmd[i],
								packageResp.vCmdBody_iResultID[i],
								packageResp.vCmdBody_vecBody[i]));
								
					}
				}
			} else {
				QQGameInstaller.installer.setNetworkError(true, null);
			}
			
		} catch (Exception e) {
			// Any parse or dispatch failure stops the remaining commands and is reported as a
			// network error.
			Log.e("InstallerNet", "execute error", e);
			QQGameInstaller.installer.setNetworkError(true, null);
		}
	}

	@Override
	public void start() {
		// The base communicator is started first, and then the network name, APN name and APN type
		// are refreshed, so headers built afterwards carry the current values.
		super.start();
		//获取网络信息

		NetworkName = APNUtil.getNetWorkName(QQGameInstaller.installer);
		APNName = APNUtil.getApnName(QQGameInstaller.installer);
		APNType = APNUtil.getJceApnType(QQGameInstaller.installer);
		Log.d("InstallerNet","NetworkName:" + NetworkName + " APNName:" + APNName+" APNType:" + APNType);
    }
}
