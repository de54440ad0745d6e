/*
 * Drives the installer activity under Robolectric, both as a manual run and as a helper for other
 * tests. launch fakes the device state (mounted storage with free space, JVM-wide proxy
 * properties, an optional installed hall package) and then builds the activity through its
 * lifecycle. Screen watches the activity: runUntil advances the main looper in 50 ms steps against
 * the wall clock, and after each step look drains the activities it started, prints the status
 * line when it changes and tries the tap at the head of the queue. A tap leaves the queue only
 * when it succeeds, so taps fire strictly in order, each as soon as its target appears. The proxy
 * properties stay set in the JVM after launch, so callers clear them.
 */
package com.tencent.qqgame.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the installer with Robolectric as its host (surefire does not run it by default):
 *   mvn -q test -Dtest=RunInstaller -Dproxy=127.0.0.1:18080 -Dtaps=start,yes [-Dhall=installed] [-Dseconds=60]
 * It does the device's part: storage mounted with free space, the device's HTTP proxy from
 * -Dproxy, the hall app installed with -Dhall=installed. It prints each change of the screen and
 * performs the taps (start, yes, no, ok, back) in order, each once its target shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunInstaller {

	@Test
	public void run() throws Exception {
		// Storage is always mounted here; only the proxy and the hall package come from system
		// properties.
		QQGameInstaller app = launch(System.getProperty("proxy"), true,
				"installed".equals(System.getProperty("hall")));
		// An unset taps property splits to one empty string, which the constructor drops, so the
		// queue starts empty.
		Screen screen = new Screen(app, System.getProperty("taps", "").split(","));
		// done is never true, so the run ends only when the activity finishes or the time passes;
		// the default 60 seconds becomes 60000 ms.
		screen.runUntil(Integer.getInteger("seconds", 60) * 1000L, () -> false);
		app.closeHttpCommunicatorCenter();
	}

	/** Sets up the device, then builds the activity as Android does. */
	public static QQGameInstaller launch(String proxy, boolean storage, boolean hallInstalled) throws Exception {
		if (storage) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// 1 GiB free in 4 KiB blocks
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
		}
		if (proxy != null && proxy.contains(":")) {
			System.setProperty("http.proxyHost", proxy.substring(0, proxy.lastIndexOf(':')));
			System.setProperty("http.proxyPort", proxy.substring(proxy.lastIndexOf(':') + 1));
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		if (hallInstalled) {
			// Registers the hall package with an activity that answers MAIN intents in the DEFAULT
			// category, so a lookup of that component through the package manager finds it.
			ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
			PackageInfo hall = new PackageInfo();
			hall.packageName = QQGameInstaller.HALL_PACK;
			pm.installPackage(hall);
			ComponentName activity = new ComponentName(QQGameInstaller.HALL_PACK, QQGameInstaller.HALL_ACTIVITY);
			pm.addActivityIfNotPresent(activity);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(activity, filter);
		}
		// setup() drives the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(QQGameInstaller.class).setup().get();
	}

	/** What the installer shows, watched while its main looper runs in real time. */
	public static class Screen {
		public final QQGameInstaller app;
		/**
		 * Every intent the activity started, in order, as collected by look().
		 */
		final List<Intent> started = new ArrayList<Intent>();
		/**
		 * Taps still to perform; the head is the next one tried.
		 */
		final Deque<String> taps = new ArrayDeque<String>();
		/**
		 * The last printed status line; it starts empty, so the first look always prints.
		 */
		private String shown = "";

		public Screen(QQGameInstaller app, String... taps) {
			this.app = app;
			for (String tap : taps) {
				if (tap.length() > 0) {
					this.taps.add(tap);
				}
			}
		}

		/** Runs until done is true, the activity finishes or ms pass; returns done's answer. */
		public boolean runUntil(long ms, BooleanSupplier done) throws InterruptedException {
			// A wall-clock deadline, because each loop turn also sleeps in real time.
			long end = System.currentTimeMillis() + ms;
			while (!done.getAsBoolean() && !app.isFinishing() && System.currentTimeMillis() < end) {
				// idleFor moves the looper clock 50 ms ahead and runs the tasks that come due. The
				// real sleep that follows gives background threads, such as network work, time to
				// post their results.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				look();
				Thread.sleep(50);
			}
			// done is asked again, so a timeout or a finished activity returns false unless the
			// condition has just turned true.
			return done.getAsBoolean();
		}

		/** The dialog on top, or null. */
		AlertDialog dialog() {
			// Only the most recently created dialog is considered; once it is dismissed this gives
			// null, even if an older dialog is still showing.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() ? dialog : null;
		}

		public String message() {
			AlertDialog dialog = dialog();
			return dialog == null ? null : shadowOf(dialog).getMessage().toString();
		}

		private void look() {
			Intent intent;
			// Each started intent is handed out once, so this loop drains everything started since
			// the previous look.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				started.add(intent);
				System.out.println("started: " + intent.getComponent() + " data=" + intent.getData()
						+ " extras=" + intent.getExtras());
			}
			AlertDialog dialog = dialog();
			String now = "status: " + app.showBox.getText() + " | Start "
					+ (app.startButton.isEnabled() ? "enabled" : "disabled");
			if (dialog != null) {
				now += " | dialog: " + shadowOf(dialog).getTitle() + ": " + message() + " "
						+ Arrays.asList(label(dialog, AlertDialog.BUTTON_POSITIVE),
								label(dialog, AlertDialog.BUTTON_NEGATIVE));
			}
			// Printing only on change keeps the output to one line per visible change, not one per
			// 50 ms step.
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
			}
			// The tap is peeked, and polled only after it succeeds. A tap whose target is not
			// showing stays at the head and holds back every later tap.
			if (!taps.isEmpty() && tap(taps.peek(), dialog)) {
				System.out.println("tap: " + taps.poll());
			}
		}

		private static String label(AlertDialog dialog, int which) {
			Button button = dialog.getButton(which);
			// Missing or hidden buttons give null, so they print as null and never match a tap
			// word.
			return button == null || button.getVisibility() != Button.VISIBLE ? null
					: button.getText().toString();
		}

		private boolean tap(String what, AlertDialog dialog) {
			if (what.equals("start")) {
				// performClick returns true only when a click listener ran, so a disabled or
				// listener-less button keeps the tap queued.
				return app.startButton.isEnabled() && app.startButton.performClick();
			}
			if (what.equals("back")) {
				// Only a key-down event is sent; the tap counts as done when dispatchKeyEvent
				// reports it handled.
				return app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			// "yes" and "no" match buttons labelled with these exact words; every other tap word,
			// such as "ok", matches the app's cmd_ok string.
			String word = what.equals("yes") ? "是" : what.equals("no") ? "否"
					: app.getString(R.string.cmd_ok);
			// The positive button is checked before the negative one, so if both carry the word
			// the positive one is clicked.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				if (dialog != null && word.equals(label(dialog, which))) {
					return dialog.getButton(which).performClick();
				}
			}
			// Reached when no dialog is showing or no button carries the word, so the tap stays
			// queued.
			return false;
		}
	}
}
