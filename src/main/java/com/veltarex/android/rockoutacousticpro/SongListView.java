/*
 * Lists the saved acoustic songs by title and lets the user pick, create, edit, delete or download
 * songs. Tapping a row writes its id to the songId preference and finishes with RESULT_OK. The
 * editor and download screens are started for a result, and a successful edit or download closes
 * this list with RESULT_OK as well, while an editor error is passed back up. The context menu
 * handlers and the delete dialog share mSelectedSongId and mSelectedSongTitle, which are set from
 * the cursor row before each action. The options menu opens by itself shortly after creation.
 */
package com.veltarex.android.rockoutacousticpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.veltarex.android.rockoutacousticpro.SongList.Songs;

public class SongListView extends ListActivity {

	public static final String TAG = "SongListView";

	/**
	 * Request codes that onActivityResult matches to tell the editor apart from the download
	 * screen.
	 */
	public static final int ACTIVITY_EDIT = 1;
	public static final int ACTIVITY_DOWNLOAD = 2;
	/**
	 * Dialog id used with showDialog and removeDialog.
	 */
	private static final int DIALOG_DELETE = 401;

	/**
	 * _ID is queried for lookups, while TITLE is the only column displayed.
	 */
	private static final String[] PROJECTION_QUERY_SONG = new String[] { Songs._ID, Songs.TITLE };
	private static final String[] PROJECTION_VIEW_SONG = new String[] { Songs.TITLE };
	
	/**
	 * The cursor from the most recent reloadView; click and menu handlers move it to a list
	 * position to read that row.
	 */
	private Cursor mCursor;

	private static final String PREF_SHOW_SONG_LIST_HELP = "showSongListHelp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		reloadView();
		
		final SharedPreferences settings = getSharedPreferences("Jam", MODE_PRIVATE);
		// The help toast shows once: the flag defaults to true and is set to false right after the
		// toast.
		if (settings.getBoolean(PREF_SHOW_SONG_LIST_HELP, true)) {
			Toast.makeText(this, R.string.song_list_toast,
					Toast.LENGTH_LONG).show();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREF_SHOW_SONG_LIST_HELP, false);
			editor.commit();
		} 
		
		final Activity ctx = this;
		final Handler handler = new Handler();
		final Runnable mLaunchOptionsMenu = new Runnable() {
			@Override
			public void run() {
				ctx.openOptionsMenu();
			}
		};
		// Add 100ms delay before loading the menu
		handler.postDelayed(mLaunchOptionsMenu, 100);

	}

	/**
	 * The framework calls this only for configuration changes the activity declares it handles;
	 * the list is then rebuilt with a fresh query.
	 */
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		reloadView();
	}

	protected void reloadView() {		
		// Create the cursor
		Cursor c = managedQuery(Songs.CONTENT_URI, PROJECTION_QUERY_SONG,
				Songs.TYPE + " = " + Songs.TYPE_ACOUSTIC, null, "TITLE ASC");
		mCursor = c;
		
		// Setup the list adapter with the cursor we got
		ListAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, c, PROJECTION_VIEW_SONG,
				new int[] { android.R.id.text1 });
		setListAdapter(adapter);

		// Enable text filtering and the context menu
		ListView v = getListView();
		v.setTextFilterEnabled(true);
		// Long-pressing a row then goes through onCreateContextMenu.
		registerForContextMenu(v);
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	private static final int MENU_DOWNLOAD_SONGS = 104;	
	private static final int MENU_NEW_SONG = 105;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(Menu.NONE, MENU_DOWNLOAD_SONGS, Menu.NONE, R.string.get_more_songs)
			.setIcon(R.drawable.ic_menu_3d_globe);
		menu.add(Menu.NONE, MENU_NEW_SONG, Menu.NONE, R.string.add_song)
			.setIcon(android.R.drawable.ic_menu_add);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items fall through the switch and still return true.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
			case MENU_NEW_SONG:
				Intent i = new Intent(this, SongEditor.class);
				startActivityForResult(i, ACTIVITY_EDIT);
				break;
			case MENU_DOWNLOAD_SONGS:
				Intent j = new Intent(this, WebSongListView.class);
				startActivityForResult(j, ACTIVITY_DOWNLOAD);
				break;
		}
		
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = mCursor;
		c.moveToPosition(position);
		// The id is read as an int and widened for the long preference.
		int songId = c.getInt(c.getColumnIndexOrThrow(Songs._ID));
		
		SharedPreferences settings = getSharedPreferences("Jam", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Same songId key the editor writes on save.
		editor.putLong("songId", songId);
		editor.commit();
		
		setResult(RESULT_OK);
		finish();
	}

	private static final int MENU_EDIT_SONG = 301;
	private static final int MENU_DELETE_SONG = 302;
	private long mSelectedSongId;
	private String mSelectedSongTitle;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Reads the row at long-press time to title the menu header; onContextItemSelected reads
		// the row again from the item's own menu info.
		int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		
		Cursor c = mCursor; 
		c.moveToPosition(pos);
		mSelectedSongId = c.getLong(c.getColumnIndexOrThrow(Songs._ID));
		mSelectedSongTitle = c.getString(c.getColumnIndexOrThrow(Songs.TITLE));
		
		menu.setHeaderTitle(mSelectedSongTitle);
		menu.add(0, MENU_EDIT_SONG, 0, R.string.edit_menu);
		menu.add(0, MENU_DELETE_SONG, 0, R.string.delete_menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		boolean result = false;

		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		Cursor c = mCursor;
		c.moveToPosition(pos);
		mSelectedSongId = c.getLong(c.getColumnIndexOrThrow(Songs._ID));
		mSelectedSongTitle = c.getString(c.getColumnIndexOrThrow(Songs.TITLE));

		switch (item.getItemId()) {
			case MENU_EDIT_SONG:
				Intent i = new Intent(this, SongEditor.class);
				i.putExtra(Songs._ID, mSelectedSongId);
				startActivityForResult(i, ACTIVITY_EDIT);
				result = true;
				break;
			case MENU_DELETE_SONG:
				// made anew each time, so its message names this song
				removeDialog(DIALOG_DELETE);
				showDialog(DIALOG_DELETE);
				result = true;
				break;
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Got request code " + requestCode + " and result code " + resultCode);
		switch (requestCode) {
			case ACTIVITY_EDIT:
				// A saved edit closes the list with RESULT_OK, and RESULT_ERROR from an editor
				// with no chord files is passed up; a cancel leaves the list open.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				if (resultCode == SongEditor.RESULT_ERROR) {
					setResult(SongEditor.RESULT_ERROR);
					finish();
				}
				break;
			case ACTIVITY_DOWNLOAD:
				// Only RESULT_OK from the download screen closes the list; any other code that is
				// not a cancel is ignored.
				if (resultCode != RESULT_CANCELED) {
					if (resultCode == RESULT_OK) {						
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_DELETE:
			final SongListView view = this;
			// The message takes mSelectedSongTitle when the dialog is built.
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_delete_title)
				.setMessage(
						getString(R.string.dialog_delete_message,
								mSelectedSongTitle))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the single row addressed by appending the selected id to the
							// songs URI.
							Uri uri = ContentUris.withAppendedId(Songs.CONTENT_URI, mSelectedSongId);
							getContentResolver().delete(uri, null, null);
							Toast.makeText(view,
									getString(R.string.song_deleted, mSelectedSongTitle),
									Toast.LENGTH_SHORT)
			         				.show();
						}
					})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			break;
		}
		
		return dialog;
	}


}
