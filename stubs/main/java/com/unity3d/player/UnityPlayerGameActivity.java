/*
 * Stand-in for the Unity engine's game activity, which no registry serves. Like the engine, it makes
 * itself UnityPlayer.currentActivity when it is created; it starts no player.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerGameActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
