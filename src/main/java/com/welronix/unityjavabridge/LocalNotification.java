/*
 * Models a local notification, schedules it with AlarmManager or shows it at once through
 * NotificationManagerCompat, and keeps two static lists, pending and delivered, that persist in a
 * private property-list file. The static initializer loads both lists when the class is first
 * used. schedule adds a copy to the pending list, and presentNow posts the notification, records
 * it as delivered when asked and rewrites the file. Alarms and taps carry the notification's
 * integer identifier as an intent extra, and popDeliveredNotification reads it from the current
 * activity's intent and removes the matching pending entry. Static methods that take JSON strings
 * build an instance with fromJSON and delegate to it.
 */
package com.welronix.unityjavabridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welronix.unityjavabridge.util.Dictionary;
import com.welronix.unityjavabridge.util.PropertyList;
import com.welronix.unityjavabridge.util.PropertyListWriter;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification
{
	/**
	 * Each unit is a single bit, from 1<<1 = 2 up to 1<<11 = 2048, so units can be combined with
	 * bitwise OR; bit 0 is not used.
	 */
	public static final int CalenderUnitEra = 1<<1;
	public static final int CalenderUnitYear = 1<<2;
	public static final int CalenderUnitMonth = 1<<3;
	public static final int CalenderUnitDay = 1<<4;
	public static final int CalenderUnitHour = 1<<5;
	public static final int CalenderUnitMinute = 1<<6;
	public static final int CalenderUnitSecond = 1<<7;
	public static final int CalenderUnitWeek = 1<<8;
	public static final int CalenderUnitWeekday = 1<<9;
	public static final int CalenderUnitWeekdayOrdinal = 1<<10;
	
	public static final int CalenderUnitQuarter = 1<<11;

	/**
	 * Final, and the only key used to match alarms, posted notifications and list entries.
	 */
	private final int identifier;

	private Date fireDate;
	private int repeatInterval;
	private String title;
	private String body;
	private String channel;
	private String extras;
	private int badge;
	private String image;
	private boolean saveAsDelivered;
	
	private static final String FILE_NAME = "CSPendingNotifications";
	private static List<LocalNotification> pendingNotifications = null;
	/**
	 * Both lists are created by the static initializer and shared by every instance; most reads
	 * and writes go through methods synchronized on the class.
	 */
	private static List<LocalNotification> deliveredNotifications;
	/**
	 * Identifier last returned by popDeliveredNotification, so the same launch intent is not
	 * reported twice.
	 */
	static int lastIdentifier;
	
	static
	{
		// try-with-resources closes the file even when parsing throws.
		try (FileInputStream propertyFile = getMainContext().openFileInput(FILE_NAME))
		{
			PropertyList propList = new PropertyList(propertyFile);
			Object rootObject = propList.getRootObject();
			if (rootObject instanceof Dictionary)
			{
				pendingNotifications = LoadNotificationsFromList(((Dictionary)rootObject).getList("pendingNotifications"));
				deliveredNotifications = LoadNotificationsFromList(((Dictionary)rootObject).getList("deliveredNotifications"));
			}
		}
		catch (Exception e)
		{
			// A missing file is the normal first-run case, so only other failures are logged;
			// either way both lists start empty.
			if (!(e instanceof FileNotFoundException))
			{
				Log.e("LocalNotification", "Error loading pending notifications", e);
			}
			pendingNotifications = new ArrayList<LocalNotification>();
			deliveredNotifications = new ArrayList<LocalNotification>();
		}
	}
	
	/**
	 * A null list, meaning the key was absent, gives an empty list rather than null.
	 */
	private static List<LocalNotification> LoadNotificationsFromList(List<Dictionary> notifications)
	{
		if (notifications == null)
		{
			return new ArrayList<LocalNotification>();
		}
		List<LocalNotification> result = new ArrayList<LocalNotification>();
		for (Dictionary d : notifications)
		{
			result.add(new LocalNotification(d));
		}
		return result;
	}
	
	private static Context getMainContext()
	{
		// Falls back to the alarm receiver's context when no activity is running.
		Context result = UnityPlayer.currentActivity;
		if (result == null)
		{
			result = LocalAlarmReceiver.getCurrentContext();
		}
		return result;
	}
	
	/**
	 * fireDate is required (getLong throws JSONException when it is absent), while the other
	 * fields fall back to optX defaults: 0, false or the empty string.
	 */
	public LocalNotification(String json) throws JSONException 
	{
		JSONObject js = new JSONObject(json);

		fireDate = new Date(js.getLong("fireDate"));
		repeatInterval = js.optInt("repeatInterval");
		title = js.optString("title");
		body = js.optString("body");
		channel = js.optString("channel");
		badge = js.optInt("badge");
		image = js.optString("image");
		saveAsDelivered = js.optBoolean("saveAsDelivered");
		extras = js.optString("extras");
		if (js.has("identifier"))
			identifier = js.optInt("identifier");
		else
		{
			// Without an explicit identifier, one is derived from the content, so equal fields
			// give equal identifiers. Example: fireDate millis 4294967301 (2^32 + 5) folds to low
			// word 5 plus high word 1 = 6, then repeatInterval 0 gives 6*13 + 0 = 78, and each
			// later field is folded in the same way. Integer overflow simply wraps.
			int hash = (int)fireDate.getTime() + (int)(fireDate.getTime()>>32);
			hash = hash*13 + repeatInterval;
			hash = hash*13 + title.hashCode();
			hash = hash*13 + body.hashCode();
			hash = hash*13 + extras.hashCode();
			hash = hash*13 + channel.hashCode();
			hash = hash*13 + badge;
			identifier = hash;
		}			
	}
	
	/**
	 * Returns null instead of throwing on malformed JSON; every caller checks for null and logs a
	 * warning.
	 */
	static LocalNotification fromJSON(String json)
	{
		LocalNotification result = null;
		try
		{
			result = new LocalNotification(json);
		}
		catch (JSONException e)
		{
			Log.e("LocalNotification", "Unable to construct notification", e);
		}
		return result;
	}
	
	/**
	 * Mirrors the JSON constructor for entries loaded from the saved property list, with the same
	 * hash fallback for identifiers.
	 */
	public LocalNotification(Dictionary d)
	{
		fireDate = d.getDate("fireDate");
		repeatInterval = d.getInt("repeatInterval");
		title = d.getString("title");
		body = d.getString("body");
		channel = d.getString("channel");
		badge = d.getInt("badge");
		extras = d.getString("extras");
		image = d.getString("image");
		saveAsDelivered = d.getBoolean("saveAsDelivered");
		if (d.containsKey("identifier"))
			identifier = d.getInt("identifier");
		else
		{
			int hash = (int)fireDate.getTime() + (int)(fireDate.getTime()>>32);
			hash = hash*13 + repeatInterval;
			hash = hash*13 + title.hashCode();
			hash = hash*13 + body.hashCode();
			hash = hash*13 + extras.hashCode();
			hash = hash*13 + channel.hashCode();
			hash = hash*13 + badge;
			identifier = hash;
		}
	}
	
	/**
	 * The identifier is always written, so a reloaded entry keeps it instead of being rehashed.
	 * Null strings, a badge of 0 or less and a false saveAsDelivered are left out.
	 */
	public Dictionary getSaveData()
	{
		Dictionary d = new Dictionary();
		d.putInt("identifier", identifier);
		if (fireDate != null)
		{
			d.putDate("fireDate", fireDate);
		}
		d.putInt("repeatInterval", repeatInterval);
		if (title != null)
		{
			d.putString("title", title);
		}
		if (body != null)
		{
			d.putString("body", body);
		}
		if (extras != null)
		{
			d.putString("extras", extras);
		}
		if (channel != null)
		{
			d.putString("channel", channel);
		}
		if (badge > 0)
		{
			d.putInt("badge", badge);
		}
		if (image != null)
		{
			d.putString("image", image);
		}
		if (saveAsDelivered)
		{
			d.putBoolean("saveAsDelivered", true);
		}
		return d;
	}
	
	public String toJSON()
	{
		Dictionary d = getSaveData();
		
		// fireDate is optional; in JSON it is stored as milliseconds.
		if (fireDate != null)
		{
			d.putLong("fireDate", fireDate.getTime());
		}
		
		// A fireDate, when present, becomes epoch milliseconds, the form the JSON constructor
		// reads back with getLong.
		return AragogCallback.encodeJson(d).toString();
	}	
	
	@Override
	public String toString()
	{
		return toJSON();
	}
	
	public LocalNotification(int identifier)
	{
		this.identifier = identifier;
	}
	
	/**
	 * Copies field references, so the fireDate Date object is shared with the source notification.
	 */
	public LocalNotification(LocalNotification notification)
	{
		this.identifier = notification.identifier;
		this.fireDate = notification.fireDate;
		this.repeatInterval = notification.repeatInterval;
		this.title = notification.title;
		this.body = notification.body;
		this.extras = notification.extras;
		this.channel = notification.channel;
		this.badge = notification.badge;
		this.image = notification.image;
		this.saveAsDelivered = notification.saveAsDelivered;
	}

	public int getIdentifier() 
	{
		return identifier;
	}
	
	public Date getFireDate() 
	{
		return fireDate;
	}

	public void setFireDate(Date fireDate) 
	{
		this.fireDate = fireDate;
	}

	public int getRepeatInterval() 
	{
		return repeatInterval;
	}

	public void setRepeatInterval(int repeatInterval) 
	{
		this.repeatInterval = repeatInterval;
	}

	public void setTitle(String title) {
		this.title = title;		
	}

	public String getTitle()
	{
		return title;
	}
	
	public void setBody(String body)
	{
		this.body = body;
	}
	
	public String getBody()
	{
		return body;
	}
	
	public String getChannel()
	{
		return channel;
	}
	
	public void setChannel(String channel)
	{
		this.channel = channel;
	}
	
	public int getBadge()
	{
		return badge;
	}
	
	public void setBadge(int badge)
	{
		this.badge = badge;
	}
	
	public String getImage()
	{
		return this.image;
	}
	
	public void setImage(String base64Image)
	{
		this.image = base64Image;
	}
	
	public boolean getSaveAsDelivered()
	{
		return saveAsDelivered;
	}
	
	public void setSaveAsDelivered(boolean saveAsDelivered)
	{
		this.saveAsDelivered = saveAsDelivered;
	}
	
	public void setExtras(String extras)
	{
		this.extras = extras;
	}

	/**
	 * Returns the stored extras; the argument is not used.
	 */
	public String getExtras(String extras)
	{
		return this.extras;
	}
	
	private static AlarmManager getAlarmManager() 
	{
	    Context context = getMainContext();
	    return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}
	
	private static void debugLog(String message) 
	{
	}
	
	public void schedule()
	{
		debugLog("Schedule " + this);
		if (fireDate == null)
		{
			presentNow();
			return;
		}
		
		AlarmManager alarmManager = getAlarmManager();
		if (alarmManager == null)
		{
			return;
		}
		
		// The alarm is routed to LocalAlarmReceiver, which receives the identifier in the intent
		// extras.
		PendingIntent i = getAlarmPendingIntent(identifier, extras);
		long time = fireDate.getTime();
		// Converts the wall-clock fire date into an offset from now. Example: a fireDate 10000 ms
		// ahead sets the alarm at elapsedRealtime() + 10000. A date in the past gives a negative
		// offset, and AlarmManager fires alarms whose time has already passed right away.
		time -= System.currentTimeMillis();	// Now we have the time elapsed until the event happens
	
		debugLog("Set alarm with intent: "+i);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time, i);
		// A copy is stored, so later setter calls on this object do not change the saved pending
		// entry.
		addPendingNotification(new LocalNotification(this));
	}
	
	/**
	 * Request code 0 is shared by all alarms, so the data URI, which contains the identifier, is
	 * what keeps each PendingIntent distinct under Intent.filterEquals. cancel rebuilds the same
	 * URI, so the AlarmManager.cancel calls match the scheduled alarm.
	 */
	private static PendingIntent getAlarmPendingIntent(int identifier, String extras)
	{
		String packageName = getMainContext().getPackageName();
		Intent intent = new Intent(getMainContext(), LocalAlarmReceiver.class);
		intent.setData(Uri.parse("csapps_"+packageName+"://"+identifier));
		intent.putExtra(LocalAlarmReceiver.EXTRA_IDENTIFIER_KEY, identifier);
		return PendingIntent.getBroadcast(getMainContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	public void presentNow()
	{
		presentNow(getMainContext());
	}
	
	protected void presentNow(Context context)
	{
		String packageName = context.getPackageName();
		// Tapping the notification opens the app's launcher activity, with the identifier as an
		// extra for popDeliveredNotification to read.
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		notificationIntent.putExtra(LocalAlarmReceiver.EXTRA_IDENTIFIER_KEY, identifier);
		
		// Extras don't take part in PendingIntent matching, so the identifier is the request code:
		// each notification keeps its own tap action, and CANCEL_CURRENT replaces only this one's.
		PendingIntent intent = PendingIntent.getActivity(context, identifier, notificationIntent,
		        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Resources resources = context.getApplicationContext().getResources();
		// Without a channel name, fall back to the application's label.
		String channelName = channel;
		if (channelName == null || channelName.length() == 0)
		{
			ApplicationInfo app = context.getApplicationInfo();
			if (app.labelRes == 0)
				channelName = app.nonLocalizedLabel.toString();
			else 
				channelName = context.getString(app.labelRes);
		}
		
		// The channel id is the hash of the channel name, so notifications with the same name
		// share one channel, and re-creating an existing channel id does not add a duplicate.
		String channelId = String.valueOf(channelName.hashCode());

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
		notificationManager.createNotificationChannel(notificationChannel);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setAutoCancel(true);
		// The small icon is looked up by resource name in the app's drawables.
		builder.setSmallIcon(resources.getIdentifier("ic_stat_notify_app", "drawable", 
				context.getApplicationContext().getPackageName()));

		if (title != null)
		{
			builder.setContentTitle(title);
		}
		
		if (body != null)
		{
			builder.setContentText(body);
		}
			
		builder.setContentIntent(intent);
		
		if (badge > 0)
		{
			builder.setNumber(badge);
		}
		
		if (image != null)
		{
			// The image is Base64 text, decoded with default flags. decodeByteArray returns null
			// for bytes that are not a supported image, and then only a warning is logged.
			byte[] iconBytes = Base64.decode(image, 0);
			Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
			if (icon != null)
			{
				builder.setLargeIcon(icon);
			}
			else
			{
				Log.w("LocalNotification", "Unable to decode image for presentation");
			}
		}
		
		// Posting with the same identifier replaces a notification that is still shown.
		notificationManager.notify(identifier, builder.build());
		
		if (saveAsDelivered)
		{
			addDeliveredNotification(this);
		}
		
		// Runs after the delivered list changes, so the file holds both lists as they are after
		// this delivery.
		savePendingNotifications();
	}
	
	public void cancel()
	{
		cancel(getIdentifier());
	}
	
	public static void cancel(int id)
	{
		// Extras take no part in PendingIntent matching, so null is passed; only the identifier in
		// the URI matters.
		PendingIntent pi = getAlarmPendingIntent(id, null);
		getAlarmManager().cancel(pi);
		removePendingNotification(id);
	}
	
	/**
	 * Cancels the alarm of each pending entry and empties the list. Notifications already on
	 * screen are not touched.
	 */
	public static synchronized void cancelAll()
	{
		if (pendingNotifications.size() > 0)
		{
			AlarmManager alarmManager = getAlarmManager();
			for (LocalNotification notification : pendingNotifications)
			{
				PendingIntent pi = getAlarmPendingIntent(notification.identifier, null);
				alarmManager.cancel(pi);
			}
			pendingNotifications.clear();
		}
	}
	
	static synchronized LocalNotification getPendingNotification(int identifier)
	{
		int n = pendingNotifications.size();
		for (int i=0; i<n; i++)
		{
			LocalNotification notification = pendingNotifications.get(i);
			if (notification.identifier == identifier)
			{
				return notification;
			}
		}
		return null;
	}
	
	private static synchronized void addPendingNotification(LocalNotification notification)
	{
		addNotificationToList(notification, pendingNotifications);
	}
	
	private static synchronized void addDeliveredNotification(LocalNotification notification)
	{
		addNotificationToList(notification, deliveredNotifications);
	}
	
	/**
	 * After the loop i equals n only when no entry matched, because break leaves i below n.
	 * Example: on a match at index 2 of 5, i stays 2 and nothing is appended.
	 */
	private static void addNotificationToList(LocalNotification notification, List<LocalNotification> list)
	{
		// If the same notification already exists, then we'll overwrite it.
		
		int n = list.size();
		int i=0;
		for (i=0; i<n; i++)
		{
			if (list.get(i).identifier == notification.identifier)
			{
				list.set(i, notification);
				break;
			}
		}
		if (i == n)
		{
			list.add(notification);
		}
	}
	
	private static synchronized void removePendingNotification(int identifier)
	{
		int n = pendingNotifications.size();
		for (int i=0; i<n; i++)
		{
			LocalNotification notification = pendingNotifications.get(i);
			if (notification.identifier == identifier)
			{
				// Stops at the first match, so removing the item never shifts the indices the loop
				// still has to visit.
				pendingNotifications.remove(i);
				break;
			}
		}
	}
	
	public static synchronized void savePendingNotifications()
	{
		debugLog("Saving pending notifications ("+pendingNotifications.size()+" pending)");

		Dictionary masterDict = new Dictionary();
		// Root dictionary: a version number plus one list of saved dictionaries for each of the
		// two lists.
		masterDict.putInt("version", 0);
		
		List<Dictionary> pendingList = new ArrayList<Dictionary>();
		for (LocalNotification notification : pendingNotifications)
		{
			pendingList.add(notification.getSaveData());
		}
		
		masterDict.putList("pendingNotifications", pendingList);
		
		List<Dictionary> deliveredList = new ArrayList<Dictionary>();
		for (LocalNotification notification : deliveredNotifications)
		{
			deliveredList.add(notification.getSaveData());
		}
		
		masterDict.putList("deliveredNotifications", deliveredList);
		
		OutputStream fos = null;		
		try
		{				
			// MODE_PRIVATE replaces the previous file contents.
			fos = getMainContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			PropertyListWriter.writeObjectToStream(masterDict, fos);
		}
		catch (Exception e)
		{
			Log.e("LocalNotification", "Error saving pending notifications", e);
		}
		// Closing happens outside the try, so the stream is closed even when writing threw.
		if (fos != null)
		{
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				// Nothing useful can be done if closing fails.
			}
		}
	}
	
	public static String popDeliveredNotification()
	{
		Context context = getMainContext();
		// Only an Activity has a launching intent to inspect. When the context came from the alarm
		// receiver, nothing is returned.
		if (context instanceof Activity)
		{
			Intent intent = ((Activity)context).getIntent();
			if (intent == null)
			{
				Log.d("LocalNotification", "Unable to fetch activity intent.");
				return null;
			}
			Bundle b = intent.getExtras();
			if (b != null && b.get(LocalAlarmReceiver.EXTRA_IDENTIFIER_KEY) != null)
			{
				int identifier = b.getInt(LocalAlarmReceiver.EXTRA_IDENTIFIER_KEY);
				// The activity keeps the same intent until a new one arrives, so repeated calls
				// would otherwise report one tap many times.
				if (lastIdentifier == identifier)
				{
					debugLog("Skipping duplicate delivery of notification with identifier "+identifier);
					return null;
				}
				LocalNotification notification = getPendingNotification(identifier);
				if (notification != null)
				{
					lastIdentifier = identifier;
					// A reported notification leaves the pending list; it is returned as JSON, or
					// null when nothing matches.
					removePendingNotification(identifier);
					return notification.toJSON();
				}
				else
					Log.d("LocalNotification", "Unable to find a pending notification with id "+identifier);
			}
			else
				debugLog("Intent ("+intent+") has no extras or extras ("+b+") do not include the key com.welronix.LocalNotification.identifier");
		}
		else
			Log.d("LocalNotifications", "Unable to check for local notifications because the context is not an activity ("+context+")");
		return null;
	}
	
	public static synchronized void clearDeliveredNotifications()
	{
		deliveredNotifications.clear();
	}
	
	public static String getPendingNotifications()
	{
		return getNotificationsJSONFromList(pendingNotifications);
	}
	
	public static String getDeliveredNotifications()
	{
		return getNotificationsJSONFromList(deliveredNotifications);
	}
	
	/**
	 * Joins each notification's JSON with commas inside brackets, so an empty list gives "[]".
	 */
	private static synchronized String getNotificationsJSONFromList(List<LocalNotification> list)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		boolean first = true;
		for (LocalNotification notification : list)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				builder.append(",");
			}
			
			builder.append(notification.toJSON());
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The JSON must still contain fireDate for fromJSON to succeed, even though cancelling uses
	 * only the identifier.
	 */
	public static void cancel(String json)
	{
		LocalNotification notification = LocalNotification.fromJSON(json);
		if (notification != null)
		{
			notification.cancel();
		}
		else
		{
			Log.w("LocalNotification", "cancel: Unable to construct notification from JSON: "+json);
		}
	}
	
	public static void presentNow(String json)
	{
		LocalNotification notification = LocalNotification.fromJSON(json);
		if (notification != null)
		{
			notification.presentNow();
		}
		else
		{
			Log.w("LocalNotification", "presentNow: Unable to construct notification from JSON: "+json);
		}
	}
	
	public static void scheduleNotification(String json)
	{
		LocalNotification notification = LocalNotification.fromJSON(json);
		if (notification != null)
		{
			notification.schedule();
		}
		else
		{
			Log.w("LocalNotification", "scheduleNotification: Unable to construct notification from JSON: "+json);
		}
	}
}
