/*
 * Runs a pool of worker threads that send queued HttpMsg requests over HttpURLConnection and
 * report progress and results to each message's IProcessor. Callers call start() once, then
 * sendMsg() to queue messages under the shared locker monitor, where priority-5 messages sit ahead
 * of the rest. Workers wait on the same monitor, take the head message and run send() on it.
 * send() opens the connection, through the APN proxy when start() found one, and follows up to
 * MAX_REDIRECT_NUM redirects. It reads the body into the message's output stream or into memory
 * and ends with decode or handleError. The cancel methods and close() empty the queue and raise
 * flags that workers check while reading a body.
 */
package com.tencent.qqgame.installer.communicator;

import android.util.Log;

import com.tencent.qqgame.installer.QQGameInstaller;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class HttpCommunicator {
    /**
     * send() stores ERROR_NET_SECURITY, ERROR_NET_ILLEGAL_ARGUMENT or ERROR_NET_UNKNOWN in the
     * result's responseCode in place of an HTTP status when an exception ends the exchange, so
     * handlers can tell them apart from values like 404.
     */
    public final static int ERROR_NET_NOT_FOUND = 0x1010001;
    public final static int ERROR_NET_UNSUPPORT = 0x1040000;
    public final static int ERROR_NET_SECURITY = 0x1010003;
    public final static int ERROR_NET_ILLEGAL_ARGUMENT = 0x1010002;
    public final static int ERROR_NET_UNKNOWN = 0x1000000;
    public final static int ERROR_PARSE_UNKNOWN = 0x2000000;
    public final static int ERROR_DRAW_UNKNOWN = 0x3000000;
    public final static int ERROR_EVENT_UNKNOWN = 0x4000000;
    public final static int ERROR_CONTROL_UNKNOWN = 0x5000000;
    /**
     * Threads at indices below HIGH_THREAD in threadPool are the high-priority workers, and the
     * pool gets this many on top of maxThread.
     */
    private final static int HIGH_THREAD = 2;	//高优先级工作线程数
    /**
     * Status codes reach IProcessor.statusChanged in this order for one message: ADD when queued,
     * then OPEN, OPENED, GOT_HEAD, GOT_DATA and END from send(). A silent resend skips OPEN and
     * OPENED, and GOT_HEAD only comes for an accepted 200 or 206 response.
     */
    public final static int STATUS_ADD = 0;
    public final static int STATUS_OPEN = 1;
    public final static int STATUS_OPENED = 2;
    public final static int STATUS_GOT_HEAD = 3;
    public final static int STATUS_GOT_DATA = 4;
    public final static int STATUS_END = 5;
    public final static int NUM_STATUS = 5;
    /**
     * Static, so setUserAgent() on any instance changes the device name in every instance's later
     * user-agent strings.
     */
    private static String deviceName = "Nokia5300";
    private static String coreName = "KMTT";
    private static String coreVer = "01.02.00";
    /**
     * A 301 or 302 received after this many redirects is handled like any other non-2xx response
     * and reported as an error.
     */
    public final static int MAX_REDIRECT_NUM = 16;
    /**
     * Last serial handed out. sendMsg pre-increments it under locker, so the first serial is 1 and
     * -1 never matches a real serial.
     */
    private int seed = 0;
    /**
     * Indices below highQueueLength hold the priority-5 messages, and the remaining messages follow
     * them.
     */
    private Vector<HttpMsg> sendQueue;  //待发送列表，空队队长为0
    //把待发送消息分两级，维护两级消息发送队列
    //第一级，优先级为5的消息
    //第二级，其余消息
    private int highQueueLength;	//第一级队列长度，即第二级消息在sendQueue中的起始位置
    /**
     * A single sendMsg succeeds while the queue holds fewer than this many messages; batches have
     * a stricter bound.
     */
    private final int maxQueueLength;    //待发送列表最大长度
    /**
     * Volatile because workers read it outside locker. Clearing it in close() stops their loops
     * and aborts any body being read.
     */
    private volatile boolean bRun;
    /**
     * Set only by close(). Once it is set, start() throws and sendMsg refuses every message.
     */
    private boolean bDispose; //是否在dispose中
    private final int maxThread;   //最大工作线程数
    /**
     * Holds maxThread + HIGH_THREAD workers. Indices 0 to HIGH_THREAD-1 run at Thread.MAX_PRIORITY
     * / 2 and the rest at Thread.MIN_PRIORITY, and run() tells the two kinds apart by that
     * priority.
     */
    private HttpThread[] threadPool; //工作线程池
    private int[] locker;
    private String appName;
    private String appVer;
    /**
     * User-agent that getConnection() sends as the Q-UA header. It is rebuilt whenever
     * setUserAgent() runs.
     */
    private String qUa;
    /**
     * Proxy host and port read in start(). getConnection() uses them only when useProxy is true.
     */
    private String proxyIP;
    private String proxyPort;
    private boolean useProxy;

    public String getQUa() {
        return qUa;
    }

    /**
     * Builds the pool without starting any thread, so start() must be called before queued
     * messages are sent.
     */
    public HttpCommunicator(int _maxThread, int _maxQueueLength) {


        bRun = false;
        bDispose = false;
        // The zero-length array serves only as the monitor guarding sendQueue, highQueueLength and
        // seed.
        locker = new int[0];

        this.sendQueue = new Vector<>();

        this.maxThread = _maxThread;
        this.maxQueueLength = _maxQueueLength;
        highQueueLength = 0;

        this.threadPool = new HttpThread[_maxThread + HIGH_THREAD];
        int i;
        for (i = 0; i < HIGH_THREAD; i++) {
            threadPool[i] = new HttpThread();
            threadPool[i].setPriority(Thread.MAX_PRIORITY / 2);
        }
        for (i = HIGH_THREAD; i < _maxThread + HIGH_THREAD; i++) {
            threadPool[i] = new HttpThread();
            threadPool[i].setPriority(Thread.MIN_PRIORITY);
        }
        appName = "KMTT";
        appVer = "01.00.00";
        // The format is appName-deviceName/appVer coreName/coreVer.
        qUa = appName + "-" + deviceName + "/" + appVer + " " + coreName + "/" + coreVer;
    }



    public int getMaxThread() {
        return maxThread;
    }

    public int getMaxQueueLength() {
        return maxQueueLength;
    }

    /**
     * Starts every worker once. Thread.start() cannot be repeated, which is why a second call or a
     * call after close() throws. The proxy settings are read only here, so this instance keeps
     * them for its whole life.
     */
    public void start() throws IllegalStateException {
        if (bDispose || bRun)
            throw new IllegalStateException("HttpCommunicator already in using or disposed!");

        bRun = true;
        int i;
        for (i = 0; i < maxThread + HIGH_THREAD; i++) {
            threadPool[i].start();
        }
        useProxy = APNUtil.hasProxy(QQGameInstaller.installer);
        if (useProxy) {
            proxyIP = APNUtil.getApnProxy(QQGameInstaller.installer);
            proxyPort = APNUtil.getApnPort(QQGameInstaller.installer);
        }
    }

    /**
     * 发消息
     *
     * @param msg HttpMsg
     * @return -1表示因为Queue满或已关闭而失败， 不是-1为序列号
     */
    public int sendMsg(HttpMsg msg){
        // The processor gets STATUS_ADD while locker is held, so that callback runs before any
        // worker can take the message.
        int result = -1;
        Log.d("Benson", "Send Http Msg:" + msg.getUrl());
        byte[] data = msg.getData();
        String sendData = "SendHttpMsg : ";
        // Logs the payload as unsigned decimal bytes; for example, bytes -1 and 2 become "255,2,".
        if (data != null) {
            for(int i = 0 ; i < data.length ; i ++) {
                sendData += (data[i] & 0xFF) + ",";
            }
        }
        Log.d("Benson", sendData);
        synchronized (locker) {
            if (!bDispose && sendQueue.size() < maxQueueLength) {
                msg.setSerial(++seed);
                //优先级为5的消息加入第一级队列
                if (msg.getPriority() == 5) {
                    // Inserting at highQueueLength keeps priority-5 messages first and in arrival
                    // order. With [H1, L1, L2] and length 1, a new H2 goes to index 1, giving [H1,
                    // H2, L1, L2] and length 2.
                    sendQueue.insertElementAt(msg, highQueueLength++);
                } else {
                    sendQueue.addElement(msg);
                }
                msg.getProcessor().statusChanged(msg, null, STATUS_ADD);
                locker.notifyAll();
                result = seed;
            }
        }
        return result;
    }

    /**
     * 发消息
     *
     * @param msgs Vector 待发送的消息
     * @return Vector 返回每个消息的序列号，失败时为null
     */
    public Vector<Object> sendMsg(Vector<Object> msgs) {
        // Serials come back as strings in batch order. An empty batch still yields an empty Vector
        // when the queue has room, and null means nothing was queued.
        Vector<Object> result = null;

        synchronized (locker) {
            // The whole batch must fit strictly below maxQueueLength. With a max of 10 and 6
            // queued, 4 more would make 10, so the batch is rejected. Accepted messages join their
            // tier as in sendMsg(HttpMsg).
            if (!bDispose && sendQueue.size() < maxQueueLength
                    && sendQueue.size() + msgs.size() < maxQueueLength) {
                result = new Vector<>();
                for (int i = 0; i < msgs.size(); i++) {
                    HttpMsg msg = (HttpMsg) msgs.elementAt(i);
                    msg.setSerial(++seed);
                    if (msg.getPriority() == 5) {
                        sendQueue.insertElementAt(msg, highQueueLength++);
                    } else {
                        sendQueue.addElement(msg);
                    }
                    result.addElement(Integer.toString(seed));
                    msg.getProcessor().statusChanged(msg, null, STATUS_ADD);
                }
                locker.notifyAll();
            }
        }
        return result;
    }

    /**
     * 取消当前所有消息和队列中的所有消息。
     */
    public void cancelAll() {
        // Every worker's bCancel is raised, idle ones too. run() clears the flag before each send,
        // so a flag raised on an idle worker does not cancel its next message. A busy worker only
        // notices the flag while reading a response body in send().
        synchronized (locker) {
            sendQueue.removeAllElements();
            this.highQueueLength = 0;
            locker.notifyAll();
        }
        for (int i = 0; i < maxThread + HIGH_THREAD; i++)
            threadPool[i].bCancel = true;
    }

    /**
     * Only low-priority workers get the cancel flag, but they may be sending priority-5 messages
     * as well, since they take whatever is at the head of the queue.
     */
    public void cancelLow() {
        synchronized (locker) {

            // Removes from the tail down to highQueueLength, leaving the priority-5 messages.
            // Walking indices downward means no removal shifts an element still to be visited.
            for (int i = sendQueue.size() - 1; i >= highQueueLength; i--) {
                sendQueue.removeElementAt(i);
            }

            locker.notifyAll();
        }
        for (int i = HIGH_THREAD; i < maxThread + HIGH_THREAD; i++)
            threadPool[i].bCancel = true;
    }

    /**
     * 取消一个消息
     *
     * @param serial int
     */
    public void cancelMsg(int serial) {
        // Looks in the queue first. A message already taken by a worker is found through that
        // worker's curSerial, which run() sets under locker as it removes the message.
        // highQueueLength drops by one when the removed message has priority 5, keeping the tier
        // boundary in place.
        HttpMsg msg;
        synchronized (locker) {
            Enumeration eu = sendQueue.elements();
            while (eu.hasMoreElements()) {
                msg = (HttpMsg) eu.nextElement();
                if (msg.getSerial() == serial) {
                    if (msg.getPriority() == 5)
                        this.highQueueLength--;
                    sendQueue.removeElement(msg);
                    return;
                }
            }
            locker.notifyAll();
        }
        //不在队列中，说明是在Send
        for (int i = 0; i < maxThread + HIGH_THREAD; i++) {
            if (threadPool[i].curSerial == serial) {
                threadPool[i].bCancel = true;
                return;
            }
        }
    }

    public void close() {
        // Clearing bRun before notifyAll means each waiting worker wakes, sees bRun false and
        // returns, while a worker in send() aborts at its next body read. close() does not wait
        // for the workers to finish.
        bDispose = true;
        bRun = false;

        synchronized (locker) {
            sendQueue.removeAllElements();
            this.highQueueLength = 0;
            locker.notifyAll();
        }
    }

    /**
     * A silent resend passes isSilence true, so the processor sees no second STATUS_OPEN or
     * STATUS_OPENED for the same message.
     */
    private void statusChanged(HttpMsg msg, HttpMsg result, int status, boolean isSilence) {
        if (!isSilence)
            msg.getProcessor().statusChanged(msg, result, status);
    }

    /**
     * An empty argument keeps the current value. For example, setUserAgent("Game", "2.0", "Dev")
     * gives "Game-Dev/2.0 KMTT/01.02.00".
     */
    public void setUserAgent(String appName, String appVer, String deviceName) {
        if (appName.length() > 0)
            this.appName = appName;
        if (appVer.length() > 0)
            this.appVer = appVer;
        if (deviceName.length() > 0)
            HttpCommunicator.deviceName = deviceName;
        qUa = this.appName + "-" + HttpCommunicator.deviceName + "/" + this.appVer + " " + coreName + "/" + coreVer;
    }

    private HttpURLConnection getConnection(HttpMsg msg, boolean isUseProxy) throws Throwable{
        //使用代理时，请求发往代理地址，原主机名放入X-Online-Host
        HttpURLConnection connection;
        String destUrl = msg.getRealUrl();
        int beginIndex = "http://".length();
        if (isUseProxy) {
            int startIndex = destUrl.indexOf('/', beginIndex);
            String host;
            String path;
            if (startIndex < 0) {
                host = destUrl.substring(beginIndex);
                path = "";
            } else {
                host = destUrl.substring(beginIndex, startIndex);
                path = destUrl.substring(startIndex);
            }
            connection = (HttpURLConnection) new URL("http://" + this.proxyIP + ":" + this.proxyPort + path).openConnection();
            connection.setRequestProperty("X-Online-Host", host);
        } else {
            connection = (HttpURLConnection) new URL(destUrl).openConnection();
        }

        connection.setRequestMethod(msg.getRequestMethod());
        connection.setRequestProperty("Q-UA", qUa);
        System.out.println("\n" + "setProperty:	" + "Q-UA	=	" + qUa);
        // Message headers are applied after Q-UA, so a message key of Q-UA replaces it, and the
        // accept header set below replaces any accept key from the message.
        Enumeration<String> en = msg.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            String value = msg.getRequestProperty(key);
            connection.setRequestProperty(key, value);
            System.out.println("\n" + "setProperty:	" + key + "	=	" + value);
        }
        if (msg.getRequestMethod().equals("POST")) {
            // Content-Length is the size of the whole payload, which send() writes in one call.
            connection.setRequestProperty("Content-Length", String.valueOf(msg.getData().length));
        }

        connection.setDoInput(true);
        // Output only for POST: Android's connection turns a GET with output into a POST.
        connection.setDoOutput(msg.getRequestMethod().equals("POST"));
        // send() follows 301/302 itself, through the proxy when there is one.
        connection.setInstanceFollowRedirects(false);
        // The connect timeout is three minutes; no read timeout is set here.
        connection.setConnectTimeout(180000);
        connection.setRequestProperty("accept", "*/*");
        connection.connect();
        return connection;

    }

    /**
     * Runs one message's exchange on the calling worker thread. The loop repeats only for
     * redirects; every other path breaks out or returns. A normal finish fires STATUS_END and then
     * decode or handleError. The early returns inside the try skip those steps after the finally
     * has closed the streams and connection.
     */
    private void send(HttpMsg msg, HttpThread thread, boolean isSilence) {
        HttpURLConnection connection = null;
        ByteArrayOutputStream baos = null;
        String errorStr = null;
        int responseCode = 0;
        byte[] res = null;
        DataInputStream dis = null;
        OutputStream os = null;
        // Collects the response headers, lengths, data and error text handed to the processor.
        HttpMsg result = new HttpMsg(null, null, null);
        boolean hasError = false;
        IProcessor processor = msg.getProcessor();
        int redirectCount = 0;

        try {
            statusChanged(msg, null, HttpCommunicator.STATUS_OPEN, isSilence);
            while (true) {
                connection = getConnection(msg, useProxy);
                //发送
                if (msg.getRequestMethod().equals("POST")) {
                    byte[] sendData = msg.getData();
                    os = connection.getOutputStream();
                    os.write(sendData);
                    os.flush();
                    os.close();
                    Log.d("Benson", "==sendData.length==" + sendData.length);
                }

                // 记录调试用
                responseCode = connection.getResponseCode();
                System.out.println("\n" + "responseCode=" + responseCode);

                String outStr = "\n";
                for (int i = 0; connection.getHeaderFieldKey(i) != null; i++)
                {
                    String key = connection.getHeaderFieldKey(i);
                    String value = connection.getHeaderField(i);
                    outStr += "ResponseProperty:	" + key + "	=	" + value + "\n";
                }
                System.out.println(outStr);
                //处理302，301重定向
                if((responseCode == 302 || responseCode == 301) && (redirectCount < MAX_REDIRECT_NUM)){
                    String locStr = connection.getHeaderField("Location");
                    // A redirect without Location becomes an IOException, reported as
                    // ERROR_NET_UNKNOWN.
                    if(null == locStr) throw new IOException("Redirect failed!");

                    try {
                        if(os != null){
                            os.close();
                        }
                        connection.disconnect();
                        Thread.sleep(80);
                    } catch (Throwable ignored) {
                    }
                    msg.setRealUrl(URI.getFullUrl(locStr, URI.getRequestType(locStr),
                            msg.getRealUrl()));
                    msg.setRequestMethod("GET");
                    redirectCount++;
                    continue;
                }


                statusChanged(msg, null, HttpCommunicator.STATUS_OPENED, isSilence);
                if ((responseCode == 200) || responseCode == 206)//断点续传返回的是206
                {
                    //得到Content-Type，可以用来判断data的类型
                    String contentType = connection.getContentType();
                    String cLowerCase = (contentType == null) ? ""
                            : contentType.toLowerCase();
                    // Any type containing "text" counts, for example "text/html; charset=utf-8",
                    // so text bodies never reach the binary path below.
                    boolean isWml = (cLowerCase.indexOf("text/vnd.wap.wml") != -1)
                            || (cLowerCase.indexOf("application/vnd.wap.wmlc") != -1 || (cLowerCase
                            .indexOf("text") != -1));

                    //文本类型可能是运营商代理返回的页面，此时以静默方式再请求一次
                    if (!isSilence && isWml) {
                        // The nested call repeats the whole exchange silently and does its own END
                        // and decode or handleError. This call returns after the finally closes
                        // its connection. If the silent request also gets text, the branch below
                        // ends the message.
                        send(msg, thread, true);
                        return;
                    } else {
                        //数据类型不是二进制
                        if (isWml) {
                            // This path returns without STATUS_END, so the processor gets only
                            // handleError with the HTTP code and the message set below.
                            result.responseCode = responseCode;
                            //这里边执行提示“无权限访问网络“,流程到此结束
                            result.setErrorString("您尚无权限使用当前网络连接, 请检查网络设置后重试.");

                            processor.handleError(msg, result);
                            return;

                        } else {
                            //这是只有可能是二进制数据
                            //将contentType值给result
                            result.setRequestProperty("Content-Type", cLowerCase);

                            // The limit is a substring test: a limit of "image" accepts
                            // "image/png" but not "application/octet-stream". An empty or null
                            // limit accepts any type.
                            if ((msg.getLimitedContentType() == null)
                                    || (msg.getLimitedContentType().length() <= 0)
                                    || (cLowerCase.indexOf(msg.getLimitedContentType()) != -1)) {  //如果限定的Content_Type 0 或 包含在 实际得到的Content_type中
                                String cacheControl = connection.getHeaderField("cache-control");
                                if (cacheControl != null) {
                                    result.setRequestProperty("cache-control", cacheControl);
                                }
                                // URLConnection.getLastModified() gives 0 when the header is
                                // absent, so this property is always set, as "0" in that case.
                                result.setRequestProperty("last-modified", Long
                                        .toString(connection.getLastModified()));
                                String cookies = connection.getHeaderField("Set-Cookie");
                                if (cookies != null) {
                                    result.setRequestProperty("Set-Cookie", cookies);
                                }

                                // getContentLength() is -1 when the length is unknown. Both totals
                                // are replaced below by the count actually read.
                                result.totalLen = connection.getContentLength();
                                msg.totalLen = result.totalLen;

                                int readLen = 0;
                                // The processor's return value decides whether the body is read.
                                // When it returns false, nothing is read and the message still
                                // ends with GOT_DATA, END and decode, with no data in result.
                                if (processor.statusChanged(msg, result, HttpCommunicator.STATUS_GOT_HEAD)) {
                                    dis = new DataInputStream(connection.getInputStream());
                                    boolean reachMax = false;
                                    OutputStream output = msg.getOutput();
                                    if (output != null) {
                                        // Streaming branch: the body goes to the caller's stream
                                        // in chunks of getDownloadBufSize() bytes and res stays
                                        // null, so decode sees no data in result.
                                        byte[] buf = new byte[msg.getDownloadBufSize()];
                                        int dataTotal = 0;
                                        while ((readLen = dis.read(buf)) > 0) {
                                            // Checked after each read, so cancelling or closing
                                            // stops the download between chunks with an
                                            // IOException that ends as ERROR_NET_UNKNOWN.
                                            if ( !(bRun && !thread.bCancel) )
                                            {
                                                throw new IOException("HttpCommunicator closed or msg caceled!");
                                            }
                                            output.write(buf, 0, readLen);
                                            output.flush();
                                            dataTotal += readLen;
                                            msg.curLen = msg.curLen + readLen;
                                        }
                                        msg.totalLen = dataTotal;
                                        result.totalLen = dataTotal;
                                    } else {
                                        baos = new ByteArrayOutputStream();
                                        byte[] buf = new byte[1024];
                                        while ((readLen = dis.read(buf)) > 0) {
                                            msg.curLen = msg.curLen + readLen;
                                            //未设置忽略大包时，数据达到400K视为出错
                                            if (!msg.isIgnoreBigPkg() && msg.curLen >= 409600L) {
                                                reachMax = true;
                                                break;
                                            }

                                            if ( !(bRun && !thread.bCancel) )
                                            {
                                                throw new IOException("HttpCommunicator closed or msg caceled!");
                                            }
                                            baos.write(buf, 0, readLen);
                                        }
                                        baos.flush();
                                        res = baos.toByteArray();
                                        result.totalLen = res.length;
                                        msg.totalLen = res.length;
                                    }
                                    if (reachMax) {
                                        hasError = true;
                                    } else {
                                        //最后，把得到的数据传给processor
                                        result.setData(res);
                                    }

                                }
                                //处理器取消接收时，直接结束
                            } else {
                                //内容类型不符合限定，提交给处理器处理
                                result.setErrorString("UNNeeded content type" + cLowerCase);
                                // As in the text case, this returns without STATUS_END.
                                processor.handleError(msg, result);
                                return;
                            }
                        }
                    }
                } else {
                    //在下面将显示错误
                    hasError = true;
                    // Non-2xx responses keep the HTTP code as responseCode and still get
                    // STATUS_GOT_DATA before END and handleError.
                    errorStr = "Response code: " + responseCode+" "+connection.getResponseMessage();

                }
                processor.statusChanged(msg, null, HttpCommunicator.STATUS_GOT_DATA);
                break;
            }

        } catch (SecurityException x) {
            // Exceptions are mapped to the ERROR_NET codes. Catching Throwable also covers
            // anything thrown by getConnection() and by processor callbacks made inside the try.
            hasError = true;
            responseCode = HttpCommunicator.ERROR_NET_SECURITY;
            errorStr = "SecurityException: " + x.getMessage();
        } catch (IOException x) {
            hasError = true;
            responseCode = HttpCommunicator.ERROR_NET_UNKNOWN;
            Log.e("Benson", "http send IOException :", x);
            errorStr = "IOException: " + x.getMessage();
        } catch (IllegalArgumentException x) {
            hasError = true;
            responseCode = HttpCommunicator.ERROR_NET_ILLEGAL_ARGUMENT;
            errorStr = "IllegalArgumentException: " + x.getMessage();
        } catch (Throwable x) {
            hasError = true;
            responseCode = HttpCommunicator.ERROR_NET_UNKNOWN;
            errorStr = "Throwable: " + x.getMessage();
        } finally              //先对catch类中关闭操作进行操作， 然后做HandError或Decode
        {
            // Closing runs on every path, including the early returns above, so no stream or
            // connection of this call stays open after it.
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ignored) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            dis = null;
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            os = null;
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception x) {
                }
            }
            connection = null;
        }
        processor.statusChanged(msg, null, HttpCommunicator.STATUS_END);
        //此处肯定不在队列中了
        if (hasError) {
            try {
                result.responseCode = responseCode;
                result.setErrorString(errorStr);
                processor.handleError(msg, result);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                processor.decode(msg, result);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Worker that shares the outer queue, locker and bRun. It exposes curSerial and bCancel so the
     * cancel methods can reach the message it is sending.
     */
    class HttpThread extends Thread {
        int curSerial = -1;
        volatile boolean bCancel = false;

        public void run() {
            HttpMsg msg;
            while (bRun) {
                synchronized (locker) {
                    // The queue is tested again after each wake, which covers spurious wakeups,
                    // and a cleared bRun ends the thread.
                    while (sendQueue.size() == 0) {
                        try                {
                            locker.wait();
                        } catch (InterruptedException ex) {
                        }
                        if(!bRun){
                            return;
                        }
                    }
                    //高优先级线程遇到低优先级消息时，让给其他线程处理
                    msg = sendQueue.firstElement();
                    // High-priority workers run at Thread.MAX_PRIORITY / 2, which is 5 and equals
                    // NORM_PRIORITY, so this test picks out those two workers. They leave a
                    // priority-1 message at the head for a low-priority worker and look again
                    // after 400 ms, letting go of the queue meanwhile.
                    if ((getPriority() == Thread.NORM_PRIORITY)
                            && (msg.getPriority() == 1)) {
                        try {
                            locker.wait(400);
                        } catch (InterruptedException ex1) {
                        }
                        continue;
                    }
                    //弹出
                    if (msg.getPriority() == 5)
                        highQueueLength--;
                    // The message is removed under locker together with setting curSerial, so
                    // cancelMsg finds it either in the queue or on this worker.
                    sendQueue.removeElement(msg);
                    curSerial = msg.getSerial();
                }
                try {
                    // The pause is taken after locker is released, so other workers can take
                    // messages meanwhile.
                    Thread.sleep(100);
                } catch (InterruptedException ex1) {
                }
                // Cleared just before sending, so a cancel flag left from an earlier message or
                // raised while idle does not abort this one.
                bCancel = false;
                send(msg, this, false);
                curSerial = -1;
            }
        }
    }
}
