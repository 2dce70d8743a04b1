/*
 * A custom View that draws a song's chords as horizontal bands: a background bitmap, divider lines
 * between the bands, and each chord name centered in its band. The height is split into
 * 2*numChords units of DY; name k sits at y=(2k+1)*DY and the divider after it at y=2(k+1)*DY.
 * changeChords loads a song, or a one-line placeholder when the song is null, and recomputes DY
 * and the divider lines; onSizeChanged repeats this with the real dimensions. setChordShift swaps
 * between the plain and the shifted name arrays without reloading anything.
 */
package com.veltarex.android.rockoutacousticpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public class SongView extends View {
	
	private Bitmap  mBackgroundImage;
	private Bitmap  mPickImage;
	private Paint   mLinePaint;
	private Paint   mPaint;
	private float   mX;

	private static final String TAG = "SongView";
	
	private static final int STRING_COLOR   = Color.argb(128,255,255,255);
	private static final int CHORD_OVERLAY  = Color.argb( 80,180, 25, 25);
	private static final int FRET_COLOR     = Color.argb(120, 22, 22, 22);

	private float pick_x = 0;
	private float pick_y = 0;
	
	private int numChords;
	/**
	 * Flat drawLines array holding x0, y0, x1, y1 for each of the numChords-1 dividers.
	 */
	private float[] linepoints;
	
	private String[] chordNames;
	private String[] unshiftedChordNames;
	private String[] shiftedChordNames;

	// interval between chords to draw next_chord_display
	private static final int INTERVAL = 10;
	
	// dimensions for this view
	private int DY = 30;
	/**
	 * These defaults are used until onSizeChanged supplies the real size, so the layout built in
	 * the constructor assumes 200 by 600.
	 */
	private int W  = 200;
	private int H  = 600;

	public SongView(Context c, Song song) {
		super(c);

		// load song chords and background info.
		changeChords(song);
		
		setFocusable(true);

		// set paint style for the chord name display.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(30);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setColor(Color.WHITE);

		// set paint style for fret line display.
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(FRET_COLOR);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(5);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void changeChords(Song song) {
		if (song != null) {
			numChords = song.numChords;
			unshiftedChordNames = song.chordNames;
			shiftedChordNames = song.shiftedChordNames;
			
			chordNames = unshiftedChordNames;
			// Integer division: H=600 with 3 chords gives DY=100.
			DY = (H / (numChords * 2));
			linepoints = calculateLinepoints();
			mBackgroundImage = BitmapFactory.decodeResource(getResources(), song.background);
		} else {
			numChords = 1;
			unshiftedChordNames = new String[]{"Please load a song."};
			shiftedChordNames = new String[]{"Please load a song."};
			DY = (H / (numChords * 2));
			linepoints = calculateLinepoints();
			mBackgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.acoustic);
		}
		
		// Loading a song always goes back to the unshifted names, whatever shift was set before.
		chordNames = unshiftedChordNames;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint linePainter = mLinePaint;
		Paint textPainter = mPaint;
		float x = mX;

		canvas.drawBitmap(mBackgroundImage, 0, 0, null);

		canvas.drawLines(linepoints, linePainter);
		
		textPainter.setTextAlign(Paint.Align.CENTER);
		for (int k = 0; k < numChords; k++) {
			// The y value is the text baseline; with DY=100 and 3 chords the names sit at 100, 300
			// and 500.
			canvas.drawText(chordNames[k], x, (k * 2 + 1) * DY,  textPainter);
		}
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		DY = h / (numChords * 2);
		H = h; 
		W = w;
		// mX is only set here, so before the first layout the names are drawn at x=0.
		mX = w * 0.5f; // remember the center of the screen
		linepoints = calculateLinepoints();
	}
	
	public float[] calculateLinepoints() {
		
		// One divider between each adjacent pair of bands; a single chord gives an empty array and
		// no lines.
		float[] linepoints = new float[4*(numChords-1)];
		
		for (int k = 0; k < numChords-1; k++) {
			linepoints[k * 4] = 0;
			// With DY=100 and 3 chords the dividers run across the full width at y=200 and y=400.
			linepoints[k * 4 + 1] = (k+1) * 2 * DY;
			linepoints[k * 4 + 2] = W;
			linepoints[k * 4 + 3] = (k+1) * 2 * DY;
		}
		return linepoints;
	}
	
	public void putPick(float x, float y) {
		pick_x = x;
		pick_y = y;
	}
	
	public void setChordShift(boolean shift) {
		if (shift) {
			chordNames = shiftedChordNames;
		} else {
			chordNames = unshiftedChordNames;
		}
		// postInvalidate may be called from a non-UI thread, unlike the invalidate call in
		// changeChords.
		postInvalidate();
	}
}
