/*
 * Carries one request through the HTTP layer: the target URL, the body, the headers and the
 * processor to call back, plus public result and progress fields. It holds values and defaults
 * only, with no logic of its own. The last four methods return fixed values, and a subclass can
 * override them to change how the reply is received.
 */
package com.tencent.qqgame.installer.communicator;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One HTTP request, or the reply HttpCommunicator builds for it. A redirect replaces the real
 * URL; the request method starts as GET.
 */
public class HttpMsg {
	/**
	 * Public and unsynchronized; nothing in this class sets them.
	 */
	public int responseCode;
	public int totalLen;
	public int curLen;

	/**
	 * url stays the address first given; realUrl starts equal to it and is the only one setRealUrl
	 * changes.
	 */
	private final String url;
	private String realUrl;
	private String requestMethod = "GET";
	private byte[] data;
	private IProcessor processor;
	private int priority;
	private int serial;
	private String errorString;
	/**
	 * Hashtable rejects null keys and null values, so setRequestProperty with either one throws
	 * NullPointerException.
	 */
	private final Hashtable<String, String> requestProperties = new Hashtable<String, String>();

	public HttpMsg(String url, byte[] data, IProcessor processor) {
		this.url = url;
		this.realUrl = url;
		this.data = data;
		this.processor = processor;
	}

	/** cmd names the command the data carries; the data itself is what is sent. */
	public HttpMsg(short cmd, String url, byte[] data, IProcessor processor) {
		this(url, data, processor);
	}

	public String getUrl() {
		return url;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public IProcessor getProcessor() {
		return processor;
	}

	public void setProcessor(IProcessor processor) {
		this.processor = processor;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getSerial() {
		return serial;
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	public Enumeration<String> keys() {
		// Enumerates the header names set so far, in no guaranteed order.
		return requestProperties.keys();
	}

	public String getRequestProperty(String key) {
		return requestProperties.get(key);
	}

	public void setRequestProperty(String key, String value) {
		requestProperties.put(key, value);
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	/** No limit: any binary Content-Type is taken. */
	public String getLimitedContentType() {
		return null;
	}

	/** None: the reply body is kept in memory. */
	public OutputStream getOutput() {
		return null;
	}

	public int getDownloadBufSize() {
		// A fixed 1024 unless a subclass overrides it.
		return 1024;
	}

	/** Replies of 400 KB and more are refused. */
	public boolean isIgnoreBigPkg() {
		return false;
	}
}
