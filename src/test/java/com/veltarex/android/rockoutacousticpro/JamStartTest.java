package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JamStartTest {

	@After
	public void tearDown() {
		clearCard();
	}

	@Test
	public void startShowsSeededSongAndAttachesStrumListenerWithItsSamples() throws Exception {
		cardWith(SEEDED_SAMPLES);
		soundpackVersion(4);

		Jam jam = startJam().get();

		View view = songView(jam);
		assertTrue(view instanceof SongView);
		assertEquals(Arrays.asList("G", "D", "C", "Am"), drawnTexts(view));
		View.OnTouchListener listener = listener(jam);
		assertTrue(listener instanceof ScreenStrumListener);

		// a rightward swipe over the top row plays G's down strum from the card
		long t = SystemClock.uptimeMillis();
		listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 5, 0));
		assertTrue(shadowOf(pool(listener)).wasPathPlayed(down("g_maj")));
	}
}
