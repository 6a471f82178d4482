/*
 * Shows NativeDialog alerts and taps them through Robolectric's AlertDialog shadow. Each test
 * checks the button index sent back to the game through AragogCallback, which the test environment
 * logs under the tag Unity as object.method: JSON.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogTest
{
	@Before
	public void startGame()
	{
		Robolectric.buildActivity(UnityPlayerGameActivity.class).setup();
	}

	private static String lastUnityMessage()
	{
		// Pending main-looper work runs first, so any posted callback has reached the log.
		shadowOf(Looper.getMainLooper()).idle();
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void aTapReachesTheGameWithTheButtonIndex()
	{
		NativeDialog.show("Pit stop", "Refuel now?", new String[] { "Yes", "No", "Later" }, "OnPitStop");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Refuel now?", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// With three buttons the first is positive, the second negative and the third neutral, so
		// tapping negative reports index 1.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("AragogCallback.OnPitStop: {\"button\":1}", lastUnityMessage());
	}

	@Test
	public void noButtonsGiveOneOkAndMoreThanThreeGiveAList()
	{
		NativeDialog.show("Notice", "Saved", null, "OnNotice");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null button array still gives one OK button, reported as index 0.
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("AragogCallback.OnNotice: {\"button\":0}", lastUnityMessage());

		// Four buttons exceed the three dialog button slots, so they become list items, the
		// message is dropped, and the item position is the index.
		NativeDialog.show("Pick a car", "ignored", new String[] { "A", "B", "C", "D" }, "OnPick");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, shadowOf(dialog).getItems().length);
		assertEquals("", shadowOf(dialog).getMessage().toString());
		shadowOf(dialog).clickOnItem(3);
		assertEquals("AragogCallback.OnPick: {\"button\":3}", lastUnityMessage());
	}
}
