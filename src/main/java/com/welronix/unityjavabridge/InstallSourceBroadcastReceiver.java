/*
 * Saves the referrer extra of a received broadcast in private shared preferences and hands it to
 * the Unity side once. onReceive stores the value, then passes a copy of the intent to each
 * receiver class listed in this receiver's meta-data. consumeAndReturnReferrer reads the saved
 * value through UnityPlayer.currentActivity and clears it. A second call therefore returns null
 * until another broadcast arrives.
 */
package com.welronix.unityjavabridge;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

public class InstallSourceBroadcastReceiver extends BroadcastReceiver {
	
	private static final String MY_PREFS = "InstallSource_prefs";
	
	private static final String REFERRER_KEY = "referrer";
	
	private static final String INSTALL_SOURCE_REFERRER = "InstallSourceReferrer";
	
	private static final String FORWARDED_RECEIVER_KEY = "ForwardedReceiver";

	/**
	 * The body is empty, so every debug message passed in is discarded.
	 */
	private static void logReferrerDebug(String message) {
	}
	
	public static String consumeAndReturnReferrer() {
		logReferrerDebug("consume called");
		String s = getSavedReferrer(UnityPlayer.currentActivity);
		// Clears only when a value was saved. The empty string that onReceive stores for a missing
		// referrer is non-null, so it is returned and cleared too.
		if (s != null) {
			clearSavedReferrer(UnityPlayer.currentActivity);
		}
		logReferrerDebug("consume done=" + s);
		return s;
	}
	
	private static void clearSavedReferrer(Context context) {
		logReferrerDebug("Clearing");
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// Putting null removes the key, so a later getString falls back to its null default.
			editor.putString(INSTALL_SOURCE_REFERRER, null);
			// commit writes synchronously, so the cleared state is stored before the referrer is
			// returned.
			editor.commit();
		}
	}

	private static String getSavedReferrer(Context context) {
		String tmp = null;
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			tmp = prefs.getString(INSTALL_SOURCE_REFERRER, null);
		}
		logReferrerDebug("getSaved=" + tmp);
		return tmp;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String rawReferrer = intent.getStringExtra(REFERRER_KEY);

		logReferrerDebug("onReceive referrer=" + rawReferrer);
		
		String referrer = rawReferrer;
		if (referrer == null) {
			// Store an empty string rather than null when the intent carries no referrer.
			referrer = "";
		}
		
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(INSTALL_SOURCE_REFERRER, referrer); 
		// commit finishes the write before forwarding to other receivers begins.
		editor.commit();
		
		logReferrerDebug("onReceive done");

		forwardReceipt(context, intent);
	}

	private static Bundle getMetaData(Context context) {
		try {
			ComponentName comp = new ComponentName(context, InstallSourceBroadcastReceiver.class);
			PackageManager packageManager = context.getPackageManager();
			ActivityInfo activityInfo = packageManager.getReceiverInfo(comp, PackageManager.GET_META_DATA);
			// Both a null receiver info and a null metaData (no meta-data declared) lead
			// forwardReceipt to forward nothing.
			if (activityInfo == null) {
				return null;
			}
			return activityInfo.metaData;
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}

	/** Forwards the broadcast to every receiver class named in this receiver's meta-data
	 * entries whose keys start with FORWARDED_RECEIVER_KEY.
	 */
	private void forwardReceipt(Context context, Intent intent) {
		Bundle data = getMetaData(context);
		if (data != null) {
			Iterator<String> iter = data.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				// Any key starting with the prefix counts, so several targets can be declared, for
				// example ForwardedReceiver1 and ForwardedReceiver2.
				if (key.startsWith(FORWARDED_RECEIVER_KEY)) {
					String classname = data.getString(key);
					try {
						// The target is created by reflection with its no-argument constructor and
						// called directly in this process. Any failure for one class is swallowed
						// and the loop moves on to the next key.
						BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(classname).newInstance();
						// Each target gets its own copy of the intent, aimed at its own class, so
						// setting the component leaves the original intent unchanged.
						Intent i = new Intent(intent);
						i.setComponent(new ComponentName(context, classname));
						receiver.onReceive(context, i);
					} catch (Throwable th) {
					}
				}
			}
		}
	}
}
