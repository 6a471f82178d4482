/*
 * Sends the store's install-referrer broadcast to the app and checks
 * InstallSourceBroadcastReceiver: the referrer can be taken once, and the broadcast is passed on
 * to receivers named in the receiver's manifest meta-data.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallSourceBroadcastReceiverTest
{
	public static class Forwarded extends BroadcastReceiver
	{
		/**
		 * Static so the test can read what the forwarded receiver got; it is reset before each
		 * test so an earlier broadcast cannot satisfy a later check.
		 */
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			received = intent;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startGame()
	{
		Robolectric.buildActivity(UnityPlayerGameActivity.class).setup();
		Forwarded.received = null;
	}

	private void installReferrer(String referrer)
	{
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		if (referrer != null)
		{
			intent.putExtra("referrer", referrer);
		}
		app.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so the looper must run before the receiver
		// has seen anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void referrerIsConsumedOnce()
	{
		installReferrer("utm_source=store");
		assertEquals("utm_source=store", InstallSourceBroadcastReceiver.consumeAndReturnReferrer());
		// A second take returns null, and a broadcast without a referrer extra stores an empty
		// string, not null.
		assertNull(InstallSourceBroadcastReceiver.consumeAndReturnReferrer());

		installReferrer(null);
		assertEquals("", InstallSourceBroadcastReceiver.consumeAndReturnReferrer());
	}

	@Test
	public void broadcastIsForwardedToReceiversNamedInMetaData()
	{
		for (ActivityInfo receiver : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers)
		{
			if (receiver.name.equals(InstallSourceBroadcastReceiver.class.getName()))
			{
				receiver.metaData = new Bundle();
				receiver.metaData.putString("ForwardedReceiver1", Forwarded.class.getName());
				// An entry naming a class that does not exist must not stop the forward to
				// Forwarded.
				receiver.metaData.putString("OtherKey", "no.such.Receiver");
			}
		}
		installReferrer("utm_source=ads");
		assertEquals("utm_source=ads", Forwarded.received.getStringExtra("referrer"));
		// The forwarded intent is addressed explicitly to the named class.
		assertEquals(Forwarded.class.getName(), Forwarded.received.getComponent().getClassName());
	}
}
