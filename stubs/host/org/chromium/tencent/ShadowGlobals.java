// Stands in for the native engine library: a Robolectric shadow that implements Globals' native
// methods, registered for every run in src/test/resources/robolectric.properties.
package org.chromium.tencent;

import android.app.Application;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;
import java.time.Instant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Globals.class)
public class ShadowGlobals {
    private static boolean sBrowserProcess;

    @Implementation
    protected static void nativeSetBrowserProcess() {
        sBrowserProcess = true;
    }

    @Implementation
    protected static String nativeGetCrashMessage() {
        return "Native engine in " + Globals.getInstallationDirectory()
                + (sBrowserProcess ? ", browser process" : ", child process");
    }

    /** As the engine's SIGSEGV handler does: reports the crash to Java through JNI. */
    @Implementation
    protected static void nativeSimulateCrash() throws Exception {
        Method handler = Globals.class.getDeclaredMethod("handleCaughtException",
                int.class, int.class, int.class, int.class, int.class, int.class, int.class,
                long.class, long.class, long.class, String.class, String.class, String.class,
                String.class, String.class);
        handler.setAccessible(true);
        Instant now = Instant.now();
        handler.invoke(null, Process.myPid(), Process.myTid(), 11, 1, 0, 0, 0, 0L,
                now.getEpochSecond(), (long) now.getNano(), Application.getProcessName(),
                Thread.currentThread().getName(), Log.getStackTraceString(new Throwable()), "", "");
    }
}
