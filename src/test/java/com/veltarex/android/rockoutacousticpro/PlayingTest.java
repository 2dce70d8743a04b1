package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {
	// Jam's private menu ids
	private static final int MENU_ABOUT = 102;
	private static final int MENU_TREMOLO = 103;

	private ActivityController<Jam> controller;
	private Jam jam;
	private View view;

	@Before
	public void setUp() throws Exception {
		cardWith(SEEDED_SAMPLES);
		soundpackVersion(4);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		clearCard();
	}

	private void start(boolean fretScreen) {
		jamPrefs().edit().putBoolean(Jam.PREF_FRET_SCREEN, fretScreen).commit();
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		controller = startJam();
		jam = controller.get();
		view = songView(jam);
		// past the d-pad guard of 150 ms after the clock's start
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void key(int code) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The y of a chord row's centre, of the four rows of the seeded song. */
	private float row(int row) {
		return (2 * row + 1) * view.getHeight() / 8f;
	}

	private ShadowSoundPool pool() {
		return shadowOf(JamTestSupport.pool(listener(jam)));
	}

	private int plays(String path) {
		return pool().getPathPlaybacks(path).size();
	}

	@Test
	public void strumScreenSwipesMutesShiftAndVolume() {
		start(false);
		touch(MotionEvent.ACTION_DOWN, 100, row(1));
		touch(MotionEvent.ACTION_MOVE, 110, row(1));
		assertEquals(0, plays(down("d_maj")));
		touch(MotionEvent.ACTION_MOVE, 130, row(1));
		assertEquals(1, plays(down("d_maj")));
		touch(MotionEvent.ACTION_MOVE, 160, row(1));
		assertEquals("same direction plays once", 1, plays(down("d_maj")));
		touch(MotionEvent.ACTION_MOVE, 130, row(1));
		assertEquals("reversal plays the up strum", 1, plays(up("d_maj")));
		touch(MotionEvent.ACTION_UP, 130, row(1));

		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, plays(up("muted")));
		assertEquals(1, plays(down("muted")));

		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Arrays.asList("G", "Dsus4", "Cadd9", "Am"), drawnTexts(view));
		touch(MotionEvent.ACTION_DOWN, 100, row(1));
		touch(MotionEvent.ACTION_MOVE, 70, row(1));
		assertEquals(1, plays(up("d_sus_4")));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Arrays.asList("G", "D", "C", "Am"), drawnTexts(view));

		AudioManager audio = (AudioManager) jam.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void chordRowComesFromWhereTheTouchStarted() {
		start(false);
		String[] chords = { "g_maj", "d_maj", "c_maj", "a_min" };
		for (int r = 0; r < 4; r++) {
			touch(MotionEvent.ACTION_DOWN, 100, row(r));
			// sliding to another row mid-strum keeps the starting row
			touch(MotionEvent.ACTION_MOVE, 150, row(3 - r));
			touch(MotionEvent.ACTION_UP, 150, row(3 - r));
			assertEquals(chords[r], 1, plays(down(chords[r])));
		}
	}

	@Test
	public void fretScreenStrumsTheFrettedRowOrMutes() {
		start(true);
		assertTrue(listener(jam) instanceof ScreenFretListener);
		touch(MotionEvent.ACTION_DOWN, 100, row(2));
		assertEquals("a touch alone plays nothing", 0, pool().getPathPlaybacks(down("c_maj")).size()
				+ pool().getPathPlaybacks(up("c_maj")).size());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, plays(down("c_maj")));
		assertEquals(1, plays(up("c_maj")));
		touch(MotionEvent.ACTION_MOVE, 100, row(3));
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, plays(down("a_min")));
		// dragged to the bottom edge: still the last row
		touch(MotionEvent.ACTION_MOVE, 100, view.getHeight());
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, plays(down("a_min")));
		touch(MotionEvent.ACTION_UP, 100, row(3));

		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, plays(down("muted")));
		assertEquals(1, plays(up("muted")));
	}

	@Test
	public void fretScreenReplaysARecentMuteAsTheTouchedChord() {
		start(true);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		touch(MotionEvent.ACTION_DOWN, 100, row(0));
		assertEquals(1, plays(down("muted")));
		assertEquals("a mute within 30 ms becomes the chord", 1, plays(down("g_maj")));
		touch(MotionEvent.ACTION_UP, 100, row(0));

		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		touch(MotionEvent.ACTION_DOWN, 100, row(1));
		assertEquals("an older mute stays a mute", 0, plays(down("d_maj")));
	}

	@Test
	public void dpadIgnoresRepeatsWithin150ms() {
		start(false);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, plays(up("muted")));
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(2, plays(up("muted")));
	}

	@Test
	public void poolTakesAtMostSoundPoolSizeStrokesUntilTheyExpire() {
		start(false);
		for (int i = 0; i < SoundPoolListener.SOUND_POOL_SIZE + 5; i++) {
			touch(MotionEvent.ACTION_DOWN, 100, row(0));
			touch(MotionEvent.ACTION_MOVE, 150, row(0));
			touch(MotionEvent.ACTION_UP, 150, row(0));
		}
		assertEquals(SoundPoolListener.SOUND_POOL_SIZE, plays(down("g_maj")));
		ShadowSystemClock.advanceBy(Duration.ofMillis(SoundPoolListener.MAX_SAMPLE_LENGTH));
		touch(MotionEvent.ACTION_DOWN, 100, row(0));
		touch(MotionEvent.ACTION_MOVE, 150, row(0));
		assertEquals(SoundPoolListener.SOUND_POOL_SIZE + 1, plays(down("g_maj")));
	}

	private static boolean tremoloRunning() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.isAlive() && t.getClass().getSimpleName().equals("TremoloMonitor"));
	}

	private int tremoloIcon() {
		RoboMenu menu = new RoboMenu(jam);
		jam.onPrepareOptionsMenu(menu);
		return shadowOf(menu.findItem(MENU_TREMOLO).getIcon()).getCreatedFromResId();
	}

	@Test
	public void tremoloDialogStoresSettingsAndTheListenerAppliesThem() {
		jamPrefs().edit().putBoolean(Jam.TREMOLO_ENABLED_PREF, false).putInt(Jam.TREMOLO_RATE_PREF, 260)
				.putInt(Jam.TREMOLO_DEPTH_PREF, 30).commit();
		start(false);
		assertEquals(android.R.drawable.button_onoff_indicator_off, tremoloIcon());
		shadowOf(jam).clickMenuItem(MENU_TREMOLO);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("260 ms", ((TextView) dialog.findViewById(R.id.rate_text)).getText().toString());
		assertEquals("30%", ((TextView) dialog.findViewById(R.id.depth_text)).getText().toString());
		CheckBox enabled = (CheckBox) dialog.findViewById(R.id.enabled);
		assertFalse(enabled.isChecked());

		enabled.setChecked(true);
		((SeekBar) dialog.findViewById(R.id.depth_seek)).setProgress(60);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(jamPrefs().getBoolean(Jam.TREMOLO_ENABLED_PREF, false));
		assertEquals(260, jamPrefs().getInt(Jam.TREMOLO_RATE_PREF, 0));
		assertEquals(60, jamPrefs().getInt(Jam.TREMOLO_DEPTH_PREF, 0));
		assertTrue(tremoloRunning());
		assertEquals(android.R.drawable.button_onoff_indicator_on, tremoloIcon());

		// the first stroke starts at the deep volume that the depth gives
		touch(MotionEvent.ACTION_DOWN, 100, row(0));
		touch(MotionEvent.ACTION_MOVE, 150, row(0));
		AudioManager audio = (AudioManager) jam.getSystemService(Context.AUDIO_SERVICE);
		float stream = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(stream * 0.4f, pool().getPathPlaybacks(down("g_maj")).get(0).leftVolume, 0.001f);

		// a cancelled change is not shown again
		shadowOf(jam).clickMenuItem(MENU_TREMOLO);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.depth_seek)).setProgress(10);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(jam).clickMenuItem(MENU_TREMOLO);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("60%", ((TextView) dialog.findViewById(R.id.depth_text)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.enabled)).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		await(() -> !tremoloRunning());
		assertEquals(android.R.drawable.button_onoff_indicator_off, tremoloIcon());
	}

	@Test
	public void aboutDialogShowsVersionAndTextAndOpensTheWebsite() {
		start(false);
		shadowOf(jam).clickMenuItem(MENU_ABOUT);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertEquals("v1.0\n" + jam.getString(R.string.about_text), message);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent web = shadowOf(jam).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Jam.ABOUT_URL, web.getDataString());
	}
}
