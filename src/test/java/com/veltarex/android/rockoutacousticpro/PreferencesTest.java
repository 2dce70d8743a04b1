package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import localytics.android.LocalyticsSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	// Jam's private menu id
	private static final int MENU_PREFS = 106;

	@Before
	public void setUp() throws Exception {
		cardWith(SEEDED_SAMPLES);
		soundpackVersion(4);
	}

	@After
	public void tearDown() {
		clearCard();
	}

	/** Opens Preferences from Jam's menu, clicks the given row and goes back to Jam. */
	private void togglePreference(ActivityController<Jam> jam, int row, String key) {
		shadowOf(jam.get()).clickMenuItem(MENU_PREFS);
		Intent intent = shadowOf(jam.get()).getNextStartedActivity();
		jam.pause();
		ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class, intent).setup();
		CheckBoxPreference box = (CheckBoxPreference) prefs.get().findPreference(key);
		boolean was = box.isChecked();
		shadowOf(prefs.get().getListView()).performItemClick(row);
		assertEquals(!was, box.isChecked());
		prefs.pause().stop().destroy();
		jam.stop().restart().start().resume();
		awaitListener(jam.get());
	}

	@Test
	public void fretScreenSwitchChoosesTheListener() {
		ActivityController<Jam> jam = startJam();
		assertTrue(listener(jam.get()) instanceof ScreenStrumListener);
		togglePreference(jam, 1, Jam.PREF_FRET_SCREEN);
		assertTrue(jamPrefs().getBoolean(Jam.PREF_FRET_SCREEN, false));
		assertTrue(listener(jam.get()) instanceof ScreenFretListener);
		togglePreference(jam, 1, Jam.PREF_FRET_SCREEN);
		assertTrue(listener(jam.get()) instanceof ScreenStrumListener);
		jam.pause().stop().destroy();
	}

	private static String[] sessionFiles() {
		String[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "localytics")
				.list((dir, name) -> name.startsWith("localytics_session_"));
		return files == null ? new String[0] : files;
	}

	@Test
	public void analyticsSessionsAreRecordedAndUploadedOnlyWhenAllowed() throws Exception {
		// the analytics host is mapped to this machine (src/test/resources/hosts); this stands in
		// for its upload address there
		AtomicReference<String> posted = new AtomicReference<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/session_datapoints/bulk", exchange -> {
			posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			ActivityController<Jam> jam = startJam();
			await(() -> posted.get() != null);
			assertTrue(posted.get(), posted.get().contains("- action: create"));
			// a session answered with 200 is deleted from the queue
			await(() -> sessionFiles().length == 0);
			jam.pause().stop();
			assertEquals(1, sessionFiles().length);
			assertTrue(sessionFiles()[0].endsWith("_close"));
			// the same session uploads again when asked: the closed session goes too
			LocalyticsSession session = (LocalyticsSession) field(jam.get(), Jam.class, "mLocalyticsSession");
			((Thread) field(session, LocalyticsSession.class, "uploadThread")).join();
			session.uploadSessions();
			await(() -> sessionFiles().length == 0);
			jam.destroy();

			togglePreference(jam = startJam(), 3, Jam.PREF_USE_ANALYTICS);
			jam.pause().stop().destroy();
			posted.set(null);
			new File(RuntimeEnvironment.getApplication().getFilesDir(), "localytics/" + sessionFiles()[0]).delete();
			jam = startJam();
			jam.pause().stop().destroy();
			assertEquals(0, sessionFiles().length);
			assertNull(posted.get());
		} finally {
			server.stop(0);
		}
	}
}
