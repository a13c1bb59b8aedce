/*
 * Sets up each test and tears it down. Before each test it makes a fresh card folder under the
 * JUnit temporary folder, starts DvrStandIn on it and sets the phone's Wi-Fi to MJPEG_SSID. After
 * each test it pauses, stops and destroys every screen handed out by open or controller, then
 * stops the recorder and drains the main looper. Subclasses open screens with open or controller,
 * click with tap and find, and poll with await. await keeps idling the main looper, so callbacks
 * posted from the recorder's reply threads get run while the test waits.
 */
package com.alririx.saic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import dvr.DvrStandIn;

/**
 * Test helper: each test gets a recorder stand-in on a card of its own, the phone's Wi-Fi on a
 * recorder's SSID, and its screens torn down afterwards so no timer outlives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTest {
	/**
	 * RulesTest expects this SSID to give getWifiSsid 2 and getWifiName false.
	 */
	public static final String MJPEG_SSID = "CARDV_TEST";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected DvrStandIn dvr;
	protected File card;
	/**
	 * Every controller given to a subclass, in creation order, so stopRecorder can tear each one
	 * down.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void startRecorder() throws Exception {
		card = tmp.newFolder("card");
		new File(card, "CARDV/MOVIE/RO").mkdirs();
		new File(card, "CARDV/PHOTO").mkdirs();
		// start binds ports 80, 8192 and 3333 and retries a port that is still busy for up to
		// about 2 s, so a test can start right after the previous test's stop.
		dvr = DvrStandIn.start(card);
		onWifi(MJPEG_SSID);
	}

	@After
	public void stopRecorder() {
		// Screens are torn down before the recorder stops. A controller the test already
		// destroyed, as WelcomeTest's second test does, may throw here, and that throw is skipped.
		for (ActivityController<?> c : screens) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		}
		dvr.stop();
		// Runs what the teardown posted to the main looper, so it cannot spill into the next test.
		idle();
	}

	/** Puts the phone's Wi-Fi on the given SSID, or off it with null. */
	protected static void onWifi(String ssid) {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		// A new WifiInfo on every call. With null no SSID is set, and RulesTest treats that as no
		// recorder, kind 0.
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wm).setConnectionInfo(info);
	}

	/** Builds, creates, starts and resumes a screen, to be torn down after the test. */
	protected <T extends Activity> T open(Class<T> type) {
		// setup() runs create, start, postCreate, resume and visible in that order.
		ActivityController<T> c = Robolectric.buildActivity(type).setup();
		screens.add(c);
		return c.get();
	}

	/**
	 * The controller is returned unstarted, so the caller picks the lifecycle steps; it is still
	 * torn down after the test.
	 */
	protected <T extends Activity> ActivityController<T> controller(Class<T> type,
			android.content.Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		screens.add(c);
		return c;
	}

	protected static void idle() {
		// Runs the tasks already due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the recorder answers on other threads). */
	protected static void await(String what, BooleanSupplier condition) {
		// The limit is 15 s of wall-clock time. Each round idles the looper, checks the condition,
		// then sleeps 20 ms so other threads can answer. For example, a condition that first holds
		// on the third check returns after about 40 ms; fail ends the loop by throwing.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	protected static String toast() {
		// Callers put the expected text first, as in text(id).equals(toast()), so no toast just
		// fails the check.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Clicks the first visible view under root whose text is the given one. */
	protected static void tap(View root, String label) {
		View v = find(root, label);
		if (v == null) {
			fail("no view shows " + label);
		}
		v.performClick();
		idle();
	}

	/**
	 * Searches depth first with children in order, so the first match in layout order wins. A
	 * matching TextView that is not shown is passed over, and buttons match too because Button is
	 * a TextView.
	 */
	protected static View find(View root, String label) {
		if (root instanceof TextView && label.contentEquals(((TextView) root).getText())
				&& root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = find(g.getChildAt(i), label);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}
