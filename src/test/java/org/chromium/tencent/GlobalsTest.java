/*
 * Robolectric tests of Globals, reaching its private static methods by reflection. They cover the
 * crash message before and after load, the browser-process flag reaching the native side and the
 * caught-exception path. That path logs under CrashReport and forwards to the crash handler stub,
 * which keeps the report for inspection. They also cover the tables that turn signal numbers and
 * codes into names. ShadowGlobals supplies the native methods these calls end in.
 */
package org.chromium.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.crash.jni.NativeCrashHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
    /**
     * Looks up a private static Globals method by its exact parameter types and invokes it with a
     * null receiver, and reflection unboxes the boxed arguments.
     */
    private static Object callPrivate(String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = Globals.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static String signalCode(int signalNumber, int signalCode) throws Exception {
        return (String) callPrivate("getSignalCodeStr", new Class<?>[] {int.class, int.class},
                signalNumber, signalCode);
    }

    /**
     * Needs an exact match of the whole message text under the CrashReport tag; a prefix or
     * substring is not enough.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("CrashReport").stream()
                .anyMatch(item -> message.equals(item.msg));
    }

    private static String lastReport() {
        return NativeCrashHandler.getInstance().getLastReport();
    }

    @Test
    public void crashMessageComesFromTheEngineOnceLoaded() throws Exception {
        // Robolectric keeps static state across test methods.
        Field loaded = Globals.class.getDeclaredField("sLibraryLoaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Globals.setInstallationDirectory("/data/engine");
        // Before onLibraryLoaded the message is a fixed Java string and not the engine's.
        assertEquals("Library has not loaded", Globals.getCrashMessage());
        Globals.onLibraryLoaded();
        // Checked with contains because the shadow appends a browser or child suffix, and
        // sBrowserProcess is never reset, so it depends on which tests ran first.
        assertTrue(Globals.getCrashMessage().contains("/data/engine"));
    }

    @Test
    public void browserProcessReachesTheEngine() {
        // Loaded first, because test order is not fixed and another test may have cleared the
        // loaded flag.
        Globals.onLibraryLoaded();
        Globals.setBrowserProcess();
        assertTrue(Globals.getCrashMessage().endsWith("browser process"));
    }

    @Test
    public void caughtExceptionIsLoggedAndForwarded() throws Exception {
        // In order: pid 12, tid 34, signal 7, code 2, three more ints, fault address 0x1234, time
        // 5 s and 42 ns, then the process, thread, stack, register and extra-info strings.
        callPrivate("handleCaughtException", new Class<?>[] {int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, long.class, long.class, long.class,
                String.class, String.class, String.class, String.class, String.class},
                12, 34, 7, 2, 0, 0, 0, 0x1234L, 5L, 42L, "proc", "main", "stack", "r0=1", "x");
        assertTrue(logged("Signal Number: SIGBUS(7)"));
        // 0x1234 is 4660 in decimal, and the hex form is padded to 16 digits.
        assertTrue(logged("Fault Address: 0x0000000000001234(4660)"));
        // Seconds and nanoseconds are joined with a dot and no zero padding, so 42 ns reads as
        // .42.
        assertTrue(logged("Time: 5.42"));
        assertTrue(lastReport().startsWith("pid 12, tid 34, time 5.42, SIGBUS BUS_ADRERR(2)"));
        // The stub handler appends getCaughtExceptionExtraInfo after a newline, so this tail shows
        // that the extra info was set while the forward ran.
        assertTrue(lastReport().endsWith("\nRegister Info: \nr0=1\nExtra Info: \nx"));
        // Once the call returns, both the processing flag and the extra info have been cleared.
        assertFalse(Globals.isProcessingCaughtException());
        assertNull(Globals.getCaughtExceptionExtraInfo());
    }

    @Test
    public void simulatedCrashReachesTheReporter() {
        Globals.simulateNativeCrash();
        assertTrue(logged("Signal Code: SEGV_MAPERR(1)"));
        assertTrue(lastReport().contains("SIGSEGV SEGV_MAPERR(1)"));
    }

    @Test
    public void signalNumbersOutsideTheTableGiveQuestionMark() throws Exception {
        Class<?>[] types = {int.class};
        // Only 1 to 31 name a signal, so 0 and 32 fall outside the table.
        assertEquals("?", callPrivate("getSignalNumberStr", types, 0));
        assertEquals("?", callPrivate("getSignalNumberStr", types, 32));
        assertEquals("SIGSYS", callPrivate("getSignalNumberStr", types, 31));
    }

    @Test
    public void kernelAndGenericCodesComeBeforeTheSignalTables() throws Exception {
        // 0x80 and the generic negative codes are checked before the per-signal table, so they
        // give generic names even with signal 11.
        assertEquals("SI_KERNEL", signalCode(11, 0x80));
        assertEquals("SI_ASYNCNL", signalCode(11, -60));
        assertEquals("SI_USER", signalCode(11, 0));
        assertEquals("SI_DETHREAD", signalCode(11, -7));
    }

    @Test
    public void signalTablesNameTheirCodesAndFallBackToUnknown() throws Exception {
        assertEquals("FPE_CONDTRAP", signalCode(8, 15));
        // 8 is past the SIGSEGV table and -8 past the generic negative codes, so both fall back to
        // the signal's own unknown name. Signal 15 has no table at all and gives the general
        // fallback.
        assertEquals("UNKNOWN_SIGSEGV", signalCode(11, 8));
        assertEquals("UNKNOWN_SIGSEGV", signalCode(11, -8));
        assertEquals("UNKNOWN_SIGCODE", signalCode(15, 1));
    }
}
