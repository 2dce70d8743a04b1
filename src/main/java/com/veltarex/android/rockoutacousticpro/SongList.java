package com.veltarex.android.rockoutacousticpro;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the songs content provider: authority, URIs, MIME types and column names.
 */
public final class SongList {

	public static final String AUTHORITY = "com.veltarex.provider.rockout";

	/**
	 * This class cannot be instantiated
	 */
	private SongList() {
	}

	/**
	 * Songs table
	 */
	public static final class Songs implements BaseColumns {

		// This class cannot be instantiated
		private Songs() {
		}

		/**
		 * The content:// style URL for the table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/songs");
		
		/**
		 * The content:// style URL for looking up songs by data key
		 */
		public static final Uri CONTENT_URI_DATAKEY = Uri.parse("content://"+AUTHORITY+"/songs/data_key");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of
		 * songs.
		 */
		public static final String CONTENT_TYPE = "vnd.veltarex.cursor.dir/vnd.veltarex.rockout.song";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * song.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.veltarex.cursor.item/vnd.veltarex.rockout.song";

		public static final String TITLE = "title";
		public static final String ARTIST = "artist";
		/**
		 * Chord base names joined with ", ". The *_NAMES columns hold the matching display names
		 * in the same order.
		 */
		public static final String CHORDS = "chords";
		public static final String SHIFTED_CHORDS = "shifted_chords";
		public static final String CHORD_NAMES = "chord_names";
		public static final String SHIFTED_CHORD_NAMES = "shifted_chord_names";
		public static final String CREATED_DATE = "created";
		public static final String MODIFIED_DATE = "modified";
		public static final String TYPE = "type";
		/**
		 * SongEditor writes an empty string here for songs it creates.
		 */
		public static final String DATA_KEY = "data_key";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = MODIFIED_DATE + " DESC";
		
		/** Song types */
		public static final int TYPE_ACOUSTIC = 1;
		public static final int TYPE_ELECTRIC = 2;

	}

}
