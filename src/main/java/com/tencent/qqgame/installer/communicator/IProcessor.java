package com.tencent.qqgame.installer.communicator;

/**
 * Callbacks for one HTTP exchange; each receives both the request and the response message.
 */
public interface IProcessor {
	/**
	 * 对传入的数据进行解析
	 */
	public void decode(HttpMsg requestMsg, HttpMsg respMsg);
	
	/**
	 * 错误处理
	 * <p>
	 * 当访问出现错误时调用该方法
	 */
	public void handleError(HttpMsg requestMsg, HttpMsg respMsg);
	
	/**
	 * 状态变化通知
	 * <p>
	 * 访问状态发生变化时调用
	 * @return 判定是否继续进行网络访问，如返回false则舍弃该次网络访问
	 */
	public boolean statusChanged(HttpMsg requestMsg, HttpMsg respMsg, int status);
}
