/*
 * Walks the song download flow under Robolectric with StandInServer as the JVM's HTTP proxy:
 * openWebSongs goes from Jam's menu to the song list and from its menu to the web song list.
 * Robolectric only records started activities, so each step reads the next intent and builds that
 * activity itself. Provider rows and Jam's prefs show whether a pick was stored once and made
 * current; dialogs show the upgrade and IO errors.
 */
package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.veltarex.android.rockoutacousticpro.SongList.Songs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebSongsTest {
	// private menu ids of Jam and SongListView
	private static final int MENU_LOAD_SONG = 105;
	private static final int MENU_DOWNLOAD_SONGS = 104;

	private StandInServer server;
	/**
	 * Kept from openWebSongs so a test can stop Jam and return the web list's result to songList
	 * via webIntent.
	 */
	private ActivityController<Jam> jam;
	private SongListView songList;
	private Intent webIntent;

	@Before
	public void setUp() throws Exception {
		cardWith(SEEDED_SAMPLES);
		cardWith("e_min");
		soundpackVersion(4);
	}

	@After
	public void tearDown() {
		// Null when a test never assigns it, as the unreachable-server test stops its own server
		// at once.
		if (server != null) {
			server.stop();
		}
		clearCard();
	}

	/** Jam, its song list, and the list's "Get more songs", as a user goes. */
	private WebSongListView openWebSongs() {
		jam = startJam();
		shadowOf(jam.get()).clickMenuItem(MENU_LOAD_SONG);
		Intent listIntent = shadowOf(jam.get()).getNextStartedActivity();
		jam.pause();
		songList = Robolectric.buildActivity(SongListView.class, listIntent).setup().get();
		shadowOf(songList).clickMenuItem(MENU_DOWNLOAD_SONGS);
		webIntent = shadowOf(songList).getNextStartedActivity();
		return Robolectric.buildActivity(WebSongListView.class, webIntent).setup().get();
	}

	private static List<String> shown(ListView view) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			items.add(view.getAdapter().getItem(i).toString());
		}
		return items;
	}

	/**
	 * Null until some AlertDialog has been shown, which the await lambdas rely on; String.valueOf
	 * turns a dialog with no message into the text null.
	 */
	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private long currentSongId() {
		return jamPrefs().getLong("songId", 0);
	}

	/**
	 * Ids of provider rows matched by the key appended to CONTENT_URI_DATAKEY, in cursor order,
	 * with the array sized from getCount.
	 */
	private long[] rowsWithKey(String key) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try (Cursor c = resolver.query(Uri.withAppendedPath(Songs.CONTENT_URI_DATAKEY, key),
				new String[] { Songs._ID }, null, null, null)) {
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getLong(0);
			}
			return ids;
		}
	}

	@Test
	public void pickingAWebSongStoresItOnceAndJamPlaysIt() throws Exception {
		server = new StandInServer(new File("stubs"), 0).useAsProxy();
		// Two full passes, each with a fresh Jam and lists, pick the same song, so the second pass
		// must not add a row.
		for (int pick = 0; pick < 2; pick++) {
			WebSongListView web = openWebSongs();
			ListView view = web.getListView();
			// The adapter fills asynchronously; 2 is the number of entries the server lists.
			await(() -> view.getAdapter().getCount() == 2);
			assertEquals(Arrays.asList("\u2606 Campfire Waltz", "Three Chord Ramble"), shown(view));
			shadowOf(view).performItemClick(0);
			// the song is fetched off the UI thread, with the loading dialog up meanwhile
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			await(web::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
			// picking it again updates the same row
			long[] rows = rowsWithKey("cmpfr-waltz-01");
			assertEquals(1, rows.length);
			// Jam's songId pref pointing at that row shows the pick became the current song.
			assertEquals(rows[0], currentSongId());
			jam.stop().destroy();
		}

		// songList and webIntent are from the second pass; handing RESULT_OK back makes the song
		// list finish, and the Jam started next shows the picked song's chords.
		shadowOf(songList).receiveResult(webIntent, Activity.RESULT_OK, null);
		assertTrue(songList.isFinishing());
		jam = startJam();
		assertEquals(Arrays.asList("G", "C", "D", "Em"), drawnTexts(songView(jam.get())));
	}

	@Test
	public void upgradeRequiredShowsTheServersMessageAndFindUpdate() throws Exception {
		// With minVersion 2, a song-list request with v= below 2, or none (read as 0), gets the
		// JSON error asking to update.
		server = new StandInServer(new File("stubs"), 2).useAsProxy();
		WebSongListView web = openWebSongs();
		await(() -> latestDialogMessage() != null && latestDialogMessage().contains("update"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(web.getString(R.string.find_update),
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the work the click posted to the main looper before the started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
		assertTrue(web.isFinishing());
	}

	@Test
	public void unreachableServerShowsTheIoError() throws Exception {
		// the stand-in's port, closed again: nothing answers there
		new StandInServer(new File("stubs"), 0).useAsProxy().stop();
		WebSongListView web = openWebSongs();
		// the "Loading..." row is no song: tapping it does nothing
		shadowOf(web.getListView()).performItemClick(0);
		assertFalse(web.isFinishing());
		await(() -> web.getString(R.string.web_songs_io_e).equals(latestDialogMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
	}
}
