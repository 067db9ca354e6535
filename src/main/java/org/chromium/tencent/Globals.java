/*
 * Holds process-wide settings shared between Java and native code, and turns native crash reports
 * into log output plus a reflective hand-off to an external crash-report handler. Native code
 * reads the installation directory and the manual JNI registration flag through @CalledByNative
 * getters, so the setters must run before native code asks for them. getCrashMessage calls into
 * native code only after onLibraryLoaded has set a volatile flag. When native code reports a
 * caught signal, handleCaughtException names the signal and its code from lookup tables, logs
 * every field, publishes register and extra info during the hand-off, then clears it.
 */
package org.chromium.tencent;

import android.os.Build;
import android.system.Os;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;
import org.chromium.base.metrics.ScopedSysTraceEvent;

@JNINamespace("tencent")
public class Globals {
    public static final boolean ENABLE_TBS_DEBUGGING = false;
    public static final int ERROR_CODE_TBS_RESOURCE_NOT_FOUND = 3004;
    public static final String SANDBOXED_SERVICE_NAME =
            "com.tencent.smtt.services.ChildProcessService$Sandboxed";
    public static final String PRIVILEGED_SERVICE_NAME =
            "com.tencent.smtt.services.ChildProcessService$Privileged";
    public static final String NUM_PRIVILEGED_SERVICES_KEY =
            "com.tencent.smtt.multiprocess.NUM_PRIVILEGED_SERVICES";
    public static final String NUM_SANDBOXED_SERVICES_KEY =
            "com.tencent.smtt.multiprocess.NUM_SANDBOXED_SERVICES";
    public static final String LIB_FD_LOADER = "libx5linker.so";
    public static final String NO_SANDBOX_IF_NOT_ISOLATED = "no-sandbox-if-not-isolated";
    public static final String USE_CRASH_REPORTER = "use-crash-reporter";

    /**
     * Stays null until setInstallationDirectory runs, and the native-facing getter then returns
     * null.
     */
    private static String sInstallationDirectory;
    private static boolean sRequiresManualJniRegistration;
    /**
     * Volatile so that a flag set by the thread that loads the library is seen by any thread later
     * calling getCrashMessage.
     */
    private static volatile boolean sLibraryLoaded;
    /**
     * Non-null only while handleCaughtException is running, which is what
     * isProcessingCaughtException reports.
     */
    private static String sCaughtExceptionExtraInfo;

    public static void setInstallationDirectory(String installationDirectory) {
        sInstallationDirectory = installationDirectory;
    }

    @CalledByNative
    public static String getInstallationDirectory() {
        return sInstallationDirectory;
    }

    @CalledByNative
    private static boolean requiresManualJniRegistration() {
        return sRequiresManualJniRegistration;
    }

    public static void setRequiresManualJniRegistration(boolean value) {
        sRequiresManualJniRegistration = value;
    }

    public static void onLibraryLoaded() {
        sLibraryLoaded = true;
    }

    /**
     * Calling a native method before its library is loaded throws UnsatisfiedLinkError, so a fixed
     * message is returned until onLibraryLoaded has run.
     */
    public static String getCrashMessage() {
        if (!sLibraryLoaded) {
            return "Library has not loaded";
        } else {
            return nativeGetCrashMessage();
        }
    }

    private native static String nativeGetCrashMessage();

    public static void setBrowserProcess() {
        nativeSetBrowserProcess();
    }

    private native static void nativeSetBrowserProcess();

    public static boolean isProcessingCaughtException() {
        return sCaughtExceptionExtraInfo != null;
    }

    public static String getCaughtExceptionExtraInfo() {
        return sCaughtExceptionExtraInfo;
    }

    /**
     * Indexed directly by signal number, so SIGSEGV sits at index 11; entry 0 is the fallback name
     * for any number outside 1 to 31.
     */
    private static final String[] SIGNAL_NUMBERS = new String[] {
        "?", "SIGHUP", "SIGINT", "SIGQUIT", "SIGILL", "SIGTRAP", "SIGABRT", "SIGBUS", "SIGFPE",
        "SIGKILL", "SIGUSR1", "SIGSEGV", "SIGUSR2", "SIGPIPE", "SIGALRM", "SIGTERM", "SIGSTKFLT",
        "SIGCHLD", "SIGCONT", "SIGSTOP", "SIGTSTP", "SIGTTIN", "SIGTTOU", "SIGURG", "SIGXCPU",
        "SIGXFSZ", "SIGVTALRM", "SIGPROF", "SIGWINCH", "SIGPOLL", "SIGPWR", "SIGSYS"
    };
    /**
     * Indexed by the negated signal code, so code -6 maps to SI_TKILL.
     */
    private static final String[] GENERIC_CODES = new String[] {
        "SI_USER", "SI_QUEUE", "SI_TIMER", "SI_MESGQ", "SI_ASYNCIO", "SI_SIGIO", "SI_TKILL",
        "SI_DETHREAD"
    };
    /**
     * For each signal with specific codes, index n names code n, and index 0 is the fallback for
     * codes outside the array for that signal.
     */
    private static final Map<Integer, String[]> SIGNAL_CODES = new HashMap<Integer, String[]>(){{
        put(4 /*SIGILL*/, new String[] {"UNKNOWN_SIGILL", "ILL_ILLOPC", "ILL_ILLOPN", "ILL_ILLADR",
                                        "ILL_ILLTRP", "ILL_PRVOPC", "ILL_PRVREG", "ILL_COPROC",
                                        "ILL_BADSTK", "ILL_BADIADDR", "ILL_BREAK", "ILL_BNDMOD"});
        put(8 /*SIGFPE*/, new String[] {"UNKNOWN_SIGFPE", "FPE_INTDIV", "FPE_INTOVF", "FPE_FLTDIV",
                                        "FPE_FLTOVF", "FPE_FLTUND", "FPE_FLTRES", "FPE_FLTINV",
                                        "FPE_FLTSUB", "FPE_DECOVF", "FPE_DECDIV", "FPE_DECERR",
                                        "FPE_INVASC", "FPE_INVDEC", "FPE_FLTUNK", "FPE_CONDTRAP"});
        put(11 /*SIGSEGV*/, new String[] {"UNKNOWN_SIGSEGV", "SEGV_MAPERR", "SEGV_ACCERR",
                                          "SEGV_BNDERR", "SEGV_PKUERR", "SEGV_ACCADI",
                                          "SEGV_ADIDERR", "SEGV_ADIPERR"});
        put(7 /*SIGBUS*/, new String[] {"UNKNOWN_SIGBUS", "BUS_ADRALN", "BUS_ADRERR", "BUS_OBJERR",
                                        "BUS_MCEERR_AR", "BUS_MCEERR_AO"});
        put(5 /*SIGTRAP*/, new String[] {"UNKNOWN_SIGTRAP", "TRAP_BRKPT", "TRAP_TRACE",
                                         "TRAP_BRANCH", "TRAP_HWBKPT", "TRAP_UNK"});
        put(17/*SIGCHLD*/, new String[] {
                "UNKNOWN_SIGCHLD", "CLD_EXITED", "CLD_KILLED", "CLD_DUMPED",
                "CLD_TRAPPED", "CLD_STOPPED", "CLD_CONTINUED"});
        put(29/*SIGPOLL*/, new String[] {
                "UNKNOWN_SIGPOLL", "POLL_IN", "POLL_OUT", "POLL_MSG",
                "POLL_ERR", "POLL_PRI", "POLL_HUP"});
    }};

    /**
     * For example, 11 gives SIGSEGV, while 0, 32 or any negative number gives "?".
     */
    private static String getSignalNumberStr(int signalNumber) {
        if (signalNumber > 0 && signalNumber < SIGNAL_NUMBERS.length)
            return SIGNAL_NUMBERS[signalNumber];
        else
            return SIGNAL_NUMBERS[0];
    }

    /**
     * Checks run in order: the kernel value, then the generic codes, then the per-signal table.
     * For example, signal 11 with code 2 gives SEGV_ACCERR, signal 11 with code 99 gives
     * UNKNOWN_SIGSEGV, and signal 9 with code 1 gives UNKNOWN_SIGCODE because SIGKILL has no
     * table.
     */
    private static String getSignalCodeStr(int signalNumber, int signalCode) {
        if (signalCode == 0x80)
            return "SI_KERNEL";
        // SI_ASYNCNL is -60. It is tested before the generic range, which only covers 0 down to -7.
        if (signalCode == -60)
            return "SI_ASYNCNL";
        else if (signalCode <= 0 && signalCode > -GENERIC_CODES.length)
            return GENERIC_CODES[-signalCode];
        // Only positive codes reach this point, since zero and the generic negative range have
        // already returned.
        String[] codes = SIGNAL_CODES.get(signalNumber);
        if (codes != null) {
            if (signalCode > 0 && signalCode < codes.length)
                return codes[signalCode];
            else
                return codes[0];
        } else {
            return "UNKNOWN_SIGCODE";
        }
    }

    private static final String BUGLY_VERSION = "3.2.64";

    @CalledByNative
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private static void handleCaughtException(int pid, int tid, int signalNumber, int signalCode,
                    int errno, int senderPid, int senderUid, long faultAddress,
                    long timeSec, long timeNsec, String processName, String threadName,
                    String callStack, String registers, String extraInfo) {
        String signalNumberStr = getSignalNumberStr(signalNumber);
        String signalCodeStr = getSignalCodeStr(signalNumber, signalCode);
        // Os.strerror is the call that ties this method to API 21 and later.
        String errnoStr = Os.strerror(errno);
        // Pads to sixteen hex digits, so an address of 4096 becomes 0x0000000000001000.
        String faultAddressStr = String.format("0x%016x", faultAddress);
        String[] extras = {"ExceptionProcessName=" + processName,
                        "ExceptionThreadName=" + threadName};
        Log.d("CrashReport", "PID: " + pid);
        Log.d("CrashReport", "TID: " + tid);
        Log.d("CrashReport", "Signal Number: " + signalNumberStr + "(" + signalNumber + ")");
        Log.d("CrashReport", "Signal Code: " + signalCodeStr + "(" + signalCode + ")");
        Log.d("CrashReport", "Signal Errno: " + errnoStr + "(" + errno + ")");
        Log.d("CrashReport", "Sender PID: " + senderPid);
        Log.d("CrashReport", "Sender UID: " + senderUid);
        Log.d("CrashReport", "Fault Address: " + faultAddressStr + "(" + faultAddress + ")");
        Log.d("CrashReport", "Time: " + timeSec + "." + timeNsec);
        Log.d("CrashReport", "Process Name: " + processName);
        Log.d("CrashReport", "Thread Name: " + threadName);
        Log.d("CrashReport", "Call Stack: ");
        Log.d("CrashReport", callStack);
        Log.d("CrashReport", "Register Info: ");
        Log.d("CrashReport", registers);
        Log.d("CrashReport", "Extra Info: ");
        Log.d("CrashReport", extraInfo);

        // Set before the hand-off so that code running during it can read the registers and extra
        // info through getCaughtExceptionExtraInfo.
        sCaughtExceptionExtraInfo =
                "Register Info: \n" + registers + "\nExtra Info: \n" + extraInfo;
        try (ScopedSysTraceEvent traceEvent =
                        ScopedSysTraceEvent.scoped("Globals.handleCaughtException")) {
            // The handler is located by name at run time, so this code still runs and logs when
            // that class is absent; the lookup then throws and is caught below.
            Class cls = Class.forName(
                            "com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler");
            Object instance = cls.getDeclaredMethod("getInstance").invoke(null);
            Object obj = cls.getDeclaredMethod("getNativeExceptionHandler").invoke(instance);
            // getDeclaredMethod searches only the runtime class of the returned handler, not its
            // superclasses, and the parameter list must match all sixteen types exactly.
            Method m = obj.getClass().getDeclaredMethod("handleNativeException2",
                            int.class, int.class, long.class, long.class,
                            String.class, String.class, String.class, String.class,
                            int.class, String.class, int.class, int.class,
                            int.class, String.class, String.class, String[].class);
            // Arguments follow the parameter order above: the call stack fills the seventh slot,
            // null fills the eighth string slot, and the process and thread names travel only
            // inside extras.
            m.invoke(obj, pid, tid, timeSec, timeNsec, signalNumberStr, faultAddressStr,
                            callStack, null, signalCode, signalCodeStr, senderPid, senderUid,
                            errno, errnoStr, BUGLY_VERSION, extras);
        } catch(Throwable t) {
            // Every failure in the reflective chain, whether a missing class or method or an
            // exception thrown by the handler, is only logged, so control always returns to the
            // native caller.
            Log.d("CrashReport", Log.getStackTraceString(t));
        }
        // Cleared after the try block, so it is reset whether or not the hand-off succeeded.
        sCaughtExceptionExtraInfo = null;
    }

    public static void simulateNativeCrash() {
        nativeSimulateCrash();
    }

    private native static void nativeSimulateCrash();
}
