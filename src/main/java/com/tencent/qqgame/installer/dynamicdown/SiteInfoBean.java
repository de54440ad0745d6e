/*
 * Holds where one download comes from and where it goes: source URL, target directory, file name
 * and the number of parallel ranges, with plain getters and setters.
 */
package com.tencent.qqgame.installer.dynamicdown;

class SiteInfoBean {

	// 站点文件的信息
	private String siteURL;// 站点文件的地址
	private String localFilePath;// 本地路径下载下来后文件保存的路径
	private String fileName;// 文件的名称
	private int nSplitter; // 该文件的下载被分在N个文件中

	// 构造函数
	SiteInfoBean() {
		// Five ranges by default; SiteFileFetch sizes its position arrays from this count.
		this("", "", "", 5);
	}

	SiteInfoBean(String siteURL, String localFilePath, String fileName,
			int nSplitter) {
		this.siteURL = siteURL;
		this.localFilePath = localFilePath;
		this.fileName = fileName;
		this.nSplitter = nSplitter;
	}

	// 分别返回四个参数
	String getFileName() {
		return fileName;
	}

	String getLocalFilePath() {
		return localFilePath;
	}

	String getSiteURL() {
		return siteURL;
	}

	int getSplitter() {
		return nSplitter;
	}

	// 分别设置四个参数
	void setFileName(String fileName) {
		this.fileName = fileName;
	}

	void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	void setSiteURL(String siteURL) {
		this.siteURL = siteURL;
	}

	void setSplitter(int nSplitter) {
		this.nSplitter = nSplitter;
	}

}
