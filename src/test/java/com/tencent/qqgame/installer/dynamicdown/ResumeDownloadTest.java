/*
 * Tests the resumable ranged downloader against a local HttpServer that serves a 200000-byte
 * random file. With no Range header the whole file comes back with status 200; otherwise the
 * requested slice comes back with rangeStatus, stalling after stallAfter bytes until release is
 * counted down. Downloads run on their own threads, so tests poll with await. stop() releases the
 * latch before stopping the server, so stalled handlers end. Two tests use HallServer as the
 * source instead, and the last one launches the installer to check that a failed range shows up as
 * its network-error dialog.
 */
package com.tencent.qqgame.installer.dynamicdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qqgame.installer.InstallerTest;
import com.tencent.qqgame.installer.R;
import com.tencent.qqgame.installer.RunInstaller;
import com.tencent.qqgame.installer.communicator.HttpCommunicatorCenter;

import hall.HallServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeDownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File served;
	private File local;
	private byte[] data;
	private HttpServer server;
	/** Bytes a range reply sends before it waits for release; status of range replies. */
	private volatile int stallAfter = Integer.MAX_VALUE;
	private volatile int rangeStatus = 206;
	/**
	 * One shared count: once released, no reply stalls again.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Every Range header, in arrival order, so a test can check where a resume began.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();

	@Before
	public void files() throws Exception {
		served = folder.newFolder();
		local = folder.newFolder();
		data = InstallerTest.randomFile(new File(served, "hall.apk"), 200000);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		// A cached pool keeps a stalled reply from blocking other requests; without an executor
		// the server handles requests on its own dispatcher thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		try {
			if (range == null) {
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				return;
			}
			ranges.add(range);
			Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
			m.matches();
			int start = Integer.parseInt(m.group(1));
			// The end is inclusive: "bytes=50000-199999" gives 150000 bytes.
			int length = Integer.parseInt(m.group(2)) - start + 1;
			// Any status other than 206 is sent with length -1, meaning no body.
			exchange.sendResponseHeaders(rangeStatus, rangeStatus == 206 ? length : -1);
			exchange.getResponseBody().write(data, start, Math.min(length, stallAfter));
			exchange.getResponseBody().flush();
			// A slice longer than stallAfter keeps the connection open after its first bytes until
			// release.
			if (length > stallAfter) {
				release.await();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the finally block still closes the exchange.
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/hall.apk";
	}

	/**
	 * Polls every 20 ms until done is true or ms pass, then returns done's final answer.
	 */
	private static boolean await(long ms, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	@Test
	public void severalRangesDownloadByteExact() throws Exception {
		HallServer hall = new HallServer(0, served, 10001, 10001, Collections.emptyList());
		try {
			ResumeDownload download = new ResumeDownload("http://127.0.0.1:" + hall.getPort() + "/hall.apk",
					local.getPath(), 3, "test");
			download.setSize(data.length);
			// Before startDownload the download does not hold its folder.
			assertFalse(download.isAccessing());
			download.startDownload();
			assertTrue(await(10000, download::isFinished));
			// The percent is exactly 1.0 once the download has finished.
			assertEquals(1.0f, download.getPercent(), 0.0f);
		} finally {
			hall.stop();
		}
		assertArrayEquals(data, Files.readAllBytes(new File(local, "hall.apk").toPath()));
		// A finished download leaves neither tag.cfg nor a .info file behind.
		assertFalse(new File(local, "tag.cfg").exists());
		assertFalse(new File(local, "hall.apk.info").exists());
	}

	@Test
	public void stoppedDownloadResumesFromItsInfo() throws Exception {
		// The first range sends 50000 of 200000 bytes and then stalls, which is 0.25 of the file.
		stallAfter = 50000;
		ResumeDownload first = new ResumeDownload(url(), local.getPath(), 1, null);
		first.startDownload();
		assertTrue(await(10000, () -> first.getPercent() >= 0.25f));
		assertTrue(first.isAccessing());
		first.stop();
		// the fetch saves its ranges once it sees the stop, within its 500 ms poll
		Thread.sleep(700);
		File info = new File(local, "hall.apk.info");
		assertTrue(info.exists());
		assertFalse(first.isAccessing());
		// Lets the stalled handler end and keeps every later range from stalling.
		stallAfter = Integer.MAX_VALUE;
		release.countDown();

		ResumeDownload second = new ResumeDownload(url(), local.getPath(), 1, null);
		// Read from the saved .info before starting: 50000 / 200000 = 0.25.
		assertEquals(0.25f, second.getPercentOnCfg(), 0.0f);
		second.startDownload();
		assertTrue(await(10000, second::isFinished));
		// The resume asks only for the rest, from byte 50000 to the last byte 199999.
		assertEquals("bytes=50000-199999", ranges.get(ranges.size() - 1));
		assertArrayEquals(data, Files.readAllBytes(new File(local, "hall.apk").toPath()));
		assertFalse(info.exists());
	}

	@Test
	public void stopBeforeTheRangesStartAndAFailedSizeLeaveNothingRunning() throws Exception {
		ResumeDownload stopped = new ResumeDownload(url(), local.getPath(), 2, null);
		stopped.startDownload();
		// The stop comes right after the start, before the ranges have begun.
		stopped.stop();
		ResumeDownload tooShort = new ResumeDownload(url(), folder.newFolder().getPath(), 1, null);
		// The size is one byte more than the served file, so this download cannot finish; it uses
		// its own folder so its files stay apart from the stopped one.
		tooShort.setSize(data.length + 1);
		tooShort.startDownload();
		Thread.sleep(700);
		// the ranges that started after the stop were stopped too
		assertTrue(new File(local, "hall.apk").length() < data.length);
		// the failed download lets go of its folder
		assertFalse(tooShort.isAccessing());
	}

	@Test
	public void failedRangeIsTheInstallersNetworkError() throws Exception {
		HallServer hall = new HallServer(0, served, 10001, 10001, Collections.emptyList());
		// Resets the start URL so the app's start exchange runs against this hall server.
		HttpCommunicatorCenter.FIRST_URL = HttpCommunicatorCenter.FIRST_URL_DEFAULT;
		RunInstaller.Screen screen = new RunInstaller.Screen(RunInstaller.launch("127.0.0.1:" + hall.getPort(), true, false));
		try {
			String base = "http://127.0.0.1:" + hall.getPort() + "/";
			// Waits for the app's start exchange to finish before the failing download begins.
			assertTrue(screen.runUntil(10000, () -> base.equals(HttpCommunicatorCenter.FIRST_URL)));
			// From here on every range reply is a 500.
			rangeStatus = 500;
			ResumeDownload download = new ResumeDownload(url(), local.getPath(), 1, null);
			download.startDownload();
			String error = screen.app.getString(R.string.network_error);
			// The failure has to reach the installer as a dialog whose message is its
			// network_error string.
			assertTrue(screen.runUntil(10000, () -> error.equals(screen.message())));
			assertFalse(download.isFinished());
			download.stop();
		} finally {
			screen.app.closeHttpCommunicatorCenter();
			hall.stop();
			// launch set these proxy properties JVM-wide; clearing them keeps later tests off this
			// server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
