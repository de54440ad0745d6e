/*
 * Gives the download code one place to ask Android for the external storage root.
 */
package com.tencent.qqgame.installer.dynamicdown;

import android.os.Environment;

import java.io.File;

public class FileUtil {
	/** The external storage (SD card) directory. */
	public static File getSDCardRoot() {
		return Environment.getExternalStorageDirectory();
	}
}
