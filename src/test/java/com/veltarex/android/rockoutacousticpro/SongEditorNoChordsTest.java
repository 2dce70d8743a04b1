package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.clearCard;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: SongEditor reads the chord folder once, when its class loads. */
@RunWith(RobolectricTestRunner.class)
public class SongEditorNoChordsTest {
	private static final int MENU_NEW_SONG = 105;

	@Test
	public void editorWithoutAChordFolderFinishesWithResultError() {
		clearCard();
		new File(Jam.FILEPATH).delete();

		SongListView list = Robolectric.buildActivity(SongListView.class).setup().get();
		shadowOf(list).clickMenuItem(MENU_NEW_SONG);
		Intent add = shadowOf(list).getNextStartedActivity();
		SongEditor editor = Robolectric.buildActivity(SongEditor.class, add).setup().get();
		assertTrue(editor.isFinishing());
		assertEquals(SongEditor.RESULT_ERROR, shadowOf(editor).getResultCode());

		shadowOf(list).receiveResult(add, SongEditor.RESULT_ERROR, null);
		assertTrue(list.isFinishing());
		assertEquals(SongEditor.RESULT_ERROR, shadowOf(list).getResultCode());
	}
}
