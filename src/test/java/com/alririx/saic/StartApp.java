/*
 * A demonstration rather than a check: its only conditions are the two awaits. It fails only if
 * Welcome2 starts nothing, or if the recorder is not recording with a time set within 15 s each.
 * NATIVE graphics mode makes the window's draw produce real pixels for the PNG.
 */
package com.alririx.saic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alririx.saic.module.recording.ui.RecVideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README), not part of the test run: the recorder stand-in comes up on a copy of
 * stubs/dvr/card, Welcome2 runs with the phone on a recorder's Wi-Fi, its intent is followed into
 * the live view, and what the screen shows is printed and saved as target/live-view.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RecorderTest {
	@Test
	public void start() throws Exception {
		Path sample = Paths.get("stubs/dvr/card");
		try (Stream<Path> files = Files.walk(sample)) {
			// Files.walk gives each folder before its contents, so parents exist before their
			// files are copied. relativize maps each path into the card, and the sample root
			// itself maps to the card folder.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = card.toPath().resolve(sample.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		Activity welcome = open(Welcome2.class);
		await("Welcome2 to open the live view", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		Activity live = controller(RecVideoPlayer.class, intent).setup().get();
		// Only a 3006 request sets dvr.time, so this waits until the app has sent the clock and
		// started recording.
		await("the recorder to record", () -> dvr.recording && dvr.time != null);
		// Three more seconds of looper runs, so that frames and replies arriving meanwhile are
		// handled before the snapshot.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		View root = live.getWindow().getDecorView();
		System.out.println("Screen: " + live.getClass().getSimpleName());
		print(root);
		System.out.println("Last toast: " + toast());
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory; FileOutputStream does not create the
		// target folder.
		File png = new File("target/live-view.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/**
	 * Prints the non-empty text of each shown view, depth first; a hidden group is skipped along
	 * with all its children.
	 */
	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
