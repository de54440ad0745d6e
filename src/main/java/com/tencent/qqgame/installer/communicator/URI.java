/*
 * Sorts a Location by its form with getRequestType, then getFullUrl rebuilds it against the
 * current URL. An absolute one is kept as is, a slash-prefixed one goes under the scheme and host,
 * and anything else goes under the current path's directory.
 */
package com.tencent.qqgame.installer.communicator;

/**
 * Resolves the Location of a redirect against the URL that was asked for.
 */
public class URI {
	private static final int TYPE_ABSOLUTE = 0;
	private static final int TYPE_HOST_RELATIVE = 1;
	private static final int TYPE_RELATIVE = 2;

	public static int getRequestType(String url) {
		// indexOf must be above 0, so there must be a scheme before the "://"; a string that
		// starts with "://" counts as relative.
		if (url.indexOf("://") > 0) {
			return TYPE_ABSOLUTE;
		}
		return url.startsWith("/") ? TYPE_HOST_RELATIVE : TYPE_RELATIVE;
	}

	public static String getFullUrl(String location, int type, String currentUrl) {
		// If currentUrl has no "://", indexOf gives -1 and hostStart becomes 2.
		int hostStart = currentUrl.indexOf("://") + 3;
		int pathStart = currentUrl.indexOf('/', hostStart);
		String base = pathStart < 0 ? currentUrl : currentUrl.substring(0, pathStart);
		switch (type) {
		case TYPE_ABSOLUTE:
			return location;
		case TYPE_HOST_RELATIVE:
			return base + location;
		default:
			int query = currentUrl.indexOf('?', hostStart);
			String path = query < 0 ? currentUrl : currentUrl.substring(0, query);
			int dir = path.lastIndexOf('/');
			return (dir < hostStart ? base + "/" : path.substring(0, dir + 1)) + location;
		}
	}
}
