/*
 * Checks how the app reads DvrStandIn's XML. Files written to the card must appear in the video
 * list once the 3015 request has gone out: videos newest first, locked ones only in lockVideoList,
 * photos left out, with noOneFile set to match. XmlToJson must not throw on broken replies.
 * getWifiSsid and getWifiName must turn an SSID into a recorder kind and a single-camera flag.
 */
package com.alririx.saic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.alririx.saic.common.utils.XmlToJson;
import com.alririx.saic.module.files_manager.FilesManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.videolan.libvlc.VLCApplication;

/** The shapes of the recorder's XML as the file list reads them, and the SSID rule. */
public class RulesTest extends RecorderTest {

	/**
	 * The content does not matter: the 3015 reply carries only each file's name, path, size, time
	 * and attribute.
	 */
	private void video(String folder, String name) throws IOException {
		Files.write(new File(card, "CARDV/" + folder + "/" + name).toPath(), new byte[2048]);
	}

	/** The names the recorder-videos list shows, top to bottom, once the 3015 reply is in. */
	private List<String> shownVideos() {
		FilesManager files = open(FilesManager.class);
		// Waits for two things: DvrStandIn logging the request, and rows in the list.
		// getChildCount counts the rows the ListView has laid out, not its adapter's items.
		await("the video list", () -> dvr.received.contains("/?custom=1&cmd=3015")
				&& ((ListView) files.findViewById(R.id.dvr_video_list)).getChildCount() > 0);
		ListView list = (ListView) files.findViewById(R.id.dvr_video_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.dvr_video_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void oneFileOnTheCardIsListed() throws Exception {
		video("MOVIE", "2026_1215_101530_001.MOV");
		assertEquals(Arrays.asList("2026_1215_101530_001.MOV"), shownVideos());
		assertFalse(VLCApplication.noOneFile);
	}

	@Test
	public void severalFilesAreListedNewestFirstWithoutLockedOnesAndPhotos() throws Exception {
		video("MOVIE", "2026_1215_101530_001.MOV");
		video("MOVIE", "2026_1215_101830_002.MOV");
		video("MOVIE", "2026_1215_102130_003.MOV");
		// In MOVIE/RO, DvrStandIn gives this file ATTR 33, and the test expects it only in
		// lockVideoList.
		video("MOVIE/RO", "2026_1215_100030_001.MOV");
		// A photo in CARDV/PHOTO must not appear among the videos.
		video("PHOTO", "2026_1215_101612_001.JPG");
		// fileList sends each folder oldest first by name, so newest first has to come from the
		// app's own ordering.
		assertEquals(Arrays.asList("2026_1215_102130_003.MOV", "2026_1215_101830_002.MOV",
				"2026_1215_101530_001.MOV"), shownVideos());
		assertTrue(VLCApplication.noOneFile);
		assertEquals(1, VLCApplication.lockVideoList.size());
	}

	@Test
	public void anUnreadableReplyGivesNoFunctionAndDoesNotThrow() {
		// Truncated, non-XML, empty and null replies. String.valueOf gives each assertion a
		// readable message, even for null.
		for (String reply : new String[] {"<Function><Status>0", "not xml", "", null}) {
			assertFalse(String.valueOf(reply), XmlToJson.convertXml2Json(reply).has("Function"));
		}
	}

	@Test
	public void theSsidNamesTheRecorderKindAndASingleCamera() {
		// Each row holds the SSID (null leaves it unset), the expected getWifiSsid kind and the
		// expected getWifiName flag. For example, CARDV_1CH_01 expects 2 and true, but HOME_1CH
		// expects 0 and false, so 1CH counts only together with a recorder prefix.
		Object[][] cases = {
				{null, 0, false},
				{"CARDV_TEST", 2, false},
				{"DVR_RTSP_01", 1, false},
				{"HOME_1CH", 0, false},
				{"CARDV_1CH_01", 2, true},
				{"DVR_RTSP_1CH", 1, true},
		};
		for (Object[] c : cases) {
			onWifi((String) c[0]);
			assertEquals(String.valueOf(c[0]), c[1], VLCApplication.getWifiSsid());
			assertEquals(String.valueOf(c[0]), c[2], VLCApplication.getWifiName());
		}
	}
}
