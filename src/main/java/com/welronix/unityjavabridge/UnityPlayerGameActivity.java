/*
 * Extends the Unity game activity to record whether another app is playing music at start and
 * resume, and to mirror a test-loop launch into the player's shared preferences. Each launching or
 * new intent is checked. A TEST_LOOP action stores its scenario number, and any other intent
 * removes a stored value, so a later normal launch does not keep the old scenario.
 */
package com.welronix.unityjavabridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

/*
 * Provides isOtherMusicActive and caches the game loop test scenario
 * from the launching intent.
 */
public class UnityPlayerGameActivity extends com.unity3d.player.UnityPlayerGameActivity
{

	private static final String GameLoopTestScenarioKey = "CSFirebaseGameLoopTestScenario";

	private static final String TestLoopAction = "com.google.intent.action.TEST_LOOP";

	private boolean otherMusicActive;

	public boolean isOtherMusicActive()
	{
		return otherMusicActive;
	}

	private void checkAudio()
	{
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		if (am != null)
		{
			otherMusicActive = am.isMusicActive();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate, so the preference is already committed when the base
		// activity is created.
		cacheScenarioFromIntent(getIntent());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);
		// setIntent makes getIntent return the newest intent, which
		// LocalNotification.popDeliveredNotification reads to find a tapped notification.
		setIntent(newIntent);
		cacheScenarioFromIntent(newIntent);
	}

	@Override
	public void onStart()
	{
		checkAudio();
		super.onStart();
	}

	@Override
	public void onResume()
	{
		checkAudio();
		super.onResume();
	}

	private void cacheScenarioFromIntent(Intent intent)
	{
		SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		final String action = intent == null ? null : intent.getAction();
		if (TestLoopAction.equals(action))
		{
			// A missing "scenario" extra is stored as 0.
			int scenario = intent.getIntExtra("scenario", 0);
			Log.d("Game Loop Test", "Running game loop test with scenario " + scenario);
			// commit writes synchronously, so the value is on disk before this method returns.
			prefs.edit().putInt(GameLoopTestScenarioKey, scenario).commit();
		}
		else if (prefs.contains(GameLoopTestScenarioKey))
		{
			Log.d("Game Loop Test", "Removing game loop test scenario");
			prefs.edit().remove(GameLoopTestScenarioKey).commit();
		}
	}
}
