/*
 * Checks GetMemoryStats against a faked device: system memory comes through Robolectric's
 * ActivityManager shadow, and per-process figures in KB come through
 * ShadowProcessMemoryActivityManager. The JSON snapshots report whole MB, cut down rather than
 * rounded, while the memory map getters keep fractions.
 */
package com.welronix.unityjavabridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemoryActivityManager.class)
public class GetMemoryStatsTest
{
	private Activity activity;

	@Before
	public void setUpDevice()
	{
		activity = Robolectric.buildActivity(UnityPlayerGameActivity.class).setup().get();
		ShadowProcess.setPid(321);
		ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
		// Half a MB over 3072, so totalSysMb shows truncation to 3072 rather than rounding.
		system.totalMem = (3L << 30) + (1L << 19);
		system.availMem = 700L << 20;
		system.threshold = 128L << 20;
		system.lowMemory = true;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(system);
		// java 40.999 MB, native 30.5, code 20, stack 1.25, graphics 15.75, other 0.5, system 0.5
		ShadowProcessMemoryActivityManager.setProcessMemory(41983, 31232, 20480, 1280, 16128, 512, 512);
	}

	@Test
	public void snapshotsTruncateToWholeMbAndOtherTakesInSystem() throws Exception
	{
		GetMemoryStats stats = new GetMemoryStats();
		JSONObject snapshot = new JSONObject(stats.GetMemorySnapshotJson(activity));
		assertEquals(40, snapshot.getInt("javaMb"));
		assertEquals(30, snapshot.getInt("nativeMb"));
		assertEquals(20, snapshot.getInt("codeMb"));
		assertEquals(1, snapshot.getInt("stackMb"));
		assertEquals(15, snapshot.getInt("graphicsMb"));
		// Other is other plus system: 512 + 512 KB = 1 MB.
		assertEquals(1, snapshot.getInt("otherMb"));
		// The total sums all seven KB figures, 112127 KB, before dividing: 109.5 MB truncates to
		// 109, while the truncated parts alone would sum to 107.
		assertEquals(109, snapshot.getInt("totalPssMb"));
		assertEquals(700, snapshot.getInt("availMb"));
		assertEquals(3072, snapshot.getInt("totalSysMb"));
		assertEquals(128, snapshot.getInt("thresholdMb"));
		assertEquals(true, snapshot.getBoolean("lowMemory"));

		JSONObject light = new JSONObject(stats.GetLightMemorySnapshotJson(activity));
		assertEquals(700, light.getInt("availMb"));
		assertEquals(3072, light.getInt("totalSysMb"));
		// The light snapshot keeps the system figures and leaves out at least javaMb.
		assertEquals(false, light.has("javaMb"));

		assertEquals(3072, stats.GetTotalMemory(activity));
		assertEquals(700, stats.GetAvailableMemory(activity));
		assertEquals(321, stats.GetAppPID());
	}

	@Test
	public void memoryMapKeepsFractionsOfMb()
	{
		GetMemoryStats stats = new GetMemoryStats();
		stats.UpdateMemoryMap(activity);
		// 41983 / 1024 is about 40.999, which the JSON snapshot shows as 40.
		assertEquals(41983 / 1024f, stats.GetJavaMemoryConsumption(), 0.0001);
		assertEquals(30.5f, stats.GetNativeMemoryConsumption(), 0);
		assertEquals(20f, stats.GetCodeMemoryConsumption(), 0);
		assertEquals(1.25f, stats.GetStackMemoryConsumption(), 0);
		assertEquals(15.75f, stats.GetGraphicsMemoryConsumption(), 0);
		assertEquals(1f, stats.GetOthersMemoryConsumption(), 0);

		// After new figures are set, the map must replace every value and not keep the earlier
		// ones.
		ShadowProcessMemoryActivityManager.setProcessMemory(1024, 0, 0, 0, 0, 0, 0);
		stats.UpdateMemoryMap(activity);
		assertEquals(1f, stats.GetJavaMemoryConsumption(), 0);
		assertEquals(0f, stats.GetOthersMemoryConsumption(), 0);
	}
}
