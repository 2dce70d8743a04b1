package com.veltarex.android.rockoutacousticpro;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

/**
 * Holds one song's chord names and the full sample paths for up and down strums, both unshifted
 * and shifted.
 */
public class Song {

	public static final String FILE_SUFFIX_UP = "_up";
	public static final String FILE_SUFFIX_DOWN = "_down";
	public static final int DEFAULT_BACKGROUND_IMG = R.drawable.acoustic;
	private static final String TAG = "Song";

	public String artist;
	public String name;
	public int background;
	public String[] chordNames;			// e.g. "A", "G sus 2", etc
	public int numChords;
	public String[] chordsUp; 			// full path to the file name e.g. "/sdcard/rockoutpro/acoustic/Pick 7/A_up"
	public String[] chordsDown;
	public String[] shiftedChordNames;	// names of the chords when the shift key is held down.
	public String[] shiftedChordsUp;
	public String[] shiftedChordsDown;

	// The projection defines the columns to return from the
	// activity. Always put your ID first.
	private static final String[] PROJECTION_SONG = new String[] {
		"_id", // 0
		"artist", // 1
		"title", // 2
		"chord_names", // 3
		"chords", // 4
		"shifted_chord_names", // 5
		"shifted_chords" // 6
	};

	/**
	 * Given the name of an acoustic chord sample assuming that it's stored in
	 * /sdcard/rockoutpro/acoustic/ and that it ends with "_down", return full
	 * sample path
	 */
	public static String getDownChordPath(String sample) {
		// Example: "A" gives "/sdcard/rockoutpro/acoustic/A_down".
		return "/sdcard/rockoutpro/acoustic/" + sample + FILE_SUFFIX_DOWN;
	}

	/**
	 * Given the name of an acoustic chord sample assuming that it's stored in
	 * /sdcard/rockoutpro/acoustic/ and that it ends with "_up", return full
	 * sample path
	 */
	public static String getUpChordPath(String sample) {
		return "/sdcard/rockoutpro/acoustic/" + sample + FILE_SUFFIX_UP;
	}

	/**
	 * Query the content provider to build a Song object
	 */
	public static Song getSongById(Activity application, long id) {
		// Stays null when the query returns no cursor or no row, so callers must handle a null
		// song.
		Song song = null;
		Uri songUri = ContentUris.withAppendedId(SongList.Songs.CONTENT_URI, id);
		// Get a cursor that will fetch data for the given URI
		Cursor managedCursor = application.managedQuery(songUri, PROJECTION_SONG, null, null, null);

		if (managedCursor != null && managedCursor.moveToFirst() == true) {
			String artist = managedCursor.getString(1);
			String title = managedCursor.getString(2);

			// The split is on exactly comma plus space; "A,G" stays one element.
			String chordNames[] = managedCursor.getString(3).split(", ");
			String shiftedChordNames[] = managedCursor.getString(5).split(", ");
			// The "chords" column feeds both the down and up paths, which differ only in suffix.
			String chordsDown[] = StringUtils.prependAndAppend(
					"/sdcard/rockoutpro/acoustic/",
					managedCursor.getString(4).split(", "),
					FILE_SUFFIX_DOWN);
			String chordsUp[] = StringUtils.prependAndAppend(
					"/sdcard/rockoutpro/acoustic/",
					managedCursor.getString(4).split(", "),
					FILE_SUFFIX_UP);
			String shiftedChordsDown[] = StringUtils.prependAndAppend(
					"/sdcard/rockoutpro/acoustic/",
					managedCursor.getString(6).split(", "),
					FILE_SUFFIX_DOWN);
			String shiftedChordsUp[] = StringUtils.prependAndAppend(
					"/sdcard/rockoutpro/acoustic/",
					managedCursor.getString(6).split(", "),
					FILE_SUFFIX_UP);
			// The projection has no background column, so every song from the provider gets the
			// default image. The down arrays come before the up arrays, matching the constructor's
			// order.
			song = new Song(artist, title, DEFAULT_BACKGROUND_IMG,
					chordNames, chordsDown, chordsUp, shiftedChordNames,
					shiftedChordsDown, shiftedChordsUp);
		}
		return song;
	}

	public Song(String artist_, String name_, int background_, String chordNames_[],
			String chordsDown_[], String chordsUp_[], String shiftedChordNames_[],
			String shiftedChordsDown_[], String shiftedChordsUp_[]) {
		artist = artist_;
		name = name_;
		background = background_;
		chordNames = chordNames_;
		shiftedChordNames = shiftedChordNames_;
		chordsDown = chordsDown_;
		shiftedChordsDown = shiftedChordsDown_;
		chordsUp = chordsUp_;
		shiftedChordsUp = shiftedChordsUp_;
		// The chord count is taken from chordsDown alone.
		numChords = chordsDown.length;
	}

	/**
	 * Strips the path prefix and the "_down" suffix again; each entry must carry both, or the
	 * substring bounds are wrong.
	 */
	public String[] getChordBaseNames() {
		final int length = chordsDown.length;
		final String[] chordNames = new String[length];
		// The prefix is 28 characters and the suffix 5, so "/sdcard/rockoutpro/acoustic/A_down"
		// (34 characters) yields substring(28, 29) = "A".
		final int substart = "/sdcard/rockoutpro/acoustic/".length();
		final int subend = FILE_SUFFIX_DOWN.length();

		for (int i = 0; i < length; i++) {
			final String chordDown = chordsDown[i];
			chordNames[i] = chordDown.substring(substart,
					chordDown.length() - subend);
		}

		return chordNames;
	}

	public String[] getShiftedChordBaseNames() {
		final int length = shiftedChordsDown.length;
		final String[] chordNames = new String[length];
		final int substart = "/sdcard/rockoutpro/acoustic/".length();
		// The down suffix is correct here because the names are taken from shiftedChordsDown.
		final int subend = FILE_SUFFIX_DOWN.length();

		for (int i = 0; i < length; i++) {
			final String chordDown = shiftedChordsDown[i];
			chordNames[i] = chordDown.substring(substart,
					chordDown.length() - subend);
		}

		return chordNames;
	}

}
