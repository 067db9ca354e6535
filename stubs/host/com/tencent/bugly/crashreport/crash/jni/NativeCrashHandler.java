// Stands in for the crash reporter's native crash handler, which Globals reaches by reflection:
// it keeps and logs the last report handed to it.
package com.tencent.bugly.crashreport.crash.jni;

import android.util.Log;

import java.util.Arrays;

import org.chromium.tencent.Globals;

public class NativeCrashHandler {
    private static final NativeCrashHandler INSTANCE = new NativeCrashHandler();
    private String mLastReport;

    public static NativeCrashHandler getInstance() {
        return INSTANCE;
    }

    public NativeCrashHandler getNativeExceptionHandler() {
        return this;
    }

    public String getLastReport() {
        return mLastReport;
    }

    public void handleNativeException2(int pid, int tid, long timeSec, long timeNsec,
            String signalNumber, String faultAddress, String callStack, String unused,
            int signalCode, String signalCodeName, int senderPid, int senderUid, int errno,
            String errnoText, String version, String[] extras) {
        mLastReport = "pid " + pid + ", tid " + tid + ", time " + timeSec + "." + timeNsec
                + ", " + signalNumber + " " + signalCodeName + "(" + signalCode + ") at "
                + faultAddress + ", sender " + senderPid + "/" + senderUid + ", errno "
                + errnoText + "(" + errno + "), reporter " + version + ", "
                + Arrays.toString(extras) + "\n" + Globals.getCaughtExceptionExtraInfo();
        Log.i("NativeCrashHandler", mLastReport);
    }
}
