/*
 * Drives HomeActivity under Robolectric against the fake recorder dvr inherited from RecorderTest.
 * Views are tapped by their resource text, then the test checks the paths the fake received, the
 * state it stored, and the toasts and dialogs shown. Each test builds the screen through home(),
 * which runs the full create-to-resume path. Most tests then wait for the clock-sync toast so the
 * opening requests are over before the received list is cleared or read. The Wi-Fi tests change
 * the network the app sees with onWifi and replay a return to the screen with a
 * stop-restart-resume cycle of the controller.
 */
package com.alririx.saic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.alririx.saic.module.files_manager.FilesManager;
import com.alririx.saic.module.recording.ui.RecVideoPlayer;
import com.alririx.saic.module.setting.RecSetting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen and its voice switch, then the refused / unreachable rules. */
public class HomeTest extends RecorderTest {

	/**
	 * Creates HomeActivity from an empty intent and drives it to resumed; setup() runs the opening
	 * path, so requests to the recorder start inside this call.
	 */
	private ActivityController<HomeActivity> home() {
		return controller(HomeActivity.class, new Intent()).setup();
	}

	/** The latest dialog, shown, with the given message. */
	private static Dialog dialogSaying(int message) {
		// Fails unless a dialog exists and is still showing, so an earlier dialog that was already
		// dismissed cannot pass the check.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		assertNotNull(find(d.getWindow().getDecorView(), text(message)));
		return d;
	}

	/**
	 * Polls until a toast with this text has been shown, because the recorder's replies arrive off
	 * the main thread.
	 */
	private static void toastAwait(int message) {
		await(text(message), () -> ShadowToast.showedToast(text(message)));
	}

	/**
	 * Matches whole paths exactly, so a query must list every parameter in the same order as the
	 * app sends it.
	 */
	private boolean got(String path) {
		return dvr.received.contains(path);
	}

	@Test
	public void offWifiPromptOpensThePickerAndTheReturnSyncsTheClock() {
		// With no recorder network the screen shows the noDvrWifi dialog instead of contacting the
		// recorder, which the empty received list then confirms.
		onWifi(null);
		ActivityController<HomeActivity> c = home();
		HomeActivity home = c.get();
		tap(dialogSaying(R.string.noDvrWifi).getWindow().getDecorView(), text(R.string.queding));
		Intent picker = shadowOf(home).getNextStartedActivity();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.getAction());
		assertTrue(dvr.received.isEmpty());
		onWifi(MJPEG_SSID);
		// Back on the MJPEG network, the lifecycle cycle replays the return from the system
		// picker; that resume must sync the clock and show wifiSuccess.
		c.pause().stop().restart().start().resume();
		toastAwait(R.string.synchronizationTimeSuccess);
		assertTrue(ShadowToast.showedToast(text(R.string.wifiSuccess)));
	}

	@Test
	public void clockIsSyncedOnOpening() {
		home();
		toastAwait(R.string.synchronizationTimeSuccess);
		// The fake stores the date exactly as sent, and it must equal today's date in yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dvr.date);
		// A five-second tolerance covers the delay between sending and checking; abs() accepts a
		// drift either way.
		long off = Duration.between(LocalTime.parse(dvr.time), LocalTime.now()).abs().getSeconds();
		assertTrue(dvr.time, off < 5);
	}

	@Test
	public void entriesCheckTheCardStopAndOpenTheirScreen() {
		HomeActivity home = home().get();
		toastAwait(R.string.synchronizationTimeSuccess);
		// Parallel arrays: index i gives the label tapped, the activity expected and its
		// recOrPhoto extra. The two live-view entries differ only by that extra.
		int[] labels = {R.string.label_settings, R.string.label_files_manager,
				R.string.label_home_photo, R.string.label_home_video};
		String[] opened = {RecSetting.class.getName(), FilesManager.class.getName(),
				RecVideoPlayer.class.getName(), RecVideoPlayer.class.getName()};
		String[] modes = {null, null, "photo", "video"};
		for (int i = 0; i < labels.length; i++) {
			// Each round clears the received list and marks the fake as recording, so every entry
			// has a recording it could stop.
			dvr.received.clear();
			dvr.recording = true;
			tap(home.getWindow().getDecorView(), text(labels[i]));
			await(opened[i], () -> shadowOf(home).peekNextStartedActivity() != null);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(opened[i], started.getComponent().getClassName());
			assertEquals(modes[i], started.getStringExtra("recOrPhoto"));
			// Every entry sends this request; the run without a card below shows that entry fails
			// when the card is gone.
			assertTrue(got("/?custom=1&cmd=3024"));
			// the video entry opens the live view on a running recording
			assertEquals(i < 3, got("/?custom=1&cmd=2001&par=0"));
			// Only the photo entry (i == 2) also sends 3001 with par=0. For example, the video
			// entry at i = 3 sends neither this nor the 2001 stop.
			assertEquals(i == 2, got("/?custom=1&cmd=3001&par=0"));
		}
		// Removing the card directory makes the next entry fail with noSDCard. Nothing opens and
		// no stop is sent, so the card check runs before the stop.
		deleteAll(card);
		tap(home.getWindow().getDecorView(), text(R.string.label_settings));
		toastAwait(R.string.noSDCard);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(got("/?custom=1&cmd=2001&par=0"));
	}

	@Test
	public void afterAStopTheNextResumeOffersToRestartRecording() {
		ActivityController<HomeActivity> c = home();
		toastAwait(R.string.synchronizationTimeSuccess);
		tap(c.get().getWindow().getDecorView(), text(R.string.label_settings));
		// Waits both for the fake to stop and for the settings screen to start;
		// getNextStartedActivity consumes that intent, so it is not seen again later.
		await("the stop", () -> !dvr.recording && shadowOf(c.get()).getNextStartedActivity() != null);
		c.pause().stop().restart().start().resume();
		// After that stop, the resume offers to restart recording; confirming sends 3001 and 2001,
		// both with par=1.
		tap(dialogSaying(R.string.isRecTip).getWindow().getDecorView(), text(R.string.queding));
		toastAwait(R.string.startRecSuccess);
		assertTrue(got("/?custom=1&cmd=3001&par=1") && got("/?custom=1&cmd=2001&par=1"));
		assertTrue(dvr.recording);
		// A second return while already recording must not raise the prompt again.
		c.pause().stop().restart().start().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void voiceSwitchesOffAndOnAndSwapsTheButtons() {
		HomeActivity home = home().get();
		toastAwait(R.string.synchronizationTimeSuccess);
		// Only one of the two buttons is visible at a time, and each is tapped by its own label.
		View on = home.findViewById(R.id.daza_voice_open), off = home.findViewById(R.id.daza_voice_close);
		tap(on, text(R.string.label_sound_on));
		toastAwait(R.string.vioceCloseSuccess);
		// The fake stores 0 after the off switch and 1 after the on switch.
		assertEquals(0, dvr.audio);
		assertTrue(off.isShown() && !on.isShown());
		tap(off, text(R.string.label_sound_off));
		toastAwait(R.string.vioceOpenSuccess);
		assertEquals(1, dvr.audio);
		assertTrue(on.isShown() && !off.isShown());
	}

	@Test
	public void refusedCommandsShowTheirFailureAndChangeNothing() {
		// The fake refuses these command numbers; each of the three failures checked below rests
		// on one of these refusals.
		dvr.refuse.add(3005);
		dvr.refuse.add(2007);
		dvr.refuse.add(2001);
		HomeActivity home = home().get();
		toastAwait(R.string.synchronizationTimeFail);
		// A refused sync leaves the fake's time unset.
		assertNull(dvr.time);
		View on = home.findViewById(R.id.daza_voice_open);
		tap(on, text(R.string.label_sound_on));
		toastAwait(R.string.vioceCloseFail);
		// A failure leaves the buttons as they were, so the on button is still shown.
		assertTrue(on.isShown());
		tap(home.getWindow().getDecorView(), text(R.string.label_settings));
		// The entry's stop was refused, so the home screen stays and nothing is started.
		toastAwait(R.string.inPageFail);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void unreachableRecorderShowsFailuresAndOpensNothing() {
		// With the fake stopped, every request fails to connect.
		dvr.stop();
		HomeActivity home = home().get();
		toastAwait(R.string.synchronizationTimeFail);
		View on = home.findViewById(R.id.daza_voice_open);
		tap(on, text(R.string.label_sound_on));
		toastAwait(R.string.vioceCloseFail);
		assertTrue(on.isShown());
		for (int label : new int[] {R.string.label_settings, R.string.label_home_video}) {
			// Clearing toasts between taps makes each round wait for a fresh noSDCard toast rather
			// than match the one from the earlier round.
			ShadowToast.reset();
			tap(home.getWindow().getDecorView(), text(label));
			toastAwait(R.string.noSDCard);
		}
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Deletes depth first: children go before their directory, because File.delete fails on a
	 * non-empty directory. listFiles returns null for a plain file, which ends the recursion.
	 */
	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}
}
