/*
 * Tests the HTTP communicator against a local HttpServer. The server logs each request, keeps the
 * last non-empty body, and answers /a/start with a relative 302, /big with 500 KiB, /page as
 * text/html and every other path with "ok". The recorder turns decode and handleError callbacks
 * into strings on a blocking queue; tests poll that queue with timeouts because replies arrive on
 * communicator threads. Some tests launch the whole installer through RunInstaller and read the
 * start packet field by field, others build an HttpCommunicator directly. Statics such as
 * FIRST_URL, appID and the proxy properties carry between tests, so serve resets them and stop
 * clears them.
 */
package com.tencent.qqgame.installer.communicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.tencent.qqgame.installer.InstallerTest;
import com.tencent.qqgame.installer.MsgHandle;
import com.tencent.qqgame.installer.QQGameInstaller;
import com.tencent.qqgame.installer.RunInstaller;

import hall.HallServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpCenterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/** "METHOD path X-Online-Host" of each request, and the body of the last POST. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Written on the server's thread and read by the test thread, hence volatile.
	 */
	private volatile byte[] posted;
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	private HttpCommunicator communicator;
	private QQGameInstaller app;

	private final IProcessor recorder = new IProcessor() {
		public void decode(HttpMsg requestMsg, HttpMsg respMsg) {
			// The URL recorded is the one the reply came from, which after a redirect is the
			// redirect target.
			results.add("decode " + requestMsg.getRealUrl() + " " + new String(respMsg.getData(), StandardCharsets.UTF_8));
		}

		public void handleError(HttpMsg requestMsg, HttpMsg respMsg) {
			results.add("error " + respMsg.getErrorString());
		}

		public boolean statusChanged(HttpMsg requestMsg, HttpMsg respMsg, int status) {
			return true;
		}
	};

	@Before
	public void serve() throws Exception {
		// Resets statics that the installer tests change, so each test starts from the default URL
		// and appID 0.
		HttpCommunicatorCenter.FIRST_URL = HttpCommunicatorCenter.FIRST_URL_DEFAULT;
		QQGameInstaller.appID = 0;
		// Port 0 takes a free ephemeral port; the base URL is read back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// X-Online-Host is logged as null when absent, as for requests that went out without a
			// proxy.
			requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Online-Host"));
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Only non-empty bodies are kept, so a later GET does not erase the POST body being
			// checked.
			if (body.length > 0) {
				posted = body;
			}
			// /big is 500 * 1024 = 512000 zero bytes.
			byte[] reply = path.equals("/big") ? new byte[500 * 1024] : "ok".getBytes(StandardCharsets.UTF_8);
			if (path.equals("/a/start")) {
				exchange.getResponseHeaders().set("Location", "next");
				// Length -1 means a reply with no body; the relative "next" resolves against
				// /a/start to /a/next.
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "application/octet-stream");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (communicator != null) {
			communicator.close();
		}
		if (app != null) {
			app.closeHttpCommunicatorCenter();
		}
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void send(String path) {
		// The one-byte body makes every send a POST with content, which the server keeps as
		// posted.
		HttpMsg msg = new HttpMsg(base + path, new byte[] { 1 }, recorder);
		msg.setRequestMethod("POST");
		communicator.sendMsg(msg);
	}

	@Test
	public void startV5RequestGoesThroughTheProxyWithTheFixedHead() throws Exception {
		// The proxy points at this server, so the request meant for the real host arrives here,
		// with that host in X-Online-Host.
		app = RunInstaller.launch("127.0.0.1:" + server.getAddress().getPort(), true, false);
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network's extra info is given in upper case; the packet carries it lower-cased as
		// "cmnet".
		shadowOf(network.getActiveNetworkInfo()).setExtraInfo("CMNET");
		MsgHandle.loadStampInfoFromRMS();
		app.startHttpCommunicatorCenter();
		app.sendMsg_StartReq_V5();
		// Waits at most 100 × 50 ms = 5 s for the request body.
		for (int i = 0; i < 100 && posted == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("POST /minigamehall/m/ gamesvc.example", requests.get(0));
		BytesReader reader = new BytesReader(posted);
		assertEquals(HttpCommunicatorCenter.startFlag, reader.readByte());
		// The length field counts the whole packet, including the start and end flags.
		assertEquals(posted.length, reader.readInt());
		assertEquals(HttpCommunicatorCenter.ProtocolVer, reader.readShort());
		assertEquals(Common.hallVersion, reader.readInt());
		assertEquals(HttpCommunicatorCenter.Platform, reader.readByte());
		assertEquals(HttpCommunicatorCenter.Channel, reader.readUTF2());
		assertEquals(HttpCommunicatorCenter.UUID, reader.readUTF2());
		assertTrue(reader.readUTF2().startsWith(HttpCommunicatorCenter.UA_deviceName + "/sz_"));
		assertEquals(1200000300, reader.readInt());
		assertEquals(1002, reader.readInt());
		// a mobile network reached through the APN's proxy
		assertEquals(2, reader.readByte());
		assertEquals("MOBILE", reader.readUTF2());
		assertEquals("cmnet", reader.readUTF2());
		assertEquals(30, reader.readShort());
		// A count, then one command short and its stamp int for every entry of the lists.
		assertEquals(MsgHandle.cmdList.length, reader.readShort());
		for (int i = 0; i < MsgHandle.cmdList.length; i++) {
			assertEquals(MsgHandle.cmdList[i], reader.readShort());
			assertEquals(MsgHandle.stampList[i], reader.readInt());
		}
		assertEquals(HttpCommunicatorCenter.MProxyType, reader.readInt());
		assertEquals(3, reader.readByte());
		assertEquals(HttpCommunicatorCenter.endFlag, reader.readByte());
		// Nothing may follow the end flag.
		assertEquals(0, reader.available());
	}

	@Test
	public void startV5ReplyFlagsStampsTakesTheUrlsAndDownloads() throws Exception {
		File dir = folder.newFolder();
		byte[] data = InstallerTest.randomFile(new File(dir, "installer.apk"), 100000);
		HallServer hall = new HallServer(0, dir, 10001, 10001, Collections.emptyList());
		String hallBase = "http://127.0.0.1:" + hall.getPort() + "/";
		// The installer's proxy is the hall server, so its start exchange and downloads go there.
		RunInstaller.Screen screen = new RunInstaller.Screen(app = RunInstaller.launch("127.0.0.1:" + hall.getPort(), true, false));
		// the app's own start exchange first, so that its reply does not meet this one
		assertTrue(screen.runUntil(10000, () -> hallBase.equals(HttpCommunicatorCenter.FIRST_URL)));
		// Index 0 starts at stamp 0 and index 1 at the largest int, so the reply's stamps can only
		// raise index 0.
		MsgHandle.stampList[0] = 0;
		MsgHandle.needSendReq[0] = false;
		MsgHandle.stampList[1] = Integer.MAX_VALUE;
		MsgHandle.needSendReq[1] = false;
		// The first URL written is expected to become FIRST_URL and the second to be the file the
		// app downloads.
		BytesWriter reply = new BytesWriter();
		reply.writeByte(HttpCommunicatorCenter.startFlag);
		reply.writeInt(0);
		reply.writeShort(0);
		reply.writeShort(0);
		reply.writeInt(0);
		reply.writeInt(0);
		reply.writeUTF2(hallBase + "v5/");
		reply.writeUTF2(hallBase + "installer.apk");
		reply.writeUTF2(hallBase);
		reply.writeUTF2(null);
		reply.writeShort(3);
		for (int[] stamp : new int[][] { { 2, 70 }, { 3, 77 }, { 99, 5 } }) {
			reply.writeShort(stamp[0]);
			reply.writeInt(stamp[1]);
		}
		reply.writeShort(0);
		reply.writeByte(1);
		reply.writeInt(0);
		byte[] msg = reply.toMsgByteArray();
		try {
			// The reader skips the first five bytes, the start flag and the int written after it,
			// and leaves out the last byte of the message.
			app.handle_StartV5SC(new BytesReader(msg, 5, msg.length - 6));
			assertEquals(70, MsgHandle.stampList[0]);
			assertTrue(MsgHandle.needSendReq[0]);
			assertEquals(Integer.MAX_VALUE, MsgHandle.stampList[1]);
			assertFalse(MsgHandle.needSendReq[1]);
			assertEquals(hallBase + "v5/", HttpCommunicatorCenter.FIRST_URL);
			File file = new File(app.getDownloadFilePath(QQGameInstaller.appID), "installer.apk");
			// The download counts as done once the file has the full length and its .info file is
			// gone.
			assertTrue(screen.runUntil(10000, () -> file.length() == data.length && !new File(file + ".info").exists()));
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		} finally {
			hall.stop();
		}
	}

	@Test
	public void relativeRedirectIsFollowedWithGet() throws Exception {
		app = RunInstaller.launch(null, true, false);
		communicator = new HttpCommunicator(1, 10);
		communicator.start();
		send("a/start");
		// The POST to a/start is redirected, and the decode callback sees the final URL a/next.
		assertEquals("decode " + base + "a/next ok", results.poll(10, TimeUnit.SECONDS));
		// The second request is the redirect, sent as a GET; with no proxy set it has no
		// X-Online-Host.
		assertEquals("GET /a/next null", requests.get(1));
	}

	@Test
	public void bigAndTextRepliesEndInHandleError() throws Exception {
		app = RunInstaller.launch(null, true, false);
		communicator = new HttpCommunicator(1, 10);
		communicator.start();
		send("big");
		// The oversized reply reaches handleError with a null error string.
		assertEquals("error null", results.poll(10, TimeUnit.SECONDS));
		send("page");
		assertEquals("error 您尚无权限使用当前网络连接, 请检查网络设置后重试.", results.poll(10, TimeUnit.SECONDS));
		// a text reply may be an operator's page: it is asked for once more before it counts
		assertEquals(3, requests.size());
	}

	@Test
	public void priorityFiveGoesAheadOfOthersAndCloseRefuses() throws Exception {
		app = RunInstaller.launch(null, true, false);
		// The communicator is not started yet, so everything sent below waits in its queue.
		communicator = new HttpCommunicator(0, 10);
		send("low1");
		send("low2");
		HttpMsg high = new HttpMsg(base + "high", null, recorder);
		high.setPriority(5);
		communicator.sendMsg(high);
		// a batch's priority-5 message joins them
		HttpMsg batched = new HttpMsg(base + "batched", null, recorder);
		batched.setPriority(5);
		communicator.sendMsg(new Vector<Object>(Collections.singletonList(batched)));
		// only what was behind the priority-5 messages goes
		communicator.cancelLow();
		// It starts only after cancelLow, so only the two priority-5 messages are left to send.
		communicator.start();
		// The two replies may arrive in either order, so they are compared as sets.
		assertEquals(new HashSet<String>(Arrays.asList("decode " + base + "high ok", "decode " + base + "batched ok")),
				new HashSet<String>(Arrays.asList(results.poll(10, TimeUnit.SECONDS), results.poll(10, TimeUnit.SECONDS))));
		// Two requests: low1 and low2 were cancelled before any request was made.
		assertEquals(2, requests.size());
		// with both sent the first tier is empty, and the next priority-5 message queues at its head
		communicator.sendMsg(high);
		assertEquals("decode " + base + "high ok", results.poll(10, TimeUnit.SECONDS));
		communicator.close();
		// After close, sendMsg refuses with -1.
		assertEquals(-1, communicator.sendMsg(high));
	}

	@Test
	public void highWorkersLeavingPriorityOneLetGoOfTheQueue() throws Exception {
		app = RunInstaller.launch(null, true, false);
		communicator = new HttpCommunicator(0, 10);
		HttpMsg low = new HttpMsg(base + "low", null, recorder);
		low.setPriority(1);
		communicator.sendMsg(low);
		communicator.start();
		// Gives a worker time to pick up the queued message before the cancels.
		Thread.sleep(100);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 5; i++) {
			communicator.cancelMsg(-2);
		}
		// Five cancelMsg calls must return within 300 ms in all, so none of them waits on the
		// worker that holds the queue.
		assertTrue(System.currentTimeMillis() - start < 300);
	}
}
