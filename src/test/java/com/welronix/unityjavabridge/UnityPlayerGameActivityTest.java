/*
 * Robolectric tests for the bridge's game activity. The first test checks three things: a launch
 * or new intent carrying the test-loop action writes its scenario extra into the player
 * preferences, any other launch or intent removes that key, and the activity becomes
 * UnityPlayer.currentActivity. The second test checks that the activity reads whether other music
 * is playing from AudioManager when it starts and resumes, and not on each call.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerGameActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent testLoop(int scenario)
	{
		return new Intent("com.google.intent.action.TEST_LOOP").setClass(app, UnityPlayerGameActivity.class).putExtra("scenario", scenario);
	}

	private SharedPreferences playerPrefs()
	{
		// Mode 0 is MODE_PRIVATE, and for package com.example.app the file is
		// com.example.app.v2.playerprefs.
		return app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0);
	}

	@Test
	public void testLoopLaunchStoresScenarioAndOtherLaunchesRemoveIt()
	{
		ActivityController<UnityPlayerGameActivity> controller = Robolectric.buildActivity(UnityPlayerGameActivity.class, testLoop(7)).setup();
		assertSame(controller.get(), UnityPlayer.currentActivity);
		// The -1 default tells a missing key apart from a stored scenario.
		assertEquals(7, playerPrefs().getInt("CSFirebaseGameLoopTestScenario", -1));

		Intent plain = new Intent(app, UnityPlayerGameActivity.class);
		// newIntent reaches the same instance, which must adopt the new intent and drop the
		// scenario 7 stored at launch.
		controller.newIntent(plain);
		assertSame(plain, controller.get().getIntent());
		assertFalse(playerPrefs().contains("CSFirebaseGameLoopTestScenario"));

		controller.newIntent(testLoop(2));
		assertEquals(2, playerPrefs().getInt("CSFirebaseGameLoopTestScenario", -1));

		// A fresh plain launch must also clear the 2 left by the earlier instance, so removal is
		// not tied to new intents alone.
		Robolectric.buildActivity(UnityPlayerGameActivity.class, plain).setup();
		assertFalse(playerPrefs().contains("CSFirebaseGameLoopTestScenario"));
	}

	@Test
	public void otherMusicIsSampledOnStartAndResume()
	{
		shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
		ActivityController<UnityPlayerGameActivity> controller = Robolectric.buildActivity(UnityPlayerGameActivity.class).setup();
		assertTrue(controller.get().isOtherMusicActive());

		shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(false);
		// This stays true until pause and resume, because the value is a sample kept from the last
		// start or resume.
		assertTrue(controller.get().isOtherMusicActive());
		controller.pause().resume();
		assertFalse(controller.get().isOtherMusicActive());
	}
}
