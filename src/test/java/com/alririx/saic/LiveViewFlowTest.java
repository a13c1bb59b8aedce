/*
 * Exercises RecVideoPlayer's flows that depend on the screen lifecycle, run against the fake
 * recorder. It covers rotating to full screen, notices the recorder pushes over a separate
 * connection, and stopping recording before opening settings or files with a restart on return. It
 * also covers the back key in photo and video mode, and the failures when the recorder refuses or
 * is gone. Every test opens the screen through openLive, which keeps the controller in live so
 * comeBack and rotate act on the same activity. Waits use await because replies and notices arrive
 * on background threads, and hud() treats any showing dialog as the progress dialog still up.
 */
package com.alririx.saic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.alririx.saic.module.files_manager.FilesManager;
import com.alririx.saic.module.recording.ui.RecVideoPlayer;
import com.alririx.saic.module.setting.RecSetting;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Full screen, recorder notices, leaving the live view and coming back, back. */
public class LiveViewFlowTest extends RecorderTest {
	/**
	 * Controller of the screen last opened by openLive; comeBack and rotate drive this same
	 * instance.
	 */
	private ActivityController<RecVideoPlayer> live;

	@Test
	public void fullScreenAndBack() {
		RecVideoPlayer a = openLive("video");
		a.findViewById(R.id.fullScreen).performClick();
		// The click only requests landscape; rotate then applies the matching configuration, since
		// Robolectric does not rotate the screen on its own.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		rotate("+land");
		assertFalse(shown(a, R.id.head) || shown(a, R.id.foot) || shown(a, R.id.fullScreen));
		assertTrue(shown(a, R.id.exit_fullScreen));
		// In full screen the player has no top margin; back in portrait it has a positive one.
		assertEquals(0, margins(a).topMargin);
		a.findViewById(R.id.exit_fullScreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		rotate("+port");
		assertTrue(shown(a, R.id.head) && shown(a, R.id.foot) && shown(a, R.id.fullScreen));
		assertFalse(shown(a, R.id.exit_fullScreen));
		assertTrue(margins(a).topMargin > 0);
	}

	@Test
	public void recorderNoticesShowOnTheLiveView() {
		RecVideoPlayer a = openLive("video");
		// The notice connection has to be open first, or notice() reaches no client.
		await("the notice connection", () -> dvr.noticeClients() >= 1);
		// As the asserts pin them, notice 14 shows the lock icon, 10 and 6 show the stopped state,
		// and 9 shows recording with the counter.
		dvr.notice(14);
		await("the lock icon", () -> shown(a, R.id.lockRec));
		dvr.notice(10);
		await("stopped", () -> shown(a, R.id.video_stop) && !shown(a, R.id.video_start));
		assertFalse(shown(a, R.id.rec_time));
		dvr.notice(9);
		await("recording", () -> shown(a, R.id.video_start) && !shown(a, R.id.video_stop));
		await("the counter", () -> shown(a, R.id.rec_time));
		dvr.notice(6);
		await("stopped by 6", () -> shown(a, R.id.video_stop) && !shown(a, R.id.video_start));
	}

	/** One notice connection at a time: replaced on resume, closed at its end and on destroy. */
	@Test
	public void noticeConnectionIsReplacedOnResumeAndClosedAtItsEndAndOnDestroy() throws Exception {
		openLive("video");
		await("the notice connection", () -> dvr.noticeClients() == 1);
		live.pause().resume();
		// A fixed wait, because the check is that the count stays at 1: a resume replaces the
		// connection instead of adding a second one.
		Thread.sleep(500);
		assertEquals(1, dvr.noticeClients());
		// When the recorder ends its side, the app must close its end, which brings the count to
		// 0.
		dvr.endNotices();
		await("the app to close its end", () -> dvr.noticeClients() == 0);
		live.pause().resume();
		await("a new connection", () -> dvr.noticeClients() == 1);
		live.pause().stop().destroy();
		await("the connection closed on destroy", () -> dvr.noticeClients() == 0);
	}

	@Test
	public void settingsAndFilesStopRecordingAndRestartItOnReturn() throws Exception {
		RecVideoPlayer a = openLive("video");
		// Each row gives the label tapped, the tip shown in the confirmation dialog, and the
		// screen expected to open.
		for (Object[] way : new Object[][] {{R.string.label_live_settings, R.string.settingTip, RecSetting.class},
				{R.string.label_files, R.string.filesManager, FilesManager.class}}) {
			// Marks where this round's requests begin, so sent() looks only at them.
			int from = dvr.received.size();
			tap(a.getWindow().getDecorView(), text((int) way[0]));
			confirm((int) way[1]);
			await("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
			assertEquals(((Class<?>) way[2]).getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			// Leaving sends the stop first, and the fake is no longer recording when the next
			// screen opens.
			assertTrue(sent(from, "cmd=2001&par=0"));
			assertFalse(dvr.recording);
			// comeBack returns the received index at the restart, so the checks below cover only
			// the return's requests.
			int back = comeBack();
			await("recording again", () -> dvr.recording && shown(a, R.id.video_start) && !hud());
			assertTrue(sent(back, "cmd=3001&par=1") && sent(back, "cmd=2001&par=1"));
		}
		a.findViewById(R.id.video_start).performClick(); // stopped by hand: later returns leave it so
		// The stop is by hand, so the app must not restart recording on the next return.
		await("stopped", () -> !dvr.recording && shown(a, R.id.video_stop) && !hud());
		int back = comeBack();
		// A fixed wait plus idle gives any restart time to run; the assertion is that none is
		// sent.
		Thread.sleep(1000);
		idle();
		assertFalse(sent(back, "cmd=3001&par=1"));
		assertFalse(dvr.recording);
	}

	@Test
	public void backFromPhotoModeSwitchesToVideoThenCloses() {
		// The fake starts in mode 0; back must set it to 1 before the screen closes.
		dvr.mode = 0;
		RecVideoPlayer a = openLive("photo");
		tap(a.getWindow().getDecorView(), text(R.string.label_back));
		await("the screen to close", a::isFinishing);
		assertEquals(1, dvr.mode);
		// Index 0 searches every request since opening.
		assertTrue(sent(0, "cmd=3001&par=1"));
	}

	@Test
	public void doubleBackExits() throws Exception {
		RecVideoPlayer a = openLive("video");
		a.onBackPressed();
		// The first press only shows the warning toast.
		assertEquals(text(R.string.zaiantuichu), toast());
		ShadowToast.reset();
		// Waiting longer than the 2 s window makes the next press a new first press, so it warns
		// again.
		Thread.sleep(2100);
		a.onBackPressed();
		assertEquals(text(R.string.zaiantuichu), toast());
		// A security manager whose checkExit throws turns System.exit into a catchable exception
		// carrying the status, so the JVM running the tests keeps going.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allows every other check, including the call in finally that puts the old manager
			// back.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			a.onBackPressed();
			fail("no exit on a second press within 2 s");
		} catch (SecurityException e) {
			// The app exits with status 1.
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Restored even when the test fails, so later tests run without the throwing manager.
			System.setSecurityManager(before);
		}
	}

	/** Stop refused: nothing opens. Restart refused, or recorder gone, on return: the UI shows stopped. */
	@Test
	public void refusedOrUnreachableRecorderOnLeavingAndReturning() {
		RecVideoPlayer a = openLive("video");
		View root = a.getWindow().getDecorView();
		// With the stop refused, settings must not open and recording stays on.
		dvr.refuse.add(2001);
		tap(root, text(R.string.label_live_settings));
		confirm(R.string.settingTip);
		await("the refusal", () -> text(R.string.stopRecFail).equals(toast()) && !hud());
		assertNull(shadowOf(a).peekNextStartedActivity());
		assertTrue(dvr.recording && shown(a, R.id.video_start));

		dvr.refuse.clear();
		// Now the stop goes through but the restart on return is refused, so the screen must show
		// the stopped state.
		dvr.refuse.add(3001);
		tap(root, text(R.string.label_live_settings));
		confirm(R.string.settingTip);
		await("settings", () -> shadowOf(a).getNextStartedActivity() != null);
		comeBack();
		await("the refused restart", () -> text(R.string.startRecFail).equals(toast()) && !hud());
		assertFalse(dvr.recording);
		assertTrue(shown(a, R.id.video_stop));

		ShadowToast.reset();
		// With the recorder gone, the restart on return fails with the same toast.
		dvr.stop();
		tap(root, text(R.string.label_live_settings)); // not recording: opens at once
		assertNotNull(shadowOf(a).getNextStartedActivity());
		comeBack();
		await("the failed restart", () -> text(R.string.startRecFail).equals(toast()) && !hud());
		assertTrue(shown(a, R.id.video_stop));
	}

	@Test
	public void backRefusedOrUnreachableKeepsThePhotoScreen() {
		dvr.mode = 0;
		RecVideoPlayer a = openLive("photo");
		// A refused switch leaves the photo screen open with backToHomeFail, and the recorder gone
		// below does the same.
		dvr.refuse.add(3001);
		tap(a.getWindow().getDecorView(), text(R.string.label_back));
		await("the refusal", () -> text(R.string.backToHomeFail).equals(toast()) && !hud());
		assertFalse(a.isFinishing());
		ShadowToast.reset();
		dvr.stop();
		tap(a.getWindow().getDecorView(), text(R.string.label_back));
		await("the failure", () -> text(R.string.backToHomeFail).equals(toast()) && !hud());
		assertFalse(a.isFinishing());
	}

	/** Opens the live view as the program does and waits for its opening chain to finish. */
	private RecVideoPlayer openLive(String mode) {
		// Builds the same intent the app uses, where recOrPhoto selects video or photo.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecVideoPlayer.class)
				.putExtra("recOrPhoto", mode);
		live = controller(RecVideoPlayer.class, intent).setup();
		RecVideoPlayer a = live.get();
		boolean video = mode.equals("video");
		// Photo mode waits only for the dialog to close; video mode also waits until the fake
		// records and the start button shows.
		await("the opening chain", () -> !hud() && (!video || dvr.recording && shown(a, R.id.video_start)));
		// the recorder's own start notice follows its 2001 reply by 300 ms; let it pass
		await("the start notice", () -> !video || System.currentTimeMillis() > dvr.recordingSince + 600);
		return a;
	}

	/** The way back from another screen: paused and stopped, then restarted and resumed. */
	private int comeBack() {
		// The size is read after stop and before restart, so anything sent while stopping is left
		// out and the returned index points at the return's first request.
		live.pause().stop();
		int from = dvr.received.size();
		live.restart().resume();
		return from;
	}

	private void rotate(String qualifiers) {
		// Qualifiers starting with + are added to the current ones, so only the orientation
		// changes.
		RuntimeEnvironment.setQualifiers(qualifiers);
		// idle afterwards runs the layout work the change posted before the views are checked.
		live.configurationChange();
		idle();
	}

	private static void confirm(int tip) {
		// Checks that the latest dialog carries the expected tip before confirming it, so a wrong
		// dialog fails here instead of being accepted.
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(find(d, text(tip)));
		tap(d, text(R.string.queding));
	}

	private boolean sent(int from, String command) {
		// received is filled from the fake's threads; holding its lock keeps it from changing
		// under subList and the stream. The match is by substring, so cmd=2001&par=0 matches the
		// full path.
		synchronized (dvr.received) {
			return dvr.received.subList(from, dvr.received.size()).stream().anyMatch(p -> p.contains(command));
		}
	}

	private static boolean hud() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Any showing dialog counts, so this is true while the progress dialog or a confirmation
		// is up.
		return d != null && d.isShowing();
	}

	private static boolean shown(RecVideoPlayer a, int id) {
		// isShown also needs every parent to be visible, unlike the plain VISIBLE check in
		// LiveViewTest.
		return a.findViewById(id).isShown();
	}

	private static ViewGroup.MarginLayoutParams margins(RecVideoPlayer a) {
		// The player's margins, which fullScreenAndBack uses to tell full screen from portrait.
		return (ViewGroup.MarginLayoutParams) a.findViewById(R.id.http_player).getLayoutParams();
	}
}
