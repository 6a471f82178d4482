/*
 * Walks one host through every bridge feature in a single Robolectric test: it fakes the device
 * side first, then calls each entry point as the game would and prints each answer to stdout.
 * ShadowLog is streamed to stdout too, so the Unity callback sent by the dialog tap shows up among
 * the printed lines.
 */
package com.welronix.unityjavabridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start: plays the host's part, Android's and the game's, once through each job, and prints
 * what comes back. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemoryActivityManager.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		// Sends Android log output, including the Unity message log, to stdout alongside print.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();

		// 1. What the device reports: the signing certificate, the PID, the memory figures.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
				new Signature[] { new Signature("308201a2a0030201020204") };
		ShadowProcess.setPid(4242);
		ActivityManager.MemoryInfo systemMemory = new ActivityManager.MemoryInfo();
		// 4096 MB total, 1536 MB available and a 256 MB threshold.
		systemMemory.totalMem = 4L << 30;
		systemMemory.availMem = 1536L << 20;
		systemMemory.threshold = 256L << 20;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(systemMemory);
		// In KB: Java 40, native 30, code 20, stack 1 and graphics 15 MB, plus other 5 and system
		// 10, so snapshots show 15 MB of other and a 121 MB total.
		ShadowProcessMemoryActivityManager.setProcessMemory(40960, 30720, 20480, 1024, 15360, 5120, 10240);

		// 2. Android launches the game for a game-loop test.
		Intent launch = new Intent("com.google.intent.action.TEST_LOOP").setClass(app, UnityPlayerGameActivity.class)
				.putExtra("scenario", 3);
		// Launched with the game-loop test action and scenario 3; the print reads the player prefs
		// key where the scenario is expected to be stored, or -1 if it is absent.
		ActivityController<UnityPlayerGameActivity> controller = Robolectric.buildActivity(UnityPlayerGameActivity.class, launch).setup();
		UnityPlayerGameActivity activity = controller.get();
		print("stored scenario", app.getSharedPreferences(pkg + ".v2.playerprefs", 0).getInt("CSFirebaseGameLoopTestScenario", -1));

		// 3. The game schedules a daily notification; Android fires its alarm.
		LocalNotification.scheduleNotification("{\"fireDate\":" + (System.currentTimeMillis() + 60000)
				+ ",\"repeatInterval\":16,\"title\":\"Race day\",\"body\":\"Your car is tuned\",\"badge\":1}");
		// Pending is a JSON array whose fireDate is in epoch milliseconds.
		print("pending", LocalNotification.getPendingNotifications());
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Firing the alarm posts the notification and, with a daily repeat, moves the pending
		// fireDate on one day.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		print("posted", posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT)
				+ " on channel " + app.getSystemService(NotificationManager.class).getNotificationChannel(posted.getChannelId()).getName());
		print("pending after the alarm", LocalNotification.getPendingNotifications());

		// 4. The player taps it.
		controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
		// The tap intent delivered above makes the notification poppable once, so this prints its
		// JSON.
		print("popDeliveredNotification", LocalNotification.popDeliveredNotification());

		// 5. One shown now and kept as delivered.
		LocalNotification.presentNow("{\"fireDate\":" + System.currentTimeMillis()
				+ ",\"title\":\"Best lap\",\"body\":\"New record\",\"channel\":\"Records\",\"saveAsDelivered\":true}");
		print("delivered", LocalNotification.getDeliveredNotifications());

		// 6. A dialog with three buttons; the player taps the second.
		NativeDialog.show("Pit stop", "Refuel now?", new String[] { "Yes", "No", "Later" }, "OnPitStop");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Negative is the second button, so the game receives button index 1 on OnPitStop.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// 7. The signing id.
		print("getSigID", DeviceUIDHelper.getSigID());

		// 8. One perf session of two samples.
		long start = System.currentTimeMillis();
		GameLoopPerfHarness.beginSession(3, "1.0.0", start);
		// Unity byte counts are 100 MiB allocated, 128 MiB reserved and 50 MiB managed; the second
		// sample adds 1 MiB to allocated and managed.
		GameLoopPerfHarness.captureSample(activity, start + 1000, 59.9f, 18.5f, 104857600L, 134217728L, 52428800L);
		GameLoopPerfHarness.captureSample(activity, start + 2000, 58.2f, 21.25f, 105906176L, 134217728L, 53477376L);
		print("perf report", GameLoopPerfHarness.finishSession(start + 2500));

		// 9. Both memory snapshots.
		GetMemoryStats stats = new GetMemoryStats();
		print("memory snapshot", stats.GetMemorySnapshotJson(activity));
		print("light memory snapshot", stats.GetLightMemorySnapshotJson(activity));

		// 10. The store's install referrer broadcast.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(pkg)
				.putExtra("referrer", "utm_source=example"));
		shadowOf(Looper.getMainLooper()).idle();
		// The second call returns null, since the referrer can be taken only once.
		print("consumeAndReturnReferrer", InstallSourceBroadcastReceiver.consumeAndReturnReferrer());
		print("consumeAndReturnReferrer again", InstallSourceBroadcastReceiver.consumeAndReturnReferrer());
	}

	/**
	 * Prefixes each answer with >> and its label, so it stands apart from the log lines.
	 */
	private static void print(String what, Object answer)
	{
		System.out.println(">> " + what + ": " + answer);
	}
}
