/*
 * Checks Welcome2's timed hand-off. Nothing may be started after 1 s; RecVideoPlayer must then be
 * started with recOrPhoto set to video, and Welcome2 must finish. A Welcome2 destroyed at once
 * must start nothing within 2 s.
 */
package com.alririx.saic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alririx.saic.module.recording.ui.RecVideoPlayer;

import org.junit.Test;

/** The launcher opens the live view in video mode after 1.5 s and closes. */
public class WelcomeTest extends RecorderTest {
	@Test
	public void opensTheLiveViewInVideoModeAfterADelay() throws Exception {
		Activity welcome = open(Welcome2.class);
		// 1 s is still inside the 1.5 s delay, so no start may have been seen yet.
		Thread.sleep(1000);
		idle();
		assertNull(shadowOf(welcome).peekNextStartedActivity());
		await("the live view", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(RecVideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals("video", intent.getStringExtra("recOrPhoto"));
		await("the welcome screen to close", welcome::isFinishing); // finish() follows on the timer's thread
	}

	@Test
	public void leavingWithinTheDelayOpensNothing() throws Exception {
		Activity welcome = controller(Welcome2.class, new Intent()).setup().pause().stop().destroy().get();
		// 2 s is past the 1.5 s delay with margin, so a start that was not cancelled would have
		// happened.
		Thread.sleep(2000);
		idle();
		assertNull(shadowOf(welcome).peekNextStartedActivity());
	}
}
