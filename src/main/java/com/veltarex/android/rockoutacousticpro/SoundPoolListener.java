/*
 * An abstract base for touch and key listeners that play a song's chord samples through one
 * SoundPool; subclasses supply the listener callbacks and call playSilenceAndClean with a sound
 * index. The constructor loads four samples per chord plus two muted strums, then applies the
 * saved tremolo settings. playSilenceAndClean limits how many sounds are counted as playing, plays
 * the new one through playSound, which chooses its volume, and silences the previous stream. When
 * tremolo is enabled, a TremoloMonitor thread switches the current stream between full and reduced
 * volume, sharing curr_pool_sound and the volume fields with the thread that plays the sounds.
 */
package com.veltarex.android.rockoutacousticpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public abstract class SoundPoolListener implements View.OnTouchListener, View.OnKeyListener {
	protected String TAG;
	
	/**
	 * Indices into poolMappings for chords 0 to 5: chord i has its up sample at 4i, down at 4i+1,
	 * shifted up at 4i+2 and shifted down at 4i+3.
	 */
	protected static final int[] CHORDS_UP = new int[]{0, 4, 8, 12, 16, 20};
	protected static final int[] CHORDS_DOWN = new int[]{1, 5, 9, 13, 17, 21};
	protected static final int[] SHIFTED_CHORDS_UP = new int[]{2, 6, 10, 14, 18, 22};
	protected static final int[] SHIFTED_CHORDS_DOWN = new int[]{3, 7, 11, 15, 19, 23};

	protected static final String[] MUTED_FILES = new String[]{
		"/sdcard/rockoutpro/acoustic/muted_up",
		"/sdcard/rockoutpro/acoustic/muted_down"};
	
	protected static final int CURRENT_SOUND_PRIORITY = 5;
	protected static final int FINISHED_SOUND_PRIORITY = 2;
	protected static final int SOUNDPOOL_LOAD_PRIORITY = 2;
	protected static final int SOUND_POOL_SIZE = 30;
	/**
	 * Negative indices select the muted strums: playSound maps -1 to mutedPoolMappings[1]
	 * (muted_down) and -2 to mutedPoolMappings[0] (muted_up).
	 */
	protected static final int SOUND_MUTED_DOWN = -1;
	protected static final int SOUND_MUTED_UP = -2;
	/**
	 * Milliseconds a chord sound is counted in nowPlaying; muted strums count for 1000.
	 */
	protected static final int MAX_SAMPLE_LENGTH = 4500;
	protected static final long MUTED_SAMPLE_LENGTH = 1000L;
	
	protected static final long DPAD_MIN_INTERVAL = 150L;
	
	private int[] poolMappings;
	private int[] mutedPoolMappings;
	
	protected long dpadPrevLeftTime = 0L;
	protected long dpadPrevRightTime = 0L;
	
	protected Context context;
	private SoundPool soundPool;
	private AudioManager mAudioManager;
	/**
	 * Holds the expected end time of each sound in uptime milliseconds, not stream ids; its size
	 * is the number of sounds counted as playing.
	 */
	private ArrayList<Long> nowPlaying = new ArrayList<Long>();
	
	private int prev_pool_sound;
	
	private float streamVolume = 0f;
	
	float tremoloDeepVolume;
	/**
	 * The level the tremolo thread applied last; it starts at 0, which is never equal to a nonzero
	 * streamVolume.
	 */
	float tremoloVolume = 0f;
	private int tremoloRate;
	private int tremoloDepth;
	private boolean tremoloEnabled;
	private int curr_stroke = 0;
	
	protected int numChords;
	protected float direction = 0f;

	private int curr_pool_sound = 0;
	
	public SoundPoolListener(Context context, Song song) {
		this.context = context;
		soundPool = new SoundPool(SOUND_POOL_SIZE, AudioManager.STREAM_MUSIC, 100);
		
		numChords = song.numChords;
		
		poolMappings = new int[numChords * 4];
		mutedPoolMappings = new int[2];
		
		for (int i = 0; i < numChords; i++) {
			// Each load returns a sample id, and poolMappings stores it at the slot described by
			// CHORDS_UP and the related arrays.
			poolMappings[i * 4] = soundPool.load(song.chordsUp[i], SOUNDPOOL_LOAD_PRIORITY);
			poolMappings[i * 4 + 1] = soundPool.load(song.chordsDown[i], SOUNDPOOL_LOAD_PRIORITY);
			
			// check to see if shifted sounds are provided, otherwise link them.
			if (song.chordsDown[i].equals(song.shiftedChordsDown[i])) {
				poolMappings[i*4 + 2] = poolMappings[i*4];
				poolMappings[i*4 + 3] = poolMappings[i*4 + 1];
			} else {
				poolMappings[i*4 + 2] = soundPool.load(song.shiftedChordsUp[i], 1);
				poolMappings[i*4 + 3] = soundPool.load(song.shiftedChordsDown[i], 1);
			}
		}
		
		for (int i = 0; i < 2; i++) {
			mutedPoolMappings[i] = soundPool.load(MUTED_FILES[i], SOUNDPOOL_LOAD_PRIORITY);
		}
		
		curr_stroke = 0;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// mAudioManager must be set before this call, because doTremolo reads it through
		// scaleVolume.
		doTremolo();
	}
	
	private float scaleVolume() {
		// Getting the user sound settings
		float actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Returns a fraction from 0 to 1; for example, a stream volume of 7 out of 15 gives about
		// 0.467.
		return actualVolume / maxVolume;
	}
	
	protected void playSilenceAndClean(int sndid) {
		long sampleLength;
		curr_stroke = sndid;
		
		if (sndid < 0) {
			sampleLength = MUTED_SAMPLE_LENGTH;
		} else {
			sampleLength = MAX_SAMPLE_LENGTH;
		}
		
		cleanPool();
		// At capacity the new sound is dropped and only a warning is logged.
		if (nowPlaying.size() < SOUND_POOL_SIZE) {
			prev_pool_sound = curr_pool_sound;
			curr_pool_sound = playSound(sndid);
			// For example, uptime 10000 plus 4500 gives 14500, and cleanPool drops that entry once
			// uptime reaches it.
			nowPlaying.add(SystemClock.uptimeMillis() + sampleLength);
			// SoundPool.play returns 0 on failure, and stopPrev ignores a zero id.
			if (prev_pool_sound != curr_pool_sound)
				stopPrev();
		} else {
			Log.w(TAG, "Too many sounds playing in soundpool! Wait up!");
		}
	}
	
	/**
	 * Wrapper method that calls soundpool.play and will perform tremolo effects
	 * when tremolo is enabled.  Instances of non-tremolo soundpool.play calls
	 * should now be routed to this function.
	 * @param sound The index of the sound sample to play.
	 * @return The soundpool id returned by soundpool.play();
	 */
	public int playSound(int sound) {
		// data structure for songs is linear, four sounds per chord.
		int sndid;
		int soundToPlay;
		if (sound >= 0) {
			soundToPlay = poolMappings[sound];
		} else {
			// sound + 2 maps -1 to 1 and -2 to 0.
			soundToPlay = mutedPoolMappings[sound + 2];
		}
		
		// With tremolo enabled, a new stream starts at the reduced level unless the tremolo thread
		// last set full volume; this includes the time before its first tick.
		if (tremoloEnabled && tremoloVolume != streamVolume) {
			sndid = soundPool.play(soundToPlay, tremoloDeepVolume, tremoloDeepVolume,
					CURRENT_SOUND_PRIORITY, 0, 1f);
			// This is recomputed from streamVolume before the refresh below, so a change in system
			// volume reaches the reduced level one call later; for example, 0.8 at depth 50 gives
			// 0.4.
			tremoloDeepVolume = streamVolume * ((100f - tremoloDepth) / 100f);
		} else {
			sndid = soundPool.play(soundToPlay, streamVolume, streamVolume,
					CURRENT_SOUND_PRIORITY, 0, 1f);
		}
		streamVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
						/ (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return sndid;
	}
	
	private void cleanPool() {
		long now = SystemClock.uptimeMillis();
		// The loop iterates a copy because removing from the list being iterated would throw
		// ConcurrentModificationException; remove(time) takes a Long, so it removes the first
		// equal value rather than treating it as an index.
		ArrayList<Long> npCopy = (ArrayList<Long>) nowPlaying.clone();
		for (Long time : npCopy) {
			if (time <= now)
				nowPlaying.remove(time);
		}
	}
	
	private void stopPrev() {
		if(prev_pool_sound>0) {
			// The previous stream is muted rather than stopped, so it runs on silently until its
			// sample ends.
			soundPool.setVolume(prev_pool_sound, 0.0f, 0.0f);
		}
	}
	
	public void pause() {
		if (mTremoloMonitor != null) {
			mTremoloMonitor.done();
			mTremoloMonitor = null;
		}
	}
	
	public void resume() {
		// Re-reads the preferences, recomputes the volumes and restarts the tremolo thread if
		// tremolo is enabled.
		doTremolo();
	}
	
	public void stop() {
		// After this, playSound would throw NullPointerException; the tremolo thread's catch
		// handles a tick that runs before done() takes effect.
		soundPool.release();
		soundPool = null;
		if (mTremoloMonitor != null) {
			mTremoloMonitor.done();
			mTremoloMonitor = null;
		}
	}
	
	/**
	 * Reads tremolo settings from preferences and makes necessary changes.
	 */
	public void doTremolo() {
		SharedPreferences prefs = context.getSharedPreferences("Jam", Context.MODE_PRIVATE);

		// boolean tremolo
		tremoloEnabled = prefs.getBoolean("tremoloEnabled", false);

		// integer tremolo
		tremoloRate = prefs.getInt("tremoloRate", 50);
		tremoloDepth = prefs.getInt("tremoloDepth", 50);
		
		streamVolume = scaleVolume();
		// Depth is a percentage cut: with depth 50 a volume of 0.8 drops to 0.4, and with depth
		// 100 it drops to silence.
		tremoloDeepVolume = streamVolume * ((100f - tremoloDepth) / 100f);
		if (tremoloEnabled) {
			// Any running monitor is ended first, so only one thread at a time toggles the volume.
			if (mTremoloMonitor != null) {
				mTremoloMonitor.done();
				mTremoloMonitor = null;
			}
			mTremoloMonitor = new TremoloMonitor();
			mTremoloMonitor.setPriority(Thread.NORM_PRIORITY);
			mTremoloMonitor.start();
		} else if (mTremoloMonitor != null) {
			mTremoloMonitor.done();
			mTremoloMonitor = null;
		}
	}
	
	private TremoloMonitor mTremoloMonitor;
	
	/**
	 * Worker thread that adjusts stream volumes to emulate tremolo.
	 * Doesn't change playback speed of samples. Adjustable tremolo
	 * intensity and STREAM_MUSIC relative volume.
	 */
	private class TremoloMonitor extends Thread {
		/**
		 * volatile so that a done() call from another thread is seen by the loop.
		 */
		private volatile boolean threadDone = false;

		public void done() {
			threadDone = true;
		}
		
		public void run() {
			do {
				try {
					// Each sleep of tremoloRate milliseconds is half a cycle, so a rate of 50
					// gives a full-and-reduced cycle every 100 ms.
					Thread.sleep(tremoloRate);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// curr_pool_sound stays 0 until a play succeeds, so nothing is adjusted before
				// then.
				if (curr_pool_sound > 0) {
					try {
						soundPool.setVolume(curr_pool_sound, tremoloVolume, tremoloVolume);
					} catch (NullPointerException npe) {
						if (!threadDone) {
							npe.printStackTrace();
						}
						break;
					}
					// Alternates the level; starting from 0, the first switch goes to
					// streamVolume.
					tremoloVolume = (tremoloVolume == streamVolume) ?
							tremoloDeepVolume : streamVolume;
				}
			} while (!threadDone);
		}
	}
}
