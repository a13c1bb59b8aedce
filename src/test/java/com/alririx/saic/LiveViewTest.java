/*
 * Checks RecVideoPlayer's own behaviour against the fake recorder: what it reads and sends on
 * opening, and which preview it plays for each network. It also checks what the record, photo,
 * voice and camera buttons send and show, including refusals and a stopped recorder. Tests set
 * fields on dvr before building the screen, because setup() sends the opening requests at once.
 * They then wait on toasts or visibility and read a copy of dvr.received, comparing indexes to
 * prove the order of commands. Preferences the screen stores are read back through PreferenceUtil.
 */
package com.alririx.saic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.module.recording.ui.MjpegView;
import com.alririx.saic.module.recording.ui.RecVideoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The live view (RecVideoPlayer): opening, preview, record, photo, voice and camera, then the rules
 * they rest on.
 */
public class LiveViewTest extends RecorderTest {
	/**
	 * Prefix of every request path; sent(String) appends the command and parameters and needs the
	 * whole path to match exactly.
	 */
	private static final String CMD = "/?custom=1&cmd=";

	/**
	 * Runs setup(), so the opening requests go out before this returns.
	 */
	private ActivityController<RecVideoPlayer> build(String recOrPhoto) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecVideoPlayer.class)
				.putExtra("recOrPhoto", recOrPhoto);
		return controller(RecVideoPlayer.class, intent).setup();
	}

	private RecVideoPlayer live() {
		return build("video").get();
	}

	private List<String> sent() {
		// A snapshot of the list, so index lookups work on a fixed list while the fake keeps
		// adding paths.
		return new ArrayList<>(dvr.received);
	}

	private boolean sent(String cmd) {
		return sent().contains(CMD + cmd);
	}

	private static boolean shown(Activity a, int id) {
		// Checks only the view's own visibility, not its parents'.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// idle runs whatever the click posted to the main looper.
		idle();
	}

	private void awaitSynced() {
		await("the clock sync", () -> ShadowToast.showedToast(text(R.string.synchronizationTimeSuccess)));
	}

	@Test
	public void openingReadsSettingsSetsClockAndCountsOnFromTheRecorder() throws Exception {
		// These are the settings the fake reports. The asserts pin how the screen stores them:
		// resolution 1 as "720", segment 3 as "5", gsensor 3 as "gao", audio 0 as "off".
		dvr.resolution = 1;
		dvr.segment = 3;
		dvr.gsensor = 3;
		dvr.audio = 0;
		dvr.recording = true; // the recorder has been recording for 2:15
		// 135 000 ms is 2 min 15 s, so the counter must show minute 02 and a second of 15 or
		// slightly more.
		dvr.recordingSince = System.currentTimeMillis() - 135_000;
		RecVideoPlayer a = live();
		awaitSynced();
		assertEquals("720", PreferenceUtil.getString("picture", null));
		assertEquals("5", PreferenceUtil.getString("subsection", null));
		assertEquals("gao", PreferenceUtil.getString("gravity", null));
		assertEquals("off", PreferenceUtil.getString("audio", null));
		assertTrue(shown(a, R.id.close_voice));
		assertFalse(shown(a, R.id.open_voice));
		assertEquals(LocalDate.now().toString(), dvr.date);
		long drift = Math.abs(LocalTime.parse(dvr.time).toSecondOfDay() - LocalTime.now().toSecondOfDay());
		assertTrue("time sent " + dvr.time, drift <= 5);

		await("the count", () -> shown(a, R.id.rec_time));
		List<String> s = sent();
		// Order of requests: 3024 comes before the start with par=1, which comes before 2016.
		assertTrue(s.indexOf(CMD + "3024") < s.indexOf(CMD + "2001&par=1"));
		assertTrue(s.indexOf(CMD + "2001&par=1") < s.indexOf(CMD + "2016"));
		assertTrue(dvr.recording);
		assertTrue(shown(a, R.id.video_start));
		assertEquals("02", label(a, R.id.rec_minute));
		// Accepts 15 to 19 seconds to allow for the time taken to open the screen.
		assertTrue(label(a, R.id.rec_second), label(a, R.id.rec_second).matches("1[5-9]"));

		String time = label(a, R.id.load_time);
		assertEquals(dvr.date, label(a, R.id.load_data));
		// The on-screen clock must change, which proves it keeps ticking after it is first set.
		await("the clock to tick", () -> !label(a, R.id.load_time).equals(time));
	}

	@Test
	public void unsegmentedCountShowsTheRecordersMinuteFromTheFirstTick() {
		// Segment 0 is set both in the stored preferences and on the fake.
		PreferenceUtil.commitString("subsection", "0");
		dvr.segment = 0;
		dvr.recording = true; // the recorder has been recording for 4:30
		// 270 000 ms is 4 min 30 s; the minute shown must be 04 from the first tick.
		dvr.recordingSince = System.currentTimeMillis() - 270_000;
		RecVideoPlayer a = live();
		await("the count", () -> shown(a, R.id.rec_time));
		assertEquals("04", label(a, R.id.rec_minute));
	}

	@Test
	public void offARecordersWifiTheLiveViewSaysSoAndSendsNothing() throws Exception {
		onWifi(null);
		live();
		// A fixed wait then idle, because the check is that nothing is sent.
		Thread.sleep(300);
		idle();
		assertEquals(text(R.string.noDvrWifiConnect), toast());
		assertTrue(sent().toString(), sent().isEmpty());
	}

	@Test
	public void mjpegPreviewDecodesFramesAndStopsOnLeavingRtspPlays() throws Exception {
		ActivityController<RecVideoPlayer> c = build("video");
		MjpegView player = c.get().findViewById(R.id.http_player);
		assertTrue(shown(c.get(), R.id.http_player));
		// The decoded frame is private; reflection reads it to prove a frame was decoded at the
		// fake's 160 x 120 size.
		Field f = MjpegView.class.getDeclaredField("frame");
		f.setAccessible(true);
		await("a decoded frame", () -> {
			try {
				return f.get(player) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		Bitmap frame = (Bitmap) f.get(player);
		assertEquals(160, frame.getWidth());
		assertEquals(120, frame.getHeight());
		assertTrue(player.isStreaming());
		// Stopping the screen must end the stream; the short wait gives the reader time to stop.
		c.pause().stop();
		Thread.sleep(300);
		idle();
		assertFalse(player.isStreaming());
		c.destroy();

		// On this network the screen must show the RTSP view, and the loading spinner goes away
		// once it plays.
		onWifi("DVR_RTSP_01");
		RecVideoPlayer rtsp = live();
		await("the RTSP player to play", () -> !shown(rtsp, R.id.video_loading_progress));
		assertTrue(shown(rtsp, R.id.show_rtsp));
	}

	@Test
	public void recordButtonStopsAndStartsAndNeedsACard() throws Exception {
		RecVideoPlayer a = live();
		await("recording", () -> dvr.recording && shown(a, R.id.video_start));

		click(a, R.id.video_start);
		await("the stop", () -> shown(a, R.id.video_stop));
		List<String> s = sent();
		// lastIndexOf is used because opening also sent 3024; the check is that the latest one
		// comes before the stop.
		assertTrue(s.lastIndexOf(CMD + "3024") < s.indexOf(CMD + "2001&par=0"));
		assertFalse(dvr.recording);
		assertFalse(shown(a, R.id.video_start));
		assertFalse(shown(a, R.id.rec_time));

		click(a, R.id.video_stop);
		await("the restart", () -> dvr.recording && shown(a, R.id.video_start));
		assertFalse(shown(a, R.id.video_stop));
		await("the count", () -> shown(a, R.id.rec_time));

		click(a, R.id.video_start);
		await("the second stop", () -> shown(a, R.id.video_stop) && !dvr.recording);
		// Reverse path order puts children before their parent, so each directory is empty by the
		// time it is deleted. Files.walk holds resources, hence try-with-resources.
		try (var walk = Files.walk(card.toPath())) {
			walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		click(a, R.id.video_stop);
		// Without a card the start fails: recording stays off and the button stays enabled.
		await("the card check", () -> text(R.string.noSDCard).equals(toast()));
		assertFalse(dvr.recording);
		assertTrue(shown(a, R.id.video_stop));
		assertTrue(a.findViewById(R.id.video_stop).isEnabled());
	}

	@Test
	public void photoSwitchesModeShootsAndReturnsToVideoAfterTenSeconds() throws Exception {
		// With automatic on, the screen goes back to video after a photo.
		PreferenceUtil.commitString("automatic", "on");
		RecVideoPlayer a = live();
		await("recording", () -> dvr.recording && shown(a, R.id.video_start));

		click(a, R.id.take_photo);
		await("photo mode", () -> dvr.mode == 0 && sent("3001&par=0"));
		List<String> s = sent();
		// Recording is stopped before the switch to photo mode.
		assertTrue(s.indexOf(CMD + "2001&par=0") < s.indexOf(CMD + "3001&par=0"));
		assertFalse(dvr.recording);
		await("the switch's reply", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown(a, R.id.video_stop));

		File photos = new File(card, "CARDV/PHOTO");
		click(a, R.id.take_photo);
		// The fake writes one file into CARDV/PHOTO per shot.
		await("a photo", () -> sent("1001") && photos.list().length == 1);
		assertTrue(photos.list()[0].endsWith(".JPG"));
		long shot = System.currentTimeMillis();
		await("the shot's reply", () -> shown(a, R.id.take_photo));

		await("video mode again", () -> dvr.mode == 1 && dvr.recording);
		// 9 s rather than 10 leaves room for the time between the shot and this measurement.
		assertTrue(System.currentTimeMillis() - shot >= 9000);
		s = sent();
		// Going back to video switches the mode before recording starts.
		assertTrue(s.lastIndexOf(CMD + "3001&par=1") < s.lastIndexOf(CMD + "2001&par=1"));
		await("the recording buttons", () -> shown(a, R.id.video_start));
	}

	@Test
	public void voiceButtonTurnsAudioOffAndOn() {
		RecVideoPlayer a = live();
		awaitSynced();
		assertTrue(shown(a, R.id.open_voice));

		click(a, R.id.open_voice);
		await("audio off", () -> shown(a, R.id.close_voice));
		assertTrue(sent("2007&par=0"));
		assertEquals(0, dvr.audio);
		assertFalse(shown(a, R.id.open_voice));
		assertEquals("off", PreferenceUtil.getString("audio", null));

		click(a, R.id.close_voice);
		await("audio on", () -> shown(a, R.id.open_voice));
		assertTrue(sent("2007&par=1"));
		assertEquals(1, dvr.audio);
		assertFalse(shown(a, R.id.close_voice));
	}

	@Test
	public void cameraSwitchCyclesAndIsHiddenOnASingleCameraRecorder() {
		RecVideoPlayer a = live();
		awaitSynced();
		assertTrue(shown(a, R.id.switch_camera));
		// The expected toast for each click. The camera parameter is i % 4, so the fifth click
		// wraps to 0 and shows frontCamera again.
		int[] toasts = {R.string.frontCamera, R.string.pipCamera, R.string.afterCamera,
				R.string.pipCamera, R.string.frontCamera};
		for (int i = 0; i < toasts.length; i++) {
			int n = ShadowToast.shownToastCount();
			int par = i % 4;
			click(a, R.id.switch_camera);
			await("camera " + par, () -> ShadowToast.shownToastCount() > n);
			assertEquals(text(toasts[i]), toast());
			// The latest request must be this camera command with the expected par.
			assertEquals(CMD + "3028&par=" + par, sent().get(sent().size() - 1));
			assertEquals(par, dvr.camera);
		}

		// A screen opened on this single-channel network hides the switch.
		onWifi("CARDV_1CH_01");
		assertFalse(shown(live(), R.id.switch_camera));
	}

	@Test
	public void refusedStartPlaysTheRtspPreviewAgain() throws Exception {
		onWifi("DVR_RTSP_01");
		// With the start refused on an RTSP network, the toast shows the failure and the preview
		// must play again.
		dvr.refuse.add(2001);
		RecVideoPlayer a = live();
		await("the refusal", () -> ShadowToast.showedToast(text(R.string.startRecFail))
				&& ShadowToast.showedToast(text(R.string.synchronizationTimeSuccess)));
		int n = ShadowToast.shownToastCount();
		click(a, R.id.video_stop);
		await("the second refusal", () -> ShadowToast.shownToastCount() > n);
		// Reads the private player field to check that the preview is playing again after the
		// second refusal.
		Field f = RecVideoPlayer.class.getDeclaredField("rtspPlayer");
		f.setAccessible(true);
		assertTrue(((org.videolan.libvlc.LibVLC) f.get(a)).isPlaying());
		assertTrue(a.findViewById(R.id.video_stop).isEnabled());
	}

	@Test
	public void refusedCommandsAndAnUnreachableRecorderShowTheirFailure() throws Exception {
		// With 3014 refused, the sync fails before any date is sent; 2001 refused makes the start
		// fail too.
		dvr.refuse.add(3014);
		dvr.refuse.add(2001);
		RecVideoPlayer a = live();
		await("both failures", () -> ShadowToast.showedToast(text(R.string.synchronizationTimeFail))
				&& ShadowToast.showedToast(text(R.string.startRecFail)));
		assertFalse(sent().toString(), sent("3005&str=" + LocalDate.now()));
		assertFalse(dvr.recording);
		assertTrue(shown(a, R.id.video_stop));
		assertFalse(shown(a, R.id.rec_time));

		int n = ShadowToast.shownToastCount();
		click(a, R.id.video_stop); // the record button, refused again
		await("the refusal", () -> ShadowToast.shownToastCount() > n);
		assertEquals(text(R.string.startRecFail), toast());
		assertTrue(a.findViewById(R.id.video_stop).isEnabled());

		// With the fake gone, each button reports its own failure and the screen stays open.
		dvr.stop();
		click(a, R.id.video_stop);
		await("no card answer", () -> text(R.string.noSDCard).equals(toast()));
		assertTrue(a.findViewById(R.id.video_stop).isEnabled());
		click(a, R.id.open_voice);
		await("no voice answer", () -> text(R.string.vioceCloseFail).equals(toast()));
		assertTrue(shown(a, R.id.open_voice));
		click(a, R.id.switch_camera);
		await("no camera answer", () -> text(R.string.switchVideoModeFail).equals(toast()));
		assertFalse(a.isFinishing());
	}
}
