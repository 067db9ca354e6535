/*
 * Robolectric tests of ProcInfo.Status.fetch. A reading taken for a pid that exists has positive
 * sizes, with the peak at least the current size, and a second call returns that same reading. A
 * pid no process has yields all-zero fields and a logged FileNotFoundException trace. The @Before
 * step clears the static cached reading so that each test starts from an empty cache.
 */
package com.tencent.smtt.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProcInfoTest {
    @Before
    public void forgetLastReading() throws Exception {
        // The 2 s cache is static and outlives each test method.
        Field last = ProcInfo.class.getDeclaredField("sLastStatus");
        last.setAccessible(true);
        last.set(null, null);
    }

    @Test
    public void fetchReadsThisProcessAndKeepsTheReading() {
        // ShadowProcess is given the JVM's own pid so that the reading concerns a process that
        // really exists on the host.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ProcInfo.Status status = ProcInfo.Status.fetch();
        assertTrue(status.getVmSize() > 0 && status.getVmRss() > 0);
        assertTrue(status.getVmPeak() >= status.getVmSize());
        // Getting back the identical object shows that the second call reused the stored reading
        // instead of reading again.
        assertSame(status, ProcInfo.Status.fetch());
    }

    @Test
    public void unreadableStatusGivesZerosAndLogsTheStackTrace() {
        // Integer.MAX_VALUE serves as a pid with no live process, so the read has to fail.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        ProcInfo.Status status = ProcInfo.Status.fetch();
        assertEquals(0, status.getVmPeak() + status.getVmSize() + status.getVmRss());
        // MemoryLog.printStackTrace logs under the MemoryLog tag, and get(0) expects that trace to
        // be the first entry under it.
        assertTrue(ShadowLog.getLogsForTag("MemoryLog").get(0).msg
                .contains("FileNotFoundException"));
    }
}
