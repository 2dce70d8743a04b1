package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private StandInServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		clearCard();
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void firstStartDownloadsAndUnpacksThePackThenPlays() throws Exception {
		clearCard();
		server = new StandInServer(new File("stubs"), 0).useAsProxy();
		Jam jam = startJam().get();

		String[] unpacked = new File(Jam.FILEPATH).list();
		Arrays.sort(unpacked);
		String[] served = new File("stubs/samples").list();
		Arrays.sort(served);
		assertArrayEquals(served, unpacked);
		assertEquals(4, jamPrefs().getInt(Jam.PREF_SOUNDPACK_VERSION, 0));

		View view = songView(jam);
		View.OnTouchListener listener = listener(jam);
		assertTrue(listener instanceof ScreenStrumListener);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 5, 0));
		assertTrue(shadowOf(pool(listener)).wasPathPlayed(up("g_maj")));
	}

	@Test
	public void failedDownloadShowsTheErrorDialog() throws Exception {
		clearCard();
		// the stand-in's port, closed again: nothing answers there
		server = new StandInServer(new File("stubs"), 0).useAsProxy();
		server.stop();
		server = null;
		Jam jam = Robolectric.buildActivity(Jam.class).setup().get();
		await(() -> jam.getString(R.string.download_chords_error_title).equals(latestDialogTitle()));
		assertEquals(0, new File(Jam.FILEPATH).list().length);
	}

	@Test
	public void cardFolderThatCannotBeMadeShowsTheNoCardDialog() throws Exception {
		clearCard();
		File acoustic = new File(Jam.FILEPATH);
		File rockout = acoustic.getParentFile();
		acoustic.delete();
		rockout.delete();
		assertTrue(rockout.createNewFile());
		try {
			Jam jam = Robolectric.buildActivity(Jam.class).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(jam.getString(R.string.dialog_no_sd_title), latestDialogTitle());
			assertNull(jam.song);
		} finally {
			rockout.delete();
		}
	}
}
