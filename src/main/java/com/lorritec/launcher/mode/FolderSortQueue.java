/*
 * Orders each queued folder's apps by summed launch counts, one folder at a time on the work
 * handler's looper. enqueue adds a folder once and schedules run after a 2 second delay; run
 * queries the stat content provider for the folder's items, writes each sum into the app's
 * iconFlags, sorts the apps from highest count to lowest and stores them as visibleApps, then
 * tells the folder through the main handler. Each finished folder schedules the next pending one
 * with the same delay.
 */
package com.lorritec.launcher.mode;

import android.database.Cursor;
import android.os.Handler;

import com.lorritec.launcher.app.SettingsContract.StatContract;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

public class FolderSortQueue implements Runnable {
    private static final String TAG = FolderSortQueue.class.getSimpleName();
    /**
     * Set once by init; getInstance returns null until init has run.
     */
    private static FolderSortQueue instance;
    private final long delayMillis = 2000L;
    private LauncherOperator.MainHandler callback;
    private Handler handler;
    private Queue<FolderInfo> pending;
    private FolderInfo current;
    /**
     * Folders waiting in pending or being processed; keeps the same folder from being queued twice
     * before it has been sorted.
     */
    private HashSet<FolderInfo> queued;
    /**
     * True only while run executes; enqueue does not schedule then, because the running pass
     * schedules the next folder itself through pollNext.
     */
    private boolean running = false;

    private FolderSortQueue(LauncherOperator.WorkHandler workHandler, LauncherOperator.MainHandler callback) {
        this.handler = new Handler(workHandler.getLooper());
        this.callback = callback;
        this.pending = new LinkedList<FolderInfo>();
        this.queued = new HashSet<FolderInfo>();
    }

    static void init(LauncherOperator.WorkHandler workHandler, LauncherOperator.MainHandler callback) {
        synchronized (FolderSortQueue.class) {
            if (instance == null) {
                instance = new FolderSortQueue(workHandler, callback);
            }
        }
    }

    public static final FolderSortQueue getInstance() {
        return instance;
    }

    /**
     * 将数据放入队列中
     */
    public void enqueue(FolderInfo folderInfo) {
        if (folderInfo != null) {
            if (!this.queued.contains(folderInfo)) {
                this.queued.add(folderInfo);
                this.pending.offer(folderInfo);
                if (!this.running) {
                    this.scheduleRun();
                }
            }
        }
    }

    private void scheduleRun() {
        // Removing earlier posts first makes repeated enqueue calls restart the wait instead of
        // stacking runs: three folders enqueued within a second lead to one run 2 seconds after
        // the last.
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, this.delayMillis);
    }

    private void pollNext() {
        // current becomes null when pending is empty, and run polls again on its next pass.
        this.current = this.pending.poll();
        if (this.current != null) {
            this.scheduleRun();
        }
    }

    @Override
    public void run() {
        this.running = true;
        if (this.current == null) {
            this.current = this.pending.poll();
        }
        // An empty or missing folder ends the run and the next pending folder is taken.
        if (this.current == null || this.current.size() <= 0) {
            this.queued.remove(this.current);
            this.pollNext();
            this.running = false;
        } else {
            // Maps item id to app so each cursor row can be matched back through its fid column.
            Map<Long, AppInfo> mapInfo = new HashMap(this.current.size());
            StringBuilder id = new StringBuilder(100);
            id.append("(");

            int i;
            AppInfo appInfo;
            // Builds the id list as text, walking items from last to first: ids 5 then 9 give
            // (9,5) once the trailing comma is removed.
            for (i = this.current.size() - 1; i >= 0; --i) {
                appInfo = (AppInfo) this.current.get(i);
                mapInfo.put(appInfo.itemId, appInfo);
                id.append(appInfo.itemId);
                id.append(',');
            }
            if (id.charAt(id.length() - 1) == ',') {
                id.deleteCharAt(id.length() - 1);
            }
            id.append(")");
            StringBuilder action = new StringBuilder(100);
            // The projection carries the whole query text: the sum of seven day columns named
            // launchCount, the fid column, the stat table and an IN filter over the ids, ending in
            // an SQL comment marker; selection and sort order are null.
            action.append("(sun").append("+mon").append("+tues").append("+wed").append("+thur").append("+fri")
                    .append("+sat) as launchCount").append(",fid").append(" from stat where fid")
                    .append(" in " + id.toString() + " -- ");

            Cursor cursor = null;
            try {
                cursor = ModeManager.getInstance().getContext().getContentResolver().query(StatContract.CONTENT_URI, new String[]{action.toString()}, null, null, null);
                AppInfo origApp;
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Column 0 holds the summed count and column 1 the fid; the count
                        // overwrites iconFlags of the matching app.
                        int count = cursor.getInt(0);
                        origApp = (AppInfo) mapInfo.get(cursor.getLong(1));
                        origApp.iconFlags = count;
                    }
                }
            } catch (Exception e) {
            } finally {
                // The map is emptied and the cursor closed even when the query throws; apps
                // without a row keep their earlier iconFlags.
                mapInfo.clear();
                CropUtils.closeQuietly(cursor);
            }
            List list = this.current.getAppInfos();
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return this.compareApps((AppInfo) o1, (AppInfo) o2);
                }

                // Operands are swapped so higher counts sort first: apps with counts 3 and 7 end
                // up as the 7 app, then the 3 app; equal counts keep their order, as
                // Collections.sort is stable.
                public int compareApps(AppInfo o1, AppInfo o2) {
                    int lCount1 = o2.iconFlags;
                    int lCount2 = o1.iconFlags;
                    return lCount1 < lCount2 ? -1 : (lCount1 == lCount2 ? 0 : 1);
                }
            });
            // The folder leaves the queued set before notification, so it can be enqueued again
            // right away.
            this.queued.remove(this.current);
            this.current.visibleApps = list;
            final FolderInfo folder = this.current;
            // notifyCountChanged runs on the main handler's thread, not on the work looper.
            this.callback.post(new Runnable() {
                public void run() {
                    folder.notifyCountChanged(1);
                }
            });
            this.pollNext();
            this.running = false;
        }
    }
}
