/*
 * Classifies the device's current connection. It asks ConnectivityManager for the active network
 * and android.net.Proxy for the system default proxy. getJceApnType combines the two: no network,
 * Wi-Fi, or a mobile network split by whether a proxy is set. The proxy methods take a Context but
 * never use it; their values come from the platform-wide default.
 */
package com.tencent.qqgame.installer.communicator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

/**
 * Reads the device's HTTP proxy (the APN's) and describes its active network.
 */
public class APNUtil {
	/**
	 * Codes returned by getJceApnType.
	 */
	private static final int JCE_APN_NONE = 0;
	private static final int JCE_APN_NET = 1;
	private static final int JCE_APN_WAP = 2;
	private static final int JCE_APN_WIFI = 3;

	public static boolean hasProxy(Context context) {
		String host = getApnProxy(context);
		// A proxy counts only when the host is non-empty and the port is positive;
		// Proxy.getDefaultPort gives -1 when no proxy is set.
		return host != null && host.length() > 0 && Proxy.getDefaultPort() > 0;
	}

	public static String getApnProxy(Context context) {
		return Proxy.getDefaultHost();
	}

	public static String getApnPort(Context context) {
		// With no proxy set, this gives the string "-1".
		return String.valueOf(Proxy.getDefaultPort());
	}

	/** "WIFI", "MOBILE", or "" with no active network. */
	public static String getNetWorkName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return "";
		}
		// Every type other than Wi-Fi is reported as MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}

	/** The APN of a mobile network in lower case ("cmnet", "cmwap"), "wifi" on Wi-Fi. */
	public static String getApnName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String apn = info.getExtraInfo();
		// For a mobile network, the extra info is taken as the APN name; null becomes empty.
		return apn == null ? "" : apn.toLowerCase();
	}

	/** Wi-Fi, a mobile network through the APN's proxy (wap), a direct one (net), or none. */
	public static int getJceApnType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return JCE_APN_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return JCE_APN_WIFI;
		}
		// Wi-Fi is checked first, so a proxy set while on Wi-Fi still gives JCE_APN_WIFI.
		return hasProxy(context) ? JCE_APN_WAP : JCE_APN_NET;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated the same as no active network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
