/*
 * Bridges Java results to the Unity game: sendCallback delivers a JSON object, as its string form,
 * to one method on one game object, and encodeJson builds that JSON object from a Dictionary
 * first.
 */
package com.welronix.unityjavabridge;

import android.util.Log;

import com.welronix.unityjavabridge.util.Dictionary;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON response to the game's "AragogCallback" object, with the callback name as the method
 * that receives it.
 */
public class AragogCallback
{
	private static final String GAME_OBJECT = "AragogCallback";

	private final String callbackName;

	public AragogCallback(String callbackName)
	{
		this.callbackName = callbackName;
	}

	public void sendCallback(JSONObject response)
	{
		UnityPlayer.UnitySendMessage(GAME_OBJECT, callbackName, response.toString());
	}

	public static JSONObject encodeJson(Dictionary d)
	{
		JSONObject result = new JSONObject();
		for (Map.Entry<String, Object> entry : d.entrySet())
		{
			try
			{
				result.put(entry.getKey(), entry.getValue());
			}
			catch (JSONException e)
			{
				// An entry that JSONObject refuses is logged and skipped, so one bad value never
				// loses the rest of the response.
				Log.e("AragogCallback", "Unable to encode " + entry.getKey(), e);
			}
		}
		return result;
	}
}
