/*
 * Runs the main playing screen. On resume it reads the chosen song id and settings from the
 * private preference file, checks that the song's chord sound files exist in the sound folder on
 * external storage, and downloads and unzips the sound pack on a background thread when files are
 * missing or the stored pack version is below the current one. Background threads never touch
 * dialogs directly: they post message codes to the handler, which shows, updates and dismisses the
 * progress, loading and error dialogs on the UI thread. Once the sounds are present, a strum or
 * fret touch listener is built on another thread and attached to the song view. Lifecycle methods
 * pause, stop and release that listener and the wake lock.
 */
package com.veltarex.android.rockoutacousticpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localytics.android.LocalyticsSession;

/**
 * Fields written by background threads (touchListener, haveResources, mSoundpackVersion, the
 * dialog texts) are read later on the UI thread when the handler processes the messages those
 * threads post.
 */
public class Jam extends Activity {
	/**
	 * Stays null when the user has turned analytics off, so onStop checks for null before closing
	 * it.
	 */
	private LocalyticsSession mLocalyticsSession;
	
	public static final String PREF_USE_ANALYTICS = "use_analytics";
	
	// Version number of soundpack. Updated whenever changes to soundpack are to be made. 
	// If the current version is out of date, redownload the new pack.
	private static final int SOUNDPACK_VERSION = 4;

	// about info
	public static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_KEY";
	public static final String ABOUT_URL = "http://m.maker.example/app/";

	public static final String TREMOLO_ENABLED_PREF = "tremoloEnabled";
	public static final String TREMOLO_RATE_PREF = "tremoloRate";
	public static final String TREMOLO_DEPTH_PREF = "tremoloDepth";

	public static final String PREF_FRET_SCREEN = "fret_screen";

	public static final String SONGS_URL = "http://songs.maker.example/songs/";

	// Soundpack repository to grab files
	public static final String SOUNDPACK_URL = "http://soundpack.maker.example/acoustic/acoustic-chords-4.zip";

	private static final String TAG = "Jam";

	/**
	 * SOUND_SET_SUFFIX is a compile-time constant, so using it above its declaration still gives
	 * the full path. checkAndLoadSong treats a failure to create this folder as having no SD card.
	 */
	public static final String FILEPATH = "/sdcard/rockoutpro/" + Jam.SOUND_SET_SUFFIX;

	// sound set folder
	public static final String SOUND_SET_SUFFIX = "acoustic/";

	/**
	 * When this is null, loadSong still builds the view but never starts audio, and
	 * checkAndLoadSong skips the per-file check.
	 */
	Song song;

	// dialogs
	public static final int DIALOG_TREMOLO = 201;
	/**
	 * Dialog ids passed to showDialog and onCreateDialog. DIALOG_ERROR is also posted as a handler
	 * message code; its value 204 does not clash with the 301 to 306 codes.
	 */
	private static final int DIALOG_DOWNLOAD_RESOURCES = 202;
	private static final int DIALOG_AUDIO_LOADING = 203;
	private static final int DIALOG_ERROR = 204;

	// preferences
	private static final String PREF_NUM_MAIN_TOASTS = "numMainToasts";
	/**
	 * A single private preference file holds the song id, tremolo settings, fret-screen flag,
	 * soundpack version and help-toast count.
	 */
	public static final String PREF_FILE = "Jam";
	public static final String PREF_SOUNDPACK_VERSION = "soundpack_version";

	// menu items
	private static final int MENU_TREMOLO = 103;
	private static final int MENU_ABOUT = 102;
	private static final int MENU_DOWNLOAD_SONGS = 104;
	private static final int MENU_LOAD_SONG = 105;
	private static final int MENU_PREFS = 106;

	// handler
	private static final int SHOW_PROGRESS_DIALOG = 301;
	/**
	 * Message codes for handler. Background threads send these instead of touching views.
	 */
	private static final int UPDATE_PROGRESS_DIALOG = 302;
	private static final int DISMISS_PROGRESS_DIALOG = 303;
	private static final int SHOW_AUDIO_LOADING_DIALOG = 304;
	private static final int DISMISS_AUDIO_LOADING_DIALOG = 305;
	private static final int RESTART_AUDIO = 306;

	// various
	private SongView songView;	// main song view
	/**
	 * Shared by the download and audio-loading dialogs. The handler's dismiss and update cases act
	 * on whichever dialog was created last.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * These texts are read by onCreateDialog when a dialog is built. Callers set them first, and
	 * use removeDialog before showDialog so the dialog is rebuilt with the new text.
	 */
	private String mProgressDialogTitle;
	private String mProgressDialogMessage;
	private String mErrorDialogTitle;
	private String mErrorDialogMessage;

	/**
	 * Replaced in restartAudio, paused in onPause, and stopped and set to null in onStop.
	 */
	private SoundPoolListener touchListener;

	/**
	 * Each range is mapped onto a seek bar running from 0 to 100.
	 */
	private static final int TREMOLO_MIN_DEPTH = 0;
	public static final int TREMOLO_MAX_DEPTH = 100;
	private static final int TREMOLO_MIN_RATE = 20;
	private static final int TREMOLO_MAX_RATE = 500;

	private boolean mTremoloEnabled = false;
	/**
	 * Starts true and is cleared only when the file check finds a missing file. fetchResources
	 * sets it back to true after a full unzip.
	 */
	private boolean haveResources = true;
	/**
	 * Read from preferences in onResume. A missing value reads as 0, which is below
	 * SOUNDPACK_VERSION and so forces a delete and a download.
	 */
	private int mSoundpackVersion = 0;
	private boolean haveSd = true;
	/**
	 * Chooses between the fret and strum listeners, and which help toast is shown.
	 */
	private boolean mFretScreen = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// menu settings
		menu.add(0, MENU_LOAD_SONG, 0, R.string.songs_menu_button).setIcon(R.drawable.ic_menu_music_library);
		menu.add(0, MENU_ABOUT, 0, R.string.about_menu_button).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_PREFS, 0, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Re-add the tremolo item so its icon shows the current on/off state.
		menu.removeItem(MENU_TREMOLO);
		menu.add(0, MENU_TREMOLO, 0, R.string.tremolo_menu_button)
		.setIcon(mTremoloEnabled ? 
				android.R.drawable.button_onoff_indicator_on : 
					android.R.drawable.button_onoff_indicator_off);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case MENU_TREMOLO:
			// made anew each time, so it shows the saved values
			removeDialog(DIALOG_TREMOLO);
			// Tremolo dialog is removed and shown again, so it is rebuilt with the values
			// currently saved.
			showDialog(DIALOG_TREMOLO);
			break;
		case MENU_LOAD_SONG:
			Intent j = new Intent(this, SongListView.class);
			startActivity(j);
			break;
		case MENU_ABOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The version is looked up by the Java package name of this class. If that lookup
			// fails, the about text is shown without a version line.
			String packageName = Jam.class.getPackage().getName();
			String versionstring = "";
			try {
				versionstring = "v" + getPackageManager().getPackageInfo(packageName, 0).versionName + "\n";
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Error getting version number: ", e);
			}

			builder.setMessage(versionstring + getResources().getText(R.string.about_text));
			builder.setTitle(R.string.about_title);
			builder.setIcon(android.R.drawable.ic_menu_info_details);

			// Opens ABOUT_URL through an ACTION_VIEW intent.
			builder.setNeutralButton("Website", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ABOUT_URL));
					startActivity(myIntent);
				}
			});

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			break;
		case MENU_DOWNLOAD_SONGS:
			Intent i = new Intent(this, WebSongListView.class);
			startActivity(i);
			break;
		case MENU_PREFS:
			Intent launchPreferencesIntent = new Intent().setClass(this, Preferences.class);
			startActivity(launchPreferencesIntent);
			break;
		};

		return true;
	}	

	/**
	 * Scans SD card for chords, downloads if not found, then shows song.
	 */
	protected void checkAndLoadSong() {
		// A missing song is only logged and the flow continues. A null song skips the file check
		// and the audio start.
		if (song == null) Log.e(TAG, "No such song!");

		// Stop the current listener, if it exists.
		if (touchListener != null) {
			touchListener.stop();
		}

		// First, check SD card and create rockoutpro folders
		File songDir = new File(FILEPATH);
		// The return value of mkdirs is ignored; the exists check below decides which path is
		// taken.
		songDir.mkdirs();

		if (!songDir.exists()) {
			song = null;
			haveSd = false;
			Log.e(TAG, "No SD card or can't create folder!");
			mErrorDialogTitle = getString(R.string.dialog_no_sd_title);
			mErrorDialogMessage = getString(R.string.dialog_no_sd_msg);
			// No SD card or can't make folder.
			removeDialog(DIALOG_ERROR);
			showDialog(DIALOG_ERROR);
		} else {
			// Each chord file needs to be checked, since partial downloads
			// are possible.
			if (song != null && haveResources) {
				Log.v(TAG, "Checking for song's sound files...");
				// The four chord arrays are read in parallel using the length of chordsDown. For
				// example, a song with 3 chords checks 12 files.
				int len = song.chordsDown.length;
				for (int i=0; i<len; i++) {
					String[] files = new String[] {
							song.chordsDown[i],
							song.chordsUp[i],
							song.shiftedChordsDown[i],
							song.shiftedChordsUp[i]
					};
					for (int j=0; j<files.length; j++) {
						if (!new File(files[j]).exists()) {
							Log.d(TAG, "Missing file " + files[j] + " - marking for redownload.");
							haveResources = false;
							// This break leaves only the inner loop. The outer loop keeps running,
							// but haveResources is already false.
							break;
						}
					}
				}
			}

			// Missing resources are downloaded from the soundpack server.
			if (!haveResources) {
				Log.d(TAG, "Missing resources!");
				// Old files are deleted before the fetch so that files from an earlier pack do not
				// remain beside the new ones.
				if (mSoundpackVersion < SOUNDPACK_VERSION) {
					// We need to delete old files first before downloading new ones.
					deleteOldSoundpack();
				}

				mProgressDialogTitle = getString(R.string.downloading_samples_title);
				// fetchResources returns at once and the download runs on its own thread, so
				// loadSong below runs before any files arrive.
				fetchResources();
			} else {
				// Resources all exist, check if our soundpack version is out of date
				if (mSoundpackVersion < SOUNDPACK_VERSION) {
					Log.d(TAG, "Soundpack version out of date!");
					deleteOldSoundpack();
					mProgressDialogTitle = getString(R.string.updating_samples_title);
					fetchResources();
				}
			}

		}
		// Always reached. While a download is pending, haveResources is false or the version is
		// still old, so loadSong does not start audio; the fetch thread later posts RESTART_AUDIO
		// instead.
		loadSong();
	}

	private void deleteOldSoundpack() {
		File soundpack = new File(FILEPATH);

		// delete all files in the soundpack folder
		mProgressDialogTitle = "Deleting old files...";
		mProgressDialogMessage = "Cleaning up old soundpack files...";
		// This runs on the UI thread, so both messages are handled only after the current work
		// returns, which is after the deletion below.
		handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
    	handler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		File[] files = soundpack.listFiles();
		Log.v(TAG, "Deleting old files from " + FILEPATH);
		// Only the direct entries of the folder are deleted, and the results of delete are
		// ignored.
		for (int i = files.length - 1; i >= 0; i--) {
			File file = files[i];
			file.delete();
		}
	}

	protected void loadSong() {
		// The first call creates the view and makes it the content. Later calls reuse the view and
		// only swap its chords.
		if (songView == null) {
			songView = new SongView(this, song);
			this.setContentView(songView);
		} else {
			songView.changeChords(song);
		}
		if (haveSd && haveResources && song != null) {
			// If the version is behind, audio is started later by the fetch thread's RESTART_AUDIO
			// message instead of here.
			if (mSoundpackVersion >= SOUNDPACK_VERSION) {
				restartAudio();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Respect user preference for anonymous user tracking
	    SharedPreferences pref = this.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
	    // Analytics stays on unless the preference has been set to false.
	    boolean use_analytics = pref.getBoolean(PREF_USE_ANALYTICS, true);
	    
	    // Reset to 0 so the first onResume sees a changed id whenever the stored id is not 0; the
	    // default of 1 applies when nothing is stored. That change triggers the full file check.
	    songId = 0;
	    
	    if (use_analytics) {
	    	// The third argument is true when the activity is being recreated from saved state.
	    	mLocalyticsSession = new LocalyticsSession(this, LOCALYTICS_KEY, savedInstanceState != null); // Context used to access device resources
	    	mLocalyticsSession.open(); // open the session
	    	mLocalyticsSession.uploadSessions(); // upload any stored session data
	    }
	}

	protected void onResume() {
		super.onResume();
		
    	long lastSongId = songId;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		songId = prefs.getLong("songId", 1L);
		
		mTremoloEnabled = prefs.getBoolean(TREMOLO_ENABLED_PREF, false);
		mFretScreen = prefs.getBoolean(PREF_FRET_SCREEN, false);
		mSoundpackVersion = prefs.getInt(PREF_SOUNDPACK_VERSION, 0);

		// A new song gets the full check. The same song after onStop, which has cleared
		// touchListener, is reloaded without a file check. Otherwise only the listener is
		// refreshed.
		if (songId != lastSongId) {
			song = Song.getSongById(this, songId);
			checkAndLoadSong();
		} else if (touchListener == null) {
			// resume a song that already exists
			song = Song.getSongById(this, songId);
			loadSong();
		} else if (touchListener != null){
			// if preference for tremolo changed, update the listener
			touchListener.doTremolo();
		}

		// HELP TOAST
		int numMainToasts = prefs.getInt(PREF_NUM_MAIN_TOASTS, 0);
		// The help toast is shown on the first three resumes: counts 0, 1 and 2 show it, and once
		// the stored count reaches 3 it stops.
		if (numMainToasts < 3) {
			Toast toast = Toast.makeText(this, mFretScreen ? R.string.fret_help_toast : R.string.strum_help_toast, Toast.LENGTH_LONG);
			toast.show();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(PREF_NUM_MAIN_TOASTS, numMainToasts+1);
			edit.commit();
		}
	}

	private void restartAudio() {
		final Jam activity = this;
		// Listener construction runs off the UI thread. The handler shows and dismisses the
		// loading dialog around it.
		Thread loadSongRunnable = new Thread() {
			public void run() {
				// A wake lock that is still held is reused. Otherwise a new partial lock is
				// created so the load can finish with the screen off.
				if (mWakeLock == null || mWakeLock.isHeld() == false) {
					PowerManager pm = (PowerManager) getSystemService(Jam.POWER_SERVICE);
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
					mWakeLock.acquire();
				}

				// SHOW LOADING_AUDIO_DIALOG
				
				handler.sendEmptyMessage(SHOW_AUDIO_LOADING_DIALOG);
				
				if (touchListener != null) {
					touchListener.stop();
				}
				// The previous listener is stopped first so that only one player is active.
				touchListener = mFretScreen ? new ScreenFretListener(activity, song) : new ScreenStrumListener(activity, song);

				songView.setOnTouchListener(touchListener);
				songView.setOnKeyListener(touchListener);

				Log.d(TAG, "Done. Dismissing loading dialog...");
				// DISMISS LOADING_AUDIO_DIALOG
				handler.sendEmptyMessage(DISMISS_AUDIO_LOADING_DIALOG);
				// releaseWakeLock also clears the field, so the next run creates a fresh lock.
				releaseWakeLock();
			}
		};
		loadSongRunnable.start();
	}

	protected void onPause() {		
		if (touchListener != null) {
			// The listener is only paused here. onStop stops it and drops it.
			touchListener.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (touchListener != null) {
			touchListener.stop();
			// Clearing the field makes onResume take the branch that rebuilds the audio.
			touchListener = null;
		}
		
		if (mLocalyticsSession != null) {
			mLocalyticsSession.close();
		}
	}

	@Override
	protected void onDestroy() {
		if (touchListener != null) {
			touchListener.stop();
		}
		// Detaches the listener from the view before it is dropped.
		songView.setOnTouchListener(null);
		songView.setOnKeyListener(null);
		touchListener = null;

		// Frees the wake lock if a load or download thread still holds it.
		releaseWakeLock();

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogToReturn = null;
		switch (id) {
		case DIALOG_TREMOLO:
			final SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			boolean tremoloEnabled = settings.getBoolean(TREMOLO_ENABLED_PREF, false);
			// Default values are 100 for rate and 50 for depth when nothing is saved.
			int tremoloRate = settings.getInt(TREMOLO_RATE_PREF, 100);
			int tremoloDepth = settings.getInt(TREMOLO_DEPTH_PREF, 50);

			LayoutInflater inflater = LayoutInflater.from(this);
			final View layout = inflater.inflate(R.layout.tremolo_settings, null);

			final SeekBar rateBar = (SeekBar) layout.findViewById(R.id.rate_seek);
			// Maps the rate onto the 0 to 100 bar. For example, rate 100 gives (100-20)/480*100 =
			// 16.67, which becomes 16.
			int progress = (int) ((tremoloRate - TREMOLO_MIN_RATE) * 1.0 / (TREMOLO_MAX_RATE - TREMOLO_MIN_RATE) * 100.0);
			rateBar.setProgress(progress);
			TextView rateValue = (TextView) layout.findViewById(R.id.rate_text);
			rateValue.setText(tremoloRate + " " + getString(R.string.tremolo_rate_units));
			rateBar.setOnSeekBarChangeListener(new SeekListener(rateValue, TREMOLO_MIN_RATE, TREMOLO_MAX_RATE, " " + getString(R.string.tremolo_rate_units)));

			final SeekBar depthBar = (SeekBar) layout.findViewById(R.id.depth_seek);
			// Depth maps directly because its minimum is 0. For example, 50 gives 50.
			progress = (int) (tremoloDepth * 1.0 / TREMOLO_MAX_DEPTH * 100.0);
			depthBar.setProgress(progress);
			TextView depthValue = (TextView) layout.findViewById(R.id.depth_text);
			depthValue.setText(tremoloDepth + "%");
			depthBar.setOnSeekBarChangeListener(new SeekListener(depthValue, TREMOLO_MIN_DEPTH, TREMOLO_MAX_DEPTH, "%"));

			final CheckBox mCheckBox = (CheckBox) layout.findViewById(R.id.enabled);
			mCheckBox.setChecked(tremoloEnabled);

			dialogToReturn = new AlertDialog.Builder(Jam.this)
			.setIcon(R.drawable.ic_menu_playback)
			.setTitle(R.string.tremolo_dialog_title)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					mTremoloEnabled = mCheckBox.isChecked();
					editor.putBoolean(TREMOLO_ENABLED_PREF, mTremoloEnabled);

					// Inverse of the mapping above, truncated to an int. For example, progress 16
					// gives 20 + 0.16*480 = 96.8, which is stored as 96.
					editor.putInt(TREMOLO_RATE_PREF, (int) (TREMOLO_MIN_RATE + ((rateBar.getProgress() / 100.0) * (TREMOLO_MAX_RATE - TREMOLO_MIN_RATE))));
					editor.putInt(TREMOLO_DEPTH_PREF, (int) (TREMOLO_MIN_DEPTH + ((depthBar.getProgress() / 100.0) * (TREMOLO_MAX_DEPTH - TREMOLO_MIN_DEPTH))));
					editor.commit();
					// Runs only after the commit, so the saved values are already in place when
					// doTremolo is called.
					if (touchListener != null) {
						touchListener.doTremolo();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked cancel */
				}
			})
			.setView(layout)
			.create();

			break;
		case DIALOG_ERROR:
			// The title and message are captured when the dialog is built. The dialog cannot be
			// cancelled and closes only through OK.
			dialogToReturn = new AlertDialog.Builder(this)
			.setTitle(mErrorDialogTitle)
			.setMessage(mErrorDialogMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_DOWNLOAD_RESOURCES:
			mProgressDialog = new ProgressDialog(this);
			// Both the title and the message start as mProgressDialogTitle until
			// UPDATE_PROGRESS_DIALOG replaces the message.
			mProgressDialog.setMessage(mProgressDialogTitle);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setTitle(mProgressDialogTitle);
			dialogToReturn = mProgressDialog;
			break;
		case DIALOG_AUDIO_LOADING:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading_audio_msg));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setTitle(R.string.loading_audio_title);
			dialogToReturn = mProgressDialog;
			break;
		}
		return dialogToReturn;
	}
	// Listener for all the seekbars.
	private class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private TextView tv;
		int min, max;
		String units;

		public SeekListener(TextView tv, int min, int max, String units) {
			this.tv = tv;
			this.min = min;
			this.max = max;
			this.units = units;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			tv.setText((int) (min + (progress / 100.0) * (max - min)) + units);
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Created as a field, so it belongs to the UI thread that builds the activity. All dialog work
	 * and the audio restart from background threads passes through here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DISMISS_PROGRESS_DIALOG:
				// Dismisses whichever progress dialog was assigned last.
				mProgressDialog.dismiss();
				break;
			case DISMISS_AUDIO_LOADING_DIALOG:
				mProgressDialog.dismiss();
				break;
			case UPDATE_PROGRESS_DIALOG:
				mProgressDialog.setMessage(mProgressDialogMessage);
				break;
			// Each dialog is made anew, so mProgressDialog is the one shown and the error its own.
			case SHOW_PROGRESS_DIALOG:
				removeDialog(DIALOG_DOWNLOAD_RESOURCES);
				showDialog(DIALOG_DOWNLOAD_RESOURCES);
				break;
			case SHOW_AUDIO_LOADING_DIALOG:
				removeDialog(DIALOG_AUDIO_LOADING);
				showDialog(DIALOG_AUDIO_LOADING);
				break;
			case RESTART_AUDIO:
				// Posted by the fetch thread after a successful unzip. restartAudio then starts
				// its own loading thread.
				restartAudio();
				break;
			// The error dialog id is reused as a message code so background threads can raise the
			// dialog.
			case DIALOG_ERROR:
				removeDialog(DIALOG_ERROR);
				showDialog(DIALOG_ERROR);
				break;
			}
		}
	};
	
	/**
	 * Id of the song now loaded. onResume compares it with the stored id to decide whether to run
	 * the full check.
	 */
	long songId = 0L;
	protected PowerManager.WakeLock mWakeLock;

	private void releaseWakeLock() {
		// Releases only a lock that is held, then clears the field.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	private void fetchResources() {
		Thread resourceFetchRunnable = new Thread() {
			@Override
			public void run() {
				// A fresh lock is created on every fetch, overwriting the field.
				PowerManager pm = (PowerManager) getSystemService(Jam.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
				mWakeLock.acquire();

				handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

				Log.i(TAG, "Getting soundpack at " + SOUNDPACK_URL);
				URL file_url = null;

				ZipInputStream zis;
				try {
					file_url = new URL(SOUNDPACK_URL);
					// The content is cast to an InputStream and read as a zip. Each failure path
					// dismisses the progress dialog, sets the error text before posting
					// DIALOG_ERROR, releases the lock and returns. haveResources and the version
					// are left unchanged, so the next check tries again.
					zis = new ZipInputStream((InputStream) file_url.getContent());
				} catch (NullPointerException nulle) {
					Log.e(TAG, "NPE->io e.", nulle);
					handler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

					mErrorDialogTitle = getString(R.string.download_chords_error_title);
					mErrorDialogMessage = getString(R.string.download_chords_io_e);
					handler.sendEmptyMessage(DIALOG_ERROR);
					releaseWakeLock();
					return;
				} catch (MalformedURLException urle) {
					handler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
					mErrorDialogTitle = getString(R.string.download_chords_error_title);
					mErrorDialogMessage = getString(R.string.download_chords_url_e);
					handler.sendEmptyMessage(DIALOG_ERROR);

					Log.e(TAG, "urlexception.", urle);
					releaseWakeLock();
					return;
				} catch (IOException ioe) {
					handler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
					mErrorDialogTitle = getString(R.string.download_chords_error_title);
					mErrorDialogMessage = getString(R.string.download_chords_io_e);
					handler.sendEmptyMessage(DIALOG_ERROR);
					Log.e(TAG, "IO Exception before inputstream for zipfile obtained.", ioe);
					releaseWakeLock();
					return;
				}
				try {
					new File(FILEPATH).mkdirs();
					ZipEntry zipentry = zis.getNextEntry();
					// Entries are copied in 1024-byte chunks.
					byte[] buf = new byte[1024];

					// UNZIP
					while (zipentry != null) {							
						String filename = zipentry.getName();

						// send progress to the progress dialog
						mProgressDialogMessage = getString(R.string.unpacking, filename);
						// Each entry name is shown in the progress dialog through the handler.
						handler.sendEmptyMessage(UPDATE_PROGRESS_DIALOG);

						File newFile = new File(FILEPATH + filename);
						String directory = newFile.getParent();

						if (directory == null) {
							if (newFile.isDirectory()) break;
						}
						// skip entries that would end up outside the sound folder
						if (!newFile.getCanonicalPath().startsWith(new File(FILEPATH).getCanonicalPath() + File.separator)) {
							zis.closeEntry();
							zipentry = zis.getNextEntry();
							continue;
						}
						FileOutputStream fileoutputstream = new FileOutputStream(FILEPATH + filename);
						int n;
						try {
							// read returns -1 at the end of the current entry, which ends the
							// copy.
							while ((n = zis.read(buf, 0, 1024)) > -1) {
								fileoutputstream.write(buf, 0, n);
							};
						} finally {
							fileoutputstream.close(); 
						}
						zis.closeEntry();
						zipentry = zis.getNextEntry();
					}

					// Set only after every entry has been written.
					haveResources = true;

					//save in preferences that we have downloaded them and stored them on SD
					mSoundpackVersion = SOUNDPACK_VERSION;
					SharedPreferences settings = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("haveResources", true);
					// Storing the version makes later checks in onResume and checkAndLoadSong see
					// the pack as current and skip the download.
					editor.putInt(PREF_SOUNDPACK_VERSION, mSoundpackVersion);
					editor.commit();
				} 
				catch (IOException ex) {
					Log.e(TAG, "IOException in zipfile! Oh noes!", ex);
					try {
						// The stream is closed on the error path too; an error while closing is
						// ignored.
						zis.close();
					} catch (IOException closee) {
					}
					handler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
					mErrorDialogTitle = getString(R.string.download_chords_error_title);
					mErrorDialogMessage = getString(R.string.download_chords_io_or_sd_e);
					handler.sendEmptyMessage(DIALOG_ERROR);
					releaseWakeLock();
					return;
				}
				try {
					zis.close();
				} catch (IOException closee) {
					// oh well, we got what we needed.
					Log.e(TAG, "Error on closing zip file!", closee);
				}

				// all's well, dismiss prog dialog
				handler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

				// And, let's load official!
				handler.sendEmptyMessage(RESTART_AUDIO);
			}
		};
		// The thread is started and the method returns at once. All results reach the UI through
		// handler messages.
		resourceFetchRunnable.start();
	}
}
