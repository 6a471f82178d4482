/*
 * Exercises LocalNotification end to end on Robolectric. Scheduling sets an AlarmManager alarm and
 * adds an entry to a pending list; LocalAlarmReceiver posts the notification when the alarm fires
 * and moves repeating ones on; presentNow posts at once and can record a delivered entry; a tap
 * makes the notification poppable. Both lists are kept in the CSPendingNotifications file, so
 * tests reload the class in a fresh class loader to see what a new process restores. Static list
 * state carries over between tests, so each test ends with cleanup.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.welronix.unityjavabridge.util.Dictionary;
import com.welronix.unityjavabridge.util.PropertyList;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
	/**
	 * Intent extra under which the alarm and tap intents carry the notification identifier.
	 */
	private static final String ID_EXTRA = "com.welronix.LocalNotification.identifier";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
	/**
	 * Robolectric's alarm shadow records scheduled alarms so tests can inspect and fire them.
	 */
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private ActivityController<UnityPlayerGameActivity> game;

	@Before
	public void startGame()
	{
		game = Robolectric.buildActivity(UnityPlayerGameActivity.class).setup();
	}

	@After
	public void leaveTheListsEmpty()
	{
		// One test clears currentActivity, so it is restored before the pending and delivered
		// lists are emptied and the next test starts with neither.
		UnityPlayer.currentActivity = game.get();
		LocalNotification.cancelAll();
		LocalNotification.clearDeliveredNotifications();
	}

	private void fireNextAlarm()
	{
		// Fires the earliest alarm, then runs the main looper so the broadcast reaches
		// LocalAlarmReceiver.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean warned(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalNotification"))
		{
			// Matches by prefix, since the logged warning may carry more text after it.
			if (item.type == Log.WARN && item.msg.startsWith(message))
			{
				return true;
			}
		}
		return false;
	}

	private static long localTime(int year, int month, int day, int hour, int minute, int second)
	{
		// Local time in the default time zone; month is zero-based, like the Calendar constants.
		return new GregorianCalendar(year, month, day, hour, minute, second).getTimeInMillis();
	}

	@Test
	public void scheduleSetsAnAlarmAtTheFireDateAndListsAPendingCopy() throws Exception
	{
		long fireDate = System.currentTimeMillis() + 60000;
		LocalNotification.scheduleNotification("{\"identifier\":11,\"fireDate\":" + fireDate + ",\"title\":\"Race\"}");

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A wall-clock fireDate one minute ahead becomes an elapsed-realtime alarm one minute
		// ahead, within a second for the time spent in between.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs(), 1000);
		Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalAlarmReceiver.class.getName(), alarmIntent.getComponent().getClassName());
		assertEquals(11, alarmIntent.getIntExtra(ID_EXTRA, 0));
		JSONObject pending = new JSONArray(LocalNotification.getPendingNotifications()).getJSONObject(0);
		assertEquals("Race", pending.getString("title"));
		assertEquals(fireDate, pending.getLong("fireDate"));

		// Without fireDate the notification cannot be built: a warning is logged, and neither the
		// alarm count nor the pending list grows.
		LocalNotification.scheduleNotification("{\"identifier\":12,\"title\":\"No date\"}");
		assertTrue(warned("scheduleNotification: Unable to construct notification"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(1, new JSONArray(LocalNotification.getPendingNotifications()).length());
	}

	@Test
	public void alarmWithNoActivityPostsUnderTheAppLabelAndRepeatsOneDayLater() throws Exception
	{
		long fireDate = System.currentTimeMillis() + 60000;
		LocalNotification.scheduleNotification("{\"identifier\":21,\"fireDate\":" + fireDate
				+ ",\"repeatInterval\":16,\"title\":\"Daily\",\"body\":\"Spin the wheel\"}");
		// Saved first, so the later check on the file shows that firing the alarm saves the moved
		// date again.
		LocalNotification.savePendingNotifications();
		// Firing must still post with no current activity; with no channel given, the channel is
		// named after the app label.
		UnityPlayer.currentActivity = null;
		fireNextAlarm();

		Notification posted = shadowOf(notificationManager).getNotification(21);
		assertEquals("Spin the wheel", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Drag Racing Car", notificationManager.getNotificationChannel(posted.getChannelId()).getName());
		// repeatInterval 16 moves both the listed fireDate and the alarm on by exactly one day.
		assertEquals(fireDate + DAY_MS, LocalNotification.getPendingNotification(21).getFireDate().getTime());
		assertEquals(SystemClock.elapsedRealtime() + 60000 + DAY_MS, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
		Dictionary saved = (Dictionary)new PropertyList(app.openFileInput("CSPendingNotifications")).getRootObject();
		assertEquals(fireDate + DAY_MS, saved.getList("pendingNotifications").get(0).getDate("fireDate").getTime());

		// An identifier that is not pending posts nothing, so the count stays at one notification.
		new LocalAlarmReceiver().onReceive(app, new Intent().putExtra(ID_EXTRA, 999));
		assertEquals(1, shadowOf(notificationManager).size());
	}

	@Test
	public void repeatCodesMoveTheFireDateOneUnit()
	{
		long start = localTime(2027, Calendar.JANUARY, 31, 10, 0, 0);
		// Each pair is a repeatInterval code and the fireDate expected after one firing, starting
		// on the 31st of a 31-day month at 10:00. 4 adds a year; 8 adds a month, cut to the
		// month's last day; 2048 adds three months the same way; 256, 512 and 1024 each add a
		// week; 16 adds a day, 32 an hour, 64 a minute and 128 a second; 2 and 0 leave it
		// unchanged.
		long[][] cases = {
			{ 4, localTime(2028, Calendar.JANUARY, 31, 10, 0, 0) },
			{ 2048, localTime(2027, Calendar.APRIL, 30, 10, 0, 0) },
			{ 8, localTime(2027, Calendar.FEBRUARY, 28, 10, 0, 0) },
			{ 256, localTime(2027, Calendar.FEBRUARY, 7, 10, 0, 0) },
			{ 512, localTime(2027, Calendar.FEBRUARY, 7, 10, 0, 0) },
			{ 1024, localTime(2027, Calendar.FEBRUARY, 7, 10, 0, 0) },
			{ 16, localTime(2027, Calendar.FEBRUARY, 1, 10, 0, 0) },
			{ 32, localTime(2027, Calendar.JANUARY, 31, 11, 0, 0) },
			{ 64, localTime(2027, Calendar.JANUARY, 31, 10, 1, 0) },
			{ 128, localTime(2027, Calendar.JANUARY, 31, 10, 0, 1) },
			{ 2, start },
			{ 0, start },
		};
		for (int i = 0; i < cases.length; i++)
		{
			int identifier = 100 + i;
			LocalNotification.scheduleNotification("{\"identifier\":" + identifier + ",\"fireDate\":" + start
					+ ",\"repeatInterval\":" + cases[i][0] + "}");
			// Firing directly through the receiver, without the alarm shadow, applies one repeat
			// step.
			new LocalAlarmReceiver().onReceive(app, new Intent().putExtra(ID_EXTRA, identifier));
			assertEquals("code " + cases[i][0], cases[i][1], LocalNotification.getPendingNotification(identifier).getFireDate().getTime());
		}
	}

	@Test
	public void identifierDerivedFromContentIsTheSameFromJsonAndDictionary() throws Exception
	{
		String content = "\"fireDate\":" + 0x123456789L + ",\"repeatInterval\":16,\"title\":\"T\",\"body\":\"B\",\"extras\":\"E\",\"channel\":\"C\",\"badge\":4";
		Dictionary d = new Dictionary();
		d.putDate("fireDate", new Date(0x123456789L));
		d.putInt("repeatInterval", 16);
		d.putString("title", "T");
		d.putString("body", "B");
		d.putString("extras", "E");
		d.putString("channel", "C");
		d.putInt("badge", 4);

		// With no identifier, one is derived from the content: the Date and the millisecond number
		// give the same value, and changing only the title changes it.
		assertEquals(86439808, new LocalNotification("{" + content + "}").getIdentifier());
		assertEquals(86439808, new LocalNotification(d).getIdentifier());
		assertNotEquals(86439808, new LocalNotification("{" + content.replace("\"T\"", "\"U\"") + "}").getIdentifier());
		// An explicit identifier is used as given.
		assertEquals(5, new LocalNotification("{\"identifier\":5," + content + "}").getIdentifier());
	}

	@Test
	public void presentNowPostsAndKeepsDeliveredUntilCleared() throws Exception
	{
		LocalNotification.presentNow("{\"identifier\":31,\"fireDate\":0,\"title\":\"Best lap\",\"body\":\"1:02.3\",\"badge\":3,"
				+ "\"channel\":\"Records\",\"saveAsDelivered\":true}");
		LocalNotification.presentNow("{\"identifier\":32,\"fireDate\":0,\"title\":\"Plain\"}");

		Notification posted = shadowOf(notificationManager).getNotification(31);
		assertEquals("Best lap", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1:02.3", posted.extras.getString(Notification.EXTRA_TEXT));
		// badge becomes the notification number.
		assertEquals(3, posted.number);
		int icon = app.getResources().getIdentifier("ic_stat_notify_app", "drawable", app.getPackageName());
		// The ic_stat_notify_app drawable must exist in the app resources; its id becomes the
		// small icon.
		assertNotEquals(0, icon);
		assertEquals(icon, posted.getSmallIcon().getResId());
		assertEquals("Records", notificationManager.getNotificationChannel(posted.getChannelId()).getName());
		Notification plain = shadowOf(notificationManager).getNotification(32);
		assertEquals("Drag Racing Car", notificationManager.getNotificationChannel(plain.getChannelId()).getName());

		// Only the notification with saveAsDelivered is listed, so 32 is posted but absent.
		JSONArray delivered = new JSONArray(LocalNotification.getDeliveredNotifications());
		assertEquals(1, delivered.length());
		assertEquals(31, delivered.getJSONObject(0).getInt("identifier"));
		LocalNotification.clearDeliveredNotifications();
		assertEquals("[]", LocalNotification.getDeliveredNotifications());
	}

	@Test
	public void cancelDropsTheAlarmAndThePendingEntry() throws Exception
	{
		long fireDate = System.currentTimeMillis() + 60000;
		String byContent = "{\"fireDate\":" + fireDate + ",\"title\":\"A\"}";
		LocalNotification.scheduleNotification(byContent);
		for (int identifier = 42; identifier <= 44; identifier++)
		{
			LocalNotification.scheduleNotification("{\"identifier\":" + identifier + ",\"fireDate\":" + fireDate + "}");
		}
		assertEquals(4, alarms.getScheduledAlarms().size());

		// Cancelling with the same JSON finds the derived identifier, so only that alarm is
		// removed.
		LocalNotification.cancel(byContent);
		assertEquals(3, alarms.getScheduledAlarms().size());
		LocalNotification.cancel(42);
		assertEquals(2, alarms.getScheduledAlarms().size());
		JSONArray pending = new JSONArray(LocalNotification.getPendingNotifications());
		// The rest keep their scheduling order.
		assertEquals(43, pending.getJSONObject(0).getInt("identifier"));
		assertEquals(44, pending.getJSONObject(1).getInt("identifier"));

		LocalNotification.cancelAll();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals("[]", LocalNotification.getPendingNotifications());
	}

	@Test
	public void aTappedNotificationIsPoppedOnce() throws Exception
	{
		LocalNotification.scheduleNotification("{\"identifier\":51,\"fireDate\":" + (System.currentTimeMillis() + 60000) + ",\"title\":\"Tap me\"}");
		fireNextAlarm();
		// Firing and posting alone make nothing poppable; only the tap does.
		assertNull(LocalNotification.popDeliveredNotification());

		// Delivers the notification's tap intent to the running activity, as a tap would.
		game.newIntent(shadowOf(shadowOf(notificationManager).getNotification(51).contentIntent).getSavedIntent());
		assertEquals("Tap me", new JSONObject(LocalNotification.popDeliveredNotification()).getString("title"));
		// Popping clears the entry, so the second pop returns null.
		assertNull(LocalNotification.popDeliveredNotification());
	}

	@Test
	public void theFirstOfTwoShownNotificationsStillOpensItself() throws Exception
	{
		LocalNotification.presentNow("{\"identifier\":52,\"fireDate\":0,\"title\":\"First\"}");
		LocalNotification.presentNow("{\"identifier\":53,\"fireDate\":0,\"title\":\"Second\"}");

		// Posting the second must not change the first's tap intent, which still carries
		// identifier 52.
		PendingIntent first = shadowOf(notificationManager).getNotification(52).contentIntent;
		first.send();
		assertEquals(52, shadowOf(first).getSavedIntent().getIntExtra(ID_EXTRA, 0));
	}

	/**
	 * Loads this package's classes again, as a new process of the app does, against the same
	 * Android and Unity classes.
	 */
	private static Class<?> loadInNewProcess(Class<?> type) throws Exception
	{
		URL classes = new File("target/classes").toURI().toURL();
		// Loads this package's classes child first from the build output, so their static fields
		// start empty; all other names go to the parent.
		ClassLoader process = new URLClassLoader(new URL[] { classes }, type.getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (!name.startsWith("com.welronix.unityjavabridge."))
				{
					return super.loadClass(name, resolve);
				}
				// As the ClassLoader contract requires, loading is locked per name and an already
				// defined class is reused, since defining it twice throws LinkageError.
				synchronized (getClassLoadingLock(name))
				{
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		};
		return process.loadClass(type.getName());
	}

	@Test
	public void bothListsComeBackWholeInANewProcess() throws Exception
	{
		long now = System.currentTimeMillis();
		// The title carries XML special characters and quotes, the body is empty and extras hold
		// JSON text, so the round trip through the file must escape and restore them exactly; the
		// delivered entry has a negative identifier and a channel.
		LocalNotification.scheduleNotification("{\"fireDate\":" + (now + 60123) + ",\"repeatInterval\":8,\"title\":\"<Race> & \\\"win\\\"\","
				+ "\"body\":\"\",\"extras\":\"{\\\"car\\\":7}\",\"badge\":2}");
		LocalNotification.presentNow("{\"identifier\":-61,\"fireDate\":" + now + ",\"channel\":\"Records\",\"saveAsDelivered\":true}");
		LocalNotification.savePendingNotifications();

		Class<?> reloaded = loadInNewProcess(LocalNotification.class);
		// The reloaded class reads the saved file, so both lists must match the originals string
		// for string.
		assertEquals(LocalNotification.getPendingNotifications(), reloaded.getMethod("getPendingNotifications").invoke(null));
		assertEquals(LocalNotification.getDeliveredNotifications(), reloaded.getMethod("getDeliveredNotifications").invoke(null));
	}

	@Test
	public void anUnreadableFileLeavesBothListsEmptyInANewProcess() throws Exception
	{
		try (OutputStream file = app.openFileOutput("CSPendingNotifications", 0))
		{
			// A data element is not one PropertyList reads, so parsing throws, and the reloaded
			// class must still start with both lists empty.
			file.write("<plist><dict><key>pendingNotifications</key><data>AA==</data></dict></plist>".getBytes("UTF-8"));
		}
		Class<?> reloaded = loadInNewProcess(LocalNotification.class);
		assertEquals("[]", reloaded.getMethod("getPendingNotifications").invoke(null));
		assertEquals("[]", reloaded.getMethod("getDeliveredNotifications").invoke(null));
	}
}
