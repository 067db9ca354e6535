/*
 * Thin wrappers over android.util.Log: warnings go under the caller's tag, and stack traces go
 * under MemoryLog.
 */
package com.tencent.smtt.memory;

import android.util.Log;

public class MemoryLog {
	private static final String TAG = "MemoryLog";
	
	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}
	
	public static void printStackTrace(Throwable t)
	{
		Log.w(TAG, Log.getStackTraceString(t));
	}
}
