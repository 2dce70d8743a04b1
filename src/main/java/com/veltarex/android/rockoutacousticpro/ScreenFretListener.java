package com.veltarex.android.rockoutacousticpro;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class plays chords whose samples are up/down strums when the screen is pressed or dpads are
 * pushed.  The samples are loaded into a single SoundPool.
 */

public class ScreenFretListener extends SoundPoolListener {

    /**
     * How recent a d-pad mute must be, in milliseconds, for a new touch to replace it with the
     * fretted chord.
     */
    private static final long MUTE_TRANSITION_SENSITIVITY = 30; // Milliseconds

    @SuppressWarnings("unused")
    private static String TAG = "ScreenFretListener";
    //: used for simple logging
    
					   
	private float prev_x = 0;		 //: Used for strumming
	private float start_y = 0;		 //: Used for strumming
	private boolean chordShift = false;
	long curr_time;
	float new_x;
	float new_y;
	int height;
	
	int fretted_chord = -1; // -1 is no chord
	
	private int lastMute = -1;	// Keep track of the previous mute played.
	

	/**
	 * Declare the relevant variables for this class and tell the parent class to constructor.
	 * @param c  The Context is required for the SoundPool to operate, and also for error displays.
	 * @param song  The Song object to be used by this View for chord and background definitions.
	 */
    public ScreenFretListener(Context c, Song song)
    {	
        super(c, song);
        
    }
    
    /**
     * The touch sets which chord row is fretted, and the d-pad strums it; a touch by itself plays
     * nothing unless it follows a mute within the window above.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	
    	int action = event.getAction();
    	int prev_fretted = fretted_chord;
    	
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE )
		{			
			curr_time = SystemClock.uptimeMillis();
			new_y = event.getY();
			height = v.getHeight();
			
			// The cast applies to new_y before the multiply, so the row is whole-number division,
			// e.g. y 250, 6 chords, height 480 gives 1500/480 = 3. A finger dragged to or past the
			// bottom edge keeps the last row.
			fretted_chord = Math.min(numChords - 1, (int)new_y*numChords/height);
			
			// Only the first contact after a lift can replace a mute; later moves just change the
			// fretted row.
			if(prev_fretted == -1)
			{
				// A down-strum mute played within 30 ms before the finger landed is replayed as
				// the chord's down strum, so a slightly early key press still sounds the chord.
				if(lastMute == SOUND_MUTED_DOWN && (dpadPrevRightTime + MUTE_TRANSITION_SENSITIVITY) > curr_time)
					playSilenceAndClean(chordShift ? SHIFTED_CHORDS_DOWN[fretted_chord] : CHORDS_DOWN[fretted_chord]);
				else if ((dpadPrevLeftTime + MUTE_TRANSITION_SENSITIVITY) > curr_time)
					playSilenceAndClean(chordShift ? SHIFTED_CHORDS_UP[fretted_chord] : CHORDS_UP[fretted_chord]);
			}
		}
		else if(action == MotionEvent.ACTION_UP){
			
			// With no fret held, the d-pad plays mutes instead of chords.
			fretted_chord = -1;
		}
    	// Consuming every event keeps the following MOVE and UP events coming to this listener.
    	return true;
    }
    
	//: Handle the dpad key presses.
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		boolean handled = false;
		AudioManager mAudioManager;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int action = event.getAction();
		
	    switch(keyCode)
	    {
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	    	// Key-downs within 150 ms of the last accepted one on the same key are ignored, so key
	    	// repeat does not retrigger the strum.
	    	if(action == KeyEvent.ACTION_DOWN && dpadPrevLeftTime+DPAD_MIN_INTERVAL < SystemClock.uptimeMillis()) {
	    		
	    		if(fretted_chord > -1)
	    			playSilenceAndClean(chordShift ? SHIFTED_CHORDS_UP[fretted_chord] : CHORDS_UP[fretted_chord]);
	    		else
					{
	    			playSilenceAndClean(SOUND_MUTED_UP); // up-strum mute
	    			lastMute = SOUND_MUTED_UP;
					}
	    		
	    		dpadPrevLeftTime = SystemClock.uptimeMillis();
	    	}
	        
	        handled = true;
	        break;
	        
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	    	if(action == KeyEvent.ACTION_DOWN && dpadPrevRightTime+DPAD_MIN_INTERVAL < SystemClock.uptimeMillis()) {	    		
	    		if(fretted_chord > -1)
	    			playSilenceAndClean(chordShift ? SHIFTED_CHORDS_DOWN[fretted_chord] : CHORDS_DOWN[fretted_chord]);
	    		else
					{
	    			playSilenceAndClean(SOUND_MUTED_DOWN); // down-strum mute
	    			lastMute = SOUND_MUTED_DOWN;
					}
	    		
	    		dpadPrevRightTime = SystemClock.uptimeMillis();
	    	}
	        
	        handled = true;
	        break;
	        
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	// On key-up the volume is left as it is, so only the press changes the volume.
	    	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, event.getAction() == KeyEvent.ACTION_DOWN ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	        handled = true;
	        break;
	        
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, event.getAction() == KeyEvent.ACTION_DOWN ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	        handled = true;
	        break;
	        
	    case KeyEvent.KEYCODE_DPAD_CENTER:
	    	if(action == KeyEvent.ACTION_DOWN) {
	    		// Toggled on press only, so releasing the key does not flip the shift back.
	    		chordShift = !chordShift;
	    		((SongView) v).setChordShift(chordShift);
	    	}
			handled = true;
			break;
		}
		return handled;
	}
}
