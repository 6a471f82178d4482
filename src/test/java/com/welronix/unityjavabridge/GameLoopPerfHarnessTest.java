/*
 * Drives a GameLoopPerfHarness session through beginSession, captureSample and finishSession and
 * checks the JSON report, with process memory fed in through ShadowProcessMemoryActivityManager.
 * The second test shows that memory figures are kept between samples rather than read on every
 * sample.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemoryActivityManager.class)
public class GameLoopPerfHarnessTest
{
	/**
	 * Only the Java heap varies; the fixed KB figures give native 2, code 3, stack 1 and graphics
	 * 5 MB, and other 512 plus system 1536 KB, reported as 2 MB of other.
	 */
	private static void javaHeapKb(int kb)
	{
		ShadowProcessMemoryActivityManager.setProcessMemory(kb, 2048, 3072, 1024, 5120, 512, 1536);
	}

	@Test
	public void reportHoldsEverySample() throws Exception
	{
		Activity activity = Robolectric.buildActivity(UnityPlayerGameActivity.class).setup().get();
		javaHeapKb(4096);
		GameLoopPerfHarness.beginSession(5, "2.1 \"beta\"", 1000);
		GameLoopPerfHarness.captureSample(activity, 1100, 59.94f, 18.5f, 100, 200, 50);
		GameLoopPerfHarness.captureSample(activity, 1200, 30f, 40.25f, 101, 201, 51);

		String json = GameLoopPerfHarness.finishSession(1300);
		JSONObject report = new JSONObject(json);
		assertEquals(5, report.getInt("scenario"));
		assertEquals("2.1 \"beta\"", report.getString("appVersion"));
		assertEquals(1300, report.getLong("endTimestampMs"));
		JSONArray samples = report.getJSONArray("samples");
		assertEquals(2, samples.length());
		// Unity byte counts appear unchanged, and memory figures appear in MB with three decimals,
		// e.g. 4096 KB of Java heap as 4.000.
		assertTrue(json.contains("{\"timestampMs\":1100,\"avgFps\":59.940,\"p95FrameMs\":18.500,"
				+ "\"unityAllocatedBytes\":100,\"unityReservedBytes\":200,\"unityManagedBytes\":50,\"androidNativeMb\":2.000,"
				+ "\"androidJavaMb\":4.000,\"androidGraphicsMb\":5.000,\"androidCodeMb\":3.000,\"androidStackMb\":1.000,\"androidOtherMb\":2.000}"));
		assertEquals(101, samples.getJSONObject(1).getLong("unityAllocatedBytes"));
	}

	@Test
	public void memoryIsReReadOnTheFirstAndEveryThirdSample() throws Exception
	{
		Activity activity = Robolectric.buildActivity(UnityPlayerGameActivity.class).setup().get();
		GameLoopPerfHarness.beginSession(1, null, 0);
		for (int sample = 1; sample <= 7; sample++)
		{
			javaHeapKb(sample * 1024);
			GameLoopPerfHarness.captureSample(activity, sample, 60, 16, 0, 0, 0);
		}
		JSONArray samples = new JSONObject(GameLoopPerfHarness.finishSession(8)).getJSONArray("samples");
		// The Java heap is set to the sample number in MB, yet it is reread only on samples 1, 3
		// and 6, so samples 2, 4, 5 and 7 repeat the last reading.
		int[] expectedMb = { 1, 1, 3, 3, 3, 6, 6 };
		for (int i = 0; i < expectedMb.length; i++)
		{
			assertEquals("sample " + (i + 1), expectedMb[i], samples.getJSONObject(i).getDouble("androidJavaMb"), 0);
		}
	}
}
