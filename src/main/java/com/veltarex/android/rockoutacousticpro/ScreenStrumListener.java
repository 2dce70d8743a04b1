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

public class ScreenStrumListener extends SoundPoolListener {

	/**
	 * Horizontal pixels the finger must travel from the last strum point before a strum is
	 * considered.
	 */
	private static final int STRUM_SENSITIVITY = 20; // technically deltaX

    @SuppressWarnings("unused")
    private static String TAG = "ScreenStrumListener";
    //: used for simple logging
    
					   
	private float prev_x = 0;		 //: Used for strumming
	private float start_y = 0;		 //: Used for strumming
	private long prev_time;
	private boolean chordShift = false;
	long curr_time;
	float new_x;
	float new_y;
	int height;
	float newdirection;
	

	/**
	 * Declare the relevant variables for this class and tell the parent class to constructor.
	 * @param c  The Context is required for the SoundPool to operate, and also for error displays.
	 * @param song  The Song object to be used by this View for chord and background definitions.
	 */
    public ScreenStrumListener(Context c, Song song)
    {	
    	super(c, song);
        
        prev_time = SystemClock.uptimeMillis();
    }
    
    public boolean onTouch(View v, MotionEvent event) {
    	
        int action = event.getAction(); 
        
        if(action == MotionEvent.ACTION_MOVE)
        {			
			curr_time = SystemClock.uptimeMillis();
			new_x = event.getX();
			new_y = event.getY();
			
			newdirection = prev_x - new_x;
			
			
			// Smaller movements only move the drawn pick and leave prev_x as it is, so slow drags
			// add up until they pass the threshold.
			if(newdirection < STRUM_SENSITIVITY && newdirection > -STRUM_SENSITIVITY)
			{				
				((SongView) v).putPick(new_x, new_y);
			}
			else
			{
				prev_x = new_x;
				
				// A strum sounds only on the first movement or when the direction reverses.
				if((direction==0 || ((newdirection < 0) != (direction < 0))) && newdirection != 0) {
					
					int newsound;
					
					height = v.getHeight();
	
					direction = newdirection;
					prev_time = curr_time;
	
					// Leftward movement plays the up strum and rightward the down strum.
					if(newdirection > 0)
					{ 
						// The chord row comes from where the touch started, not from the current
						// y, so sliding vertically mid-strum keeps the same chord. Example:
						// start_y 100, 6 chords, height 480 gives 600/480 = 1.
						newsound = chordShift ? SHIFTED_CHORDS_UP[(int)start_y*numChords/height] : CHORDS_UP[(int)start_y*numChords/height];
						
					}
					else
					{
						newsound = chordShift ? SHIFTED_CHORDS_DOWN[(int)start_y*numChords/height] : CHORDS_DOWN[(int)start_y*numChords/height];
					}
	
					playSilenceAndClean(newsound);
				}
				else
					((SongView) v).putPick(new_x, new_y);
			}
        }
		else if(action == MotionEvent.ACTION_UP){
			// Clearing direction makes the first large movement of the next touch always sound.
			direction = 0;
			prev_x = 0;
			start_y = 0;
			
			((SongView) v).putPick(0, 0);
		}
		else if(action == MotionEvent.ACTION_DOWN){
			// The start point anchors both the strum distance and the chord row for the whole
			// gesture.
			direction = 0;
			prev_x = event.getX();
			start_y = event.getY();
			((SongView) v).putPick(prev_x,start_y);
		}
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
	    	// Same 150 ms guard as the right key; here the d-pad only plays mutes, because chords
	    	// come from swipes.
	    	if(action == KeyEvent.ACTION_DOWN && dpadPrevLeftTime+DPAD_MIN_INTERVAL < SystemClock.uptimeMillis()) {
	    		playSilenceAndClean(SOUND_MUTED_UP); // up-strum mute
	    		dpadPrevLeftTime = SystemClock.uptimeMillis();
	    	}
	        
	        handled = true;
	        break;
	        
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	    	if(action == KeyEvent.ACTION_DOWN && dpadPrevRightTime+DPAD_MIN_INTERVAL < SystemClock.uptimeMillis()) {
	    		playSilenceAndClean(SOUND_MUTED_DOWN); // down-strum mute
	    		dpadPrevRightTime = SystemClock.uptimeMillis();
	    	}
	        
	        handled = true;
	        break;
	        
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, event.getAction() == KeyEvent.ACTION_DOWN ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	        handled = true;
	        break;
	        
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, event.getAction() == KeyEvent.ACTION_DOWN ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	        handled = true;
	        break;
	        
	    // Toggled on press only, so releasing the key does not undo it.
	    case KeyEvent.KEYCODE_DPAD_CENTER:
	    	if(action == KeyEvent.ACTION_DOWN) {
	    		chordShift = !chordShift;
	    		((SongView) v).setChordShift(chordShift);
	    	}
			handled = true;
			break;
		}
		return handled;
	}

}
