/*
 * A content provider over one SQLite table of songs, addressed by three URI forms: the whole
 * collection, one row by numeric id, or rows by a data key string. A static UriMatcher turns each
 * URI into a code that query, getType, insert, delete and update switch on, and unmatched URIs
 * throw IllegalArgumentException. DatabaseHelper creates the table when the database is first
 * opened and seeds one acoustic song; an upgrade drops and rebuilds it. Each write notifies the
 * content resolver, and query cursors watch their own URI, so observers can refresh after a
 * change.
 */
package com.veltarex.android.rockoutacousticpro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Provides access to a database of songs. Each song has a title, an artist,
 * its chords, a creation date and a modified date.
 */
public class SongProvider extends ContentProvider {

	/**
	 * Used as the log tag when onUpgrade warns that the table is being rebuilt.
	 */
	private static final String TAG = "SongListProvider";
	
	private static final String DATABASE_NAME = "song_list.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade
	 * deletes every stored song.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String SONGS_TABLE_NAME = "songs";

	/**
	 * Query projections are translated through this map, so a column that is not a key here cannot
	 * be selected through query.
	 */
	private static HashMap<String, String> sSongsProjectionMap;

	/**
	 * The match codes that sUriMatcher returns; any other URI yields UriMatcher.NO_MATCH and falls
	 * into the default branches.
	 */
	private static final int SONGS = 1;
	private static final int SONG_ID = 2;
	private static final int SONG_DATA_KEY = 3;

	private static final UriMatcher sUriMatcher;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * Called only from onCreate, so the seed row is added when the table is first created and
		 * again after each upgrade rebuild.
		 */
		public void populateSongs(SQLiteDatabase db) {
			addSong(db,
					"Bob Dylan",
					"Knockin' On Heaven's Door",
					"G, D, C, Am",
					"g_maj, d_maj, c_maj, a_min",
					"G, Dsus4, Cadd9, Am",
					"g_maj, d_sus_4, c_maj_add_9, a_min",
					"agtyb2Nrb3V0LWFwcHILCxIEU29uZxjTDww",
					SongList.Songs.TYPE_ACOUSTIC);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// No column declares NOT NULL or a DEFAULT, so insert fills in a fallback for each
			// missing value itself.
			db.execSQL("CREATE TABLE " + SONGS_TABLE_NAME + " (" + SongList.Songs._ID
					+ " INTEGER PRIMARY KEY," + SongList.Songs.ARTIST + " TEXT,"
					+ SongList.Songs.TITLE + " TEXT," + SongList.Songs.CHORD_NAMES
					+ " TEXT," + SongList.Songs.CHORDS + " TEXT,"
					+ SongList.Songs.SHIFTED_CHORD_NAMES + " TEXT,"
					+ SongList.Songs.SHIFTED_CHORDS + " TEXT," + SongList.Songs.DATA_KEY
					+ " TEXT," + SongList.Songs.TYPE + " INTEGER," + SongList.Songs.CREATED_DATE
					+ " INTEGER," + SongList.Songs.MODIFIED_DATE + " INTEGER" + ");");
			
			populateSongs(db);
		}

		/**
		 * Returns the new row id, or -1 if the insert fails.
		 */
		private long addSong(
				SQLiteDatabase db,
				String artist,
				String title,
				String chordNames,
				String chords,
				String shiftedChordNames,
				String shiftedChords,
				String dataKey,
				int type) {
			// Both timestamps share one value, so the seeded row is placed by its creation time
			// under the default "modified DESC" order.
			long now = System.currentTimeMillis();
			
			ContentValues values = new ContentValues();
			values.put("artist", artist);
			values.put("title", title);
			values.put("data_key", dataKey);
			values.put("chords", chords);
			values.put("shifted_chords", shiftedChords);
			values.put("chord_names", chordNames);
			values.put("shifted_chord_names", shiftedChordNames);
			values.put("type", type);
			values.put("created", now);
			values.put("modified", now);

			// The null-column hack "created" only matters when values is empty, and here it always
			// has ten entries.
			return db.insert(
					SONGS_TABLE_NAME,
					"created", values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// The table is dropped before onCreate runs so that CREATE TABLE does not fail on an
			// existing table; the seed row comes back but all other rows are lost.
			db.execSQL("DROP TABLE IF EXISTS songs");
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Constructing the helper does not open the file; that happens on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case SONGS:
			qb.setTables(SONGS_TABLE_NAME);
			qb.setProjectionMap(sSongsProjectionMap);
			break;

		case SONG_ID:
			qb.setTables(SONGS_TABLE_NAME);
			qb.setProjectionMap(sSongsProjectionMap);
			// For a URI ending in songs/42 the path segments are ["songs", "42"], so get(1) is the
			// id; the # pattern only matches digits.
			qb.appendWhere(SongList.Songs._ID + "=" + uri.getPathSegments().get(1));
			break;

		case SONG_DATA_KEY:
			qb.setTables(SONGS_TABLE_NAME);
			qb.setProjectionMap(sSongsProjectionMap);
			// the key comes from the uri, so it is escaped before use
			qb.appendWhere(SongList.Songs.DATA_KEY + "= ");
			// For songs/data_key/abc the segments are ["songs", "data_key", "abc"]; get(2) is the
			// key, and it is added to the filter as the quoted literal 'abc'.
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// By default the most recently modified songs come first.
			orderBy = "modified DESC";
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// The caller's selection is combined with the where clause appended above; no grouping or
		// having is applied.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// SONG_DATA_KEY reports the same single-item type as SONG_ID.
		String type = "";
		switch (sUriMatcher.match(uri)) {
		case SONGS:
			type = "vnd.veltarex.cursor.dir/vnd.veltarex.rockout.song";
			break;

		case SONG_ID:
			type = "vnd.veltarex.cursor.item/vnd.veltarex.rockout.song";
			break;

		case SONG_DATA_KEY:
			type = "vnd.veltarex.cursor.item/vnd.veltarex.rockout.song";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}
	
	/**
	 * Matching ignores case, so "Electric" returns TYPE_ELECTRIC, and any other word returns 0; a
	 * null argument throws NullPointerException from toLowerCase.
	 */
	static public int getType(String typestr) {
		typestr = typestr.toLowerCase();
		if (typestr.equals("acoustic"))
			return SongList.Songs.TYPE_ACOUSTIC;
		else if (typestr.equals("electric"))
			return SongList.Songs.TYPE_ELECTRIC;
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) != SONGS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Working on a copy keeps the defaults below out of the caller's ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		long now = System.currentTimeMillis();

		// Make sure that the fields are all set
		if (values.containsKey("created") == false) {
			values.put("created", now);
		}

		if (values.containsKey("modified") == false) {
			values.put("modified", now);
		}

		if (values.containsKey("title") == false) {
			Resources r = Resources.getSystem();
			// The title falls back to the platform's own localized "untitled" string.
			values.put("title", r.getString(android.R.string.untitled));
		}

		if (values.containsKey("artist") == false) {
			values.put("artist", "");
		}

		if (values.containsKey("chord_names") == false) {
			values.put("chord_names", "");
		}

		if (values.containsKey("chords") == false) {
			values.put("chords", "");
		}

		if (values.containsKey("shifted_chord_names") == false) {
			values.put("shifted_chord_names", "");
		}

		if (values.containsKey("shifted_chords") == false) {
			values.put("shifted_chords", "");
		}

		if (values.containsKey("data_key") == false) {
			values.put("data_key", "");
		}

		if (values.containsKey("type") == false) {
			// The default is the code getType(String) returns for "acoustic".
			values.put("type", SongList.Songs.TYPE_ACOUSTIC);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Here "title" is the null-column hack, but title is always set above, so values is never
		// empty.
		long rowId = db.insert(SONGS_TABLE_NAME, "title", values);
		// SQLiteDatabase.insert returns -1 on failure; on success the new URI is CONTENT_URI with
		// the row id appended, for example .../7, and that item URI is the one notified.
		if (rowId > 0) {
			Uri songUri = ContentUris.withAppendedId(
					SongList.Songs.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(songUri, null);
			return songUri;
		}

		// A failed insert throws instead of returning null.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case SONGS:
			count = db.delete(SONGS_TABLE_NAME, where, whereArgs);
			break;

		case SONG_ID:
			// The caller's where clause is wrapped in parentheses, so where "a=1 OR b=2" becomes
			// "_id=5 AND (a=1 OR b=2)" and the OR cannot widen the match beyond row 5.
			String songId = uri.getPathSegments().get(1);

			count = db.delete(
					SONGS_TABLE_NAME,
					SongList.Songs._ID
							+ "="
							+ songId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case SONGS:
			count = db.update(SONGS_TABLE_NAME, values, where, whereArgs);
			break;

		case SONG_ID:
			// The filter is built as in delete; nothing here sets modified, so a row moves under
			// the default sort only if values carries a new modified time.
			String songId = uri.getPathSegments().get(1);

			count = db.update(
					SONGS_TABLE_NAME,
					values,
					SongList.Songs._ID
							+ "="
							+ songId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.veltarex.provider.rockout", "songs", SONGS);
		sUriMatcher.addURI("com.veltarex.provider.rockout", "songs/#", SONG_ID);
		sUriMatcher.addURI("com.veltarex.provider.rockout", "songs/data_key/*", SONG_DATA_KEY);

		// Every public column name maps to itself.
		sSongsProjectionMap = new HashMap<String, String>();
		sSongsProjectionMap.put("_id", "_id");
		sSongsProjectionMap.put("title", "title");
		sSongsProjectionMap.put("artist", "artist");
		sSongsProjectionMap.put("chord_names", "chord_names");
		sSongsProjectionMap.put("chords", "chords");
		sSongsProjectionMap.put("shifted_chord_names", "shifted_chord_names");
		sSongsProjectionMap.put("shifted_chords", "shifted_chords");
		sSongsProjectionMap.put("data_key", "data_key");
		sSongsProjectionMap.put("type", "type");
		sSongsProjectionMap.put("created", "created");
		sSongsProjectionMap.put("modified", "modified");
	}
}
