/*
 * Lists songs published on a web server and, when one is picked, downloads its full data, stores
 * it through the song content provider and records its row id in shared preferences. onCreate
 * shows a placeholder row and calls getSongs, whose worker thread fetches the JSON list and posts
 * what-codes to the handler, which changes dialogs and the adapter on the UI thread. Worker
 * threads set mDialogMessage and mDialogAction before sending SHOW_ERROR_DIALOG, so onCreateDialog
 * reads them when it builds the alert. The activity ends with RESULT_OK once a song is stored, and
 * with RESULT_CANCELED once the error alert is closed.
 */
package com.veltarex.android.rockoutacousticpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSongListView extends ListActivity {
    public static final String TAG = "WebSongListView";

    // used to look up an existing song by its data key
    private static final String[] PROJECTION_DATA_KEY = new String[] {
        "_id",
        "data_key"
    };
    
    private ProgressDialog mProgressDialog;
    /**
     * Written by worker threads just before SHOW_ERROR_DIALOG is sent and read by onCreateDialog;
     * only an action equal to "market" changes the alert, by adding a neutral button.
     */
    private String mDialogMessage;
    private String mDialogAction;
    /**
     * songs is the parsed list response; songlist holds the items built from it and stays null
     * until the whole list has parsed, which is what resetListAdapter checks.
     */
    private JSONArray songs;
    private ArrayList<SongListItem> songlist;
    private String[] mStrings;
    
    // Handler message values
    private static final int SHOW_LOADING_DIALOG = 1;
    private static final int DISMISS_LOADING_DIALOG = 2;
    /**
     * Handler what-codes only need to differ from one another; the DIALOG_ ids below are a
     * separate set passed to showDialog and onCreateDialog.
     */
    private static final int RETURN_ERROR = 500;
    private static final int SHOW_ERROR_DIALOG = 201;
    // Dialog IDs
    private static final int DIALOG_LOADING = 3;
    private static final int DIALOG_ERROR = 101;
    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread and worker threads reach views only through these
     * messages.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SHOW_LOADING_DIALOG:
                showDialog(DIALOG_LOADING);
                break;
            case DISMISS_LOADING_DIALOG:
                // The adapter swap runs before the dialog is hidden; on the error paths songlist
                // is still null, so the placeholder row stays under the alert.
                resetListAdapter();
                mProgressDialog.dismiss();
                break;
            case SHOW_ERROR_DIALOG:
                showDialog(DIALOG_ERROR);
                break;
            case RETURN_ERROR:
                // Sent only by the error alert's OK button.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        };
    };
 	
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// show a placeholder entry while the songs are loading
    	mStrings = new String[] { getString(R.string.loading_ellipsis) };
    	// The placeholder adapter holds Strings, which onListItemClick ignores because they are
    	// not SongListItem objects.
    	setListAdapter(new ArrayAdapter<String>(
            WebSongListView.this,
            android.R.layout.simple_list_item_1,
            mStrings
        ));
        getListView().setTextFilterEnabled(true);
        
        // getSongs returns at once; its thread shows the loading dialog through the handler.
        getSongs();
    }
    
    /**
     * This function is called when a song from the web has been chosen; this function will retrieve
     * the song data from the server and populate the database, then make that song the currently-
     * loaded song in the player.
     * 
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// the loading placeholder is no song
		if (!(l.getAdapter().getItem(position) instanceof SongListItem)) return;
		final SongListItem s = (SongListItem)(l.getAdapter().getItem(position));
		// showDialog builds mProgressDialog through onCreateDialog on first use, so it is non-null
		// on the next line, where the generic loading text is replaced with the song's name.
		showDialog(DIALOG_LOADING);
		mProgressDialog.setMessage(getString(R.string.downloading_web_song, s.displayName));
		
		// the song is fetched and stored off the UI thread, so the dialog shows meanwhile
		new Thread() { public void run() {
		// The song's URL is the server's songs path followed by the item's data key.
		String url = "http://songserver.example/songs/" + s.dataKey;
		JSONObject json;
		try {
			String rawjson = fetch(url);
			json = new JSONObject(rawjson);
			
			// some data requires some unpacking/reformatting
			String chord_names = json.getJSONArray("chord_names").join(", ").replace("\"", "");
			String chords = json.getJSONArray("chords").join(", ").replace("\"", "");
			String shifted_chord_names = json.getJSONArray("shifted_chord_names").join(", ").replace("\"", "");
			String shifted_chords = json.getJSONArray("shifted_chords").join(", ").replace("\"", "");
			String data_key = json.getString("data_key");

			ContentValues values = new ContentValues();
		    values.put("title", json.getString("title"));
		    values.put("artist", json.getString("artist"));
		    values.put("data_key", data_key);
		    values.put("chords", chords);
		    values.put("shifted_chords", shifted_chords);
		    values.put("chord_names", chord_names);
		    values.put("shifted_chord_names", shifted_chord_names);
		    // The stored type is whatever SongProvider.getType returns for the JSON type string.
		    values.put("type", SongProvider.getType(json.getString("type")));
		    values.put("created", json.getString("created"));
		    values.put("modified", json.getString("modified"));
		    
		    // The data key is appended to CONTENT_URI_DATAKEY, so the query below returns only
		    // rows stored under that key.
		    Uri dataKeyUri = Uri.withAppendedPath(SongList.Songs.CONTENT_URI_DATAKEY, data_key);
		    
		    // check to see if this was a previous song and update it instead of inserting a new one
		    Cursor cur = managedQuery(dataKeyUri, PROJECTION_DATA_KEY, null, null, null);
		    Uri uri;
		    int existingRowId;
		    // A matching row is updated in place under its _id (column 0 of the projection) rather
		    // than duplicated; otherwise the insert's returned URI ends in the new id, so a URI
		    // ending in /42 gives 42.
		    if (cur != null && cur.moveToFirst()) {
		    	existingRowId = cur.getInt(0);
		    	Log.d(TAG, "Got existing matching row; id: " + existingRowId);
		        getContentResolver().update(
		    		SongList.Songs.CONTENT_URI, values,
		    		"_id = " + existingRowId,
		    		null
		    	);
		    } else {
		    	uri = SongList.Songs.CONTENT_URI;
			    uri = getContentResolver().insert(uri, values);
			    Log.d(TAG, "inserted. URI: " + uri);
			    existingRowId = Integer.parseInt(uri.getLastPathSegment());
		    }
		    
            // Both branches leave existingRowId set, so "songId" in the "Jam" preferences always
            // names the stored row; commit writes it before the activity finishes.
            SharedPreferences pref = getSharedPreferences("Jam", MODE_PRIVATE);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putLong("songId", existingRowId);
	        editor.commit();
		} catch (MalformedURLException e) {
			Log.e(TAG, "Exception getting songs", e);
			// Errors here dismiss the progress dialog directly from the worker thread, then have
			// the handler show the alert.
			mProgressDialog.dismiss();
			mDialogMessage = getString(R.string.web_songs_url_e);
			handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
			return;
		} catch (IOException e) {
			Log.e(TAG, "Exception getting songs", e);
			mProgressDialog.dismiss();
			mDialogMessage = getString(R.string.web_songs_io_e);
			handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
			return;
		} catch (JSONException e) {
			Log.e(TAG, "Exception making JSON from song", e);
			mProgressDialog.dismiss();
			mDialogMessage = getString(R.string.web_songs_json_e);
			handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
			return;
		}
		// Dismissing and finishing must happen on the UI thread, and the preference is already
		// committed when the caller gets RESULT_OK.
		runOnUiThread(new Runnable() { public void run() {
		mProgressDialog.dismiss();
        setResult(RESULT_OK);
        finish();
		}});
		}}.start();
    }
    
    
    
    /**
     * URL.getContent yields an InputStream for the response body, which TextHelper.GetText turns
     * into a String; a malformed address fails in the URL constructor.
     */
    public String fetch(String address) throws MalformedURLException,IOException {
    	URL url = new URL(address);
    	try {
    		InputStream is = (InputStream)url.getContent();
    		return TextHelper.GetText(is);
    	} catch (NullPointerException e) {
    		// a missing content stream surfaces as an NPE; report it as an I/O failure
    		throw new IOException("Got null for url.getContent for " + address);
    	}
    }
    
    
    
    private void getSongs() {
		// Get resources in a new thread with a progress dialog 
		Thread resourceFetchRunnable = new Thread() {
			public void run() {
				handler.sendEmptyMessage(SHOW_LOADING_DIALOG);

				try {
					// The version code is sent as a query parameter, for example ?v=12, so the
					// server can answer with an error object asking for an upgrade.
					String jsontxt = fetch("http://songserver.example/songs/acoustic/" + getVersionQuerystring());
					
					// Test for remote upgrade required
					if (jsontxt.startsWith("{\"error\"")) {
						// The dismiss is queued before the error so the loading dialog closes
						// first; songlist is still null, so the placeholder row remains.
						handler.sendEmptyMessage(DISMISS_LOADING_DIALOG);

						// Provide the error to the user, and possibly a destination
						mDialogMessage = new JSONObject(jsontxt).getString("error");
						try {
							// The action key is optional; when it is missing the JSONException
							// leaves mDialogAction null and the alert gets no market button.
							mDialogAction = new JSONObject(jsontxt).getString("action");
						} catch (JSONException e) {
							mDialogAction = null;
						}
						handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
						return;
					}

					// Allow exceptions to be thrown to pass flow
					// here only if no remote error has occurred
					songs = new JSONArray(jsontxt);
					songlist = new ArrayList<SongListItem>();
					
					// fill the list with web songs
					for (int i=0; i < songs.length(); i++) {
						JSONObject j = songs.getJSONObject(i);
						songlist.add(new SongListItem(
							j.getString("title"),
							j.getString("data_key"),
							j.getBoolean("new")
						));
					}
				} catch (MalformedURLException e) {
					Log.e(TAG, "Exception getting songs", e);
					handler.sendEmptyMessage(DISMISS_LOADING_DIALOG);
					mDialogMessage = getString(R.string.web_songs_url_e);
					handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
					return;
				} catch (IOException e) {
					Log.e(TAG, "Exception getting songs", e);
					handler.sendEmptyMessage(DISMISS_LOADING_DIALOG);
					mDialogMessage = getString(R.string.web_songs_io_e);
					handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
					return;
				} catch (JSONException e) {
					Log.e(TAG, "Exception making JSON from songs", e);
					handler.sendEmptyMessage(DISMISS_LOADING_DIALOG);
					mDialogMessage = getString(R.string.web_songs_json_e);
					handler.sendEmptyMessage(SHOW_ERROR_DIALOG);
					return;
				}
				// Reached only after every item was built; the handler then installs songlist as
				// the adapter.
				handler.sendEmptyMessage(DISMISS_LOADING_DIALOG);
			}
		};
		resourceFetchRunnable.start();
    }
    
    
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dg;
		
		switch (id) {
		case DIALOG_LOADING:
			mProgressDialog = new ProgressDialog(WebSongListView.this);
			mProgressDialog.setMessage(getText(R.string.loading_web_songs_msg));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setTitle(R.string.loading_web_songs_title);
			dg = mProgressDialog;
			break;
			
		case DIALOG_ERROR:
			// The alert is not cancelable, so it can be closed only through its buttons, each of
			// which finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(WebSongListView.this)
				.setTitle(R.string.dialog_web_song_list_error)
				.setMessage(mDialogMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(RETURN_ERROR);
					}
				}).setCancelable(false);

			// Optional action to find the relevant update in market
			if ("market".equals(mDialogAction)) {
				builder.setNeutralButton(R.string.find_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral button opens a market search through ACTION_VIEW and then
						// ends this activity with RESULT_CANCELED.
						Uri marketUri = Uri.parse("market://search?q=pub:\"Example Publisher\"");
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
						startActivity(marketIntent);
						
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
			
			dg = builder.create();
			break;
			
		// Unknown ids return null, so showDialog builds no dialog for them.
		default:
			dg = null;
		}
		return dg;
	}
	
	
	
	/**
	 * This updates the current adapter to the current list of songs.
	 */
	private void resetListAdapter() {
		if (songlist != null) {
			setListAdapter(new ArrayAdapter<SongListItem>(
				this,
				android.R.layout.simple_list_item_1,
				songlist
			));
		}
	}
	
	
	/**
	 * This extracts the current version code of the app, formats it as a querystring parameter,
	 * and returns that string.  It is used when downloading web songs.
	 * 
	 * @return The version querystring of the current app
	 */
	private String getVersionQuerystring() {
		// The package of this class is taken as the app's package; if it is not found the version
		// stays 0 and the query is ?v=0.
		String packageName = WebSongListView.class.getPackage().getName();
        int currentVersion = 0;
    	try {
			currentVersion = getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error getting version number: ", e);
		}
		return "?v=" + currentVersion;
	}

	
	/**
	 * ArrayAdapter draws each row from toString, so new songs show a marker character ahead of
	 * their name while the click handler reads the raw fields.
	 */
	private class SongListItem {
		private String displayName;
		private String dataKey;
		private boolean isNew;
		
		public SongListItem(String displayName, String dataKey, boolean isNew) {
			this.displayName = displayName;
			this.dataKey = dataKey;
			this.isNew = isNew;
		}
		
		public String toString() {
			return isNew ? "\u2606 " + displayName : displayName;
		}
	}
}
