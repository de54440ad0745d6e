/*
 * Runs one ranged download on its own thread and shares progress with its owner through volatile
 * fields: nStartPos moves forward after each write, and bDownOver is set once the range is full.
 * stopSplitter only raises a flag that the read loop checks, so a blocked read ends only when that
 * read returns. Any failure other than a requested stop is reported to the installer as a network
 * error.
 */
package com.tencent.qqgame.installer.dynamicdown;

import android.util.Log;

import com.tencent.qqgame.installer.QQGameInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches bytes [nStartPos, nEndPos) of a URL with a Range request and writes them into the file
 * at the same offset. nStartPos moves forward as bytes land, so SiteFileFetch saves and shows
 * progress from it.
 */
class FileSplitterFetch extends Thread {
	private final String url;
	private final String filePath;
	private final int index;
	private String userAgent;
	/**
	 * Set by another thread and read by the loop; volatile so the loop sees the change without
	 * locking.
	 */
	private volatile boolean bStop = false;

	/**
	 * nEndPos is exclusive: the range is nStartPos through nEndPos - 1.
	 */
	volatile long nStartPos;
	volatile long nEndPos;
	volatile boolean bDownOver = false;

	FileSplitterFetch(String url, String filePath, long start, long end, int index) {
		this.url = url;
		this.filePath = filePath;
		this.nStartPos = start;
		this.nEndPos = end;
		this.index = index;
	}

	void setUA(String userAgent) {
		this.userAgent = userAgent;
	}

	/** Ends the fetch at its next read; the bytes written so far stay. */
	void stopSplitter() {
		bStop = true;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
			// An empty or already finished range opens no connection and goes straight to being
			// marked done.
			if (nStartPos < nEndPos) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				if (userAgent != null) {
					conn.setRequestProperty("User-Agent", userAgent);
				}
				// HTTP ranges include both ends, hence nEndPos - 1; for example, 0 to 150000 asks
				// for bytes=0-149999.
				conn.setRequestProperty("Range", "bytes=" + nStartPos + "-" + (nEndPos - 1));
				int code = conn.getResponseCode();
				// A 200 carries the whole file, which is only right for a range from 0.
				if (code != 206 && !(code == 200 && nStartPos == 0)) {
					throw new IOException("range " + index + ": response code " + code);
				}
				InputStream in = conn.getInputStream();
				// Seeking to the range start lets several fetchers fill one file at different
				// offsets.
				file.seek(nStartPos);
				byte[] buf = new byte[8192];
				int n;
				// Each read asks for no more than the range has left, so extra data from the
				// server never spills into the next range; with 3000 bytes left, a read asks for
				// at most 3000, not 8192.
				while (!bStop && nStartPos < nEndPos
						&& (n = in.read(buf, 0, (int) Math.min(buf.length, nEndPos - nStartPos))) > 0) {
					file.write(buf, 0, n);
					// Advanced only after the write, so nStartPos never counts bytes that have not
					// been written.
					nStartPos += n;
				}
			}
			bDownOver = nStartPos >= nEndPos;
			// A stream that ends early without a stop is a failure; a stopped fetch leaves
			// bDownOver false and raises no error.
			if (!bDownOver && !bStop) {
				throw new IOException("range " + index + ": data ends at " + nStartPos);
			}
		} catch (Exception e) {
			Log.e("Benson", "FileSplitterFetch error", e);
			// A requested stop is not reported as a network error.
			if (!bStop) {
				QQGameInstaller.installer.setNetworkError(true, null);
			}
		} finally {
			if (conn != null) {
				// The connection is released on every path, while the file closes through
				// try-with-resources.
				conn.disconnect();
			}
		}
	}
}
