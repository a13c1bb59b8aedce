/*
 * Drives the file screens end to end under Robolectric against dvr, the recorder these tests talk
 * to, which serves the files written under card. Covered are listing, opening, downloading,
 * cancelling and deleting recorder files, and listing and deleting the phone's own files under
 * BitmapUtils.getSDPath(). Each test writes its files first, then opens FilesManager through
 * openFiles, which waits for the video list. Other screens are reached through follow, which
 * builds the activity that the previous screen started. Rows are read with names, which only sees
 * rows laid out on screen, and dvr.received shows which paths the recorder was asked for.
 */
package com.alririx.saic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alririx.saic.common.utils.BitmapUtils;
import com.alririx.saic.module.dvr_files.ui.LockVideoEdit;
import com.alririx.saic.module.dvr_files.ui.PhotoList;
import com.alririx.saic.module.dvr_files.ui.VideoList;
import com.alririx.saic.module.dvr_files_edit.DvrFilesEdit;
import com.alririx.saic.module.files_manager.DvrFiles;
import com.alririx.saic.module.files_manager.FilesManager;
import com.alririx.saic.module.load_files.ui.Phone_PhotoPlay;
import com.alririx.saic.module.load_files_edit.LoadEditVideoList;
import com.alririx.saic.module.load_files_edit.LoadFilesEdit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The file manager, the recorder's files and the phone's files. */
public class FilesTest extends RecorderTest {
	/**
	 * The names are in ascending time order, so a list sorted newest first shows C, B, A.
	 */
	private static final String A = "2024_0101_100000_001.MOV", B = "2024_0101_110000_002.MOV",
			C = "2024_0101_120000_003.MOV";
	/**
	 * Only the one-minute steps after this start matter, to order the files.
	 */
	private long stamp = 1_700_000_000_000L;

	/** Writes a file of the given size; each call is one minute newer than the last. */
	private File write(File f, int bytes) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			// The bytes depend on the index and the name length, so files of equal size still
			// differ and a byte comparison catches a mix-up.
			b[i] = (byte) (i * 31 + f.getName().length());
		}
		Files.write(f.toPath(), b);
		// Each file gets a later time, so sorting by time matches the order of writing.
		f.setLastModified(stamp += 60_000);
		return f;
	}

	private File onCard(String path, int bytes) throws Exception {
		return write(new File(card, path), bytes);
	}

	private static File local(String folder, String name) {
		return new File(BitmapUtils.getSDPath() + "/" + folder + "/" + name);
	}

	private File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A real 8 x 8 JPEG, so anything that decodes it gets a picture rather than an error.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		f.setLastModified(stamp += 60_000);
		return f;
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The names the list's rows show, top to bottom. */
	private static List<String> names(ListView lv, int nameId) {
		// Pending work runs first so the rows reflect the adapter. Only laid-out children count,
		// so on a long list this is the visible part, not getCount.
		idle();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			names.add(((TextView) lv.getChildAt(i).findViewById(nameId)).getText().toString());
		}
		return names;
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The view id of the given name, for the video and photo twins of a screen. */
	private static int id(String name) {
		// Resolves ids by name, so one test body can build "dvr_edit_video_list" or
		// "dvr_edit_photo_list" from a kind.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
	}

	private static long fragments(FragmentActivity a, Class<?> type) {
		// Counts the attached fragments of a type; a recreation that added a second copy of a tab
		// shows as 2.
		return a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).count();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Taps the button reading R.string.queding in the newest dialog.
		tap(d.getWindow().getDecorView(), text(R.string.queding));
	}

	/** Lays the list out now, as the next frame would, so rows rebind without running the looper. */
	private static void relayout(View v) {
		// Measuring at the same size with EXACTLY only rebinds the rows. This is needed because
		// performClick without idle leaves a download running while the test inspects it.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	private FilesManager openFiles(int videos) {
		FilesManager fm = open(FilesManager.class);
		// The list counts as loaded only once a dialog exists, is dismissed and the count matches.
		// The count alone could match the empty list before loading.
		await("the recorder's videos", () -> ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing()
				&& list(fm, R.id.dvr_video_list).getCount() == videos);
		return fm;
	}

	private <T extends Activity> T follow(Activity from, Class<T> type) {
		// This is the intent the screen started last; its class is checked before the activity is
		// built from it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return controller(type, intent).setup().get();
	}

	private DvrFilesEdit openDvrEdit(FilesManager fm) {
		tap(fm.getWindow().getDecorView(), text(R.string.label_edit));
		return follow(fm, DvrFilesEdit.class);
	}

	@Test
	public void recorderAndPhoneTabs() {
		FilesManager fm = openFiles(0);
		View root = fm.getWindow().getDecorView();
		assertTrue(fm.findViewById(R.id.dvr_video_list).isShown());
		tap(root, text(R.string.label_photo));
		assertTrue(fm.findViewById(R.id.dvr_photo_list).isShown());
		assertFalse(fm.findViewById(R.id.dvr_video_list).isShown());
		// After switching to the phone side, its video tab is shown, although the recorder side
		// was on photos.
		click(fm, R.id.load_files);
		assertTrue(fm.findViewById(R.id.phone_video_list).isShown());
		assertFalse(fm.findViewById(R.id.dvr_photo_list).isShown());
		assertTrue(fm.findViewById(R.id.load_files).isSelected());
		tap(root, text(R.string.label_photo));
		assertTrue(fm.findViewById(R.id.phone_photo_list).isShown());
		// Back on the recorder side, the photo tab it was left on comes back.
		click(fm, R.id.dvr_files);
		assertTrue(fm.findViewById(R.id.dvr_photo_list).isShown());
		assertFalse(fm.findViewById(R.id.load_files).isSelected());
	}

	@Test
	public void recorderVideosAndLockedDownload() throws Exception {
		// The RO file is locked and the PHOTO file is not a video, so the recorder's video list
		// holds only A and B.
		onCard("CARDV/MOVIE/" + A, 3000);
		File locked = onCard("CARDV/MOVIE/RO/2024_0101_103000_009.MOV", 5000);
		onCard("CARDV/MOVIE/" + B, 2 * 1024 * 1024 + 300);
		onCard("CARDV/PHOTO/2024_0101_104000_001.JPG", 100);
		FilesManager fm = openFiles(2);
		ListView lv = list(fm, R.id.dvr_video_list);
		assertEquals(List.of(B, A), names(lv, R.id.dvr_video_name));
		// Recorder sizes show in MB with one decimal: B's 2 MiB plus 300 bytes give 2.0MB, and A's
		// 3000 bytes give 0.0MB.
		assertEquals(List.of("2.0MB", "0.0MB"), names(lv, R.id.dvr_video_size));
		// The top row's thumbnail is requested from the recorder by file name with cmd 4001.
		await("the thumbnail", () -> dvr.received.contains("/CARDV/MOVIE/" + B + "?custom=1&cmd=4001"));

		tap(fm.getWindow().getDecorView(), text(R.string.files_lock_video));
		LockVideoEdit lock = follow(fm, LockVideoEdit.class);
		ListView locks = list(lock, R.id.lock_video_edit);
		assertEquals(List.of(locked.getName()), names(locks, R.id.lock_edit_video_name));
		locks.getChildAt(0).findViewById(R.id.lock_video_select_layout).performClick();
		click(lock, R.id.lock_edit_video_download);
		await("the download", () -> text(R.string.downloadSuccessfully).equals(toast()));
		// The download lands in the phone's DVRvideo folder with the card's exact bytes.
		assertArrayEquals(Files.readAllBytes(locked.toPath()),
				Files.readAllBytes(local("DVRvideo", locked.getName()).toPath()));
		// The download bar comes back once the transfer ends.
		assertTrue(lock.findViewById(R.id.lock_edit_video_download).isShown());
	}

	@Test
	public void lockedVideosListedAfterTheEditScreenReloaded() throws Exception {
		onCard("CARDV/MOVIE/" + A, 1000);
		File locked = onCard("CARDV/MOVIE/RO/" + B, 1000);
		// A controller is used rather than open, so FilesManager can be paused, stopped and
		// restarted around the edit screen.
		ActivityController<FilesManager> c = controller(FilesManager.class, null).setup();
		FilesManager fm = c.get();
		await("the recorder's videos", () -> list(fm, R.id.dvr_video_list).getCount() == 1);
		DvrFilesEdit edit = openDvrEdit(fm);
		// FilesManager goes to the back while the edit screen is in front.
		c.pause().stop();
		list(edit, R.id.dvr_edit_video_list).getChildAt(0)
				.findViewById(R.id.dvr_edit_video_select_layout).performClick();
		click(edit, R.id.dvr_edit_video_delete);
		confirm();
		// Deleting on the recorder makes the edit screen read the lists again, and the locked file
		// must still be in them afterwards.
		await("the reload", () -> text(R.string.deleteSuccess).equals(toast())
				&& !ShadowDialog.getLatestDialog().isShowing());
		c.restart().resume(); // back from the edit screen
		await("the list read again", () -> !ShadowDialog.getLatestDialog().isShowing());
		tap(fm.getWindow().getDecorView(), text(R.string.files_lock_video));
		LockVideoEdit lock = follow(fm, LockVideoEdit.class);
		assertEquals(List.of(locked.getName()), names(list(lock, R.id.lock_video_edit), R.id.lock_edit_video_name));
	}

	@Test
	public void recorderPhotoOpensAndSteps() throws Exception {
		String[] p = {"2024_0101_100000_001.JPG", "2024_0101_100100_002.JPG", "2024_0101_100200_003.JPG"};
		for (String name : p) {
			jpeg(new File(card, "CARDV/PHOTO/" + name));
		}
		FilesManager fm = openFiles(0);
		tap(fm.getWindow().getDecorView(), text(R.string.label_photo));
		ListView lv = list(fm, R.id.dvr_photo_list);
		await("the recorder's photos", () -> lv.getCount() == 3);
		// Newest first.
		assertEquals(List.of(p[2], p[1], p[0]), names(lv, R.id.dvr_photo_name));
		// Row 1 is the middle photo, p[1].
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Phone_PhotoPlay play = follow(fm, Phone_PhotoPlay.class);
		TextView title = play.findViewById(R.id.photo_title);
		View root = play.getWindow().getDecorView();
		assertEquals(p[1], title.getText().toString());
		await("the photo", () -> dvr.received.contains("/CARDV/PHOTO/" + p[1]));
		// next steps to the older photo; past the oldest it gives lastPiece and the photo does not
		// change.
		tap(root, text(R.string.label_next));
		assertEquals(p[0], title.getText().toString());
		await("the next photo", () -> dvr.received.contains("/CARDV/PHOTO/" + p[0]));
		tap(root, text(R.string.label_next));
		assertEquals(text(R.string.lastPiece), toast());
		assertEquals(p[0], title.getText().toString());
		tap(root, text(R.string.label_previous));
		tap(root, text(R.string.label_previous));
		assertEquals(p[2], title.getText().toString());
		await("the newest photo", () -> dvr.received.contains("/CARDV/PHOTO/" + p[2]));
	}

	@Test
	public void selectDownloadSkipAndCancel() throws Exception {
		onCard("CARDV/MOVIE/" + A, 4000);
		onCard("CARDV/MOVIE/" + B, 5000);
		File c = onCard("CARDV/MOVIE/" + C, 300_000);
		// The phone already holds A, so a later download of A is skipped.
		write(local("DVRvideo", A), 4000);
		DvrFilesEdit edit = openDvrEdit(openFiles(3));
		ListView lv = list(edit, R.id.dvr_edit_video_list);
		assertEquals(List.of(C, B, A), names(lv, R.id.dvr_edit_video_name));

		// After the selectnone button every row shows its select view, and after selectall every
		// row shows unselect. The single click on row 0 below shows that a row's select view marks
		// it as checked.
		click(edit, R.id.dvr_edit_video_selectnone);
		for (int i = 0; i < 3; i++) {
			assertTrue(shown(lv.getChildAt(i), R.id.dvr_edit_video_select));
		}
		click(edit, R.id.dvr_edit_video_selectall);
		for (int i = 0; i < 3; i++) {
			assertTrue(shown(lv.getChildAt(i), R.id.dvr_edit_video_unselect));
		}

		// download one: progress, the card's bytes in DVRvideo
		lv.getChildAt(0).findViewById(R.id.dvr_edit_video_select_layout).performClick();
		assertTrue(shown(lv.getChildAt(0), R.id.dvr_edit_video_select));
		assertFalse(shown(lv.getChildAt(1), R.id.dvr_edit_video_select));
		click(edit, R.id.dvr_edit_video_download);
		await("the download", () -> text(R.string.downloadSuccessfully).equals(toast()));
		// Row 0 is C, the newest and largest file.
		assertEquals("100%", ((TextView) lv.getChildAt(0).findViewById(R.id.dvr_edit_video_progress)).getText());
		assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(local("DVRvideo", C).toPath()));
		assertTrue(edit.findViewById(R.id.dvr_edit_video_download).isShown());

		// a file the phone already has is skipped
		lv.getChildAt(2).findViewById(R.id.dvr_edit_video_select_layout).performClick();
		// Row 2 is A, the file the phone already has.
		click(edit, R.id.dvr_edit_video_download);
		assertEquals(text(R.string.fileExists), toast());
		assertTrue(edit.findViewById(R.id.dvr_edit_video_download).isShown());

		// cancel one (the row's cancel button), then cancel all (confirmed)
		int toasts = ShadowToast.shownToastCount();
		for (boolean all : new boolean[] {false, true}) {
			lv.getChildAt(1).findViewById(R.id.dvr_edit_video_select_layout).performClick();
			// performClick without idle, so the download is still running when the row is
			// inspected.
			edit.findViewById(R.id.dvr_edit_video_download).performClick();
			relayout(lv);
			assertTrue(shown(lv.getChildAt(1), R.id.dvr_edit_video_progress));
			assertTrue(edit.findViewById(R.id.dvr_edit_video_canceldowload).isShown());
			if (all) {
				edit.findViewById(R.id.dvr_edit_video_canceldowload).performClick();
				confirm();
			} else {
				lv.getChildAt(1).findViewById(R.id.dvr_edit_video_cancel_download).performClick();
			}
			idle();
			assertFalse(shown(lv.getChildAt(1), R.id.dvr_edit_video_progress));
			assertTrue(shown(lv.getChildAt(1), R.id.dvr_edit_video_unselect));
			assertTrue(edit.findViewById(R.id.dvr_edit_video_download).isShown());
			// Removed so that the next round downloads B again instead of skipping it as already
			// present.
			local("DVRvideo", B).delete(); // a cancel may come after the last byte
		}
		// Gives a transfer that finishes late time to report; a cancelled download must stay
		// silent even then.
		Thread.sleep(200);
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(dvr.received.contains("/CARDV/MOVIE/" + A)); // the skipped file was never fetched
	}

	@Test
	public void deleteOnTheRecorderAndReload() throws Exception {
		File a = onCard("CARDV/MOVIE/" + A, 1000);
		File b = onCard("CARDV/MOVIE/" + B, 1000);
		File c = onCard("CARDV/MOVIE/" + C, 1000);
		DvrFilesEdit edit = openDvrEdit(openFiles(3));
		ListView lv = list(edit, R.id.dvr_edit_video_list);
		// Rows 0 and 2 are C and A, newest first.
		lv.getChildAt(0).findViewById(R.id.dvr_edit_video_select_layout).performClick();
		lv.getChildAt(2).findViewById(R.id.dvr_edit_video_select_layout).performClick();
		click(edit, R.id.dvr_edit_video_delete);
		confirm();
		await("the reload", () -> text(R.string.deleteSuccess).equals(toast()) && lv.getCount() == 1);
		// Each checked file gets its own ?del=1 request.
		assertTrue(dvr.received.contains("/CARDV/MOVIE/" + A + "?del=1"));
		assertTrue(dvr.received.contains("/CARDV/MOVIE/" + C + "?del=1"));
		assertFalse(a.exists() || c.exists());
		assertTrue(b.exists());
		assertEquals(List.of(B), names(lv, R.id.dvr_edit_video_name));
	}

	@Test
	public void phoneFilesListedAndPhotoSteps() throws Exception {
		write(local("DVRvideo", A), 2048);
		// Not listed, because the name holds no "MOV".
		write(local("DVRvideo", "notes.txt"), 10);
		jpeg(local("DVRphoto", "2024_0101_100000_001.JPG"));
		jpeg(local("DVRphoto", "2024_0101_100100_002.JPG"));
		FilesManager fm = openFiles(0);
		click(fm, R.id.load_files);
		ListView videos = list(fm, R.id.phone_video_list);
		assertEquals(List.of(A), names(videos, R.id.phone_video_name));
		// The format is Phone_VideoList's: 2048 bytes show as 2.00KB.
		assertEquals(List.of("2.00KB"), names(videos, R.id.phone_video_size));
		View root = fm.getWindow().getDecorView();
		tap(root, text(R.string.label_photo));
		ListView photos = list(fm, R.id.phone_photo_list);
		List<String> shown = names(photos, R.id.phone_photo_name);
		// Only the count is checked; the order is taken from the screen and used below.
		assertEquals(2, shown.size());
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		Phone_PhotoPlay play = follow(fm, Phone_PhotoPlay.class);
		TextView title = play.findViewById(R.id.photo_title);
		View proot = play.getWindow().getDecorView();
		assertEquals(shown.get(0), title.getText().toString());
		tap(proot, text(R.string.label_previous));
		// previous on the first photo gives firstPiece and the title stays.
		assertEquals(text(R.string.firstPiece), toast());
		tap(proot, text(R.string.label_next));
		assertEquals(shown.get(1), title.getText().toString());
	}

	@Test
	public void phoneFilesDeleted() throws Exception {
		File pa = jpeg(local("DVRphoto", "2024_0101_100000_001.JPG"));
		File pb = jpeg(local("DVRphoto", "2024_0101_100100_002.JPG"));
		File va = write(local("DVRvideo", A), 100);
		File vb = write(local("DVRvideo", B), 100);
		FilesManager fm = openFiles(0);
		click(fm, R.id.load_files);
		View root = fm.getWindow().getDecorView();
		tap(root, text(R.string.label_photo));
		tap(root, text(R.string.label_edit));
		LoadFilesEdit edit = follow(fm, LoadFilesEdit.class);
		ListView photos = list(edit, R.id.load_edit_photo_list);
		List<String> names = names(photos, R.id.load_edit_photo_name);
		photos.getChildAt(0).findViewById(R.id.load_edit_photo_select_layout).performClick();
		click(edit, R.id.load_edit_photo_delete);
		confirm();
		assertEquals(text(R.string.deleteSuccess), toast());
		assertFalse(local("DVRphoto", names.get(0)).exists());
		assertTrue(local("DVRphoto", names.get(1)).exists());
		// The phone list drops the deleted row without leaving the screen.
		assertEquals(names.subList(1, 2), names(photos, R.id.load_edit_photo_name));

		tap(edit.getWindow().getDecorView(), text(R.string.label_video));
		ListView videos = list(edit, R.id.load_edit_video_list);
		assertEquals(2, videos.getCount());
		// As on the recorder side, selectnone checks every row here, so both videos are deleted.
		click(edit, R.id.load_edit_video_selectnone);
		click(edit, R.id.load_edit_video_delete);
		confirm();
		assertFalse(va.exists() || vb.exists());
		assertEquals(0, videos.getCount());
	}

	@Test
	public void unreachableRecorder_listsFailAndDeleteFails() throws Exception {
		File a = onCard("CARDV/MOVIE/" + A, 1000);
		FilesManager fm = openFiles(1);
		DvrFilesEdit edit = openDvrEdit(fm);
		ListView lv = list(edit, R.id.dvr_edit_video_list);
		// From here on, the recorder does not answer.
		dvr.stop();
		// download: fails, the row and the bar come back
		lv.getChildAt(0).findViewById(R.id.dvr_edit_video_select_layout).performClick();
		click(edit, R.id.dvr_edit_video_download);
		await("the failed download", () -> edit.findViewById(R.id.dvr_edit_video_download).isShown());
		assertTrue(shown(lv.getChildAt(0), R.id.dvr_edit_video_unselect));
		// A failed download leaves no partial file behind.
		assertFalse(local("DVRvideo", A).exists());
		// delete: the reload fails
		lv.getChildAt(0).findViewById(R.id.dvr_edit_video_select_layout).performClick();
		click(edit, R.id.dvr_edit_video_delete);
		confirm();
		await("the failed reload", () -> text(R.string.getDataFail).equals(toast()));
		// The delete never reached the recorder, so its file is untouched.
		assertTrue(a.exists());
		// the photo list and a new file manager: getDataFail
		ShadowToast.reset();
		tap(fm.getWindow().getDecorView(), text(R.string.label_photo));
		await("the photos to fail", () -> text(R.string.getDataFail).equals(toast()));
		ShadowToast.reset();
		open(FilesManager.class);
		await("the videos to fail", () -> text(R.string.getDataFail).equals(toast()));
	}

	@Test
	public void refusedList_showsNoStaleFiles() throws Exception {
		onCard("CARDV/MOVIE/" + A, 1000);
		openFiles(1);
		// The list command, 3015, is now refused; the second FilesManager must not show A left
		// over from the first one.
		dvr.refuse.add(3015);
		FilesManager fm = openFiles(0);
		assertNull(find(fm.getWindow().getDecorView(), A));
	}

	@Test
	public void recreatedScreensKeepOneListPerTab() {
		ActivityController<FilesManager> c = controller(FilesManager.class, null).setup();
		await("the recorder's videos", () -> !ShadowDialog.getLatestDialog().isShowing());
		tap(c.get().getWindow().getDecorView(), text(R.string.label_photo));
		// After recreation, the restored fragments must replace the new ones rather than join
		// them, and the video tab is shown again.
		FilesManager fm = c.recreate().get(); // e.g. a rotation
		idle();
		assertEquals(1, fragments(fm, DvrFiles.class));
		assertEquals(1, fragments(fm, VideoList.class));
		assertEquals(1, fragments(fm, PhotoList.class));
		assertTrue(fm.findViewById(R.id.dvr_video_list).isShown());
		assertFalse(fm.findViewById(R.id.dvr_photo_list).isShown());
		LoadFilesEdit edit = controller(LoadFilesEdit.class, null).setup().recreate().get();
		assertEquals(1, fragments(edit, LoadEditVideoList.class));
	}

	@Test
	public void recycledLockedRowsKeepTheirDownload() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Twelve locked files, so the list can scroll and rows get recycled.
			onCard(String.format("CARDV/MOVIE/RO/2024_0101_10%02d00_%03d.MOV", i, i), 1000);
		}
		FilesManager fm = openFiles(0);
		tap(fm.getWindow().getDecorView(), text(R.string.files_lock_video));
		LockVideoEdit lock = follow(fm, LockVideoEdit.class);
		ListView lv = list(lock, R.id.lock_video_edit);
		for (boolean cancel : new boolean[] {true, false}) {
			String name = names(lv, R.id.lock_edit_video_name).get(0);
			// The height of one row, used to scroll by whole rows.
			int h = lv.getChildAt(1).getTop() - lv.getChildAt(0).getTop();
			lv.getChildAt(0).findViewById(R.id.lock_video_select_layout).performClick();
			lock.findViewById(R.id.lock_edit_video_download).performClick();
			lv.getChildAt(1).findViewById(R.id.lock_video_select_layout).performClick();
			assertTrue(shown(lv.getChildAt(1), R.id.lock_video_unselect)); // no checks while it runs
			relayout(lv);
			View first = lv.getChildAt(0);
			// Scrolling two rows down and then back up one at a time sends the first row's view
			// away and back. It returns at position 1, so position 0 now holds a different view
			// for the file being downloaded.
			lv.scrollListBy(2 * h);
			lv.scrollListBy(-h);
			lv.scrollListBy(-h);
			assertSame(first, lv.getChildAt(1)); // the first row's view now shows the second
			View row = lv.getChildAt(0);
			if (cancel) {
				// Cancelling from the recycled view must stop the download that was started from
				// the old view.
				row.findViewById(R.id.lock_edit_video_cancel_download).performClick();
				local("DVRvideo", name).delete(); // a cancel may come after the last byte
			} else {
				await("the download", () -> text(R.string.downloadSuccessfully).equals(toast()));
				assertEquals("100%", ((TextView) row.findViewById(R.id.lock_edit_video_progress)).getText());
				// The old view, which now shows the second file, must not take over the finished
				// download's progress.
				assertEquals("0%", ((TextView) first.findViewById(R.id.lock_edit_video_progress)).getText());
			}
			assertTrue(shown(row, R.id.lock_video_unselect));
			assertTrue(lock.findViewById(R.id.lock_edit_video_download).isShown());
		}
	}

	@Test
	public void everyCheckedRowDownloadsOnScreenOrNot() throws Exception {
		int n = 12;
		for (int i = 0; i < n; i++) {
			onCard(String.format("CARDV/MOVIE/2024_0101_10%02d00_%03d.MOV", i, i), 1000);
			onCard(String.format("CARDV/PHOTO/2024_0101_10%02d00_%03d.JPG", i, i), 100);
		}
		DvrFilesEdit edit = openDvrEdit(openFiles(n));
		for (String kind : new String[] {"video", "photo"}) {
			if (kind.equals("photo")) {
				tap(edit.getWindow().getDecorView(), text(R.string.label_photo));
			}
			ListView lv = list(edit, id("dvr_edit_" + kind + "_list"));
			await("the list", () -> lv.getCount() == n);
			// There are more rows than are laid out, so some checked rows are off screen during
			// the download.
			assertTrue(lv.getChildCount() < n);
			String newest = names(lv, id("dvr_edit_" + kind + "_name")).get(0);
			click(edit, id("dvr_edit_" + kind + "_selectnone"));
			View select = lv.getChildAt(0).findViewById(id("dvr_edit_" + kind + "_select_layout"));
			// selectnone checked every row; this click unchecks the newest one.
			select.performClick(); // all but the newest
			edit.findViewById(id("dvr_edit_" + kind + "_download")).performClick();
			select.performClick();
			assertEquals(text(R.string.pleaseCancelDownload), toast()); // no checks while it runs
			await("every download", () -> edit.findViewById(id("dvr_edit_" + kind + "_download")).isShown());
			File folder = new File(BitmapUtils.getSDPath(), kind.equals("video") ? "DVRvideo" : "DVRphoto");
			// Every checked file arrived, on screen or not, and the unchecked newest one did not.
			assertEquals(n - 1, folder.list().length);
			assertFalse(new File(folder, newest).exists());
		}
	}

	@Test
	public void deleteAnsweredAfterTheScreenIsLeft() throws Exception {
		File photo = onCard("CARDV/PHOTO/2024_0101_100000_001.JPG", 100);
		FilesManager fm = openFiles(0);
		tap(fm.getWindow().getDecorView(), text(R.string.label_photo));
		await("the recorder's photos", () -> list(fm, R.id.dvr_photo_list).getCount() == 1);
		tap(fm.getWindow().getDecorView(), text(R.string.label_edit));
		ActivityController<DvrFilesEdit> c = controller(DvrFilesEdit.class,
				shadowOf(fm).getNextStartedActivity()).setup();
		list(c.get(), R.id.dvr_edit_photo_list).getChildAt(0)
				.findViewById(R.id.dvr_edit_photo_select_layout).performClick();
		click(c.get(), R.id.dvr_edit_photo_delete);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.queding)).performClick();
		// The edit screen is destroyed while the delete is still outstanding; the dialog must
		// still close and the file must still go from the card.
		c.pause().stop().destroy(); // left before the recorder answers
		await("the reload", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(photo.exists());
	}

	@Test
	public void noFolderListsNothing() throws Exception {
		// a file where the folders should be: listing them gives null
		write(new File(BitmapUtils.getSDPath(), "DVRphoto"), 10);
		write(new File(BitmapUtils.getSDPath(), "DVRvideo"), 10);
		FilesManager fm = openFiles(0);
		click(fm, R.id.load_files);
		View root = fm.getWindow().getDecorView();
		tap(root, text(R.string.label_photo));
		assertEquals(0, list(fm, R.id.phone_photo_list).getCount());
		tap(root, text(R.string.label_edit));
		LoadFilesEdit edit = follow(fm, LoadFilesEdit.class);
		tap(edit.getWindow().getDecorView(), text(R.string.label_video));
		// Both the photo list and the video list of the edit screen are empty.
		assertEquals(0, list(edit, R.id.load_edit_photo_list).getCount());
		assertEquals(0, list(edit, R.id.load_edit_video_list).getCount());
	}
}
