/*
 * Robolectric shadow standing in for the device's per-process memory report. Robolectric's own
 * ActivityManager answers getProcessMemoryInfo with null; this one answers with one Debug.MemoryInfo
 * for each pid, laid out as a device fills it, holding the figures that the run set. Its other
 * answers stay Robolectric's. Used through @Config(shadows = ShadowProcessMemoryActivityManager.class).
 */
package com.welronix.unityjavabridge;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager
{
	private static Debug.MemoryInfo processMemory = new Debug.MemoryInfo();

	/**
	 * The figures in kB, each the private memory of one summary category; system is the shared rest
	 * of the PSS.
	 */
	public static void setProcessMemory(int javaKb, int nativeKb, int codeKb, int stackKb, int graphicsKb, int otherKb, int systemKb)
	{
		Debug.MemoryInfo info = new Debug.MemoryInfo();
		info.dalvikPss = info.dalvikPrivateDirty = javaKb;
		info.nativePss = info.nativePrivateDirty = nativeKb;
		int[] otherStats = ReflectionHelpers.getField(info, "otherStats");
		// Only the private-dirty column of these categories is set, and their PSS and other
		// columns stay zero, unlike a device's report.
		otherStats[Debug.MemoryInfo.OTHER_SO * Debug.MemoryInfo.NUM_CATEGORIES + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = codeKb;
		otherStats[Debug.MemoryInfo.OTHER_STACK * Debug.MemoryInfo.NUM_CATEGORIES + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = stackKb;
		otherStats[Debug.MemoryInfo.OTHER_GL * Debug.MemoryInfo.NUM_CATEGORIES + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = graphicsKb;
		info.otherPrivateDirty = codeKb + stackKb + graphicsKb + otherKb;
		info.otherPss = info.otherPrivateDirty + systemKb;
		processMemory = info;
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
		// Every pid, including unknown ones, gets the same shared object, whereas a device fills
		// one per process.
		Arrays.fill(result, processMemory);
		return result;
	}
}
