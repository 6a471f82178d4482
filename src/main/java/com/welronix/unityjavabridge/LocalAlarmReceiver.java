/*
 * Looks up a LocalNotification pending entry by the identifier in the received intent and shows
 * it. For repeating notifications it then schedules a copy moved forward by one repeat unit and
 * saves the pending list. The receiving context is published in a static field only while this
 * handling runs.
 */
package com.welronix.unityjavabridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

// Run by the system alarm: presents the pending notification with the received
// identifier and reschedules it if it repeats.
public class LocalAlarmReceiver extends BroadcastReceiver {
	
	static final String EXTRA_IDENTIFIER_KEY = "com.welronix.LocalNotification.identifier";
	
	// Context of the alarm currently being handled; null otherwise.
	static Context currentContext = null;	

	@Override
	public void onReceive(Context context, Intent intent) {

		currentContext = context;
		try {
			Bundle bundle = intent.getExtras();
			// getInt returns 0 when the extra is missing. A null bundle throws, and the catch
			// below only logs it.
			int identifier = bundle.getInt(EXTRA_IDENTIFIER_KEY);
			LocalNotification notif = LocalNotification.getPendingNotification(identifier);
			if(notif == null){
				Log.w("LocalAlarmReceiver", "Received alarm for notification with ID " + identifier + ", but no pending notification with that identifier.");
			}
			else{			
				notif.presentNow(context);
				Calendar newCal= Calendar.getInstance();
				// The next time is counted from the stored fire date, not from now. So a daily
				// notification set for 08:00 that is handled late still moves to 08:00 the next
				// day.
				newCal.setTime(notif.getFireDate());
				LocalNotification newNotif = null;

				// Intervals not listed here leave newNotif null, so the notification is shown once
				// and not rescheduled.
				switch(notif.getRepeatInterval()){
					case LocalNotification.CalenderUnitYear:
						newCal.add(Calendar.YEAR, 1);
						newNotif = new LocalNotification(notif);
						break;
					case LocalNotification.CalenderUnitSecond:
						newCal.add(Calendar.SECOND, 1);
						newNotif = new LocalNotification(notif);
						break;
					case LocalNotification.CalenderUnitMinute:
						newCal.add(Calendar.MINUTE, 1);
						newNotif = new LocalNotification(notif);
						break;
					case LocalNotification.CalenderUnitHour:
						newCal.add(Calendar.HOUR, 1);
						newNotif = new LocalNotification(notif);
						break;
					case LocalNotification.CalenderUnitDay:
						newCal.add(Calendar.DAY_OF_YEAR, 1);
						newNotif = new LocalNotification(notif);
						break;
					// All three week-based units advance by exactly seven days.
					case LocalNotification.CalenderUnitWeek:
					case LocalNotification.CalenderUnitWeekday:
					case LocalNotification.CalenderUnitWeekdayOrdinal:
						newCal.add(Calendar.DAY_OF_YEAR, 7);
						newNotif = new LocalNotification(notif);
						break;
					case LocalNotification.CalenderUnitMonth:
						newCal.add(Calendar.MONTH, 1);
						newNotif = new LocalNotification(notif);
						break;
					case LocalNotification.CalenderUnitQuarter:
						// A quarter is treated as three calendar months.
						newCal.add(Calendar.MONTH, 3);
						newNotif = new LocalNotification(notif);
						break;
				}
				if(newNotif != null){
					newNotif.setFireDate(newCal.getTime());
					newNotif.schedule();
					// The pending list is persisted only when a repeat was actually scheduled.
					LocalNotification.savePendingNotifications();
				}
			}
		} catch (Throwable th) {
			Log.e("LocalAlarmReceiver", "Exception handling alarm (for notification)", th);			
		}
		finally {
			// The finally block clears the context on both normal and exceptional exit.
			currentContext = null;
		}
	}
	
	static public Context getCurrentContext()
	{
		return currentContext;
	}
}
