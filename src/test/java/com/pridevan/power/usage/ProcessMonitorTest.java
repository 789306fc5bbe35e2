package com.pridevan.power.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessMonitorTest {

    /** utime + stime + cutime + cstime of this JVM, as the kernel reports them now. */
    private static long cpuTicks(long pid) throws Exception {
        String line = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat"))).trim();
        String[] t = line.split(" ");
        return Long.parseLong(t[13]) + Long.parseLong(t[14]) + Long.parseLong(t[15]) + Long.parseLong(t[16]);
    }

    @Test
    public void recordsCpuTicksOfRunningPackages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long pid = ProcessHandle.current().pid();
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo("com.example.busy", (int) pid, new String[]{"com.example.busy"});
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(proc));

        long before = cpuTicks(pid);
        ProcessMonitor monitor = new ProcessMonitor();
        monitor.start(app, Looper.getMainLooper());
        shadowOf(Looper.getMainLooper()).idle();

        final List<?>[] got = new List<?>[1];
        monitor.requestResults(new ResultListener() {
            @Override
            public void onResults(List<UsageEntry> results, boolean dataChanged) {
                got[0] = results;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        long after = cpuTicks(pid);

        assertEquals(1, got[0].size());
        UsageEntry entry = (UsageEntry) got[0].get(0);
        assertEquals("com.example.busy", entry.pkg);
        assertTrue(entry.accumulated + " not in [" + before + "," + after + "]", entry.accumulated >= before && entry.accumulated <= after);
    }
}
