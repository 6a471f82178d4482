/*
 * Checks DeviceUIDHelper.getSigID against the signatures Robolectric reports for the package: with
 * exactly one certificate it returns a colon-separated hex digest, and with two it returns an
 * empty string.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUIDHelperTest
{
	@Test
	public void oneSigningCertificateGivesItsSha1AndSeveralGiveNothing()
	{
		Activity activity = Robolectric.buildActivity(UnityPlayerGameActivity.class).setup().get();
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		Signature certificate = new Signature("308201a2a0030201020204");

		// The package info is mutable, so changing signatures here changes what getSigID reads on
		// its next call.
		info.signatures = new Signature[] { certificate };
		assertEquals("D3:2D:33:9D:3F:D1:FF:D0:4B:2C:85:86:F5:AE:74:8A:65:0E:A3:02", DeviceUIDHelper.getSigID());

		info.signatures = new Signature[] { certificate, new Signature("3082") };
		assertEquals("", DeviceUIDHelper.getSigID());
	}
}
