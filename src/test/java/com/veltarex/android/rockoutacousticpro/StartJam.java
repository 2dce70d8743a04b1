/*
 * Resolves the app's launcher activity, builds Jam under Robolectric with an intent naming it, and
 * after awaitListener returns prints the song, its drawn chord texts, the listener's class and how
 * many files sit under Jam.FILEPATH.
 */
package com.veltarex.android.rockoutacousticpro;

import static com.veltarex.android.rockoutacousticpro.JamTestSupport.*;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/**
 * The README's start command: from a clean card, with the stand-in song and sample-pack server of
 * stubs/ answering the app's URLs, launches the app's launcher activity under Robolectric, as
 * Android would from the home screen, and prints what it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJam {

	@Test
	public void start() throws Exception {
		clearCard();
		// Port 0 lets StandInServer take a free port; useAsProxy runs before the activity is built
		// so that plain HTTP honouring the JVM proxy properties reaches it from the first request.
		StandInServer server = new StandInServer(new File("stubs"), 0).useAsProxy();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		// get(0) throws if the package declares no launcher activity.
		String name = found.get(0).activityInfo.name;
		launch.setClassName(RuntimeEnvironment.getApplication(), name);
		Jam jam = Robolectric.buildActivity(Jam.class, launch).setup().get();
		System.out.println("Started " + name);
		awaitListener(jam);
		assertNotNull(jam.song);
		System.out.println("Song: " + jam.song.name + " by " + jam.song.artist);
		System.out.println("Chords shown: " + drawnTexts(songView(jam)));
		System.out.println("Playing through: " + listener(jam).getClass().getSimpleName());
		System.out.println("Samples on the card: " + new File(Jam.FILEPATH).list().length);
		server.stop();
	}
}
