/*
 * Coordinates rearranging, saving and re-sorting workspace items. A reload request either sends a
 * message with a new load id to the main handler or, when the operator is not resumed, posts a
 * sort job to the work handler. That job lets WorkspaceOps rearrange items and folders, writes the
 * changes through FavoritesDbHelper, sorts items and folders by screen order and may hand them to
 * listeners on the main handler. An int state with an active bit and a locked bit guards this:
 * while the locked bit is set, reload, load and post requests are ignored, and the sort job clears
 * the bit when it ends.
 */
package com.lorritec.launcher.mode;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorritec.launcher.folder.FolderDataManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.layout.WorkspaceOps;
import com.lorritec.launcher.provider.FavoritesDbHelper;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AppLoadTask {
    /**
     * State values combine two bits: 1 marks active and 2 marks locked, so 3 means both.
     */
    private final int STATE_NONE = 0;
    private final int STATE_ACTIVE = 1;
    private final int STATE_LOCKED = 2;
    private final int STATE_LOCKED_ACTIVE = 3;
    /**
     * Source of increasing load ids; it starts at 0, so the first reloadAsync yields 1.
     */
    private final AtomicInteger requestCounter;
    private Context context = null;
    private LauncherOperator operator = null;
    private Handler handler = null;
    private SortRunnable sortTask = null;
    private LauncherOperator.MainHandler callback = null;
    private List<LauncherOperator.LauncherListener> listeners = null;
    private int state = 0;
    private boolean forceReload = false;
    /**
     * Set by each postLoad; when false the sort job still saves and queues folder loading but
     * calls no listener.
     */
    private boolean notifyListeners = false;
    /**
     * Id of the latest reloadAsync request, passed to listeners as the type argument of
     * onPageItemsAdded.
     */
    int loadId;

    AppLoadTask(Context context, LauncherOperator operator, LauncherOperator.WorkHandler workHandler, LauncherOperator.MainHandler callback,
                List<LauncherOperator.LauncherListener> listeners, boolean forceReload) {
        this.context = context;
        this.operator = operator;
        this.handler = workHandler;
        this.callback = callback;
        this.listeners = listeners;
        this.sortTask = new SortRunnable(this);
        if (forceReload) {
            this.forceReload = true;
        }
        this.requestCounter = new AtomicInteger(0);
    }

    final boolean isForced() {
        return this.forceReload;
    }

    /**
     * Sets the active bit and keeps the lock bit, e.g. 0 becomes 1 and 2 becomes 3.
     */
    final synchronized void markBusy() {// 1 3
        switch (this.state) {
            case STATE_NONE:
            case STATE_ACTIVE:
                this.state = STATE_ACTIVE;
                break;
            case STATE_LOCKED:
            case STATE_LOCKED_ACTIVE:
                this.state = STATE_LOCKED_ACTIVE;
                break;
        }
    }

    /**
     * Overwrites the state with 2, so an active bit set earlier is cleared as well.
     */
    final synchronized void setStateLocked() {
        this.state = STATE_LOCKED;
    }

    /**
     * Drops the lock bit and keeps the active bit: 2 becomes 0 and 3 becomes 1; 0 and 1 are left
     * alone.
     */
    final synchronized void clearLocked() {// 2 3
        switch (this.state) {
            case STATE_LOCKED:
                this.state = STATE_NONE;
                break;
            case STATE_LOCKED_ACTIVE:
                this.state = STATE_ACTIVE;
                break;
        }
    }

    final synchronized void setEnabled(boolean enabled) {
        // Enabling ORs in the active bit, disabling keeps only the lock bit: 3 with false becomes
        // 2, and 2 with true becomes 3.
        this.state = enabled ? this.state | STATE_ACTIVE : this.state & STATE_LOCKED;
    }

    final boolean isRunning() {// 1 3
        return (this.state == STATE_ACTIVE || this.state == STATE_LOCKED_ACTIVE);
    }

    /**
     * 请求重新加载，生成新的加载id
     */
    void reloadAsync() {
        // A locked task ignores the request, so no id is consumed while a sort job or loadSync is
        // in progress.
        if (!this.isBusy()) {
            loadId = requestCounter.incrementAndGet();
            this.notifyResult(loadId);
        }

    }

    /**
     * 同步整理并保存workspace数据
     */
    void loadSync() {
        // Runs the rearrange-and-save step on the calling thread with the lock bit held, so reload
        // requests made meanwhile are ignored; nothing is sent to listeners.
        if (!this.isBusy()) {
            this.setStateLocked();
            List<ItemInfo> workspaceItems = new ArrayList();
            List<FolderInfo> folders = new ArrayList();
            this.loadAndSave(workspaceItems, folders);
            this.clearLocked();
        }
    }

    /**
     * 强制加载数据库中数据，并发布消息
     *
     * @param buildXAL 是否强制运行
     */
    public void reloadIfNeeded(boolean buildXAL) {
        if (buildXAL) {
            this.postLoad(true);
        }
    }

    /**
     * 强制运行loadAndSave
     *
     * @param notifyListeners 是否将结果通知给listener
     */
    private void postLoad(boolean notifyListeners) {
        if (!this.isBusy()) {
            // The lock bit is set before posting and only SortRunnable clears it, so further
            // postLoad calls are ignored until that job finishes.
            this.setStateLocked();
            this.notifyListeners = notifyListeners;
            this.handler.post(this.sortTask);
        }
    }

    private boolean isBusy() {// 2 3
        return (this.state == STATE_LOCKED || this.state == STATE_LOCKED_ACTIVE);
    }

    /**
     * 整理workspace上的app信息并保存到数据库中
     *
     * @param workspaceItems 不在文件夹内的app信息
     * @param folders        文件夹信息
     */
    private void loadAndSave(List<ItemInfo> workspaceItems, List<FolderInfo> folders) {
        List<AppInfo> removeList = new ArrayList(10);
        ArrayList<AppInfo> saveList = new ArrayList(10);
        List<FolderInfo> saveFolders = new ArrayList(10);
        // The lists start empty; whatever startMoveItems puts into saveList, folders and
        // saveFolders is written to the database below.
        WorkspaceOps.startMoveItems(context, operator.getModel(), removeList, workspaceItems, folders, saveList, saveFolders);
        FavoritesDbHelper.updateItems(context, saveList);// 将数据变化更新到数据库中
        FavoritesDbHelper.updateItems(context, (List) folders);
        for (int i = saveFolders.size() - 1; i >= 0; --i) {
            FavoritesDbHelper.updateItem(context, saveFolders.get(i));
        }
        removeList.clear();
        // The icon cache is re-sorted by screen order after the database writes.
        operator.getModel().iconCache.sortItems(new ScreenOrderComparator());
    }

    /**
     * 发送重新加载请求
     *
     * @param id 此次操作的id
     */
    private void notifyResult(int id) {
        // When resumed, message 32 carrying the load id goes to the main handler; otherwise the
        // operator is marked loaded, a sort job is started without listener notification, and
        // message 16 is sent.
        if (this.operator.isResumed()) {
            Message msg = this.callback.obtainMessage(32);
            msg.arg1 = id;
            this.callback.sendMessage(msg);
        } else {
            this.operator.setLoaded(true);
            this.postLoad(false);// 发送请求start
            this.callback.sendEmptyMessage(16);
        }

    }

    /**
     * 将结果通知给listener
     *
     * @param type  此次操作的id
     * @param list  所有apps
     * @param where 屏幕id
     */
    private void dispatchResult(int type, List<ItemInfo> list, long where) {
        // Folder loading is queued for the icon cache items on every run, whether or not listeners
        // are told.
        FolderDataManager.getInstance().queueLoad(this.operator.getModel().iconCache.getItems());
        if (this.notifyListeners) {
            this.callback.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners are called in reverse order on the main handler's thread; an
                    // exception from one is swallowed so the others still run.
                    for (int i = listeners.size() - 1; i >= 0; --i) {
                        try {
                            listeners.get(i).onPageItemsAdded(type, list, where);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Work-handler job posted by postLoad; it is made once per task and reused for every post.
     */
    private static class SortRunnable implements Runnable {
        private ScreenOrderComparator<ItemInfo> sortComparator = null;
        AppLoadTask task;

        SortRunnable(AppLoadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            List<ItemInfo> workspaceItems = new ArrayList(12);
            List<FolderInfo> folders = new ArrayList(4);

            task.loadAndSave(workspaceItems, folders);

            // 专门用于处理文件夹里面的数据
            for (int i = folders.size() - 1; i >= 0; i--) {
                workspaceItems.add(folders.get(i));
            }

            // The comparator is created on the first run and kept for later runs.
            if (sortComparator == null) {
                sortComparator = new ScreenOrderComparator<ItemInfo>();
            }
            // sort match workspace id order
            Collections.sort(workspaceItems, sortComparator);
            // Results go out under the current loadId and the screen id LauncherIdManager gives
            // for 1; the lock bit is dropped only after dispatch has been queued.
            task.dispatchResult(task.loadId, workspaceItems, LauncherIdManager.getScreenId(1));
            task.clearLocked();
            folders.clear();
        }
    }
}
