/*
 * Samples per-package CPU time of running processes from /proc and stores the snapshots through
 * UsageStore. On request, it turns the stored history into per-package totals. start() creates the
 * store and a handler on the given looper and triggers an immediate update. All later work runs as
 * handler messages: 0 stores a snapshot every 30 minutes, 1 builds results for the waiting
 * listener, and 2 deletes one package's rows. The fields ready, dataChanged, results and merged
 * are shared between these messages and requestResults, which uses ready to decide whether results
 * must be rebuilt.
 */
package com.pridevan.power.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProcessMonitor {

    private MessageHandler handler;
    private Context context;

    private UsageStore store = null;

    /**
     * A value of -1 means no update has run yet. Until one has run, setEnabled(true) schedules
     * nothing.
     */
    private long lastUpdate = -1;

    /**
     * Set when stored data changed and results must be collected again.
     */
    private boolean ready = true;

    /**
     * Copied from the last store.refresh result. It is true when refresh returned 0, which happens
     * when the table was empty and the snapshot became its first data.
     */
    private boolean dataChanged = false;

    /**
     * Must be called before requestResults, because scheduleDeliver uses the handler without a
     * null check.
     */
    public void start(Context context, Looper looper) {
        this.context = context;
        this.store = new UsageStore(context);
        this.handler = new MessageHandler(looper);
        this.scheduleUpdate();
    }

    /**
     * Enabling resumes the 30-minute cycle measured from the last update. If the last update was
     * 10 minutes ago, the next is posted after 20 minutes; after 30 minutes or more it runs at
     * once. Disabling removes only pending update messages, not deliveries.
     */
    public void setEnabled(boolean enable) {
        if (enable) {
            if (this.lastUpdate != -1) {
                long now = System.currentTimeMillis();
                if ((now - this.lastUpdate) >= (30 * DateUtils.MINUTE_IN_MILLIS)) {
                    this.scheduleUpdate();
                }
                else {
                    long result = (30 * DateUtils.MINUTE_IN_MILLIS) - (now - this.lastUpdate);
                    this.scheduleUpdateDelayed(result);
                }
            }
        }
        else {
            cancelUpdate();
        }
    }

    /**
     * The delete is posted so it runs on the handler's thread. Calls made before start() are
     * dropped.
     */
    public void recordPackage(String pkg) {
        if (handler != null) {
            Message.obtain(this.handler, 0x2, pkg).sendToTarget();
        }
    }

    private void scheduleUpdate() {
        if (this.handler != null) {
            // Removing pending what-0 messages first leaves one update queued per call, so
            // repeated calls do not stack updates.
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessage(0);
        }
    }

    private void scheduleUpdateDelayed(long ms) {
        if (this.handler != null) {
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessageDelayed(0, ms);
        }
    }

    private void scheduleNext() {
        this.scheduleUpdateDelayed(30 * DateUtils.MINUTE_IN_MILLIS);
    }

    private void cancelUpdate() {
        if (this.handler != null) {
            this.handler.removeMessages(0);
        }
    }

    private void scheduleDeliver() {
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessage(1);
    }

    /**
     * When ready is true, the listener is kept and called later on the handler thread after
     * results are rebuilt. Otherwise it is called at once on the caller's thread with the previous
     * results. Only one listener is held, so a second request before delivery replaces the first.
     */
    public void requestResults(ResultListener resultReceiver) {
        this.listener = resultReceiver;
        if (this.ready) {
            scheduleDeliver();
        }
        else {
            this.listener.onResults(this.results, dataChanged);
            this.listener = null;
        }
    }

    /**
     * The monitor owns this list and hands it to the listener directly. The next collectUsage
     * clears or replaces it, so a listener that keeps results must copy them.
     */
    private List<UsageEntry> results = new ArrayList<>();

    /**
     * Holds one entry per package while rows are merged. It is cleared after each delivery.
     */
    private HashMap<String, UsageEntry> merged = null;
    /**
     * Holds the update snapshot only for the length of a what-0 message.
     */
    private List<UsageEntry> entries = null;

    /**
     * These flags skip a message of the same kind while one is already running on the handler.
     */
    private boolean updating = false;
    private boolean delivering = false;

    /**
     * Rows arrive newest first, so the first row of each package becomes its entry. Each older row
     * adds the drop from the previous reading. For readings 50, 30 and 10, accumulated becomes 20
     * and then 40, the growth from oldest to newest.
     */
    private final void collectUsage(final long now) {
        if (this.merged == null) {
            // Set up the hashmap for the first time.
            this.merged = new HashMap<>();
        }
        else {
            this.merged.clear();
        }
        if (this.results != null) {
            results.clear();
        }
        this.store.readEntries(new EntryFilter() {
            @Override public boolean accept(UsageEntry result) {
                if (!merged.containsKey(result.pkg)) {
                    merged.put(result.pkg, result);
                }
                else {
                    UsageEntry fromMap = merged.get(result.pkg);
                    // When the older reading is larger, for example a newer 5 followed by an older
                    // 40, the newer value 5 is added whole instead of a negative difference.
                    long diff = fromMap.cpuTime - result.cpuTime;
                    if (diff < 0) {
                        // the older reading is bigger, so the counter was reset: count the newer value whole
                        fromMap.accumulated += fromMap.cpuTime;
                        fromMap.cpuTime = result.cpuTime;
                    }
                    else {
                        // add the growth since the older reading
                        fromMap.accumulated += (fromMap.cpuTime - result.cpuTime);
                        fromMap.cpuTime = result.cpuTime;
                    }
                    merged.remove(result.pkg);
                    merged.put(result.pkg, fromMap);
                }
                return true;
            }
        });

        // HashMap iteration order is unspecified, so results come out in no particular package
        // order.
        for (final String e : merged.keySet()) {
            results.add(merged.get(e));
        }

        // With no stored rows, a live snapshot is used and also written to the store. Each entry's
        // total is its current CPU time, and the 30-minute cycle is restarted.
        if (this.results.size() == 0) {
            // nothing stored yet: take a snapshot now
            this.results = snapshotProcesses(now);
            int refresh = this.store.refresh(this.results);
            for (final UsageEntry e : this.results) {
                e.accumulated = e.cpuTime;
            }
            this.lastUpdate = now;
            if (refresh == 0) {
                this.dataChanged = true;
            }
            else {
                this.dataChanged = false;
            }
            this.scheduleNext();
        }

        // A single shared timestamp means only one snapshot exists, so no differences can be
        // formed. This holds for an empty table too, because both counts are then 0.
        if (this.store.isConsistent()) {
            // all rows share one timestamp: the totals are the raw cpu times
            for (final UsageEntry e : this.results) {
                e.accumulated = e.cpuTime;
            }
        }

    }

    /**
     * An empty list results when the system reports no running processes.
     */
    private final List<UsageEntry> snapshotProcesses(final long systemTime) {
        // Take a snapshot of the cpu time of all running processes
        List<UsageEntry> results = new ArrayList<>();
        ActivityManager am = (ActivityManager) this.context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null && (processes.size() > 0)) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : processes) {
                addProcessUsage(results, processInfo, systemTime);
            }
        }
        return results;
    }

    private final void addProcessUsage(final List<UsageEntry> results, ActivityManager.RunningAppProcessInfo processInfo, final long systemTime) {
        // Processes hosting more than one package are skipped. A null or empty pkgList falls back
        // to the process name.
        if (processInfo.pkgList == null || processInfo.pkgList.length <= 0x1) {
            String packageName = processInfo.pkgList != null && processInfo.pkgList.length > 0 ? processInfo.pkgList[0] : processInfo.processName;
            // Several processes with the same package name have their CPU times summed into one
            // entry.
            for (final UsageEntry i : results) {
                if (i.pkg.equals(packageName)) {
                    // update the current reference
                    i.cpuTime = i.cpuTime + readCpuTime(processInfo.pid);
                    return;
                    // We found a match and updated the entry. No need to re-do this.
                }
            }
            // If we got to this point, no mappings could be found. Add a new entry.
            long cput = readCpuTime(processInfo.pid);
            // A zero reading, which includes an unreadable stat file, adds no entry.
            if (cput != 0) {
                results.add(new UsageEntry(packageName, cput, systemTime));
            }
        }
    }

    /**
     * Sums utime, stime, cutime and cstime, the tick fields at indices 13 to 16 of
     * /proc/&lt;pid&gt;/stat.
     */
    private final long readCpuTime(int pid) {
        FileInputStream input = null;
        // A missing file, for example when the process has already exited, leaves input null and
        // the method returns 0.
        String path = new StringBuilder("/proc/").append(pid).append("/stat").toString();
        try {
            input = new FileInputStream(path);
        }
        catch (FileNotFoundException e) {
        }
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        String line = null;
        long lCpuTime = 0;
        if (input != null) {
            try {
                reader = new InputStreamReader(input, "UTF-8");
                bufferedReader = new BufferedReader(reader);
                while ((line = bufferedReader.readLine()) != null) {
                    line = line.trim();
                    String[] tokens = line.split(" ");
                    // Lines with fewer than 18 space-separated fields leave the total unchanged,
                    // and a parse error leaves the value reached so far.
                    if (tokens.length >= 18) {
                        lCpuTime = (Long.valueOf(tokens[13]) + Long.valueOf(tokens[14]) + Long.valueOf(tokens[15]) + Long.valueOf(tokens[16]));
                    }
                }
            }
            catch (Exception errIO) {
            }
            finally {
                try {
                    bufferedReader.close();
                }
                catch (IOException ioError) {
                    ioError.printStackTrace();
                }
                finally {
                    try {
                        reader.close();
                    }
                    catch (IOException io2) {
                        io2.printStackTrace();
                    }
                }
            }
        }
        return lCpuTime;
    }

    /**
     * Holds the listener waiting for the next delivery. It is cleared once called.
     */
    private ResultListener listener = null;

    /**
     * Runs every update, delivery and package delete on the looper passed to start(), one at a
     * time.
     */
    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message message) {
            switch (message.what) {
                case 0x0: {
                    if (!updating) {
                        updating = true;
                        long systemTime = System.currentTimeMillis();
                        entries = snapshotProcesses(systemTime);
                        // refresh may skip the write when a snapshot was stored within the last 30
                        // minutes. Its return value sets dataChanged below.
                        int refresh = store.refresh(entries);
                        // Pruning runs after the write and keeps only rows stamped between one day
                        // ago and now.
                        store.logSystemBefore(systemTime - DateUtils.DAY_IN_MILLIS);
                        store.logSystemAfter(systemTime);
                        entries.clear();
                        lastUpdate = systemTime;
                        ready = true;
                        updating = false;
                        if (refresh == 0) {
                            dataChanged = true;
                        }
                        else {
                            dataChanged = false;
                        }
                        scheduleNext();
                    }
                    break;
                }
                case 0x1: {
                    // Deliver
                    if (!delivering) {
                        delivering = true;
                        long time = System.currentTimeMillis();
                        // Pruning before collecting limits totals to the last day of snapshots.
                        store.logSystemBefore(time - DateUtils.DAY_IN_MILLIS);
                        store.logSystemAfter(time);

                        // merged is set up by collectUsage
                        collectUsage(time);

                        if (listener != null) {
                            listener.onResults(results, dataChanged);
                            listener = null;
                        }
                        // Setting ready to false lets the next requestResults reuse these results
                        // until an update or a package delete sets it again.
                        ready = false;
                        merged.clear();
                        System.gc();
                        delivering = false;
                    }
                    break;
                }
                case 0x2: {
                    String pkg = (String) message.obj;
                    // The package's history is gone, so ready forces the next request to rebuild
                    // results.
                    store.logPackage(pkg);
                    ready = true;
                    break;
                }
            }
        }

    }

}
