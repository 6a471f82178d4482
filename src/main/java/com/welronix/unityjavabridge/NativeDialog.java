/*
 * Shows a modal Android alert dialog on the UI thread and reports the chosen button to the named
 * callback as a JSON object with a "button" field. With no button names there is a single OK
 * button. One to three names become positive, negative and neutral buttons with indices 0, 1 and
 * 2. Four or more become a tappable list, which replaces the message. If building or showing the
 * dialog throws, the callback receives -1.
 */
package com.welronix.unityjavabridge;

import android.app.AlertDialog;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeDialog
{
	private static final String TAG = "NativeDialog";

	public static void show(String title, String message, String[] buttonNames, String callbackName)
	{
		final String[] buttonTitles = (buttonNames == null || buttonNames.length == 0) ? new String[] { "OK" }
				: buttonNames;
		UnityPlayer.currentActivity.runOnUiThread(() -> {
			try
			{
				// The dialog cannot be cancelled, so it closes only through a button press, which
				// always sends a callback.
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title)
						.setCancelable(false);
				if (buttonTitles.length > 3)
				{
					builder.setItems(buttonTitles, (dialog, button) -> deliverCallback(callbackName, button));
				}
				else
				{
					builder.setMessage(message);
					builder.setPositiveButton(buttonTitles[0], (dialog, which) -> deliverCallback(callbackName, 0));
					if (buttonTitles.length > 1)
					{
						builder.setNegativeButton(buttonTitles[1], (dialog, which) -> deliverCallback(callbackName, 1));
					}
					if (buttonTitles.length > 2)
					{
						builder.setNeutralButton(buttonTitles[2], (dialog, which) -> deliverCallback(callbackName, 2));
					}
				}
				builder.create().show();
			}
			catch (Exception e)
			{
				Log.e(TAG, "Unable to show dialog");
				e.printStackTrace();
				deliverCallback(callbackName, -1);
			}
		});
	}

	private static void deliverCallback(String callbackName, int whichButton)
	{
		JSONObject response = new JSONObject();
		try
		{
			response.put("button", whichButton);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		AragogCallback callback = new AragogCallback(callbackName);
		callback.sendCallback(response);
	}
}
