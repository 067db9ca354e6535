/*
 * Reads this process's memory figures (VmPeak, VmSize, VmRSS, in kB) from /proc/<pid>/status.
 * Status.fetch is the entry point: it reuses the last Status if it was read less than 2000 ms ago,
 * otherwise builds a new one and fills it through updateStatus. The compiled patterns and the
 * cache are static, so all callers share them.
 */
package com.tencent.smtt.memory;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcInfo {
	private static final String TAG = "ProcInfo";
	
	public static class Status{
		private int mVmPeak = 0;
		private int mVmSize = 0;
		private int mVmRss = 0;
		
		/**
		 * A field whose line is never matched stays 0, so callers may see zeros.
		 */
		public static Status fetch()
		{
			// Reuse the last reading if it is recent enough
			if (System.currentTimeMillis() - sLastTimeGetStatus < sGetMemStatusFromSysInterval
				&& sLastStatus != null) {
				return sLastStatus;
			}
			Status status = new Status();
			try {
				updateStatus(status);
				sLastStatus = status;
				sLastTimeGetStatus = System.currentTimeMillis();
			} catch (Throwable e) {
				MemoryLog.printStackTrace(e);
			}
			return status;
		}
		
		public int getVmPeak()
		{
			return mVmPeak;
		}
		
		void setVmPeak(int vmPeak)
		{
			mVmPeak = vmPeak;
		}
		
		public int getVmSize()
		{
			return mVmSize;
		}
		
		void setVmSize(int vmSize)
		{
			mVmSize = vmSize;
		}
		
		public int getVmRss()
		{
			return mVmRss;
		}
		
		void setVmRss(int vmRss)
		{
			mVmRss = vmRss;
		}
	}
	
	private static boolean sPatternInitialized;
	private static Pattern sVmPeakPattern;
	private static Pattern sVmSizePattern;
	private static Pattern sVmRssPattern;
	
	/**
	 * Cache lifetime in milliseconds; after a read at t=10000, calls up to t=11999 get the same
	 * object.
	 */
	private static final int sGetMemStatusFromSysInterval = 2000;
	private static long sLastTimeGetStatus = -1;
	private static Status sLastStatus = null;
	
	private static void updateStatus(Status status)
	{
		final int pid = android.os.Process.myPid();
		
		if (!sPatternInitialized) {
			// The patterns are compiled on the first call only; a line such as "VmRSS:   12345 kB"
			// yields 12345 in group 1.
			sVmPeakPattern
				= Pattern.compile("^VmPeak:\\s+([0-9]+) kB$", Pattern.MULTILINE);
			sVmSizePattern
				= Pattern.compile("^VmSize:\\s+([0-9]+) kB$", Pattern.MULTILINE);
			sVmRssPattern
				= Pattern.compile("^VmRSS:\\s+([0-9]+) kB$", Pattern.MULTILINE);
			sPatternInitialized = true;
		}
		
		// Lets the /proc read run on a thread whose StrictMode policy forbids disk reads; the
		// finally block restores the previous policy.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
		try {
			String fname = "/proc/" + pid + "/status";
			FileReader fileReader = new FileReader(fname);
			try {
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				try {
					String line = null;
					int vmPeak = 0, vmSize = 0, vmRss = 0;
					
					while (true) {
						line = bufferedReader.readLine();
						if (line == null) {
							MemoryLog.w(TAG, fname + " format error?");
							break;
						}
						
						// Zero means not found yet, so each pattern is tried only until it
						// matches, and continue skips the remaining patterns for a line already
						// used.
						if (vmPeak == 0) {
							Matcher m = sVmPeakPattern.matcher(line);
							if (m.find()) {
								vmPeak = Integer.parseInt(m.group(1));
								status.setVmPeak(vmPeak);
								continue;
							}
						}
						
						if (vmSize == 0) {
							Matcher m = sVmSizePattern.matcher(line);
							if (m.find()) {
								vmSize = Integer.parseInt(m.group(1));
								status.setVmSize(vmSize);
								continue;
							}
						}
						
						if (vmRss == 0) {
							Matcher m = sVmRssPattern.matcher(line);
							if (m.find()) {
								vmRss = Integer.parseInt(m.group(1));
								status.setVmRss(vmRss);
								continue;
							}
						}
						
						// Stops early once all three are set; reaching end of file first logs the
						// warning above.
						if (vmPeak != 0 && vmSize != 0 && vmRss !=0) {
							break;
						}
					}
				} finally {
					bufferedReader.close();
				}
			} finally {
				fileReader.close();
			}
		} catch (Throwable t) {
			MemoryLog.printStackTrace(t);
		} finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}
}
