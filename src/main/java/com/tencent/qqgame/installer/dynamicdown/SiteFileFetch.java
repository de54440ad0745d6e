/*
 * Downloads one remote file with resume support by splitting it into byte ranges that
 * FileSplitterFetch threads fetch in parallel. The constructor either reloads saved range
 * positions from a .info file beside the target or prepares fresh arrays. On a fresh start only,
 * run asks the server for the length and splits it. It then starts one thread per range and polls
 * them every 500 ms, rewriting the .info file each time. A tag.cfg file exists in the target
 * directory while run is active, and siteStop ends the loop through the volatile bStop, which
 * leaves the .info file for a later resume.
 */
package com.tencent.qqgame.installer.dynamicdown;

import android.util.Log;

import com.tencent.qqgame.installer.QQGameInstaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class SiteFileFetch extends Thread
{

	// 临时文件
	File tmpFile = null;

	// 输出流
	DataOutputStream output = null;

	// 停止标志
	boolean bFirst;
	/**
	 * Written by siteStop, which may be called from a thread other than the one running the
	 * polling loop.
	 */
	volatile boolean bStop;
	boolean bFinish;
	/**
	 * Becomes true once fileSplitter is filled; the percent getters return zero until then.
	 */
	boolean bStartThreadPool;

	// 存文件标记
	private final String downTag = "tag.cfg";

	private static final String	 TAG = "SiteFileFetch";

	// 子线程开始位置和结束为止
	long[] nStartPos;
	/**
	 * One slot per range; nEndPos[i] equals nStartPos[i+1] after a fresh split, and the last slot
	 * ends at the file length.
	 */
	long[] nEndPos;

	// 子线程对象类
	FileSplitterFetch[] fileSplitter;

	// 信息
	SiteInfoBean fileBean = null;
	/**
	 * Expected size, set through setServerFileSize; a fresh run fails when the server reports
	 * fewer bytes than this.
	 */
	long serverFileSize;
	String userAgent = null;

	long nFileLength = 0; // 获取文件的大小

	// 构造函数
	SiteFileFetch(SiteInfoBean fileBean, String userAgent)
	{
		this.fileBean = fileBean;
		bFirst = true;
		bFinish = false;
		bStop = false;
		bStartThreadPool = false;

		// The .info layout is an int range count, then a start and an end long for each range,
		// then the file length as a long.
		tmpFile = new File(fileBean.getLocalFilePath() + File.separator
				+ fileBean.getFileName() + ".info");
		if (tmpFile.exists())
		{
			// 如果文件存在
			// 读入文件信息
			readFileDownloadInfo();
			// readFileDownloadInfo swallows errors and leaves nFileLength at 0, so an unreadable
			// or truncated .info file also leads to a fresh start.
			if (nFileLength <= 0)
			{
				tmpFile.delete();
				firstDownload(fileBean);
				bFirst = true;
			} else
			{
				bFirst = false;
			}
		} else
		{
			firstDownload(fileBean);
		}
		this.userAgent = userAgent;
	}

	/**
	 * Removes any earlier output file so the ranges write into a new one, and sizes the position
	 * arrays from the bean's range count, which must be at least one for run to work.
	 */
	private void firstDownload(SiteInfoBean fileBean)
	{
		// 先判断文件是否已经存在
		File file = new File(fileBean.getLocalFilePath() + File.separator
				+ fileBean.getFileName());
		if (!file.getParentFile().exists())
		{
			file.mkdirs();
		}
		if (file.exists())
		{
			file.delete();
		}

		nStartPos = new long[fileBean.getSplitter()];
		nEndPos = new long[fileBean.getSplitter()];
	}

	private long getFileSize()
	{
		// Stays -1 when the request throws or no content-length header is found; -2 marks an HTTP
		// status of 400 or above.
		int nFileLength = -1;
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(fileBean.getSiteURL());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "QQGame");
			int responseCode = conn.getResponseCode();
			if (responseCode >= 400)
			{

				Log.e("Benson", "get file size error, responseCode = "
						+ responseCode);
				return -2;
			}

			// HttpURLConnection gives a null key at index 0 for the status line, so the search
			// starts at 1 and stops at the first null key.
			for (int i = 1;; i++)
			{
				String header = conn.getHeaderFieldKey(i);

				if (header == null)
				{
					break;
				}
				header = header.toLowerCase();
				if (header.equals("content-length"))
				{

					// A value that does not parse as an int, such as one above 2147483647, throws
					// and is caught, leaving -1.
					nFileLength = Integer.parseInt(conn.getHeaderField(header));

					break;

				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		return nFileLength;
	}

	void setServerFileSize(long serverFileSize)
	{
		this.serverFileSize = serverFileSize;
	}

	// 读取保存的断点信息
	private void readFileDownloadInfo()
	{
		DataInputStream input = null;
		try
		{
			input = new DataInputStream(new FileInputStream(tmpFile));
			int nCount = input.readInt();
			nStartPos = new long[nCount];
			nEndPos = new long[nCount];
			for (int i = 0; i < nStartPos.length; i++)
			{
				nStartPos[i] = input.readLong();
				nEndPos[i] = input.readLong();
			}
			nFileLength = input.readLong();
			input.close();
		} catch (IOException e)
		{
		} catch (Exception e)
		{
		} finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				} catch (Exception e)
				{
				}
			}
		}

	}

	// 保存断点信息
	private void writeFileDownloadInfo()
	{
		try
		{
			output = new DataOutputStream(new FileOutputStream(tmpFile));
			// Positions come from the live splitter threads, so each save records how far every
			// range has advanced; fileSplitter must already be filled.
			output.writeInt(nStartPos.length);
			for (int i = 0; i < nStartPos.length; i++)
			{
				output.writeLong(fileSplitter[i].nStartPos);
				output.writeLong(fileSplitter[i].nEndPos);
			}
			output.writeLong(nFileLength);
			output.close();
			output = null;
		} catch (IOException e)
		{

		} catch (Exception e)
		{

		} finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				} catch (Exception e)
				{
				}
				output = null;
			}
		}
	}

	protected void cleanDownloadState()
	{
		if (tmpFile.exists())
		{
			tmpFile.delete();
		}
		File cfgFile = new File(fileBean.getLocalFilePath() + File.separator
				+ downTag);
		if (cfgFile.exists())
		{
			cfgFile.delete();
		}

		// Also deletes the partly downloaded target and sets bFirst, so the next run fetches the
		// size again and splits from zero.
		firstDownload(fileBean);
		bFirst = true;
	}

	protected String getDownloadPercent()
	{
		if (!bStartThreadPool)
		{
			return "0.0%";
		}

		long nLeft = 0;
		for (int i = 0; i < fileSplitter.length; i++)
		{
			// Each splitter's start moves up as it downloads, so end minus start is the number of
			// bytes left in that range.
			nLeft += (fileSplitter[i].nEndPos - fileSplitter[i].nStartPos);
		}
		// The last range ends at the file length, so 1000 bytes with 250 left gives 75.0.
		float percent = 100.0f - nLeft * 100.0f / fileSplitter[fileSplitter.length - 1].nEndPos;
		String sPercent = String.valueOf(percent > 100.0f ? 100.0f : percent); 
		int pos = sPercent.indexOf('.');
		// The value is cut to two decimals only when four or more follow the point: 33.33333
		// becomes 33.33, while 33.333 stays as it is.
		if (pos > 0 && pos < (sPercent.length() - 4))
		{
			sPercent = sPercent.substring(0, pos + 3);
		}
		return sPercent + "%";
	}

	/**
	 * Reads the saved arrays rather than live threads, so it can report resumed progress before
	 * run starts; the result is a fraction from 0 to 1.
	 */
	protected float getPercentOnCfg()
	{
		long nLeft = 0;
		for (int i = 0; i < nStartPos.length; i++)
		{
			nLeft += (nEndPos[i] - nStartPos[i]);
		}

		float percent =  100.0f - nLeft * 100.0f / nEndPos[nEndPos.length - 1];
		return (percent > 100.0f ? 100.0f : percent) / 100.0f;
	}

	long getFileLength()
	{
		return nFileLength;
	}

	float getPercent()
	{
		if (!bStartThreadPool)
		{
			return 0.0f;
		}

		long nLeft = 0;
		for (int i = 0; i < fileSplitter.length; i++)
		{
			nLeft += (fileSplitter[i].nEndPos - fileSplitter[i].nStartPos);
		}

		float percent = 100.0f - nLeft * 100.0f / fileSplitter[fileSplitter.length - 1].nEndPos;
		return (percent > 100.0f ? 100.0f : percent) / 100.0f;
	}

	protected boolean isAccessing()
	{
		// run creates tag.cfg when it starts and deletes it on each way it ends, so this reports
		// whether a run is active.
		return new File(fileBean.getLocalFilePath() + File.separator
				+ downTag).exists();
	}

	protected boolean isFinished()
	{
		return bFinish;
	}

	// 提供给主线程判断下载情况
	@Override
	public void run()
	{
		// 创建已下载标志文件
		File fTag = new File(fileBean.getLocalFilePath() + File.separator + downTag);
		try {
			Log.d("Benson", "SiteFileFetch start download , isFirst : " + bFirst);
			fTag.createNewFile();
			bFinish = false;
			if (bFirst) {
				// 获得文件长度
				nFileLength = getFileSize();
				Log.d("Benson","download file size = " + nFileLength + "  serverFileSize = " + serverFileSize);
				// Fails on either error code or when the server length is below the expected size;
				// removing the tag first makes isAccessing turn false.
				if ((nFileLength == -1) || (nFileLength == -2)
						|| (nFileLength < serverFileSize)) {
					fTag.delete();
					QQGameInstaller.installer.setNetworkError(true, null);
					return;
				}
	
				// Each range gets an equal share and the last range also takes the remainder: 1000
				// bytes in 3 ranges gives starts 0, 333, 666 and ends 333, 666, 1000.
				for (int i = 0; i < nStartPos.length; i++) {
					nStartPos[i] = i * (nFileLength / nStartPos.length);
				}
				for (int i = 0; i < nEndPos.length - 1; i++) {
					nEndPos[i] = nStartPos[i + 1];
				}
				nEndPos[nEndPos.length - 1] = nFileLength;
			}
			// 启动子线程;
			fileSplitter = new FileSplitterFetch[nStartPos.length];
			for (int i = 0; i < nStartPos.length; i++) {
				fileSplitter[i] = new FileSplitterFetch(fileBean.getSiteURL(),
						fileBean.getLocalFilePath() + File.separator
								+ fileBean.getFileName(), nStartPos[i],
						nEndPos[i], i);
				fileSplitter[i].setUA(userAgent);
				// Each range gets its own thread, given the shared target path, its bounds and its
				// index.
				fileSplitter[i].start();
			}
	
			bStartThreadPool = true;
			// 监督子线程是否完成
			while (!bStop) {
				// 写入下载状态到文件中
				writeFileDownloadInfo();
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				// 监督子线程是否完成
				boolean breakFlag = true;
				// The loop ends only when every range reports bDownOver; a stop request leaves it
				// earlier through the loop condition.
				for (int i = 0; i < nStartPos.length; i++) {
					if (!fileSplitter[i].bDownOver) {
						breakFlag = false;
						break;
					}
				}
				if (breakFlag)
					break;
			}
			// 删除已下载标志文件
			fTag.delete();
			// 到这里才停止，则保存断点信息，下载不完整
			if (bStop) {
				// Stopped early, so the final positions are saved for a resume. A stop that came
				// before the ranges started reaches them here.
				siteStop();
				writeFileDownloadInfo();
				return;
			}
	
			// 标志下载完成
			bFinish = true;
	
			// 删除临时文件
			tmpFile.delete();
		} catch (Exception e) {
			fTag.delete();
			Log.e("Benson", "SiteFileFetch run error:", e);
		}
	}

	void siteStop()
	{
		// This only sets a flag; the polling loop sees it within one 500 ms sleep and does the
		// final save.
		bStop = true;
		// 删除已下载标志文件
		File fTag = new File(fileBean.getLocalFilePath() + File.separator
				+ downTag);
		fTag.delete();

		// fileSplitter is still null before run builds it, so a stop that early only sets the flag
		// and removes the tag.
		if (fileSplitter != null)
		{
			for (int i = 0; i < nStartPos.length; i++)
			{
				if (fileSplitter[i] != null)
				{
					fileSplitter[i].stopSplitter();
				}
			}
		}
	}
}
