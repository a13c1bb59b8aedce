/*
 * Drives RecSetting and its sub-screens against DvrStandIn and checks both sides. On the app side
 * it checks what the screens show and what PreferenceUtil stores; on the recorder side, the fields
 * DvrStandIn holds and the order of requests in its received log. Sub-screens are reached the
 * app's own way: click a row, take the intent RecSetting started, and build that screen with it. A
 * refusal is set up through dvr.refuse, which makes DvrStandIn answer that command with status -1.
 * An outage is set up with dvr.stop(). Both must leave the shown settings unchanged and bring a
 * failure toast.
 */
package com.alririx.saic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.alririx.saic.common.utils.PreferenceUtil;
import com.alririx.saic.module.setting.CaptureMode;
import com.alririx.saic.module.setting.GravityInduction;
import com.alririx.saic.module.setting.LanguageSettings;
import com.alririx.saic.module.setting.PictureSetting;
import com.alririx.saic.module.setting.RecSetting;
import com.alririx.saic.module.setting.VideoSegmentation;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dvr.DvrStandIn;

/** The settings and language screens, and the settings screens' refusal and outage paths. */
public class SettingsTest extends RecorderTest {

	@Test
	public void showsVersionsAndSwitchesVoiceAndGuardMode() throws Exception {
		RecSetting rec = open(RecSetting.class);
		// The version field is filled from the 3012 reply, which comes back on another thread,
		// hence await.
		await("firmware", () -> DvrStandIn.FIRMWARE.equals(shown(rec, R.id.dvr_version_number)));
		assertEquals("Ver 1.0", shown(rec, R.id.app_version_number));

		View voice = rec.findViewById(R.id.voice_setting);
		voice.performClick(); // on (nothing stored) -> off
		await("audio off", () -> text(R.string.vioceCloseSuccess).equals(toast()));
		// DvrStandIn keeps the last 2007 par in audio; 0 is off and 1 is on.
		assertEquals(0, dvr.audio);
		voice.performClick();
		await("audio on", () -> text(R.string.vioceOpenSuccess).equals(toast()));
		assertEquals(1, dvr.audio);
		// From here on 2007 is refused: the app must show the close-failure toast and the recorder
		// keeps 1.
		dvr.refuse.add(2007);
		voice.performClick();
		await("refusal", () -> text(R.string.vioceCloseFail).equals(toast()));
		assertEquals(1, dvr.audio);
		dvr.refuse.clear();
		voice.performClick(); // the switch was set back on, so this tap turns it off again
		await("audio off again", () -> text(R.string.vioceCloseSuccess).equals(toast()));
		assertEquals(0, dvr.audio);

		// Guard mode must only be stored and must send no request. This is checked by counting
		// received requests before the click and again 200 ms after it.
		int sent = dvr.received.size();
		rec.findViewById(R.id.automatic_switchover).performClick();
		assertEquals("off", PreferenceUtil.getString("automatic", "on"));
		// Gives any request sent from another thread time to reach DvrStandIn before the count.
		Thread.sleep(200);
		assertEquals(sent, dvr.received.size());
	}

	@Test
	public void subScreensSetTheRecorderAndTheRows() {
		// Built with controller so the test can later pause and resume RecSetting and check its
		// rows again.
		ActivityController<RecSetting> c = controller(RecSetting.class, null).setup();
		RecSetting rec = c.get();
		// With nothing stored and the recorder at resolution 0, the row must read 1080p.
		assertEquals("1920*1080p", shown(rec, R.id.picture_show));
		row(rec, R.string.label_resolution);
		PictureSetting pic = next(rec, PictureSetting.class);
		assertTrue(pic.findViewById(R.id.gou_1080).isShown());
		row(pic, R.string.label_res_720);
		await("720p", () -> text(R.string.settingSuccess).equals(toast()));
		// DvrStandIn keeps 2002's par; 1 is 720p.
		assertEquals(1, dvr.resolution);
		assertTrue(pic.findViewById(R.id.gou_720).isShown());
		assertFalse(pic.findViewById(R.id.gou_1080).isShown());
		// Back is found by its label and tapped, and the sub-screen must finish itself.
		tap(pic.getWindow().getDecorView(), text(R.string.label_back));
		assertTrue(pic.isFinishing());

		row(rec, R.string.label_segment);
		VideoSegmentation seg = next(rec, VideoSegmentation.class);
		row(seg, R.string.fiveMinutes);
		// The test waits for the gou_ten mark and then expects 2003 par 3 for this row.
		await("5 min", () -> seg.findViewById(R.id.gou_ten).isShown());
		assertEquals(3, dvr.segment);
		row(rec, R.string.label_gsensor);
		GravityInduction g = next(rec, GravityInduction.class);
		// This row is expected to send 2011 par 3.
		row(g, R.string.gaolinmin);
		await("high", () -> g.findViewById(R.id.gou_gao_gravity).isShown());
		assertEquals(3, dvr.gsensor);

		// Pausing and resuming the screen must update the three summaries to the choices made on
		// the sub-screens.
		c.pause().resume();
		assertEquals("1280*720p", shown(rec, R.id.picture_show));
		assertEquals(text(R.string.fiveMinutes), shown(rec, R.id.subsection_show));
		assertEquals(text(R.string.gaolinmin), shown(rec, R.id.gravity_induction_show));

		// These two rows only have to open their screens; next checks the class of each intent
		// started.
		row(rec, R.string.label_capture_mode);
		next(rec, CaptureMode.class);
		row(rec, R.string.label_language);
		next(rec, LanguageSettings.class);
	}

	@Test
	public void formatEmptiesTheCardAfterConfirming() throws Exception {
		File video = videoOnCard();
		RecSetting rec = open(RecSetting.class);
		row(rec, R.string.label_format_sd);
		// The latest dialog must show the format prompt before it is confirmed.
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				text(R.string.formatSDCard)));
		confirm();
		await("formatted", () -> text(R.string.formatSDCardSuccess).equals(toast()));
		assertFalse(video.exists());
		// The card check (3024) must go out before the format (3010 par 1); sent gives the first
		// index of each in received.
		assertTrue(sent("cmd=3024") < sent("cmd=3010&par=1"));
		// The confirmation dialog must be closed once formatting succeeds.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void factoryResetReadsTheDefaultsBack() {
		// The recorder and the stored preferences are both set away from their defaults, so every
		// check after the reset sees a change.
		dvr.resolution = 1;
		dvr.segment = 0;
		dvr.gsensor = 3;
		dvr.audio = 0;
		PreferenceUtil.commitString("picture", "720");
		PreferenceUtil.commitString("subsection", "0");
		PreferenceUtil.commitString("gravity", "gao");
		PreferenceUtil.commitString("audio", "off");
		PreferenceUtil.commitString("automatic", "off");
		RecSetting rec = open(RecSetting.class);
		assertEquals("1280*720p", shown(rec, R.id.picture_show));
		row(rec, R.string.label_factory_reset);
		confirm();
		await("reset", () -> text(R.string.factoryResetSuccess).equals(toast()));
		// The reset (3011) must come before the settings read (3014), so the rows are filled from
		// the values DvrStandIn has just restored: resolution 0, segment 2, G-sensor 2 and audio
		// 1.
		assertTrue(sent("cmd=3011") < sent("cmd=3014"));
		assertEquals("1920*1080p", shown(rec, R.id.picture_show));
		// Segment 2 is expected to show as three minutes, and G-sensor 2 as R.string.zhonglinmin.
		assertEquals(text(R.string.threeMinutes), shown(rec, R.id.subsection_show));
		assertEquals(text(R.string.zhonglinmin), shown(rec, R.id.gravity_induction_show));
		assertEquals("1080", PreferenceUtil.getString("picture", null));
		assertEquals("3", PreferenceUtil.getString("subsection", null));
		assertEquals("mid", PreferenceUtil.getString("gravity", null));
		assertEquals("on", PreferenceUtil.getString("audio", null));
		assertEquals("on", PreferenceUtil.getString("automatic", null));
	}

	@Test
	public void languageIsAppliedAndHomeReopened() {
		LanguageSettings lang = open(LanguageSettings.class);
		// Three choices in a row; each one checks storage, locale and the home restart.
		choose(lang, R.string.label_lang_german, "german", Locale.GERMAN, R.id.gou_german);
		choose(lang, R.string.label_lang_chinese, "chinese", Locale.SIMPLIFIED_CHINESE, R.id.gou_chinese);
		choose(lang, R.string.label_lang_english, "english", Locale.ENGLISH, R.id.gou_english);
	}

	@Test
	public void refusedCommandsLeaveTheSettingsAsTheyWere() throws Exception {
		// Resolution (2002), format (3010) and reset (3011) are refused. DvrStandIn answers each
		// with status -1 and changes nothing.
		dvr.refuse.add(2002);
		dvr.refuse.add(3010);
		dvr.refuse.add(3011);
		File video = videoOnCard();
		ActivityController<RecSetting> c = controller(RecSetting.class, null).setup();
		RecSetting rec = c.get();
		row(rec, R.string.label_resolution);
		PictureSetting pic = next(rec, PictureSetting.class);
		row(pic, R.string.label_res_720);
		await("refused 720p", () -> text(R.string.settingFail).equals(toast()));
		// After the refusal the 1080p mark stays and the 720p mark stays hidden.
		assertTrue(pic.findViewById(R.id.gou_1080).isShown());
		assertFalse(pic.findViewById(R.id.gou_720).isShown());
		// After a refresh RecSetting must still show 1080p, so nothing was stored.
		c.pause().resume();
		assertEquals("1920*1080p", shown(rec, R.id.picture_show));

		row(rec, R.string.label_format_sd);
		confirm();
		await("refused format", () -> text(R.string.formatSDCardFail).equals(toast()));
		// A refused format leaves the file on the card.
		assertTrue(video.exists());
		row(rec, R.string.label_factory_reset);
		confirm();
		await("refused reset", () -> text(R.string.factoryResetFail).equals(toast()));
	}

	@Test
	public void anUnreachableRecorderGivesFailureToasts() {
		RecSetting rec = open(RecSetting.class);
		await("firmware", () -> DvrStandIn.FIRMWARE.equals(shown(rec, R.id.dvr_version_number)));
		row(rec, R.string.label_resolution);
		PictureSetting pic = next(rec, PictureSetting.class);
		// The ports close after the sub-screen is open, so the next tap meets a closed port rather
		// than a refusal.
		dvr.stop();
		row(pic, R.string.label_res_720);
		await("720p failed", () -> text(R.string.settingFail).equals(toast()));
		assertTrue(pic.findViewById(R.id.gou_1080).isShown());
		// Voice starts on, so this tap tries to turn it off and must fail.
		rec.findViewById(R.id.voice_setting).performClick();
		await("voice failed", () -> text(R.string.vioceCloseFail).equals(toast()));

		// A new RecSetting must fail its version request with the R.string.lianjieshibai toast and
		// must not show the firmware string.
		RecSetting again = open(RecSetting.class);
		await("no version", () -> text(R.string.lianjieshibai).equals(toast()));
		assertNotEquals(DvrStandIn.FIRMWARE, shown(again, R.id.dvr_version_number));
	}

	/** Taps a language row: stored, applied to the screen's resources, home reopened on top. */
	private static void choose(Activity lang, int row, String stored, Locale locale, int mark) {
		row(lang, row);
		assertEquals(stored, PreferenceUtil.getString("language", null));
		// The expected title comes from the app's resources under the same configuration with only
		// the locale changed, so the test needs no translations of its own.
		Configuration conf = new Configuration(RuntimeEnvironment.getApplication().getResources()
				.getConfiguration());
		conf.setLocale(locale);
		String expected = RuntimeEnvironment.getApplication().createConfigurationContext(conf)
				.getString(R.string.label_settings);
		assertEquals(expected, lang.getResources().getString(R.string.label_settings));
		assertTrue(lang.findViewById(mark).isShown());
		// getNextStartedActivity also removes the intent, so the next choose sees only its own
		// start.
		Intent home = shadowOf(lang).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Home must be restarted with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** Clicks the row (the clickable parent) that holds the given label. */
	private static void row(Activity a, int label) {
		// Each label is a TextView inside a clickable row, so the click below goes to its parent;
		// idle then runs what the click posted.
		View v = find(a.getWindow().getDecorView(), text(label));
		assertNotNull("no row " + text(label), v);
		((View) v.getParent()).performClick();
		idle();
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes and removes the intent the screen started, checks its target class, then builds
		// and resumes that screen, which is torn down after the test.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return controller(type, intent).setup().get();
	}

	private static void confirm() {
		// Taps the button labelled R.string.queding in the latest dialog.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.queding));
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int sent(String command) {
		// The list's lock is held while scanning because DvrStandIn's serve threads add to
		// received. Returns the first request that contains command, and fails if there is none.
		synchronized (dvr.received) {
			for (int i = 0; i < dvr.received.size(); i++) {
				if (dvr.received.get(i).contains(command)) {
					return i;
				}
			}
		}
		throw new AssertionError("not sent: " + command);
	}

	private File videoOnCard() throws Exception {
		// A video named in the recorder's date pattern in CARDV/MOVIE; format deletes it and a
		// refused format keeps it.
		File video = new File(card, "CARDV/MOVIE/2024_0101_120000_001.MOV");
		Files.write(video.toPath(), new byte[1024]);
		return video;
	}
}
