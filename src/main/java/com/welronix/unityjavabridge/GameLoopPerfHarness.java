/*
 * Builds a JSON report of one performance capture session, driven by beginSession, then repeated
 * captureSample calls, then finishSession. beginSession resets the shared static state.
 * captureSample appends one JSON object per call, combining the caller's frame and Unity memory
 * figures with Android memory categories read from a shared GetMemoryStats. finishSession wraps
 * the collected samples in a header with scenario, version and timestamps. Appends and reads of
 * the JSON buffer are guarded by one lock. finishSession does not clear anything, so calling it
 * again returns the same samples plus any added since.
 */
package com.welronix.unityjavabridge;

import android.app.Activity;

import java.util.Locale;

public class GameLoopPerfHarness
{
	private static final int ANDROID_MEMORY_SAMPLE_INTERVAL = 3;
	/**
	 * Shared by every session, so the Android figures it caches carry over between refreshes and
	 * between sessions.
	 */
	private static final GetMemoryStats memoryStats = new GetMemoryStats();
	private static final Object lock = new Object();

	private static int scenarioNumber;
	private static long startTimestampMs;
	private static StringBuilder samplesJson = new StringBuilder();
	private static boolean hasSamples;
	private static String appVersion = "";
	private static int captureSampleCounter;

	public static void beginSession(int scenario, String currentAppVersion, long captureStartTimestampMs)
	{
		synchronized (lock)
		{
			scenarioNumber = scenario;
			startTimestampMs = captureStartTimestampMs;
			// A null version becomes an empty string, so escapeJson in finishSession never
			// receives null.
			appVersion = currentAppVersion == null ? "" : currentAppVersion;
			samplesJson = new StringBuilder();
			hasSamples = false;
			captureSampleCounter = 0;
		}
	}

	public static void captureSample(
		Activity activity,
		long timestampMs,
		float fps,
		float p95FrameMs,
		long unityAllocatedBytes,
		long unityReservedBytes,
		long unityManagedBytes)
	{
		// Without an activity the memory map cannot be refreshed, so the whole sample is dropped
		// and the counter does not advance.
		if (activity == null)
		{
			return;
		}

		// This counter is updated outside the lock and is reset only by beginSession.
		captureSampleCounter++;
		// The Android breakdown is refreshed on the first sample and then on every third (samples
		// 1, 3, 6, 9…). Other samples repeat the last refreshed values, because the getters only
		// return cached fields.
		if (captureSampleCounter == 1 || captureSampleCounter % ANDROID_MEMORY_SAMPLE_INTERVAL == 0)
		{
			memoryStats.UpdateMemoryMap(activity);
		}
		float androidNativeMemoryMb = memoryStats.GetNativeMemoryConsumption();
		float androidJavaMemoryMb = memoryStats.GetJavaMemoryConsumption();
		float androidGraphicsMemoryMb = memoryStats.GetGraphicsMemoryConsumption();
		float androidCodeMemoryMb = memoryStats.GetCodeMemoryConsumption();
		float androidStackMemoryMb = memoryStats.GetStackMemoryConsumption();
		float androidOtherMemoryMb = memoryStats.GetOthersMemoryConsumption();

		synchronized (lock)
		{
			// A comma goes before every sample except the first, so the joined objects form a
			// valid JSON array body.
			if (hasSamples)
			{
				samplesJson.append(',');
			}
			samplesJson.append('{');
			samplesJson.append("\"timestampMs\":").append(timestampMs).append(',');
			samplesJson.append("\"avgFps\":").append(formatFloat(fps)).append(',');
			samplesJson.append("\"p95FrameMs\":").append(formatFloat(p95FrameMs)).append(',');
			samplesJson.append("\"unityAllocatedBytes\":").append(unityAllocatedBytes).append(',');
			samplesJson.append("\"unityReservedBytes\":").append(unityReservedBytes).append(',');
			samplesJson.append("\"unityManagedBytes\":").append(unityManagedBytes).append(',');
			samplesJson.append("\"androidNativeMb\":").append(formatFloat(androidNativeMemoryMb)).append(',');
			samplesJson.append("\"androidJavaMb\":").append(formatFloat(androidJavaMemoryMb)).append(',');
			samplesJson.append("\"androidGraphicsMb\":").append(formatFloat(androidGraphicsMemoryMb)).append(',');
			samplesJson.append("\"androidCodeMb\":").append(formatFloat(androidCodeMemoryMb)).append(',');
			samplesJson.append("\"androidStackMb\":").append(formatFloat(androidStackMemoryMb)).append(',');
			samplesJson.append("\"androidOtherMb\":").append(formatFloat(androidOtherMemoryMb));
			samplesJson.append('}');
			hasSamples = true;
		}
	}

	public static String finishSession(long endTimestampMs)
	{
		synchronized (lock)
		{
			StringBuilder resultJson = new StringBuilder();
			resultJson.append("{");
			resultJson.append("\"source\":\"GameLoopPerfHarness\",");
			resultJson.append("\"scenario\":").append(scenarioNumber).append(',');
			resultJson.append("\"appVersion\":\"").append(escapeJson(appVersion)).append("\",");
			resultJson.append("\"startTimestampMs\":").append(startTimestampMs).append(',');
			resultJson.append("\"endTimestampMs\":").append(endTimestampMs).append(',');
			// samplesJson already holds comma-separated objects and is placed between the brackets
			// verbatim. With no samples the result is "samples":[].
			resultJson.append("\"samples\":[").append(samplesJson).append("]");
			resultJson.append("}");
			return resultJson.toString();
		}
	}

	private static String formatFloat(float value)
	{
		// Locale.US forces a dot as the decimal separator, so 59.5f becomes "59.500" even on
		// devices whose locale uses commas, and the number stays valid JSON.
		return String.format(Locale.US, "%.3f", value);
	}

	private static String escapeJson(String value)
	{
		// Only backslashes and double quotes are escaped. Backslashes are replaced first, so the
		// backslashes added for quotes are not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
