/*
 * Runs an installer screen that gets a hall package and a game package onto the device, and can
 * also update the installer itself. A RefreshHandler on the main thread calls run() about every 50
 * ms. Each tick pumps the HTTP communicator, shows the progress of the active ResumeDownload and
 * starts the next step when a download finishes. The start button either offers to launch the
 * installed hall or requests download URLs, then downloads the hall and then the game. Each
 * finished package is handed to the system package installer. The static appID chooses the target
 * directory, the progress counter and the follow-up step, so it must be set before update() runs.
 * Progress percentages persist in the "DOWNLOAD" preferences so a stale resume state can be
 * detected.
 */
package com.tencent.qqgame.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qq.taf.jce.JceOutputStream;
import com.tencent.qqgame.core.common.jceCommonHttp.TCmdBodyResp;
import com.tencent.qqgame.core.common.protocol.ProtocolEncoder;
import com.tencent.qqgame.installer.communicator.BytesReader;
import com.tencent.qqgame.installer.communicator.BytesWriter;
import com.tencent.qqgame.installer.communicator.Common;
import com.tencent.qqgame.installer.communicator.HttpCommunicatorCenter;
import com.tencent.qqgame.installer.communicator.HttpMsg;
import com.tencent.qqgame.installer.dynamicdown.FileUtil;
import com.tencent.qqgame.installer.dynamicdown.ResumeDownload;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyDownInfoReq;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyDownInfoResp;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyStartResp;

import java.io.File;
import java.util.List;

/**
 * Implements Runnable only so RefreshHandler can call run() on the UI thread; no thread is started
 * with it.
 */
public class QQGameInstaller extends Activity implements View.OnClickListener,
		Runnable {
	// 定义游戏的编号（位游戏，小游戏，应用宝，或者其他单款游戏）
	private final int Game_ID = 101;
	// 定义管理器ID
	public static final int APP_DOWNLOAD_ID = 999;
	/**
	 * APP_HALL_ID, APP_GAME_ID and APP_DOWNLOAD_ID above are the only values appID takes. Each
	 * selects a subdirectory in getDownloadFilePath, a progress field in handle(), and a branch in
	 * handleFinishDownload.
	 */
	public static final int APP_HALL_ID = 0;
	public static final int APP_GAME_ID = 1002;
	/**
	 * Assigned in onCreate before start(), so handle() can rely on it from the first tick.
	 */
	public static QQGameInstaller installer;
	/**
	 * Written only by the set*Config methods. update() and isNeedDownload read it, so the config
	 * call must come before update().
	 */
	public static int appID;
	public static int appVersion;
	/**
	 * Used as the log tag throughout.
	 */
	public static final String Benson = "Tobias";
	/**
	 * Counts handle() ticks until the start request goes out on the second one.
	 */
	private int count;
	/**
	 * Hidden folder under the SD card root; getDownloadFilePath appends the download ID to it.
	 */
	private final String RES_FOLDER = ".QQGame";
	// 定义安装器的名称，版本
	public static final String GAME_NAME = "pong";
	public static final int GAME_VERSION = 10001;
	public static final String HALL_NAME = "hall";
	/**
	 * Compared with the server's min and max versions in executeStartResp to choose the update
	 * mode.
	 */
	public static final int HALL_VERSION = 10001;
	/**
	 * isHallExist looks for this package, and startGame launches HALL_ACTIVITY inside it.
	 */
	public static final String HALL_PACK = "com.tencent.qqgame";
	public static final String HALL_ACTIVITY = "com.tencent.qqgame.client.QQGameHallActivity";

	// 定义入参的键值，用在BUNDLE
	private final String KEY_GAME_ID = "GAME_ID";
	/**
	 * Keys for the extras that startGame passes to the hall activity.
	 */
	private final String KEY_INSTALL_PAK = "INSTALL_PACK";
	private final String KEY_INSTALL_ACTIVITY = "INSTALL_ACTIVITY";

	/**
	 * Target period of the run() loop in milliseconds.
	 */
	private static long FLUSHSCREEN_TIME = 50l;
	/**
	 * Time at which the current tick began; run() uses it to work out the delay to the next tick.
	 */
	private long currentTime = System.currentTimeMillis();
	private long threadFreeTime;
	/**
	 * Once true, run() does nothing and stops rescheduling.
	 */
	private boolean isExit;
	/**
	 * Raised through setNetworkError; handle() reacts on its next tick.
	 */
	private boolean isNetworkError = false;
	private String errorMessage;
	/**
	 * Set after a network error has been shown, so handle() is skipped and the alert does not
	 * repeat every tick. startDownload and startV5Request clear it.
	 */
	private boolean isStopHandle = false;
	/**
	 * Once true, handle() never sends the start request again.
	 */
	private boolean isCheckUpdate;

	/**
	 * Created lazily. sendHttpMsg drops messages while it is null.
	 */
	private HttpCommunicatorCenter httpCommunicatorCenter;
	public static final short MSG_ID_TAB_REQ = 3;
	public static final short MSG_ID_TAB_RESP = 4099;
	public static final short MSG_ID_GAME_UNIT_REQ = 5;
	public static final short MSG_ID_GAME_UNIT_RESP = 4101;
	public static final short MSG_ID_SYSTEM_MSG_REQ = 8;
	public static final short MSG_ID_SYSTEM_MSG_RESP = 4104;
	public static final short MSG_ID_MIX_REQ = 13;
	/**
	 * Message ID for the binary start request built in sendMsg_StartReq_V5.
	 */
	private static final short MSG_ID_START_V5_REQ = 30;
	private static final short MSG_ID_START_V5_RESP = 4126;

	private String downloadUrl;
	/**
	 * Holds a directory path first; update() then appends the downloader's file name to make a
	 * full file path.
	 */
	private String updateFile;
	/**
	 * Set by isNeedDownload only when appID is the hall or installer ID; installSoftWare opens
	 * this path.
	 */
	private String installFile;
	/**
	 * The download URL, size and screen-match fields below come from the download-info response:
	 * index 0 is the hall, index 1 is the game.
	 */
	private String hallDownloadUrl;
	private String gameDownloadUrl;
	private boolean isHallMatch;
	private boolean isGameMatch;
	private int gamePakSize;
	private int hallPakSize;

	/**
	 * Non-null while a download is in progress; handle() polls it and null means idle.
	 */
	private ResumeDownload downLoader = null;
	/**
	 * Filled from the default display in initMainView.
	 */
	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	private Display display;
	/**
	 * Drives the tick loop; exit() removes its pending messages and sets it to null.
	 */
	private RefreshHandler mRedrawHandler;
	public Button startButton;
	TextView showBox;

	/**
	 * Latest hall version bounds from the start response.
	 */
	int maxHallVersion;
	int minHallVersion;

	/**
	 * Name of the preferences file that stores the hall visit URL.
	 */
	private static String RMS_HALL_VISIT_URL = "HALL_VISIT_URL";

	/**
	 * Last percentage seen for each download. They are persisted and compared in update() with the
	 * downloader's own saved progress.
	 */
	int installerDownloadPercent = 0;
	int hallDownloadPercent = 0;
	int gameDownloadPercent = 0;

	/**
	 * Parses a binary start response by reading the fields strictly in order. Every field must be
	 * consumed, even those left unused such as resTime or nSvrID, or all later reads shift. It
	 * updates command timestamps, builds the server address lists and passes everything to the
	 * two-list notifyStartResp with updateMode 1. Any read failure is only logged.
	 */
	public void handle_StartV5SC(Object resObject) {
		try {
			BytesReader reader = (BytesReader) resObject;
			short resultID = reader.readShort();
			short subResultID = reader.readShort();
			int resTime = reader.readInt();
			int timeInterval = reader.readInt();
			String sHallUrl = reader.readUTF2();
			String MgHallDownUrl = reader.readUTF2();
			String resBaseUrl = reader.readUTF2();
			String innerImageUrl = reader.readUTF2();
			short ChangedCmdInfosLength = reader.readShort();
			Log.d(Benson, "unpackage_StartV5SC. resultID=" + resultID
					+ ", subResultID=" + subResultID + ", ChangedCmdInfosLength="
					+ ChangedCmdInfosLength + ", MgHallDownUrl=" + MgHallDownUrl);
			int cmdIndex;
			// For each command the server reports as changed, store the newer timestamp and mark
			// that command to be requested again. Unknown commands are skipped.
			for (int i = 0; i < ChangedCmdInfosLength; i++) {
				short cmd = reader.readShort();
				int updateTime = reader.readInt();

				cmdIndex = findIndexInArray(cmd, MsgHandle.cmdList);
				if (cmdIndex >= 0) {
					// Only a strictly newer timestamp counts; an equal one leaves needSendReq
					// untouched.
					if (MsgHandle.stampList[cmdIndex] < updateTime) {
						MsgHandle.stampList[cmdIndex] = updateTime;
						MsgHandle.needSendReq[cmdIndex] = true;
					}
				}
			}
			// 获得宫格主机列表
			short hallIPPortLength = reader.readShort();
			String[] addrs = new String[hallIPPortLength];
			String[] altAddrs = new String[hallIPPortLength];
			int iSupportedType;
			short nSvrPort;
			String sSvrIP;
			String sSvrAltIP;

			// Each entry has a fixed layout of ID, IP, port, alternate IP, background IP, net
			// type, priority, product regex and supported type, and all of it is read even though
			// only a few fields are kept.
			for (int i = 0; i < hallIPPortLength; i++) {
				short nSvrID = reader.readShort();
				sSvrIP = reader.readUTF1();
				nSvrPort = reader.readShort();
				sSvrAltIP = reader.readUTF1();
				String sSvrBgrIP = reader.readUTF1();
				int iNet = reader.readInt();
				byte nConnPriority = reader.readByte();
				String sProductIDRegs = reader.readUTF2();
				iSupportedType = reader.readInt();
				// Entries take the form "ip:port;type"; the alternate list uses the same port and
				// type with the alternate IP.
				addrs[i] = sSvrIP + ":" + nSvrPort + ";" + iSupportedType;
				altAddrs[i] = sSvrAltIP + ":" + nSvrPort + ";" + iSupportedType;
			}
			// 宫格主机连接的访问控制
			byte accessType = reader.readByte();
			// 服务器均衡时间
			int startSyncInterval = reader.readInt();
			// An empty download URL only raises an alert; the call below still runs.
			if (null == MgHallDownUrl || MgHallDownUrl.length() == 0) {
				showAlertTips(getResources().getString(R.string.no_download_url));
			}
			// Because updateMode is 1, the receiving overload always calls showUpdate with
			// MgHallDownUrl.
			notifyStartResp(1, sHallUrl, MgHallDownUrl, resBaseUrl,
					innerImageUrl, addrs, altAddrs, accessType,
					startSyncInterval);

		} catch (Exception e) {
			Log.e(Benson, "handle V5 error", e);
		}
	}

	/**
	 * Lists activities that answer ACTION_MAIN with CATEGORY_DEFAULT and reports true if any
	 * belongs to HALL_PACK. A hall package without such an activity counts as absent.
	 */
	protected boolean isHallExist() {
		PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

		List<ResolveInfo> pkgs = pm.queryIntentActivities(mainIntent, 0);
		for (int i = 0; i < pkgs.size(); i++) {
			ResolveInfo rinfo = pkgs.get(i);
			String packageName = rinfo.activityInfo.packageName;
			if (packageName.equals(HALL_PACK)) {
				Log.d(Benson, "Game Hall App Already Install, pre to start !");
				return true;
			}
		}
		Log.d(Benson, "Game Hall App not found, need to download !");
		return false;
	}

	/**
	 * Exact package-name match over every installed package.
	 */
	protected boolean isGameExist(String pkg) {
		PackageManager pm = getPackageManager();
		List<PackageInfo> installedList = pm.getInstalledPackages(0);
		Log.d(Benson, "Check the game app size =  " + installedList.size());

		for (int i = 0; i < installedList.size(); i++) {
			PackageInfo pinfo = installedList.get(i);
			String packageName = pinfo.packageName;
			if (packageName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs after the hall download completes. A missing game URL resets the UI to its start state.
	 * Otherwise appID switches to the game before update(), so the file goes to the game
	 * directory. A screen mismatch asks the user first.
	 */
	private void changeToGameStateDownload() {
		if (gameDownloadUrl == null || gameDownloadUrl.length() == 0) {
			showAlertTips(getResources().getString(R.string.network_error));
			startButton.setEnabled(true);
			showBox.setText(getResources().getString(R.string.init_message));
		} else {
			showBox.setText(getResources().getString(R.string.startInstallGame));
			setGameConfig();
			if (isGameMatch) {
				update(gameDownloadUrl, gamePakSize);
			} else {
				showAppNotMatchTips(getResources().getString(
						R.string.gameFileNotMatch), gameDownloadUrl,
						gamePakSize, true);
			}

		}
	}

	/**
	 * 显示安装包与屏幕不匹配的提示框
	 * 
	 * @param message
	 */
	private void showAppNotMatchTips(String message, final String url,
			final int fileSize, final boolean isGame) {
		DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					if (isGame) {
						update(url, fileSize);
					} else {
						openBrowser("http://3g.qq.com");
					}
					break;
				// Declining the game skips its download: appID goes back to the hall and the hall
				// package is installed. installFile still points at the hall file because update()
				// never ran for the game.
				case AlertDialog.BUTTON_NEGATIVE:
					startButton.setEnabled(true);
					if (isGame) {
						setHallConfig();
						installAndFinishDownload();
					}
					break;
				}
			}
		};
		new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
				.setPositiveButton("是", dialoglistener)
				.setNegativeButton("否", dialoglistener).show();
	}

	/**
	 * Chains the flow. A finished hall download starts the game download; a finished installer
	 * update is installed at once; a finished game download installs and resets to the hall
	 * config.
	 */
	private void handleFinishDownload() {
		switch (appID) {
		case APP_HALL_ID:
			changeToGameStateDownload();
			break;
		case APP_DOWNLOAD_ID:
			installSoftWare();
			showBox.setText(R.string.init_message);
			break;
		case APP_GAME_ID:
			installAndFinishDownload();
			break;
		}

	}

	/**
	 * Must run after setContentView so findViewById finds the views. It also restores the saved
	 * percentages that update() compares against.
	 */
	private void initMainView() {
		startButton = (Button) findViewById(R.id.StartButton);
		startButton.setOnClickListener(this);
		showBox = (TextView) findViewById(R.id.Process);

		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);

		isExit = false;
		isCheckUpdate = false;
		loadDownState();
	}

	/**
	 * Resets appID to the hall afterwards, so the next round starts again from the hall.
	 */
	private void installAndFinishDownload() {
		installSoftWare();
		showBox.setText(R.string.init_message);
		setHallConfig();
	}

	/**
	 * Opens installFile in the system package installer activity, named explicitly. Returns false
	 * when the file is missing, which offers a fresh download, or when starting the activity
	 * throws.
	 */
	private boolean installSoftWare() {
		boolean flag = true;
		Log.d(Benson, ">>>== start to install file, path = " + installFile);
		Intent intent = null;
		File file = null;
		try {
			file = new File(installFile);
			if (file.exists()) {
				startButton.setEnabled(true);
				if (file != null) {
					Uri uri = Uri.parse(file.getAbsolutePath());
					intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName("com.android.packageinstaller",
							"com.android.packageinstaller.PackageInstallerActivity");
					startActivity(intent);
				}
			} else {
				showDownloadTips(getResources().getString(R.string.file_error));
				flag = false;
			}
		} catch (Exception e) {
			Log.e(Benson, "Install error", e);
			flag = false;
		}
		return flag;
	}

	/**
	 * Returns the first index whose short value equals target after widening, or -1 when the array
	 * is null or has no match.
	 */
	public int findIndexInArray(int target, short[] array) {
		if (array == null)
			return -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == target)
				return i;
		}
		return -1;
	}

	/**
	 * Created in start() on the main thread, so its messages and therefore every run() tick
	 * execute on the UI thread. All messages use what=0, which exit() removes.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			QQGameInstaller.this.run();
		}

		public void requestRunAfter(long delayMillis) {
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(Benson, "--- onCreate QQGameInstaller ---");
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Rect rect = new Rect();
		Window window = getWindow();
		// Records the visible display frame size in Common before the layout is set.
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		Common.setPhysicalWidth(rect.width());
		Common.setPhysicalHeight(rect.height());
		Log.d("", "physicalWidth=" + Common.getPhysicalWidth()
				+ ",physicalHeight=" + Common.getPhysicalHeight());

		setContentView(R.layout.main);
		initMainView();
		// Set before start() so handle() can use the static instance.
		installer = this;
		start();
	}

	/**
	 * True only for MEDIA_MOUNTED; a card shared over USB or in any other state counts as
	 * unavailable.
	 */
	private boolean hasSDCardAccessed() {
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_SHARED)) {
			return false;
		} else if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the handler only once, so repeated calls do not start a second loop. The first tick
	 * follows after getFreshFrequency() ms.
	 */
	public void start() {
		Log.d(Benson, ">>>QQGameInstaller start, isExit = " + isExit
				+ " mRedrawHandler = " + mRedrawHandler);
		isExit = false;
		if (mRedrawHandler == null) {
			mRedrawHandler = new RefreshHandler();
			mRedrawHandler.requestRunAfter(getFreshFrequency());
			showBox.setTextColor(Color.WHITE);
		}
	}

	public long getFreshFrequency() {
		return FLUSHSCREEN_TIME;
	}

	/**
	 * Aims for a steady period by subtracting the time handle() took. For example, a 30 ms
	 * handle() gives a next delay of 50 − 30 = 20 ms; a 60 ms one gives −10, which is clamped to
	 * 5.
	 */
	@Override
	public void run() {
		if (!isExit) {
			currentTime = System.currentTimeMillis();
			if (!isStopHandle) {
				handle();
			}

			threadFreeTime = currentTime + getFreshFrequency()
					- System.currentTimeMillis();
			if (null != mRedrawHandler) {
				if (threadFreeTime < 5) {
					threadFreeTime = 5;
				}
				mRedrawHandler.requestRunAfter(threadFreeTime);
			}
		}
	}

	/**
	 * Sends the start request on the second tick, about 100 ms after start(). On a network error
	 * it shows the alert, stops and saves the download, then sets isStopHandle so this branch runs
	 * only once. Otherwise it pumps HTTP responses and refreshes the progress text or finishes the
	 * download.
	 */
	public void handle() {
		if (!isCheckUpdate) {
			count++;
			if (count == 2) {
				startV5Request();
				isCheckUpdate = true;
			}
		}
		if (isNetworkError) {
			installer.showAlertTips(errorMessage);
			if (downLoader != null) {
				downLoader.stop();
				downLoader = null;
			}
			saveDownState();
			startButton.setEnabled(true);
			isStopHandle = true;

		} else {
			if (httpCommunicatorCenter != null) {
				httpCommunicatorCenter.handleHttpMessage();
			}
			if (downLoader != null) {
				// 判断是否已下载完成
				if (!downLoader.isFinished()) {
					// getPercent() is a fraction; 0.456 becomes 45 after truncation.
					int downloadPercent = (int) (downLoader.getPercent() * 100);
					String showMessage = "";
					switch (appID) {
					case APP_DOWNLOAD_ID:
						installerDownloadPercent = downloadPercent;
						if (downloadPercent > 0) {
							showMessage = getResources().getString(
									R.string.updateProcess)
									+ downloadPercent + "%";
						} else {
							showMessage = getResources().getString(
									R.string.preUpdate);
						}
						break;
					case APP_HALL_ID:
						hallDownloadPercent = downloadPercent;
						if (downloadPercent < 1) {
							showMessage = getResources().getString(
									R.string.startInstallHall);
						} else {
							showMessage = getResources().getString(
									R.string.hallProcess)
									+ downloadPercent + "%";
						}
						break;
					case APP_GAME_ID:
						gameDownloadPercent = downloadPercent;
						if (downloadPercent > 0) {
							showMessage = getResources().getString(
									R.string.gameProcess)
									+ downloadPercent + "%";
						} else {
							showMessage = getResources().getString(
									R.string.startInstallGame);
						}
						break;
					}
					showBox.setText(showMessage);
				} else {
					// Clearing downLoader first stops the next tick from finishing again.
					// handleFinishDownload may then start a new download with a fresh downLoader.
					stopDownloader();
					showBox.setText(getResources().getString(R.string.finish));
					handleFinishDownload();

				}
			}
		}

	}

	/**
	 * 设置连接失败的标记
	 */
	public void setNetworkError(boolean isNetworkError, String errorMessage) {
		// A null or empty message falls back to the network error string.
		this.isNetworkError = isNetworkError;
		if (errorMessage != null && errorMessage.length() > 0) {
			this.errorMessage = errorMessage;
		} else {
			this.errorMessage = getResources().getString(R.string.network_error);
		}
	}

	/**
	 * 
	 * 显示一个提示对话框，点击确定后恢复开始按钮和初始提示
	 * 
	 * @param message
	 */
	public void showAlertTips(String message) {
		// Pressing OK restores the start button and the initial status text.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.tips_title));
		builder.setMessage(message);

		builder.setPositiveButton(getResources().getString(R.string.cmd_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startButton.setEnabled(true);
						showBox.setText(getResources().getString(
								R.string.init_message));
					}
				});
		builder.show();
	}

	/**
	 * 发送拉取下载链接的协议
	 * 
	 * @param hallID
	 * @param gameID
	 */
	private void sendDownloadInfoReq(int hallID, int gameID) {
		try {
			Log.d(Benson, "===sendDownloadInfoReq== " + " hallID = " + hallID
					+ " gameID = " + gameID);
			JceOutputStream jos = new JceOutputStream();
			int[] appids = new int[2];
			appids[0] = hallID;
			appids[1] = gameID;
			TBodyDownInfoReq.writeTBodyDownInfoReq(jos, appids);
			sendHttpMsg(ProtocolEncoder.makeMessage(MsgHandle.CMDID_GETDOWNINFO,
					jos.getFlushBytes()));
		} catch (Exception e) {
			Log.e(Benson, "sendDownloadInfoReq error", e);
		}
	}

	/**
	 * Clears both error flags so handle() resumes. appID is set to the hall before the
	 * download-info response arrives and calls update().
	 */
	private void startDownload() {
		Log.d(Benson, "start to download hall!");
		if (!isNetworkAvailable()) {
			showAlertTips(getResources().getString(R.string.network_invavailble));
			startButton.setEnabled(true);
		} else {
			setHallConfig();
			showBox.setText(getResources().getString(R.string.startInstallHall));
			isNetworkError = false;
			isStopHandle = false;
			sendDownloadInfoReq(APP_HALL_ID, APP_GAME_ID);
		}
	}

	/**
	 * Any ID other than hall or game, including the installer ID, maps to the installer's
	 * percentage.
	 */
	private int getNowDownloadPercent(int downloadID) {
		int percent;
		switch (downloadID) {
		case APP_HALL_ID:
			percent = hallDownloadPercent;
			break;
		case APP_GAME_ID:
			percent = gameDownloadPercent;
			break;
		default:
			percent = installerDownloadPercent;
			break;
		}
		return percent;
	}

	/**
	 * Zeroes the matching counter and persists all three at once.
	 */
	private void resetDownloadPercent(int downloadID) {
		switch (downloadID) {
		case APP_HALL_ID:
			hallDownloadPercent = 0;
			break;
		case APP_DOWNLOAD_ID:
			installerDownloadPercent = 0;
			break;
		case APP_GAME_ID:
			gameDownloadPercent = 0;
			break;
		}
		saveDownState();
	}

	/**
	 * 如果下载的内容存在，则直接回调通知handleFinishDownload方法，结束下载；如果不存在则开始下载文件
	 * 
	 * @param url
	 * @param fileSize
	 */
	private void update(String url, int fileSize) {
		updateFile = getDownloadFilePath(appID);
		downloadUrl = url;
		Log.d(Benson, "updateFile:" + updateFile);
		if (!isNeedDownload(url, updateFile)) {
			Log.d(Benson, "no need to update the apk exit");
			handleFinishDownload();
		} else {
			Log.d(Benson, "start to downloading the apk, downloadUrl = "
					+ downloadUrl);
			try {
				downLoader = new ResumeDownload(downloadUrl, updateFile, 1,
						null);
				int localDownloadPer = (int) (downLoader.getPercentOnCfg() * 100);
				int rmsDownloadPer = getNowDownloadPercent(appID);
				Log.d(Benson, " Start to download, the rms download percent =  "
						+ rmsDownloadPer
						+ " ResumeDownload percent = "
						+ localDownloadPer);

				if (rmsDownloadPer > 0 && rmsDownloadPer < 100
						&& (rmsDownloadPer > localDownloadPer)) {
					resetDownloadPercent(appID);
					downLoader.cleanDownloadState();
				}

				// Another process is using the download; the downloader is dropped and the user is
				// told.
				if (downLoader.isAccessing()) {
					downLoader = null;
					startButton.setEnabled(true);
					showAlertTips("另外一个程序正在使用, 无法下载");
				} else {
					downLoader.setSize(fileSize);
					// From here on updateFile is the full path of the downloaded file.
					updateFile = updateFile + File.separator
							+ downLoader.getDownLoadFileName();
					downLoader.startDownload();
				}
			} catch (Exception e) {
				Log.e(Benson, " create and start download error : ", e);
				showAlertTips(getResources().getString(R.string.network_error));
			}
		}
	}

	/**
	 * 检验所下载的安装包是否已完整存在，存在则无需下载
	 * 
	 * @param url
	 * @param filepath
	 * @return
	 */
	public boolean isNeedDownload(String url, String filepath) {
		try {
			String name = url.substring(url.lastIndexOf(File.separator) + 1,
					url.length());
			if (appID == APP_HALL_ID || appID == APP_DOWNLOAD_ID) {
				installFile = filepath + File.separator + name;
			}
			File file = new File(filepath + File.separator + name);
			File file2 = new File(filepath + File.separator + name + ".info");
			if (file.exists() && file.length() > 0 && !file2.exists()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * 退出本程序
	 */
	public void exit() {
		stopDownloader();
		closeHttpCommunicatorCenter();
		isExit = true;
		if (mRedrawHandler != null) {
			mRedrawHandler.removeMessages(0);
			mRedrawHandler = null;
		}
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 提示下载，确定后开始下载操作
	 */
	private void showDownloadTips(String message) {
		// "Yes" starts the hall download flow; "no" only re-enables the button.
		DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					startDownload();
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					startButton.setEnabled(true);
					break;
				}
			}
		};
		new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
				.setPositiveButton("是", dialoglistener)
				.setNegativeButton("否", dialoglistener).show();
	}

	/**
	 * 提示下载QQ安全助手，选择否则启动游戏客户端
	 * 
	 */
	protected void showPreInstall() {
		// "Yes" opens a fixed web page in a browser; "no" launches the hall.
		DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					String qqMgr = "http://app.qq.com/g/s?aid=sdn_downfile&softId=14346&fileId=18116&g_f=5974";
					openBrowser(qqMgr);
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					startGame();
					break;
				}
			}
		};
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("建议立刻免费下载QQ安全助手,更好的保护您的QQ帐号和手机!")
				.setPositiveButton("是", dialoglistener)
				.setNegativeButton("否", dialoglistener).show();
	}

	/**
	 * 启动游戏大厅客户端，并退出安装器
	 * 
	 */
	protected void startGame() {
		// Targets HALL_PACK/HALL_ACTIVITY explicitly. The extras carry Game_ID and this app's
		// package name plus "<package>.<simple class name>"; both stay empty if getPackageInfo
		// throws. The installer then exits.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(HALL_PACK, HALL_ACTIVITY));
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageManager pManager = getPackageManager();
		String pkgName = "";
		String actName = "";
		try {
			PackageInfo pInfo = pManager.getPackageInfo(getPackageName(), 0);
			pkgName = pInfo.packageName;
			actName = pkgName + "." + this.getClass().getSimpleName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_GAME_ID, Game_ID);
		bundle.putString(KEY_INSTALL_PAK, pkgName);
		bundle.putString(KEY_INSTALL_ACTIVITY, actName);
		intent.putExtras(bundle);
		startActivity(intent);
		exit();
	}

	/**
	 * 提示是否启动已安装的游戏客户端
	 * 
	 * @param message
	 */
	private void showStartTips(String message) {
		// "Yes" launches the installed hall; "no" re-enables the button.
		DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					startGame();
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					startButton.setEnabled(true);
					break;
				}
			}
		};
		new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
				.setPositiveButton("是", dialoglistener)
				.setNegativeButton("否", dialoglistener).show();
	}

	/**
	 * 直接开始下载更新
	 * 
	 * @param downloadUrl
	 */
	private void showUpdate(final String downloadUrl, final int updateMode) {
		// updateMode is ignored here, and a size of 0 is passed on to the downloader.
		update(downloadUrl, 0);
	}

	/**
	 * Dispatches a decoded response by command ID; null bodies and unknown commands are ignored.
	 */
	public void execute(int cmd, Object object) {
		Log.d(Benson, "QQgame execute, cmd = " + cmd + " reader = "
				+ object);
		if (object != null) {
			switch (cmd) {
			case MsgHandle.CMDID_START2:
				executeStartResp(object);
				break;
			case MsgHandle.CMDID_GETDOWNINFO:
				executeDownloadInfo(object);
				break;
			}
		}
	}

	/**
	 * Needs result 0 and at least two URLs. Free space must exceed 1 MiB plus both package sizes:
	 * a 5,000,000-byte hall and a 3,000,000-byte game need more than 9,048,576 bytes. Only the
	 * hall download starts here; the game follows via handleFinishDownload.
	 */
	private void executeDownloadInfo(Object object) {
		TCmdBodyResp resp = (TCmdBodyResp) object;
		TBodyDownInfoResp vecBody = (TBodyDownInfoResp) resp.vecBody;
		int result = resp.iResultID;
		
		// A failed result carries no body.
		if (vecBody != null && vecBody.vecDownInfo_sDownUrl != null) {
			Log.d(Benson, "-- executeDownloadInfo -- url size = "
					+ vecBody.vecDownInfo_sDownUrl.length);

			for (int i = 0; i < vecBody.vecDownInfo_sDownUrl.length; i++) {
				Log.d(Benson, "-- executeDownloadInfo -- url[" + i + "] = "
						+ vecBody.vecDownInfo_sDownUrl[i]);
			}
		}
		
		if (result == 0
				&& vecBody.vecDownInfo_sDownUrl != null
				&& vecBody.vecDownInfo_sDownUrl.length > 1) {
			long size = 1024 * 1024;
			hallDownloadUrl = vecBody.vecDownInfo_sDownUrl[0];
			hallPakSize = vecBody.vecDownInfo_iPkgSize[0];
			isHallMatch = vecBody.vecDownInfo_bScrMatch[0];
			size += hallPakSize;
			gameDownloadUrl = vecBody.vecDownInfo_sDownUrl[1];
			gamePakSize = vecBody.vecDownInfo_iPkgSize[1];
			isGameMatch = vecBody.vecDownInfo_bScrMatch[1];
			size += gamePakSize;
			if (getSDCardAvailableCount() > size) {
				if (isHallMatch) {
					update(hallDownloadUrl, hallPakSize);
				} else {
					showAppNotMatchTips("您的手机屏幕尺寸目前尚无匹配的游戏大厅，是否官网下载游戏?",
							hallDownloadUrl, hallPakSize, false);
				}
			} else {
				showAlertTips("SD卡存储空间不够不足.");
				startButton.setEnabled(true);
			}

		} else {
			showAlertTips(getResources().getString(R.string.network_error));
			startButton.setEnabled(true);
		}

	}
	
	/**
	 * 获取SDCard的可用容量
	 * 
	 * @return
	 */
	private long getSDCardAvailableCount() {
		// Free bytes on the SD card root, computed as available blocks × block size.
		StatFs stat = new StatFs(FileUtil.getSDCardRoot().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;

	}

	/**
	 * A non-zero result is ignored silently. The update mode comes from HALL_VERSION: below min
	 * gives 1 (forced), from min up to but not including max gives 2 (optional), and max or above
	 * gives 0. With 10001, a min of 10002 gives 1, and a min of 10000 with a max of 10002 gives 2.
	 */
	private void executeStartResp(Object object) {
		Log.d(Benson, "--receive Start_JCE--");
		int updateMode = 0;
		
		TCmdBodyResp resp = (TCmdBodyResp) object;
		TBodyStartResp vecBody = (TBodyStartResp) resp.vecBody;
		int resCode = resp.iResultID;
		if (resCode == 0) {
			try {
				for (int i = 0; i < vecBody.vecCmdTimeStampInfo_nCmd.length; i++) {
					int cmd = vecBody.vecCmdTimeStampInfo_nCmd[i];
					int cmdIndex = findIndexInArray(cmd, MsgHandle.cmdList);
					if (cmd == MsgHandle.CMDID_START2) {
						maxHallVersion = vecBody.tStartInfo_iMaxVersion;
						minHallVersion = vecBody.tStartInfo_iMinVersion;
						saveStartInfo(vecBody.tStartInfo_iMinVersion,
								vecBody.tStartInfo_iMaxVersion,
								vecBody.tStartInfo_sMgHallDownUrl,
								vecBody.tStartInfo_sHallVisitUrl,
								vecBody.tStartInfo_sResBaseUrl,
								vecBody.tStartInfo_sInnerImageUrl,
								vecBody.tStartInfo_sUserProfileUrl,
								vecBody.tStartInfo_sHelpUrl,
								vecBody.tStartInfo_sSaverUrl,
								vecBody.tStartInfo_iPkgSize);
						if (HALL_VERSION < minHallVersion) {
							updateMode = 1;
						} else if (HALL_VERSION >= minHallVersion
								&& HALL_VERSION < maxHallVersion) {
							updateMode = 2;
						}
						Log.d(Benson, "updateMode = " + updateMode
								+ " hallVersion = " + HALL_VERSION
								+ " minHallVersion = " + minHallVersion
								+ " maxHallVersion = " + maxHallVersion);
					}
					// A timestamp is accepted only for a known command, when it is positive and
					// newer. For the start command it is written into the last slot of stampList.
					if (cmdIndex >= 0
							&& MsgHandle.stampList[cmdIndex] < vecBody.vecCmdTimeStampInfo_iTimeStamp[i]
							&& vecBody.vecCmdTimeStampInfo_iTimeStamp[i] > 0) {
						if (cmd == MsgHandle.CMDID_START2) {
							MsgHandle.stampList[MsgHandle.stampList.length - 1] = vecBody.vecCmdTimeStampInfo_iTimeStamp[i];
						}
						MsgHandle.needSendReq[cmdIndex] = true;
					}
				}

				// Builds server addresses in the same "ip:port;type" form as the binary path.
				String[] addrs = new String[vecBody.vecMProxyInfo_nSvrID.length];
				for (int i = 0; i < vecBody.vecMProxyInfo_nSvrID.length; i++) {
					addrs[i] = vecBody.vecMProxyInfo_sSvrIP[i] + ":"
							+ vecBody.vecMProxyInfo_nSvrPort[i] + ";"
							+ vecBody.vecMProxyInfo_iSupportedType[i];
					System.out.println("==sSvrIP: ==" + vecBody.vecMProxyInfo_sSvrIP[i] + ",nSvrPort: " + vecBody.vecMProxyInfo_nSvrPort[i]
							+ ",iSupportedType: " + vecBody.vecMProxyInfo_iSupportedType[i]);
				}
				System.out.println("==UUID_JCE=="+vecBody.sUUID);
				// Adopts the server's UUID only when it is non-empty and different.
				if (vecBody.sUUID != null && vecBody.sUUID.length()>0 && !(vecBody.sUUID .equals(HttpCommunicatorCenter.UUID))) {
					HttpCommunicatorCenter.UUID = vecBody.sUUID;
				}
				notifyStartResp(updateMode, vecBody.tStartInfo_sHallVisitUrl,
						vecBody.tStartInfo_sMgHallDownUrl,
						vecBody.tStartInfo_sResBaseUrl,
						vecBody.tStartInfo_sInnerImageUrl, addrs,
						(byte) vecBody.iAccessType, 0,
						vecBody.tStartInfo_iPkgSize);
			} catch (Exception ex) {
				// Any failure is reported through the network error flag, which handle() shows on
				// its next tick.
				setNetworkError(true, null);
			}
		}

	}

	/**
	 * Updates the shared URLs, then either asks about an update or deletes a leftover installer
	 * update file. The dialog cannot be cancelled. For a forced update (mode 1), "no" exits the
	 * app; for an optional one it just dismisses.
	 */
	public void notifyStartResp(final int updateMode, String hallVisitUrl,
			final String downloadUrl, String resBaseUrl,
			String innerImageUrl, String[] IPList, byte accessType,
			int startSyncInterval, final int fileSize) {
		if (null != resBaseUrl && resBaseUrl.length() > 0) {
			HttpCommunicatorCenter.ResourceBaseUrl = resBaseUrl;
		}
		if (null != hallVisitUrl && hallVisitUrl.length() > 0) {
			HttpCommunicatorCenter.GAME_HALL_URL = hallVisitUrl;
			HttpCommunicatorCenter.FIRST_URL = hallVisitUrl;
			System.out.println("GAME_HALL_URL="+HttpCommunicatorCenter.GAME_HALL_URL);
		}
		if (updateMode > 0) {
			DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						// Without a mounted card the update cannot be stored; a forced update
						// exits after the error is acknowledged.
						if (hasSDCardAccessed()) {
							startButton.setEnabled(false);
							showBox.setText(getResources().getString(
									R.string.preUpdate));
							// Any running download is stopped before appID switches to the
							// installer ID, so update() writes to the installer directory.
							stopDownloader();
							setDownloadConfig();
							update(downloadUrl, fileSize);
						} else {
							showUpdateError(getResources().getString(
									R.string.no_sdcard), updateMode);
						}
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						if (updateMode == 1) {// 强制更新
							exit();
						} else {
							dialog.cancel();
						}
						break;
					}
				}
			};
			String hint = getResources().getString(
					updateMode == 1 ? R.string.needForUpdateMessage
							: R.string.askForUpdateMessage);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("提示").setMessage(hint)
					.setPositiveButton("是", dialoglistener)
					.setNegativeButton("否", dialoglistener).show();
		} else {
			// No update is due, so an installer update downloaded earlier is stale.
			String filePath = getDownloadFilePath(APP_DOWNLOAD_ID)
					+ File.separator
					+ downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}

	}

	/**
	 * After OK, a forced update closes the app; an optional one just closes the dialog.
	 */
	private void showUpdateError(String message, final int updateMode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.tips_title));
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.cmd_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case AlertDialog.BUTTON_POSITIVE:
							if (updateMode == 1) {// 强制更新
								exit();
							}
							break;
						}
					}
				});
		builder.show();
	}

	/**
	 * True if any network the system reports is CONNECTED.
	 */
	private boolean isNetworkAvailable() {
		Context context = this.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Errors while closing are swallowed, and the field is always cleared so the next start
	 * creates a new communicator.
	 */
	public void closeHttpCommunicatorCenter() {
		if (httpCommunicatorCenter != null) {
			try {
				httpCommunicatorCenter.cancelAll();
				httpCommunicatorCenter.close();
			} catch (Exception e) {
			}
			httpCommunicatorCenter = null;
		}
	}

	private void setDownloadConfig() {
		appID = APP_DOWNLOAD_ID;
		appVersion = 10001;
	}

	private void setHallConfig() {
		appID = APP_HALL_ID;
		appVersion = HALL_VERSION;
	}

	private void setGameConfig() {
		appID = APP_GAME_ID;
		appVersion = GAME_VERSION;
	}

	public void startHttpCommunicatorCenter() {
		if (httpCommunicatorCenter == null) {
			// Created at most once and started right away; the arguments are 0 and 80.
			httpCommunicatorCenter = new HttpCommunicatorCenter(0, 80);
			httpCommunicatorCenter.setUserAgent("MQH2009(Java)_beta1",
					"40.00.00", HttpCommunicatorCenter.UA_deviceName);
			httpCommunicatorCenter.start();
		}
	}

	/**
	 * For example, the game ID gives "<sdroot>/.QQGame/1002".
	 */
	public String getDownloadFilePath(int downloadID) {
		String filePath = FileUtil.getSDCardRoot().getPath() + File.separator
				+ RES_FOLDER;
		filePath = filePath + File.separator + downloadID;
		return filePath;
	}

	/**
	 * Sets the communicator as processor only when none is set, and gives every message priority
	 * 5. It does nothing while the communicator is absent.
	 */
	public void sendHttpMsg(HttpMsg msg) {
		if (httpCommunicatorCenter != null) {
			if (msg.getProcessor() == null) {
				msg.setProcessor(httpCommunicatorCenter);
			}
			msg.setPriority(5);
			httpCommunicatorCenter.sendMsg(msg);
		}
	}

	/**
	 * Stored timestamps are loaded before the request is built, and the communicator is started
	 * first so sendHttpMsg does not drop the request.
	 */
	private void startV5Request() {
		isNetworkError = false;
		isStopHandle = false;
		MsgHandle.loadStampInfoFromRMS();
		startHttpCommunicatorCenter();
		MsgHandle.sendMsg_StartReq();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.StartButton:
			startButton.setEnabled(false);
			// 判断是否已安装了对应客户端
			if (isHallExist()) {
				showStartTips(getResources().getString(R.string.startTips));
			} else {
				// 判断是否有SDCard存在
				if (hasSDCardAccessed()) {
				showDownloadTips(getResources().getString(
						R.string.download_tips));
				} else {
					showAlertTips(getResources().getString(R.string.no_sdcard));
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return false;
	}

	private void showExitDialog() {
		DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					exit();
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(getResources().getString(R.string.exit_tips))
				.setPositiveButton("是", dialoglistener)
				.setNegativeButton("否", dialoglistener).show();
	}

	/**
	 * Posts to the main looper and tries the stock browser first. An empty or null URL does
	 * nothing.
	 */
	private void openBrowser(final String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.setClassName("com.android.browser",
						"com.android.browser.BrowserActivity");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No stock browser: the device's own choice opens the URL.
					intent.setComponent(null);
					startActivity(intent);
				}
			}
		};
		handler.sendEmptyMessage(0);
	}

	/**
	 * Saves the percentages first. Only an unfinished download is stopped and resets the status
	 * text; the field is cleared either way.
	 */
	private void stopDownloader(){
		saveDownState();
		if (downLoader != null) {
			if (!downLoader.isFinished()) {
				downLoader.stop();
				showBox.setText(getResources().getString(R.string.init_message));
			}
			downLoader = null;
		}
	}
	
	/**
	 * Writes all fields under "rms_"-prefixed keys in the "rms" preferences file with a
	 * synchronous commit. Any failure is ignored.
	 */
	private void saveStartInfo(int iMinVersion, int iMaxVersion, String sMgHallDownUrl, String sHallVisitUrl, String sResBaseUrl, String sInnerImageUrl,
			String sUserProfileUrl, String sHelpUrl, String sSaverUrl, int iPkgSize){
		try {

			SharedPreferences dataPreferences = this.getSharedPreferences("rms", 0);
			SharedPreferences.Editor dataEditor = dataPreferences.edit();
			dataEditor.putInt("rms" + "_iMinVersion",iMinVersion);
			dataEditor.putInt("rms" + "_iMaxVersion",iMaxVersion);
			dataEditor.putString("rms" + "_sMgHallDownUrl", sMgHallDownUrl);
			dataEditor.putString("rms" + "_sHallVisitUrl", sHallVisitUrl);
			dataEditor.putString("rms" + "_sResBaseUrl", sResBaseUrl);
			dataEditor.putString("rms" + "_sInnerImageUrl", sInnerImageUrl);
			dataEditor.putString("rms" + "_sUserProfileUrl", sUserProfileUrl);
			dataEditor.putString("rms" + "_sHelpUrl", sHelpUrl);
			dataEditor.putString("rms" + "_sSaverUrl", sSaverUrl);
			dataEditor.putInt("rms" + "_iPkgSize", iPkgSize);
			System.out.println("saveRMS_START_INFOToRMS iMinVersion:"  + iMinVersion  + ",iMaxVersion: " +   iMaxVersion+ ",sHallVisitUrl: " + sHallVisitUrl);
			dataEditor.commit();
		} catch (Exception e) {
		}

	}
	
	private void save_HALL_VISIT_URL_ToRMS() {

		// Stores the current FIRST_URL under the key "FIRST_URL".
		SharedPreferences dataPreferences = this.getSharedPreferences(RMS_HALL_VISIT_URL, 0);
		SharedPreferences.Editor dataEditor = dataPreferences.edit();
		dataEditor.putString("FIRST_URL", HttpCommunicatorCenter.FIRST_URL);
		dataEditor.commit();
		Log.d(Benson, "save_HALL_VISIT_URL_ToRMS FIRST_URL:" + HttpCommunicatorCenter.FIRST_URL);
	}
	
	/**
	 * Missing keys read as 0, which update() treats as no saved progress.
	 */
	private void loadDownState(){
		SharedPreferences dataPreferences = this.getSharedPreferences("DOWNLOAD", 0);
		installerDownloadPercent = dataPreferences.getInt("INSTALL", 0);
		hallDownloadPercent = dataPreferences.getInt("HALL", 0);
		gameDownloadPercent = dataPreferences.getInt("GAME", 0);
		Log.d(Benson, "***loadDownState,  installerDownloadPercent = " + installerDownloadPercent + " hallDownloadPercent = " + hallDownloadPercent + " gameDownloadPercent = " + gameDownloadPercent);
	}
	
	private void saveDownState() {
		SharedPreferences dataPreferences = this.getSharedPreferences("DOWNLOAD", 0);
		SharedPreferences.Editor dataEditor = dataPreferences.edit();
		dataEditor.putInt("INSTALL", installerDownloadPercent);
		dataEditor.putInt("HALL", hallDownloadPercent);
		dataEditor.putInt("GAME", gameDownloadPercent);
		dataEditor.commit();
		Log.d(Benson, "***saveDownState,  installerDownloadPercent = " + installerDownloadPercent + " hallDownloadPercent = " + hallDownloadPercent + " gameDownloadPercent = " + gameDownloadPercent);
	}

	/**
	 * Used by the binary start path. Unlike the other overload, it sets the resource base URL even
	 * when it is null or empty. It persists the hall URL only when it changes, and any positive
	 * updateMode starts the update download directly without asking.
	 */
	public void notifyStartResp(int updateMode, String hallVisitUrl,
			String downloadUrl, String resBaseUrl,
			String innerImageUrl, String[] IPList,String[] altIPList, byte accessType,
			int startSyncInterval) {
		HttpCommunicatorCenter.ResourceBaseUrl = resBaseUrl;
		if (null != hallVisitUrl && hallVisitUrl.length() > 0) {
			String oldUrl = HttpCommunicatorCenter.FIRST_URL;
			HttpCommunicatorCenter.GAME_HALL_URL = hallVisitUrl;
			HttpCommunicatorCenter.FIRST_URL = hallVisitUrl;
			if (!hallVisitUrl.equals(oldUrl)) {
				save_HALL_VISIT_URL_ToRMS();
			}
			System.out.println("动态域名GAME_HALL_URL="+HttpCommunicatorCenter.GAME_HALL_URL);
		}
		if (updateMode > 0) {
			showUpdate(downloadUrl, updateMode);
		}

	}
	
	/**
	 * Body layout: count of commands, then each command as a short and its timestamp as an int,
	 * then the proxy type as an int, then the byte 0x03. It is sent by POST to FIRST_URL.
	 */
	public void sendMsg_StartReq_V5() {
		BytesWriter writer = HttpCommunicatorCenter
				.getFixHeadWriter(MSG_ID_START_V5_REQ);
		writer.writeShort(MsgHandle.cmdList.length);// timestamplength

		for (int i = 0; i < MsgHandle.cmdList.length; i++) {// timestamps
			writer.writeShort(MsgHandle.cmdList[i]);
			writer.writeInt(MsgHandle.stampList[i]);
			Log.d(Benson, "cmd:" + MsgHandle.cmdList[i] + ",time:"
					+ MsgHandle.stampList[i]);
		}
		writer.writeInt(HttpCommunicatorCenter.MProxyType);// 宫格通道

		byte encryType = 0x03;
		writer.writeByte(encryType);

		byte[] body = writer.toMsgByteArray();
		HttpMsg msg = new HttpMsg(MSG_ID_START_V5_REQ,
				HttpCommunicatorCenter.FIRST_URL, body, null);

		msg.setRequestMethod("POST");
		sendHttpMsg(msg);
	}

}
