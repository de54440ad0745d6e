/*
 * Drives the whole installer under Robolectric against a local HallServer and checks each user
 * path from the first screen to the activity it starts. Each test launches the app through
 * RunInstaller with a server address, a storage flag and an installed-hall flag, plus a queue of
 * taps that Screen plays in order. runUntil then waits for a condition, up to a timeout. Setup
 * resets static state the app keeps, and teardown closes the communicator and the servers and
 * clears proxy properties, so one test cannot affect the next. Downloads are compared byte for
 * byte with the random files written into dir for the server.
 */
package com.tencent.qqgame.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.tencent.qqgame.core.common.protocol.ProtocolDecoder;
import com.tencent.qqgame.installer.RunInstaller.Screen;
import com.tencent.qqgame.installer.communicator.HttpCommunicatorCenter;

import hall.HallServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	/**
	 * The activity name looked for among started intents to show that an install was launched.
	 */
	private static final String INSTALLER = "com.android.packageinstaller.PackageInstallerActivity";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File dir;
	private HallServer hall;
	private HttpServer failing;
	private Screen screen;

	@Before
	public void freshProcess() throws Exception {
		// Statics live as long as the process, so a server URL or app id from one test would
		// otherwise carry into the next.
		HttpCommunicatorCenter.FIRST_URL = HttpCommunicatorCenter.FIRST_URL_DEFAULT;
		QQGameInstaller.appID = 0;
		// A fresh folder per test, handed to HallServer along with the files written into it.
		dir = folder.newFolder();
	}

	@After
	public void stop() {
		if (screen != null) {
			// Shuts the app's communicator so its work does not carry over into the next test.
			screen.app.closeHttpCommunicatorCenter();
		}
		if (hall != null) {
			hall.stop();
		}
		if (failing != null) {
			failing.stop(0);
		}
		// System properties are process-wide, and HttpURLConnection honours http.proxyHost, so a
		// proxy left set would route later requests through it.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public static byte[] randomFile(File file, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeded by size, so one size always gives the same bytes, and files of different sizes
		// differ.
		new Random(size).nextBytes(data);
		Files.write(file.toPath(), data);
		return data;
	}

	/**
	 * min and max set the version range in the start reply; the tests treat 10001 as the app's own
	 * version, so a higher max offers an update and a higher min forces one.
	 */
	private Screen launch(int min, int max, List<Integer> mismatch, boolean storage,
			boolean hallInstalled, String... taps) throws Exception {
		hall = new HallServer(0, dir, min, max, mismatch);
		screen = new Screen(RunInstaller.launch("127.0.0.1:" + hall.getPort(), storage, hallInstalled), taps);
		return screen;
	}

	private String text(int id) {
		return screen.app.getString(id);
	}

	private Intent started(String className) {
		for (Intent intent : screen.started) {
			if (intent.getComponent().getClassName().equals(className)) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Downloads land under external storage in .QQGame/<id>/<name>, one folder for each download
	 * id.
	 */
	private static File download(int id, String name) {
		return new File(Environment.getExternalStorageDirectory(), ".QQGame/" + id + "/" + name);
	}

	@Test
	public void mainScreenAndCommittedResourceIds() throws Exception {
		// Launches with no server address, leaving only the first screen to check.
		screen = new Screen(RunInstaller.launch(null, true, false));
		assertTrue(screen.app.startButton.isEnabled());
		assertEquals(text(R.string.init_message), screen.app.showBox.getText().toString());
		// Compares every field of each R inner class with the id the resources resolve for that
		// name, so any change to a committed id fails here.
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null),
						screen.app.getResources().getIdentifier(field.getName(), type.getSimpleName(),
								screen.app.getPackageName()));
			}
		}
	}

	@Test
	public void startReplyAtCurrentVersionShowsNoDialog() throws Exception {
		launch(10001, 10001, Collections.emptyList(), true, false);
		String base = "http://127.0.0.1:" + hall.getPort() + "/";
		// FIRST_URL switching to the local server's base shows that the start reply was handled.
		assertTrue(screen.runUntil(10000, () -> base.equals(HttpCommunicatorCenter.FIRST_URL)));
		// A condition that never holds just runs the app for the whole timeout, giving a late
		// dialog time to appear.
		screen.runUntil(300, () -> false);
		assertEquals(null, screen.dialog());
		assertEquals(text(R.string.init_message), screen.app.showBox.getText().toString());
		assertTrue(screen.app.startButton.isEnabled());
		// The max version from the reply is saved in the rms preferences.
		assertEquals(10001, screen.app.getSharedPreferences("rms", 0).getInt("rms_iMaxVersion", 0));
		// The UUID must no longer equal its initial value once the reply is handled.
		assertNotEquals("0000000", HttpCommunicatorCenter.UUID);
	}

	@Test
	public void newerVersionAsksAndYesDownloadsAndInstallsTheInstaller() throws Exception {
		// 150000 random bytes served as installer.apk; the saved copy must match them exactly.
		byte[] data = randomFile(new File(dir, "installer.apk"), 150000);
		launch(10001, 10002, Collections.emptyList(), true, false);
		assertTrue(screen.runUntil(10000, () -> screen.dialog() != null));
		assertEquals(text(R.string.askForUpdateMessage), screen.message());
		// The tap is queued only after the dialog shows, so it answers this dialog and not an
		// earlier one.
		screen.taps.add("yes");
		assertTrue(screen.runUntil(20000, () -> started(INSTALLER) != null));
		File file = download(QQGameInstaller.APP_DOWNLOAD_ID, "installer.apk");
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		// The install intent's data is the downloaded file's absolute path.
		assertEquals(file.getAbsolutePath(), started(INSTALLER).getData().toString());
	}

	@Test
	public void forcedUpdateNoExits() throws Exception {
		launch(10002, 10002, Collections.emptyList(), true, false);
		assertTrue(screen.runUntil(10000, () -> screen.dialog() != null));
		assertEquals(text(R.string.needForUpdateMessage), screen.message());
		screen.taps.add("no");
		// Refusing a forced update closes the app.
		assertTrue(screen.runUntil(5000, () -> screen.app.isFinishing()));
	}

	@Test
	public void installedHallStartsOnYes() throws Exception {
		launch(10001, 10001, Collections.emptyList(), true, true, "start");
		assertTrue(screen.runUntil(5000, () -> screen.dialog() != null));
		assertEquals(text(R.string.startTips), screen.message());
		screen.taps.add("yes");
		assertTrue(screen.runUntil(5000, () -> screen.app.isFinishing()));
		Intent hallStart = started(QQGameInstaller.HALL_ACTIVITY);
		assertEquals(QQGameInstaller.HALL_PACK, hallStart.getComponent().getPackageName());
		// The hall is started with game id 101, and with the installer's package and activity as
		// extras.
		assertEquals(101, hallStart.getIntExtra("GAME_ID", 0));
		assertEquals("com.tencent.qqgame.installer", hallStart.getStringExtra("INSTALL_PACK"));
		assertEquals(QQGameInstaller.class.getName(), hallStart.getStringExtra("INSTALL_ACTIVITY"));
	}

	@Test
	public void missingHallDownloadsHallAndGameThenInstallsHall() throws Exception {
		byte[] hallData = randomFile(new File(dir, "hall.apk"), 300000);
		byte[] gameData = randomFile(new File(dir, "game.apk"), 200000);
		// The start tap is given at launch; yes is queued only after the download question
		// appears.
		launch(10001, 10001, Collections.emptyList(), true, false, "start");
		assertTrue(screen.runUntil(5000, () -> screen.dialog() != null));
		assertEquals(text(R.string.download_tips), screen.message());
		screen.taps.add("yes");
		// Both files are fetched before the install starts, hence the longer timeout.
		assertTrue(screen.runUntil(30000, () -> started(INSTALLER) != null));
		File hallFile = download(QQGameInstaller.APP_HALL_ID, "hall.apk");
		assertArrayEquals(hallData, Files.readAllBytes(hallFile.toPath()));
		assertArrayEquals(gameData, Files.readAllBytes(download(QQGameInstaller.APP_GAME_ID, "game.apk").toPath()));
		assertEquals(hallFile.getAbsolutePath(), started(INSTALLER).getData().toString());
		// Start is enabled again once the downloads finish.
		assertTrue(screen.app.startButton.isEnabled());
	}

	@Test
	public void completeHallFileIsNotFetchedAgainAndSavedPercentAheadRestartsTheGame() throws Exception {
		randomFile(new File(dir, "hall.apk"), 300000);
		byte[] gameData = randomFile(new File(dir, "game.apk"), 200000);
		File hallFile = download(QQGameInstaller.APP_HALL_ID, "hall.apk");
		hallFile.getParentFile().mkdirs();
		// A 1000-byte hall.apk with no .info is already on disk; it must be kept as is, even
		// though the server's file holds 300000 bytes.
		byte[] kept = randomFile(hallFile, 1000);
		// the game's .info says 10% is done, the saved percent says 50%: its bytes are not trusted
		File gameFile = download(QQGameInstaller.APP_GAME_ID, "game.apk");
		gameFile.getParentFile().mkdirs();
		// The game file holds 20000 zero bytes, which differ from the server's data, so resuming
		// from them would leave a wrong file.
		Files.write(gameFile.toPath(), new byte[20000]);
		try (DataOutputStream info = new DataOutputStream(new FileOutputStream(gameFile.getPath() + ".info"))) {
			// One range at 20000 of 200000 bytes: the 10 percent the comment above names.
			info.writeInt(1);
			info.writeLong(20000);
			info.writeLong(200000);
			info.writeLong(200000);
		}
		// A saved GAME percent of 50 is ahead of the .info's 10, and the final byte check shows
		// the game is then fetched again from scratch.
		RuntimeEnvironment.getApplication().getSharedPreferences("DOWNLOAD", 0).edit().putInt("GAME", 50).commit();
		launch(10001, 10001, Collections.emptyList(), true, false, "start", "yes");
		assertTrue(screen.runUntil(30000, () -> started(INSTALLER) != null));
		assertArrayEquals(kept, Files.readAllBytes(hallFile.toPath()));
		assertArrayEquals(gameData, Files.readAllBytes(gameFile.toPath()));
	}

	@Test
	public void anotherDownloadHoldingTheFolderIsRefused() throws Exception {
		randomFile(new File(dir, "hall.apk"), 3000);
		randomFile(new File(dir, "game.apk"), 2000);
		// An existing tag.cfg in the hall's download folder stands for another download holding
		// it.
		File tag = download(QQGameInstaller.APP_HALL_ID, "tag.cfg");
		tag.getParentFile().mkdirs();
		tag.createNewFile();
		launch(10001, 10001, Collections.emptyList(), true, false, "start", "yes");
		// The refusal is matched by its exact message text, and start comes back afterwards.
		assertTrue(screen.runUntil(10000, () -> "另外一个程序正在使用, 无法下载".equals(screen.message())));
		assertTrue(screen.app.startButton.isEnabled());
	}

	@Test
	public void hallNotMatchingTheScreenOffersTheWebSite() throws Exception {
		randomFile(new File(dir, "hall.apk"), 3000);
		randomFile(new File(dir, "game.apk"), 2000);
		// Listing game id 0, the hall in the download-info reply, as mismatched makes the hall not
		// match the screen.
		launch(10001, 10001, Arrays.asList(0), true, false, "start", "yes");
		// a device with another browser in place of the stock one
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
		shadowOf(screen.app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("http");
		shadowOf(screen.app.getPackageManager()).addIntentFilterForActivity(browser, view);
		assertTrue(screen.runUntil(10000, () -> screen.message() != null && screen.message().contains("官网")));
		screen.taps.add("yes");
		assertTrue(screen.runUntil(5000, () -> !screen.started.isEmpty()));
		assertEquals("http://3g.qq.com", screen.started.get(0).getDataString());
		// On this path the hall is never downloaded.
		assertFalse(download(QQGameInstaller.APP_HALL_ID, "hall.apk").exists());
	}

	@Test
	public void downloadRefusedOnEmptyReplyShortSpaceOrNoNetwork() throws Exception {
		// No hall.apk or game.apk exists in dir yet, and the first round must end in the network
		// error.
		launch(10001, 10001, Collections.emptyList(), true, false, "start", "yes");
		String error = text(R.string.network_error);
		assertTrue(screen.runUntil(10000, () -> error.equals(screen.message())));
		assertTrue(screen.app.startButton.isEnabled());

		randomFile(new File(dir, "hall.apk"), 3000);
		randomFile(new File(dir, "game.apk"), 2000);
		// Sets external storage to 256 blocks in total, free and available, and the second round
		// must then refuse for space without creating the hall file.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256, 256, 256);
		// Each round queues ok to close the last message, then start and yes.
		screen.taps.addAll(Arrays.asList("ok", "start", "yes"));
		assertTrue(screen.runUntil(10000, () -> "SD卡存储空间不够不足.".equals(screen.message())));
		assertFalse(download(QQGameInstaller.APP_HALL_ID, "hall.apk").exists());

		ConnectivityManager network = (ConnectivityManager) screen.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected, so the third round must report that no network is
		// available.
		for (NetworkInfo info : network.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		screen.taps.addAll(Arrays.asList("ok", "start", "yes"));
		String none = text(R.string.network_invavailble);
		assertTrue(screen.runUntil(10000, () -> none.equals(screen.message())));
		assertTrue(screen.app.startButton.isEnabled());

		// a failed download-info result carries no body
		screen.taps.add("ok");
		assertTrue(screen.runUntil(5000, () -> screen.dialog() == null));
		// Sends a failed download-info result straight to the app's handler; with result 3 the
		// decoder never touches the null body, and the app must show the network error.
		screen.app.execute(22, ProtocolDecoder.decode((short) 22, 3, null));
		assertEquals(error, screen.message());
	}

	@Test
	public void noStorageGivesNoSdcard() throws Exception {
		// With the storage flag false, the start tap gives the no-SD-card message.
		launch(10001, 10001, Collections.emptyList(), false, false, "start");
		assertTrue(screen.runUntil(5000, () -> screen.dialog() != null));
		assertEquals(text(R.string.no_sdcard), screen.message());
	}

	@Test
	public void serverErrorShowsTheReasonAndStartComesBack() throws Exception {
		// Port 0 lets the system choose a free port; every request gets a 500 with no body, since
		// length -1 sends none.
		failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		// ok first dismisses the error from the request made at launch; start and yes then reach
		// the server again.
		screen = new Screen(RunInstaller.launch("127.0.0.1:" + failing.getAddress().getPort(), true, false),
				"ok", "start", "yes");
		// Waiting for an empty tap queue makes sure the 500 message checked comes from the later
		// request, not the one at launch.
		assertTrue(screen.runUntil(10000, () -> screen.taps.isEmpty()
				&& String.valueOf(screen.message()).startsWith("Response code: 500")));
		assertTrue(screen.app.startButton.isEnabled());
		screen.taps.add("ok");
		screen.runUntil(1000, () -> screen.dialog() == null);
		// Dismissing the error brings back the first screen's message.
		assertEquals(text(R.string.init_message), screen.app.showBox.getText().toString());
	}

	@Test
	public void backThenYesExits() throws Exception {
		// The back tap asks whether to exit, and yes closes the app.
		launch(10001, 10001, Collections.emptyList(), true, false, "back");
		assertTrue(screen.runUntil(5000, () -> screen.dialog() != null));
		assertEquals(text(R.string.exit_tips), screen.message());
		screen.taps.add("yes");
		assertTrue(screen.runUntil(5000, () -> screen.app.isFinishing()));
	}
}
