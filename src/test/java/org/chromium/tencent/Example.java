package org.chromium.tencent;

import com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler;
import com.tencent.smtt.memory.ProcInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Does the host's part: mvn -B test -Dtest=Example. Prints, asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ProcInfo.Status status = ProcInfo.Status.fetch();
        System.out.println("VmPeak " + status.getVmPeak() + " kB, VmSize " + status.getVmSize()
                + " kB, VmRSS " + status.getVmRss() + " kB");

        // The shadow builds its crash message around this directory, so it must be set before any
        // message is read.
        Globals.setInstallationDirectory("/data/app/engine");
        Globals.setRequiresManualJniRegistration(true);
        System.out.println("Before load: " + Globals.getCrashMessage());
        Globals.onLibraryLoaded();
        System.out.println("After load: " + Globals.getCrashMessage());
        Globals.setBrowserProcess();
        System.out.println("Browser process: " + Globals.getCrashMessage());

        // Log calls are echoed to stdout while the crash is handled so the CrashReport lines show;
        // setting null afterwards stops the echo.
        ShadowLog.stream = System.out;
        Globals.simulateNativeCrash();
        ShadowLog.stream = null;
        System.out.println("Crash reporter received:\n"
                + NativeCrashHandler.getInstance().getLastReport());
    }
}
