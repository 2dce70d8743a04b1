package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.veltarex.android.rockoutacousticpro.SongList.Songs;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongsTest {
	// private menu ids of Jam and SongListView
	private static final int MENU_LOAD_SONG = 105;
	private static final int MENU_NEW_SONG = 105;

	private ActivityController<Jam> jamController;
	private Jam jam;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		cardWith(SEEDED_SAMPLES);
		cardWith("e_min");
		soundpackVersion(4);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		if (jamController != null) {
			jamController.pause().stop().destroy();
		}
		clearCard();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long insert(String title, String names, String chords, int type, String dataKey) {
		ContentValues v = new ContentValues();
		v.put(Songs.TITLE, title);
		v.put(Songs.CHORD_NAMES, names);
		v.put(Songs.CHORDS, chords);
		v.put(Songs.SHIFTED_CHORD_NAMES, names);
		v.put(Songs.SHIFTED_CHORDS, chords);
		v.put(Songs.TYPE, type);
		v.put(Songs.DATA_KEY, dataKey);
		return ContentUris.parseId(resolver.insert(Songs.CONTENT_URI, v));
	}

	private int count(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** Starts Jam and opens its song list from the menu. */
	private SongListView openSongList() {
		jamController = startJam();
		jam = jamController.get();
		shadowOf(jam).clickMenuItem(MENU_LOAD_SONG);
		Intent intent = shadowOf(jam).getNextStartedActivity();
		jamController.pause();
		SongListView list = Robolectric.buildActivity(SongListView.class, intent).setup().get();
		idle();
		return list;
	}

	private static List<String> titles(ListView view) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) view.getAdapter().getItem(i);
			titles.add(c.getString(c.getColumnIndexOrThrow(Songs.TITLE)));
		}
		return titles;
	}

	/** Back in Jam after the song list closed: waits for its new listener. */
	private void backToJam() {
		jamController.stop().restart().start().resume();
		awaitListener(jam);
	}

	@Test
	public void songListShowsAcousticSongsByTitleAndPickingOneMakesItCurrent() {
		insert("Another Tune", "Em, C", "e_min, c_maj", Songs.TYPE_ACOUSTIC, "");
		insert("Loud One", "Em, C", "e_min, c_maj", Songs.TYPE_ELECTRIC, "");
		SongListView list = openSongList();
		ListView view = list.getListView();
		assertEquals(Arrays.asList("Another Tune", "Knockin' On Heaven's Door"), titles(view));

		shadowOf(view).performItemClick(0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		backToJam();
		assertEquals(Arrays.asList("Em", "C"), drawnTexts(songView(jam)));
	}

	private void contextItem(ListView view, int position, int index) {
		view.showContextMenuForChild(view.getChildAt(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(index);
		idle();
	}

	@Test
	public void contextMenuEditsOrDeletesTheSong() {
		long id = insert("Another Tune", "Em, C", "e_min, c_maj", Songs.TYPE_ACOUSTIC, "");
		SongListView list = openSongList();
		ListView view = list.getListView();
		shadowOf(view).populateItems();

		contextItem(view, 0, 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(SongEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra(Songs._ID, 0));

		contextItem(view, 0, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(ContentUris.withAppendedId(Songs.CONTENT_URI, id)));
		assertEquals(list.getString(R.string.song_deleted, "Another Tune"), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Knockin' On Heaven's Door"), titles(view));

		// the next confirmation names the next song
		contextItem(view, 0, 1);
		assertEquals(list.getString(R.string.dialog_delete_message, "Knockin' On Heaven's Door"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Opens the editor from the song list's menu, "Add song" or the given song's "Edit". */
	private ActivityController<SongEditor> openEditor(SongListView list, Intent intent) {
		ActivityController<SongEditor> editor = Robolectric.buildActivity(SongEditor.class, intent).setup();
		// the previews are switched on half a second after the editor starts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return editor;
	}

	private static Spinner spinner(Activity editor, int id) {
		return (Spinner) editor.findViewById(id);
	}

	private static void select(Spinner spinner, String name) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (name.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return;
			}
		}
		fail("no " + name);
	}

	private static void save(Activity editor) {
		((Button) editor.findViewById(R.id.confirmButton)).performClick();
	}

	@Test
	public void editorAddsASongThatBecomesCurrent() {
		SongListView list = openSongList();
		shadowOf(list).clickMenuItem(MENU_NEW_SONG);
		Intent add = shadowOf(list).getNextStartedActivity();
		SongEditor editor = openEditor(list, add).get();

		Spinner first = spinner(editor, R.id.spinner_chord_2);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < first.getCount(); i++) {
			names.add((String) first.getItemAtPosition(i));
		}
		assertEquals(Arrays.asList("None", "A Min", "C Maj", "C Maj Add 9", "D Maj", "D Sus 4", "E Min", "G Maj"),
				names);

		select(first, "E Min");
		SoundPool preview = (SoundPool) field(editor, SongEditor.class, "mSoundPool");
		assertTrue(shadowOf(preview).wasPathPlayed(down("e_min")));

		// chords in slots 2 and 4: saved as slots 1 and 2; slot 4's missing modified chord is its own
		select(spinner(editor, R.id.spinner_chord_2_modified), "D Sus 4");
		select(spinner(editor, R.id.spinner_chord_4), "A Min");
		((EditText) editor.findViewById(R.id.titleEdit)).setText("New Song");
		save(editor);
		assertTrue(editor.isFinishing());

		long id = jamPrefs().getLong("songId", 0);
		try (Cursor c = resolver.query(ContentUris.withAppendedId(Songs.CONTENT_URI, id),
				new String[] { Songs.TITLE, Songs.CHORDS, Songs.SHIFTED_CHORDS, Songs.CHORD_NAMES, Songs.DATA_KEY },
				null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("New Song", c.getString(0));
			assertEquals("e_min, a_min", c.getString(1));
			assertEquals("d_sus_4, a_min", c.getString(2));
			assertEquals("E Min, A Min", c.getString(3));
			assertEquals("", c.getString(4));
		}

		shadowOf(list).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		backToJam();
		assertEquals(Arrays.asList("E Min", "A Min"), drawnTexts(songView(jam)));
	}

	@Test
	public void editorNeedsATitleAndTwoChords() {
		SongListView list = openSongList();
		shadowOf(list).clickMenuItem(MENU_NEW_SONG);
		SongEditor editor = openEditor(list, shadowOf(list).getNextStartedActivity()).get();
		int songs = count(Songs.CONTENT_URI);

		select(spinner(editor, R.id.spinner_chord_1), "G Maj");
		select(spinner(editor, R.id.spinner_chord_2), "C Maj");
		save(editor);
		assertEquals(editor.getString(R.string.edit_error_enter_title), ShadowToast.getTextOfLatestToast());

		((EditText) editor.findViewById(R.id.titleEdit)).setText("One Chord");
		select(spinner(editor, R.id.spinner_chord_2), "None");
		save(editor);
		assertEquals(editor.getString(R.string.edit_error_enter_chords), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals(songs, count(Songs.CONTENT_URI));
	}

	@Test
	public void editorFillsAnExistingSongAndUpdatesItsRow() {
		SongListView list = openSongList();
		ListView view = list.getListView();
		shadowOf(view).populateItems();
		contextItem(view, 0, 0);
		SongEditor editor = openEditor(list, shadowOf(list).getNextStartedActivity()).get();
		int songs = count(Songs.CONTENT_URI);

		EditText title = (EditText) editor.findViewById(R.id.titleEdit);
		assertEquals("Knockin' On Heaven's Door", title.getText().toString());
		assertEquals("Bob Dylan", ((EditText) editor.findViewById(R.id.artistEdit)).getText().toString());
		assertEquals("D Maj", spinner(editor, R.id.spinner_chord_2).getSelectedItem());
		assertEquals("D Sus 4", spinner(editor, R.id.spinner_chord_2_modified).getSelectedItem());
		assertEquals("A Min", spinner(editor, R.id.spinner_chord_4).getSelectedItem());
		assertEquals("None", spinner(editor, R.id.spinner_chord_5).getSelectedItem());

		title.setText("Heaven's Door");
		save(editor);
		assertEquals(songs, count(Songs.CONTENT_URI));
		try (Cursor c = resolver.query(ContentUris.withAppendedId(Songs.CONTENT_URI, 1),
				new String[] { Songs.TITLE, Songs.CHORDS }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Heaven's Door", c.getString(0));
			assertEquals("g_maj, d_maj, c_maj, a_min", c.getString(1));
		}

		// a chord whose file is gone from the card shows as None
		long gone = insert("Gone", "Em, Bm", "e_min, b_min", Songs.TYPE_ACOUSTIC, "");
		editor = openEditor(list, new Intent(list, SongEditor.class).putExtra(Songs._ID, gone)).get();
		assertEquals("E Min", spinner(editor, R.id.spinner_chord_1).getSelectedItem());
		assertEquals("None", spinner(editor, R.id.spinner_chord_2_modified).getSelectedItem());
	}

	@Test
	public void providerServesTheThreeUriKinds() {
		Uri songs = Songs.CONTENT_URI;
		assertEquals(Songs.CONTENT_TYPE, resolver.getType(songs));
		assertEquals(Songs.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(songs, 1)));
		assertEquals(Songs.CONTENT_ITEM_TYPE, resolver.getType(Uri.withAppendedPath(Songs.CONTENT_URI_DATAKEY, "k")));

		Uri uri = resolver.insert(songs, new ContentValues());
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("", c.getString(c.getColumnIndexOrThrow(Songs.CHORDS)));
			assertEquals("", c.getString(c.getColumnIndexOrThrow(Songs.DATA_KEY)));
			assertEquals(Songs.TYPE_ACOUSTIC, c.getInt(c.getColumnIndexOrThrow(Songs.TYPE)));
			assertFalse(c.getString(c.getColumnIndexOrThrow(Songs.TITLE)).isEmpty());
			assertTrue(c.getLong(c.getColumnIndexOrThrow(Songs.CREATED_DATE)) > 0);
		}
		ContentValues v = new ContentValues();
		v.put(Songs.TITLE, "Renamed");
		assertEquals(1, resolver.update(uri, v, null, null));
		assertEquals(2, count(songs));
		assertEquals(1, resolver.delete(uri, null, null));
		assertEquals(1, count(songs));

		try {
			resolver.query(Uri.parse("content://" + SongList.AUTHORITY + "/chords"), null, null, null, null);
			fail("no exception for an unknown uri");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void providerSelectsByIdAndByDataKey() {
		long a = insert("A", "Em, C", "e_min, c_maj", Songs.TYPE_ACOUSTIC, "key-a");
		long b = insert("B", "Em, C", "e_min, c_maj", Songs.TYPE_ACOUSTIC, "it's b");
		try (Cursor c = resolver.query(Uri.withAppendedPath(Songs.CONTENT_URI_DATAKEY, "it's b"),
				new String[] { Songs._ID }, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(b, c.getLong(0));
		}
		assertEquals(0, count(Uri.withAppendedPath(Songs.CONTENT_URI_DATAKEY, "key-")));

		ContentValues v = new ContentValues();
		v.put(Songs.ARTIST, "Someone");
		// the caller's where is ANDed with the id, so its OR reaches no other row
		assertEquals(1, resolver.update(ContentUris.withAppendedId(Songs.CONTENT_URI, a), v,
				Songs.TITLE + " = ? OR 1", new String[] { "A" }));
		try (Cursor c = resolver.query(Songs.CONTENT_URI, new String[] { Songs._ID },
				Songs.ARTIST + " = ?", new String[] { "Someone" }, null)) {
			assertEquals(1, c.getCount());
		}
		assertEquals(0, resolver.delete(ContentUris.withAppendedId(Songs.CONTENT_URI, a), "title = 'B'", null));
		assertEquals(1, count(ContentUris.withAppendedId(Songs.CONTENT_URI, a)));
	}

	@Test
	public void songBuildsSamplePathsAndBaseNamesFromItsRow() {
		jamController = startJam();
		jam = jamController.get();
		long id = insert("Paths", "Em, Cadd9", "e_min, c_maj_add_9", Songs.TYPE_ACOUSTIC, "");
		ContentValues v = new ContentValues();
		v.put(Songs.SHIFTED_CHORDS, "e_min, d_sus_4");
		resolver.update(ContentUris.withAppendedId(Songs.CONTENT_URI, id), v, null, null);

		Song song = Song.getSongById(jam, id);
		assertEquals(2, song.numChords);
		assertArrayEquals(new String[] { "/sdcard/rockoutpro/acoustic/e_min_down",
				"/sdcard/rockoutpro/acoustic/c_maj_add_9_down" }, song.chordsDown);
		assertArrayEquals(new String[] { "/sdcard/rockoutpro/acoustic/e_min_up",
				"/sdcard/rockoutpro/acoustic/d_sus_4_up" }, song.shiftedChordsUp);
		assertArrayEquals(new String[] { "e_min", "c_maj_add_9" }, song.getChordBaseNames());
		assertArrayEquals(new String[] { "e_min", "d_sus_4" }, song.getShiftedChordBaseNames());
		assertNull(Song.getSongById(jam, 999));
	}
}
