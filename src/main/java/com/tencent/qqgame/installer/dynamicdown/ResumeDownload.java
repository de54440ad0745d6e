/*
 * Works out the local file name once, in the constructor, and builds the SiteFileFetch there;
 * nothing is fetched until startDownload is called.
 */
package com.tencent.qqgame.installer.dynamicdown;

/**
 * A resumable download of one URL into localDir, named after the URL's last segment. It hands
 * every call on to a SiteFileFetch, which keeps the ranges in NAME.info until the file is whole.
 */
public class ResumeDownload {
	private final String fileName;
	private final SiteFileFetch fileFetch;

	public ResumeDownload(String url, String localDir, int splitterCount,
			String userAgent) {
		fileName = url.substring(url.lastIndexOf('/') + 1);
		fileFetch = new SiteFileFetch(new SiteInfoBean(url, localDir, fileName,
				splitterCount), userAgent);
	}

	public void startDownload() {
		fileFetch.start();
	}

	public void stop() {
		fileFetch.siteStop();
	}

	public boolean isFinished() {
		return fileFetch.isFinished();
	}

	public float getPercent() {
		return fileFetch.getPercent();
	}

	public float getPercentOnCfg() {
		return fileFetch.getPercentOnCfg();
	}

	public void cleanDownloadState() {
		fileFetch.cleanDownloadState();
	}

	public boolean isAccessing() {
		return fileFetch.isAccessing();
	}

	/** The size the server announced; a shorter file on the server is a network error. */
	public void setSize(int size) {
		fileFetch.setServerFileSize(size);
	}

	public String getDownLoadFileName() {
		return fileName;
	}
}
