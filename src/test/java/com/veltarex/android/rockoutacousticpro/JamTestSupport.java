package com.veltarex.android.rockoutacousticpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up for the tests: the card's sample folder, starting Jam, reading what it shows. */
public final class JamTestSupport {
	public static final String[] SEEDED_SAMPLES = {
		"g_maj", "d_maj", "c_maj", "a_min", "d_sus_4", "c_maj_add_9", "muted" };

	private JamTestSupport() {
	}

	/** Writes an up and a down file for each name into /sdcard/rockoutpro/acoustic/. */
	public static void cardWith(String... names) throws IOException {
		File dir = new File(Jam.FILEPATH);
		dir.mkdirs();
		for (String name : names) {
			for (String suffix : new String[] { Song.FILE_SUFFIX_UP, Song.FILE_SUFFIX_DOWN }) {
				try (FileOutputStream out = new FileOutputStream(new File(dir, name + suffix))) {
					out.write(new byte[] { 'R', 'I', 'F', 'F' });
				}
			}
		}
	}

	public static void clearCard() {
		File[] files = new File(Jam.FILEPATH).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/** The preferences file Jam reads. */
	public static SharedPreferences jamPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Jam.PREF_FILE, Context.MODE_PRIVATE);
	}

	/** Stores the soundpack version Jam checks, as a finished download would. */
	public static void soundpackVersion(int version) {
		jamPrefs().edit().putInt(Jam.PREF_SOUNDPACK_VERSION, version).commit();
	}

	/** Starts Jam and waits until its audio thread has attached the listener. */
	public static ActivityController<Jam> startJam() {
		ActivityController<Jam> controller = Robolectric.buildActivity(Jam.class).setup();
		awaitListener(controller.get());
		return controller;
	}

	/** The view Jam shows, or null before it has one. */
	public static View songView(Jam jam) {
		return ((ViewGroup) jam.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static View.OnTouchListener listener(Jam jam) {
		return shadowOf(songView(jam)).getOnTouchListener();
	}

	public static void awaitListener(Jam jam) {
		await(() -> songView(jam) != null && listener(jam) != null);
	}

	/** Runs the main looper until the condition holds, for work that Jam does on its own threads. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts the view draws, in order. */
	public static List<String> drawnTexts(View view) {
		final List<String> texts = new ArrayList<String>();
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/** The SoundPool a listener plays through. */
	public static SoundPool pool(Object listener) {
		return (SoundPool) field(listener, SoundPoolListener.class, "soundPool");
	}

	/** A private field's value. */
	public static Object field(Object owner, Class<?> declaring, String name) {
		try {
			Field f = declaring.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static String down(String chord) {
		return Song.getDownChordPath(chord);
	}

	public static String up(String chord) {
		return Song.getUpChordPath(chord);
	}
}
