/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which no registry serves. It holds
 * only what this project uses: the running activity, and UnitySendMessage, which here logs what the
 * game's scripts would receive (tag "Unity", as "gameObject.methodName: message").
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
