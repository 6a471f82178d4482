/*
 * Reads memory usage of the current process through ActivityManager and Debug memory statistics,
 * reporting figures in megabytes. UpdateMemoryMap refreshes cached per-category totals, which the
 * getter methods then return unchanged. GetMemorySnapshotJson and GetLightMemorySnapshotJson
 * compute a fresh snapshot on each call and format it as JSON, adding system-wide memory info,
 * native heap size and resident set size from /proc/self/statm. Each method that takes an activity
 * first calls Setup, which caches the process id once and re-fetches the ActivityManager from that
 * activity.
 */
package com.welronix.unityjavabridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.RandomAccessFile;

public class GetMemoryStats
{
	/**
	 * Summary keys for Debug.MemoryInfo.getMemoryStat. Their values are kilobyte strings, which is
	 * why every result is divided by 1024.
	 */
	private final String CODE_KEY = "summary.code";
	private final String STACK_KEY = "summary.stack";
	private final String GRAPHICS_KEY = "summary.graphics";
	private final String NATIVE_KEY = "summary.native-heap";
	private final String JAVA_KEY = "summary.java-heap";
	private final String OTHERS_KEY = "summary.private-other";
	private final String SYSTEM_KEY = "summary.system";
	
	/**
	 * Zero means the pid has not been looked up yet. SetupPID fills it in together with the ids
	 * array.
	 */
	private int pid = 0;
	
	/**
	 * Megabyte totals written only by UpdateMemoryMap. They stay 0 until it first runs.
	 */
	private float memoryCode;
    private float memoryStack;
    private float memoryGraphics ;
    private float memoryNative ;
    private float memoryJava ;
    private float memoryOthers ;
    private float memorySystem ;

	/**
	 * Single-element array holding pid, because getProcessMemoryInfo takes an array of process
	 * ids.
	 */
	private int[] ids;
	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo generalMemInfo;

	public GetMemoryStats()
	{
	}
	
	/**
	 * Only writes a fixed debug log line. It has no other effect.
	 */
	public void HiFromJava()
	{
		Log.d("GetMemoryStats", " HiFromJavaFunction Modified: " );
	}
	
	/**
	 * Resolves the pid lazily, without needing an activity.
	 */
	public int GetAppPID()
	{
		if (pid == 0)
			SetupPID();
		
		return pid;
	}
	
	public float GetCodeMemoryConsumption()
    {
        return memoryCode;
    }
    
    public float GetStackMemoryConsumption()
    {
        return memoryStack;
    }
       
    public float GetGraphicsMemoryConsumption()
    {
        return memoryGraphics;
    }
    
    public float GetNativeMemoryConsumption()
    {
        return memoryNative;
    }
    
    public float GetJavaMemoryConsumption()
    {
        return memoryJava;
    }
    
    /**
     * Private "other" memory and system memory are reported together as one figure.
     */
    public float GetOthersMemoryConsumption()
    {
        return memoryOthers + memorySystem;
    }

	public int GetTotalMemory(Activity activity)
	{
		Setup(activity);
		if (generalMemInfo == null)
			generalMemInfo = new ActivityManager.MemoryInfo();

		activityManager.getMemoryInfo(generalMemInfo);
		// totalMem is in bytes, and integer division truncates. For example, 3,900,000,000 bytes
		// gives 3719 MB.
		return (int)(generalMemInfo.totalMem / (1024 * 1024));
	}

	public int GetAvailableMemory(Activity activity)
	{
		Setup(activity);
		if (generalMemInfo == null)
			generalMemInfo = new ActivityManager.MemoryInfo();

		activityManager.getMemoryInfo(generalMemInfo);
		return (int)(generalMemInfo.availMem / (1024 * 1024));
	}

	public String GetMemorySnapshotJson(Activity activity)
	{
		Setup(activity);
		
		// Only this process's pid is queried. The loop below still sums over every returned entry.
		Debug.MemoryInfo[] mems = activityManager.getProcessMemoryInfo(ids);
		
		float gpu = 0;
        float java = 0;
        float code = 0;
        float stack = 0;
        float other = 0;
        float system = 0;
        int totalPSS = 0;
        float nativeHeap = 0;
        
        for (Debug.MemoryInfo mem : mems) {
        	// SafeStat turns a missing or unparsable stat into 0 instead of throwing.
        	gpu += SafeStat(mem, GRAPHICS_KEY);
        	nativeHeap += SafeStat(mem, NATIVE_KEY);
        	java += SafeStat(mem, JAVA_KEY);
        	code += SafeStat(mem, CODE_KEY);
        	stack += SafeStat(mem, STACK_KEY);
        	other += SafeStat(mem, OTHERS_KEY);
        	system += SafeStat(mem, SYSTEM_KEY);
        	// getTotalPss is in kilobytes. Each entry is divided before summing, so each entry's
        	// remainder is truncated separately.
        	totalPSS += mem.getTotalPss() / 1024;
        }
        
        if (generalMemInfo == null)
        {
        	generalMemInfo = new ActivityManager.MemoryInfo();
        }
        
        activityManager.getMemoryInfo(generalMemInfo);
        
        long avail = generalMemInfo.availMem / (1024 * 1024);
        long total = generalMemInfo.totalMem / (1024 * 1024);
        long threshold = generalMemInfo.threshold / (1024 * 1024);
        boolean lowMem = generalMemInfo.lowMemory;
        
        // ReadRssMb yields 0 on any failure, so 0 here can mean the value was unreadable.
        long rss = ReadRssMb();
        long nativeHeapAlloc = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
        
        StringBuilder json = new StringBuilder(512);
        json.append("{");
        json.append("\"rssMb\":").append(rss).append(',');
        json.append("\"nativeHeapMb\":").append(nativeHeapAlloc).append(',');
        json.append("\"totalPssMb\":").append(totalPSS).append(',');
        json.append("\"graphicsMb\":").append((int)gpu).append(',');
        json.append("\"nativeMb\":").append((int)nativeHeap).append(',');
        json.append("\"javaMb\":").append((int)java).append(',');
        json.append("\"codeMb\":").append((int)code).append(',');
        json.append("\"stackMb\":").append((int)stack).append(',');
        json.append("\"otherMb\":").append((int)(other + system)).append(',');
        json.append("\"availMb\":").append(avail).append(',');
        json.append("\"totalSysMb\":").append(total).append(',');
        json.append("\"thresholdMb\":").append(threshold).append(',');
        json.append("\"lowMemory\":").append(lowMem);
        json.append("}");
        
        return json.toString();
	}

	/**
	 * Skips the per-category process query, reporting only system memory info, RSS and native
	 * heap.
	 */
	public String GetLightMemorySnapshotJson(Activity activity)
	{
		Setup(activity);

		if (generalMemInfo == null)
		{
			generalMemInfo = new ActivityManager.MemoryInfo();
		}

		activityManager.getMemoryInfo(generalMemInfo);

		long avail = generalMemInfo.availMem / (1024 * 1024);
		long total = generalMemInfo.totalMem / (1024 * 1024);
		long threshold = generalMemInfo.threshold / (1024 * 1024);
		boolean lowMem = generalMemInfo.lowMemory;

		long rss = ReadRssMb();
		long nativeHeapAlloc = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);

		StringBuilder json = new StringBuilder(256);
		json.append("{");
		json.append("\"rssMb\":").append(rss).append(',');
		json.append("\"nativeHeapMb\":").append(nativeHeapAlloc).append(',');
		json.append("\"availMb\":").append(avail).append(',');
		json.append("\"totalSysMb\":").append(total).append(',');
		json.append("\"thresholdMb\":").append(threshold).append(',');
		json.append("\"lowMemory\":").append(lowMem);
		json.append("}");

		return json.toString();
	}

	private long ReadRssMb()
	{
		RandomAccessFile reader = null;
		try
		{
			reader = new RandomAccessFile("/proc/self/statm", "r");
			String line = reader.readLine();
			if (line == null)
			{
				return 0;
			}

			// statm holds space-separated page counts, and the second field is the number of
			// resident pages.
			String[] values = line.split(" ");
			if (values.length < 2)
			{
				return 0;
			}

			long rssPages = Long.parseLong(values[1]);
			long pageSizeBytes = 4096L;
			try
			{
				// If the page-size query throws, the 4096-byte default is kept.
				pageSizeBytes = Os.sysconf(OsConstants._SC_PAGESIZE);
			}
			catch (Throwable ignored)
			{
			}

			// For example, 25600 resident pages of 4096 bytes give 104857600 bytes, which is 100
			// MB.
			return (rssPages * pageSizeBytes) / (1024L * 1024L);
		}
		catch (Throwable ignored)
		{
			return 0;
		}
		finally
		{
			// Closing is attempted on every path, including the early returns of 0 and the catch.
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (Throwable ignored)
			{
			}
		}
	}
	
	private float SafeStat(Debug.MemoryInfo mem, String key)
	{
		try
		{
			String txt = mem.getMemoryStat(key);
			if (txt == null) return 0;
			// A stat of "2048" (kB) becomes 2.0 MB.
			return Float.parseFloat(txt) / 1024.0f;
		}
		catch (Exception ignored)
		{
			return 0;
		}
	}
	
    /**
     * Totals are zeroed first so that each refresh replaces the previous values instead of adding
     * to them.
     */
    public void UpdateMemoryMap(Activity activity)
    {		
    	Setup(activity);
    	memoryCode = 0;
    	memoryStack = 0;
    	memoryGraphics = 0;
    	memoryNative = 0;
    	memoryJava = 0;
    	memoryOthers = 0;
    	memorySystem = 0;

    	Debug.MemoryInfo[] memArray = activityManager.getProcessMemoryInfo(ids);

    	for(Debug.MemoryInfo memoryInfo:memArray) {
    		// Unlike SafeStat, nothing guards these parses, so a null or non-numeric stat throws
    		// out of the method after the totals were already reset.
    		memoryCode += Float.parseFloat(memoryInfo.getMemoryStat(CODE_KEY)) / 1024;
    		memoryStack += Float.parseFloat(memoryInfo.getMemoryStat(STACK_KEY)) / 1024;
    		memoryGraphics += Float.parseFloat(memoryInfo.getMemoryStat(GRAPHICS_KEY)) / 1024;
    		memoryNative += Float.parseFloat(memoryInfo.getMemoryStat(NATIVE_KEY)) / 1024;
    		memoryJava += Float.parseFloat(memoryInfo.getMemoryStat(JAVA_KEY)) / 1024;
    		memoryOthers += Float.parseFloat(memoryInfo.getMemoryStat(OTHERS_KEY)) / 1024;
    		memorySystem += Float.parseFloat(memoryInfo.getMemoryStat(SYSTEM_KEY)) / 1024;
    	}
    }
	
	/**
	 * The pid is cached once, but the ActivityManager is re-read from each activity passed in, so
	 * a null activity throws here.
	 */
	private void Setup(Activity activity)
	{
		SetupPID();
		GetActivityManager(activity);
	}
	
	private void GetActivityManager(Activity activity)
	{
		activityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
	}
	
	private void SetupPID()
	{
		if (pid == 0){
			pid = Process.myPid();
			// Logs only on the first lookup, since later calls skip this block.
			Log.d("GetAppMemoryStats ", "My PID: " + pid );
			ids = new int[]{pid};
		}
	}
}
