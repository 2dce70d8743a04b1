/*
 * Lets the user create or edit an acoustic song by picking up to six chords, each with a matching
 * modified chord, from pairs of spinners, then writes the row through the songs content provider.
 * The chord list is built once, when the class loads, from the files in a fixed folder on external
 * storage. Index 0 of both parallel arrays is the "None" entry, so every spinner position indexes
 * mChordFiles and mChordNames directly. Selecting an item plays a preview through a SoundPool that
 * exists only between onResume and onPause. On confirm, validateForm packs the rows and checks
 * them, then the editor saves the row, stores the song id in preferences and returns the title.
 */
package com.veltarex.android.rockoutacousticpro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarex.android.rockoutacousticpro.SongList.Songs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;

public class SongEditor extends Activity {

	private static final String TAG = "SongEditor";

	/**
	 * Layout ids of the six base-chord spinners; slot i pairs with MODIFIED_SPINNER_IDS[i] to form
	 * one row.
	 */
	private static final int[] CHORD_SPINNER_IDS = new int[] { 
			R.id.spinner_chord_1, R.id.spinner_chord_2, R.id.spinner_chord_3,
			R.id.spinner_chord_4, R.id.spinner_chord_5, R.id.spinner_chord_6 };

	private static final int[] MODIFIED_SPINNER_IDS = new int[] { 
			R.id.spinner_chord_1_modified, R.id.spinner_chord_2_modified,
			R.id.spinner_chord_3_modified, R.id.spinner_chord_4_modified,
			R.id.spinner_chord_5_modified, R.id.spinner_chord_6_modified };
	
	/**
	 * Intent extra key that carries the saved title on success, or an error message with
	 * RESULT_ERROR.
	 */
	protected static final String ACTIVITY_RESULT = "com.veltarex.android.rockoutacousticpro.EDIT";
	
	/**
	 * A returning result code returned when there aren't any
	 * chord files found.
	 */
	public static final int RESULT_ERROR = -2;

	/**
	 * Being static final, this is computed once per process, so chord files added later appear
	 * only after a restart. It is null when the folder cannot be listed, which makes onCreate
	 * finish with RESULT_ERROR.
	 */
	private static final String[] mChordFiles = getChordsList();
	/**
	 * Display names parallel to mChordFiles, with the same length and order; null exactly when
	 * mChordFiles is null.
	 */
	private static final String[] mChordNames = getChordNames(mChordFiles);
	/**
	 * Row id of the song being edited; 0 means a new song, which the confirm handler inserts
	 * instead of updating.
	 */
	private long mSongId = 0;

	private final Spinner[] mChordSpinners = new Spinner[6];
	private final Spinner[] mModifiedSpinners = new Spinner[6];
	private SoundPool mSoundPool;
	private EditText mTitleEdit;
	private EditText mArtistEdit;
	
	/**
	 * One listener is shared by all twelve spinners. It is attached only through enablePreviews,
	 * and validateForm detaches it while it moves selections around.
	 */
	private final AdapterView.OnItemSelectedListener mChordPlayerListener = new AdapterView.OnItemSelectedListener() {
		
		public void playChordAt(AdapterView<?> parent, int position) {
			// Position 0 holds null, so picking "None" plays nothing.
			String path = mChordFiles[position];
			if (path != null) {
				// The sample is loaded afresh on every selection. SoundPool loads asynchronously,
				// so play can return 0 until loading has finished.
				int soundid = mSoundPool.load(Song.getDownChordPath(path), 5);
				int playing = 0;
				AudioManager mgr = (AudioManager)parent.getContext().getSystemService(
						Context.AUDIO_SERVICE);
				float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// The preview follows the music stream's current level as a fraction, e.g. level 6
				// of a maximum of 15 gives 0.4 on both channels.
				float volume = streamVolumeCurrent / streamVolumeMax;
				// Retry until the sample has finished loading and starts playing, for at most 2 s, so
				// a sample that fails or is slow to load leaves the preview silent
				int tries = 0;
				while (playing < 1 && tries++ < 20) {
					try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
					playing = mSoundPool.play(soundid, volume, volume, 5, 0, 1.0f);
				}	
			}
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			playChordAt(parent, position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.d(TAG, "Nothing selected, playing song at " + parent.getSelectedItemPosition());
			playChordAt(parent, parent.getSelectedItemPosition());
		}
	};

	@Override
	protected void onResume() {
		// A new pool is created on each resume and released in onPause, so previews play only
		// while the activity is in the foreground.
		mSoundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Release errors are only printed, so pausing always reaches super.onPause.
		try { mSoundPool.release(); }
		catch (Exception e) { e.printStackTrace(); }
		super.onPause();
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Without a chord folder, all UI setup is skipped and control falls through to the error
		// result below this block.
		if (mChordFiles != null) {
			setContentView(R.layout.song_edit);
	
			String songArtist = null;
			String songTitle = null;
			String[] chords = null;
			String[] shiftedChords = null;
			HashMap<String, Integer> filesToPositions = null;
	
			// Setup the references here
			mTitleEdit = (EditText) findViewById(R.id.titleEdit);
			mArtistEdit = (EditText) findViewById(R.id.artistEdit);
	
			// Only the id, title and artist come back from a saved state; chords stays null, so
			// this method selects nothing in the spinners.
			if (icicle != null) {
				// Restoring from a saved instance state
				songArtist = icicle.getString(Songs.ARTIST);
				songTitle = icicle.getString(Songs.TITLE);
				mSongId = icicle.getLong(Songs._ID);
	
			} else {
				// Else check to see if we were called from an existing item
				Bundle extras = getIntent().getExtras();
	
				// With no extras this is a new song: mSongId stays 0 and the fields start empty.
				if (extras != null) {
					// Ok! we have a real row
					mSongId = extras.getLong(Songs._ID);
					Log.d(TAG, "Editing song id " + mSongId);
	
					// Query the content provider
					Song s = Song.getSongById(this, mSongId);
	
					// Setup chord/songtitle variables/things
					songArtist = s.artist;
					songTitle = s.name;
					chords = s.getChordBaseNames();
					shiftedChords = s.getShiftedChordBaseNames();
	
					// Map each chord to its position so we can set the
					// spinners correctly
					filesToPositions = new HashMap<String, Integer>();
					// Reverse lookup from chord base name to adapter index; index 0 stores the
					// null key, which HashMap accepts.
					int i = 0, chordslength = mChordFiles.length;
					while (i < chordslength) {
						filesToPositions.put(mChordFiles[i], i);
						++i;
					}
				}
			}
	
			// Setup the song title bar
			if (songTitle == null) {
				songTitle = "";
			}
			setTitle(getString(R.string.song_editing, songTitle));
			// Set up the values if any
			mTitleEdit.setText(songTitle);
			mArtistEdit.setText(songArtist);
	
			// A single adapter feeds all twelve spinners because they list the same chords.
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, mChordNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
			// Setup both spinners with the same set of values
			int i = 0;
			Spinner chordSpinner, modifiedSpinner;
			while (i < 6) {
				chordSpinner = (Spinner) findViewById(CHORD_SPINNER_IDS[i]);
				chordSpinner.setAdapter(adapter);
				if (chords != null && chords.length > i && filesToPositions.containsKey(chords[i])) {
					// filesToPositions is set in the same branch as chords, so it is non-null
					// here. A chord whose file is gone stays at "None".
					chordSpinner.setSelection(filesToPositions.get(chords[i]));
				}
				mChordSpinners[i] = chordSpinner;
	
				modifiedSpinner = (Spinner) findViewById(MODIFIED_SPINNER_IDS[i]);
				modifiedSpinner.setAdapter(adapter);
				if (shiftedChords != null && shiftedChords.length > i && filesToPositions.containsKey(shiftedChords[i])) {
					modifiedSpinner.setSelection(filesToPositions.get(shiftedChords[i]));
				}
				mModifiedSpinners[i] = modifiedSpinner;
	
				++i;
			}
	
			// Enable the preview on the spinners
			enablePreviews();
	
			((TextView)findViewById(R.id.modified_help)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(SongEditor.this, R.string.edit_help_modified, Toast.LENGTH_LONG).show();
				}
			});
			
			// Confirm button handler
			((Button) findViewById(R.id.confirmButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// validateForm may rearrange the spinners first, so the loop below reads
					// packed rows.
					if (validateForm()) {
						Long now = Long.valueOf(System.currentTimeMillis());
						long id = mSongId;
	
						// Compose the chords and titles into strings of
						// comma separated titles.
						String chords = "";
						String shifted_chords = "";
						String chord_names = "";
						String shifted_chord_names = "";
	
						int i = 0;
						int chord_pos;
						int shifted_chord_pos;
						while (i < 6) {
							// Rows left at "None" are skipped together with their modified chord,
							// so the four lists always have the same number of entries.
							if ((chord_pos = mChordSpinners[i].getSelectedItemPosition()) > 0) {
								// Non-zero means we're not "None"
								shifted_chord_pos = mModifiedSpinners[i]
										.getSelectedItemPosition();
								// E.g. base names x and y in rows 0 and 1 build "x, y, ", which
								// the trimming below turns into "x, y".
								chords += mChordFiles[chord_pos] + ", ";
								shifted_chords += mChordFiles[shifted_chord_pos] + ", ";
								chord_names += mChordNames[chord_pos] + ", ";
								shifted_chord_names += mChordNames[shifted_chord_pos] + ", ";
							}
							++i;
						}
	
						// Strip out ending ', '
						chords = chords.substring(0, chords.length() - 2);
						shifted_chords = shifted_chords.substring(0,
								shifted_chords.length() - 2);
						chord_names = chord_names.substring(0,
								chord_names.length() - 2);
						shifted_chord_names = shifted_chord_names.substring(0,
								shifted_chord_names.length() - 2);
	
						// Log it
						Log.d(TAG, "Chords: " + chords);
						Log.d(TAG, "Chord names: " + chord_names);
						Log.d(TAG, "Modified: " + shifted_chords);
						Log.d(TAG, "Modified names: " + shifted_chord_names);
						
						// Store into a new values object
						ContentValues values = new ContentValues();
						values.put(Songs.TITLE, mTitleEdit.getText().toString());
						values.put(Songs.ARTIST, mArtistEdit.getText().toString());
						values.put(Songs.CHORDS, chords);
						values.put(Songs.SHIFTED_CHORDS, shifted_chords);
						values.put(Songs.CHORD_NAMES, chord_names);
						values.put(Songs.SHIFTED_CHORD_NAMES, shifted_chord_names);
						values.put(Songs.TYPE, Songs.TYPE_ACOUSTIC);
						values.put(Songs.MODIFIED_DATE, now);
	
						// A positive id updates that row through a where clause on _ID; otherwise
						// a new row is inserted with a creation date and an empty data key.
						if (id > 0) {
							Log.d(TAG, "Got existing matching row; id: " + id);
							// Update with existing rows
							getContentResolver().update(Songs.CONTENT_URI,
									values, Songs._ID + " = " + id, null);
	
						}
						// Else create a new entry
						else {
							values.put(Songs.CREATED_DATE, now);
							values.put(Songs.DATA_KEY, "");
							// Insert into the db
							Uri uri = Songs.CONTENT_URI;
							uri = getContentResolver().insert(uri, values);
							Log.d(TAG, "inserted. URI: " + uri);
							// The new id is read from the last segment of the returned URI;
							// parseInt limits it to the int range before it widens back to long.
							id = Integer.parseInt(uri.getLastPathSegment());
						}
						
						// Save it in the prefs
						SharedPreferences settings = getSharedPreferences("Jam", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong("songId", id);
						editor.commit();

						Intent i2 = new Intent();
						// Send back the song title
						i2.putExtra(ACTIVITY_RESULT, mTitleEdit.getText().toString());
						setResult(RESULT_OK, i2);
						
						finish();
					}
				}
			});
	
	
			// Cancel button handler
			((Button) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			// Skips the error result that follows.
			return;
		}
	
		Log.e(TAG, "Error - no chord files found");

		Intent i = new Intent();
		i.putExtra(ACTIVITY_RESULT, "Error - no chord files found!");
		setResult(RESULT_ERROR, i);
		
		finish();
	}
	
	/**
	 * Only the id, title and artist go into the bundle; spinner positions are not saved here.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(Songs._ID, mSongId);
		outState.putString(Songs.TITLE, mTitleEdit.getText().toString());
		outState.putString(Songs.ARTIST, mArtistEdit.getText().toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mSongId = savedInstanceState.getLong(Songs._ID);
	}

	/**
	 * Filters out names that start with "muted_" or a dot, or end in "_up", and strips "_down" so
	 * that each entry is a chord base name. E.g. files c_down and g_down give {"", "c", "g"}, and
	 * after sorting {null, "c", "g"}.
	 */
	private static String[] getChordsList() {
		File dir = new File("/sdcard/rockoutpro/acoustic/");
		String[] children = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !name.startsWith("muted_")
						&& !name.startsWith(".")
						&& !name.endsWith("_up");
			}
		});
		if (children != null) {
			int len = children.length;
			// The extra slot holds the empty string, which sorts ahead of every other name.
			String[] tmp = new String[len + 1];
			tmp[0] = "";
			for (int i = 0; i < len; i++) {
				tmp[i+1] = children[i].replace("_down", "");
			}
			
			// The empty entry sorts first and becomes the "None" slot
			Arrays.sort(tmp);
			tmp[0] = null;
			
			return tmp;
		}
		return null;
	}

	/**
	 * Slot 0 becomes "None"; other entries have their underscores replaced by spaces before
	 * StringUtils.capitalizeFully is applied.
	 */
	private static String[] getChordNames(String[] chordFiles) {
		if (chordFiles != null) {
			String [] tmp = new String[chordFiles.length];
			for (int i = 0; i < chordFiles.length; i++) {
				tmp[i] = (chordFiles[i] == null) ? "None"
						: StringUtils.capitalizeFully(chordFiles[i].replace('_', ' '));
			}	
			
			return tmp;
		}
		return null;
	}
	
	/**
	 * Returns the lowest index below max whose flag is false, or max when every flag is set; e.g.
	 * {true, false, true} with max 2 gives 1.
	 */
	private static int findEmptyBelow(boolean[] spots, int max) {
		int emptyPos = max;
		for (int i = 0; i < max; i++) {
			if (spots[i] == false) {
				emptyPos = i;
				break;
			}
		}
		return emptyPos;
	}
	
	/**
	 * Besides checking, this rewrites spinner selections: filled rows are packed to the top, and
	 * every filled row gets a modified chord.
	 */
	private boolean validateForm() {
		if (mTitleEdit.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.edit_error_enter_title, Toast.LENGTH_LONG).show();
			return false;
		}

		// Previews are detached so that the selection changes below do not play sounds.
		disablePreviews();		
		boolean[] filledChords = new boolean[6];
		for (int i = 0; i < 6; i++) {
			int selectedChord = mChordSpinners[i].getSelectedItemPosition();
			int selectedModified = mModifiedSpinners[i].getSelectedItemPosition();
			
			// A modified chord without a base chord is cleared, and a base chord without one
			// copies the base, so both spinners of a row are either filled or both "None".
			if (selectedModified > 0 && selectedChord == 0) {
				mModifiedSpinners[i].setSelection(0);
			}
			else if (selectedModified == 0 && selectedChord > 0) {
				mModifiedSpinners[i].setSelection(mChordSpinners[i].getSelectedItemPosition());
				selectedModified = selectedChord;
			}
			
			if (selectedChord == 0) filledChords[i] = false;
			else {
				// Shift chords up into the first empty slot
				filledChords[i] = true;
				// Rows are scanned in order, so with rows 0 and 1 empty and row 2 set, row 2 moves
				// to row 0; the next filled row then lands in row 1.
				int emptyPos = findEmptyBelow(filledChords, i);
				if (emptyPos < i) {
					mChordSpinners[emptyPos].setSelection(selectedChord);
					mModifiedSpinners[emptyPos].setSelection(selectedModified);
					filledChords[emptyPos] = true;
					mChordSpinners[i].setSelection(0);
					mModifiedSpinners[i].setSelection(0);
					filledChords[i] = false;
				}
			}
		}
		
		enablePreviews();
		
		// After packing, row 0 or row 1 is empty unless at least two chords were chosen, so this
		// check requires two.
		if (mChordSpinners[0].getSelectedItemPosition() == 0
				|| mChordSpinners[1].getSelectedItemPosition() == 0) {
			Toast.makeText(this, R.string.edit_error_enter_chords, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}
	
	private final void disablePreviews() {
		for (int i = 0; i < 6; i++) {
			mChordSpinners[i].setOnItemSelectedListener(null);
			mModifiedSpinners[i].setOnItemSelectedListener(null);
		}
	}

	/**
	 * The re-attach is posted with a 500 ms delay on a Handler for the calling thread, so it runs
	 * after pending selection events.
	 */
	private final void enablePreviews() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 6; i++) {
					mChordSpinners[i].setOnItemSelectedListener(mChordPlayerListener);
					mModifiedSpinners[i].setOnItemSelectedListener(mChordPlayerListener);
				}
			}
		}, 500);
	}


}
