/*
 * Collects app usage records in memory and persists them on a worker thread through a Handler,
 * batching writes and also backing up and trimming the stored data. updateRecord merges each
 * launch into a pending map keyed by AppInfo and posts a fresh save message: after 100 ms once
 * four or more records are pending, otherwise after 10 seconds. Bursts of launches therefore
 * coalesce into one transaction. The save, run on the worker looper, drains the map, writes
 * through RecordDao, counts the changes toward the next backup and schedules closing the database
 * 10 seconds later. resolveMoveType separately classifies drag moves and reads no state of the
 * recorder.
 */
package com.lorritec.launcher.mode.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.provider.FavoritesDbHelper;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应用启动记录管理，默认的缓存时间是10秒
 * 保存或者删除
 */
public class UsageRecorder {

    private static final String TAG = UsageRecorder.class.getSimpleName();

    /**
     * Lazily created singleton whose handler runs on the worker thread's looper.
     */
    private static UsageRecorder instance;

    private final Context context;

    /**
     * Records not yet written. This object is also the lock: updateRecord can be called from any
     * thread, while takePending runs on the worker.
     */
    private final HashMap<AppInfo, ItemRecord> pendingRecords;

    private final SaveHandler handler;

    private final RecordDao recordDao;

    private final ItemFileStore backupWorker;

    /**
     * Records saved since the last backup; read and written only on the handler's thread, in
     * handleMessage and backupIfDue.
     */
    private int changesSinceBackup = 0;

    private UsageRecorder(android.os.Looper looper) {
        context = ModeManager.getInstance().getContext();
        pendingRecords = new HashMap<>(10);
        recordDao = new RecordDao(context);
        handler = new SaveHandler(looper, this, recordDao);
        backupWorker = new ItemFileStore();
    }

    public static UsageRecorder getInstance() {
        // Locking on the class makes creation happen once even when several threads call this
        // concurrently.
        synchronized (UsageRecorder.class) {
            if (instance == null) {
                instance = new UsageRecorder(ModeManager.getWorkerThread().getLooper());
            }
        }
        return instance;
    }

    /**
     * 收集使用数据
     * @param info
     */
    public void updateRecord(AppInfo info) {
        ItemRecord record;

        synchronized (pendingRecords) {
            // An entry whose key equals info is refreshed in place, so repeated launches before a
            // save produce one row write.
            if (pendingRecords.containsKey(info)) {
                record = pendingRecords.get(info);
                // 更新已有记录
                record.copyFrom(info);
            } else {
                record = new ItemRecord(info);
                // 更新对象
                pendingRecords.put(info, record);
            }

            // A folder item is dropped when its folder cannot be found or is a placeholder.
            // Otherwise the record takes the folder's category as widgetId and the folder's itemId
            // as container.
            if (info.isInContainer()) {
                FolderInfo folder = FavoritesDbHelper.queryFolderOf(context, info);
                if (folder == null) {
                    pendingRecords.remove(info);
                    return;
                }
                // 忽略统计的文件夹，则不进行存储统计
                if (folder.isPlaceholder()) {
                    pendingRecords.remove(info);
                    return;
                }
                if (folder != null) {
                    record.widgetId = folder.category;
                    record.container = folder.itemId;
                }
            }
        }

        // 达到4条时立即保存，否则10秒后保存数据
        if (pendingRecords.size() >= 4) {
            // Each call cancels the pending save and posts it again, so steady launches keep
            // pushing the save back until four records are pending. e.g. three launches 5 s apart
            // are saved 10 s after the third.
            handler.removeMessages(SaveHandler.MSG_SAVE_UDG_DELAY);
            handler.sendEmptyMessageDelayed(SaveHandler.MSG_SAVE_UDG_DELAY, 100);
        } else {
            handler.removeMessages(SaveHandler.MSG_SAVE_UDG_DELAY);
            handler.sendEmptyMessageDelayed(SaveHandler.MSG_SAVE_UDG_DELAY, 10000);
        }
    }
    
    public void checkBackup() {
        // backupIfDue runs on the worker thread, in order with pending saves.
        handler.sendEmptyMessage(SaveHandler.MSG_CHECK_BACKUP);
    }

    public void scheduleTrim() {
        // The trim runs on the worker 4 seconds later; each call posts its own message.
        handler.sendEmptyMessageDelayed(SaveHandler.MSG_TRIM_DATA, 4000);
    }

    public void restoreIfEmpty() {
        // Runs on the caller's thread. count2 returns 0 both for an empty table and for a read
        // failure, and either case hands the DAO to the file store's load.
        if (recordDao.count2() <= 0) {
            backupWorker.load(recordDao);
        }
    }

    RecordDao getDao() {
        return recordDao;
    }

    private List<ItemRecord> takePending() {
        List<ItemRecord> records = new ArrayList<>(10);
        // The map is drained under its lock, so a concurrent updateRecord falls wholly into this
        // batch or the next.
        synchronized (pendingRecords) {
            Set<Map.Entry<AppInfo, ItemRecord>> entrySet = pendingRecords.entrySet();
            for (Map.Entry<AppInfo, ItemRecord> recordEntry : entrySet) {
                records.add(recordEntry.getValue());
            }
            pendingRecords.clear();
        }
        return records;
    }

    private void backupIfDue() {
        final long lastBackupTime = DefaultPrefs.getLong(context, "sp_user_data_backup_last_time", 0);
        // A backup is due when at least one change happened and 21600000 ms (six hours) have
        // passed since the last one, or when 8 or more changes have built up, whatever the time.
        // Math.abs makes a clock set backwards count as elapsed time. e.g. 3 changes two hours
        // after a backup meet neither condition.
        final long nowTime = System.currentTimeMillis();
        // 距离上次超过6个小时以及发生变化的次数大于0
        final boolean shouldByTime = Math.abs(nowTime - lastBackupTime) >= 21600000L
                && changesSinceBackup > 0;
        // 距离上次的数据变化达到阈值
        final boolean shouldByChanges = changesSinceBackup >= 8;
        if (shouldByTime || shouldByChanges) {
            backupWorker.save(recordDao);
            // If the save throws, neither the timestamp nor the counter is reset, so the next
            // check tries again.
            DefaultPrefs.putLong(context, "sp_user_data_backup_last_time", System.currentTimeMillis());
            changesSinceBackup = 0;
        }
    }

    private static class SaveHandler extends Handler {
        private static final int MSG_CHECK_BACKUP = 4;
        /**
         * Despite its name, this message closes the database rather than saving.
         */
        private static final int MSG_SAVE_UDG_IMMEDIATELY = 2;
        private static final int MSG_SAVE_UDG_DELAY = 3;
        private static final int MSG_TRIM_DATA = 5;

        private final RecordDao dao;
        private final UsageRecorder manager;

        private SaveHandler(Looper looper, UsageRecorder manager, RecordDao dao) {
            super(looper);
            this.dao = dao;
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TRIM_DATA:
                    // 超过600条时只保留最新的500条，其余丢弃
                    dao.trimOldest();
                    break;
                case MSG_CHECK_BACKUP:
                    // 检查是否需要备份
                    manager.backupIfDue();
                    break;
                case MSG_SAVE_UDG_IMMEDIATELY:
                    // 关闭数据库
                    dao.close();
                    break;
                case MSG_SAVE_UDG_DELAY:
                    // 写入缓存的数据
                    dao.isOpen();
                    final List<ItemRecord> records = manager.takePending();
                    dao.save(records);
                    // The count is raised by the batch size even when rows failed, since the DAO
                    // swallows errors.
                    manager.changesSinceBackup += records.size();
                    records.clear(); // 帮助垃圾收集
                    manager.backupIfDue();
                    // 如果10秒钟没有数据写入,则关闭数据库
                    sendEmptyMessageDelayed(MSG_SAVE_UDG_IMMEDIATELY, 10000);
                    break;
            }
        }
    }

    /**
     * 桌面布局发生移动规则
     */
    public static enum MoveType {
        UDG_NONE, // 不需要统计,错误状态
        UDG_FOLDER_TO_FOLDER, // 文件夹->文件夹
        UDG_FOLDER_TO_FIRST_SCREEN, // 文件->第一屏幕
        UDG_FOLDER_TO_OTHER_SCREEN, // 文件->其它屏幕
        UDG_FOLDER_TO_HOTSEAT, // 文件->Hotseat
        UDG_FIRST_SCREEN_TO_FOLDER, // 第一屏幕->文件
        UDG_FIRST_SCREEN_TO_OTHER_SCREEN, // 第一屏幕->其它屏幕
        UDG_FIRST_SCREEN_TO_HOTSEAT, // 第一屏幕->Hotseat
        UDG_OTHER_SCREEN_TO_FOLDER, // 其它屏幕->文件夹
        UDG_OTHER_SCREEN_TO_FIRST_SCREEN, // 其它屏幕->第一屏幕
        UDG_OTHER_SCREEN_TO_HOTSEAT, // 其它屏幕->Hotseat
        UDG_HOTSEAT_TO_FOLDER, // Hotseat->文件夹
        UDG_HOTSEAT_TO_FIRST_SCREEN, // Hotseat->第一屏幕
        UDG_HOTSEAT_TO_OTHER_SCREEN // Hotseat->其它屏幕
    }

    /**
     * 为移动数据统计提供移动事件
     * @param itemToMove 要移动的项的信息
     * @param itemToCover 移动前的位置信息（确保不是null）
     * @param toContainer 移动到的容器ID
     * @param toScreen 移动到的屏幕ID
     * @param toCX 移动到的X
     * @param toCY 移动到的Y
     * @return 返回事件类型
     */
    public MoveType resolveMoveType(ItemInfo itemToMove, ItemInfo itemToCover, final long toContainer, long toScreen, int toCX, int toCY) {
        // Only moves that change region are classified. Moves within one region (the same folder,
        // first screen to first screen, other screen to other screen, hotseat to hotseat), non-app
        // items and unknown containers stay UDG_NONE.
        MoveType moveType = MoveType.UDG_NONE;
        // 只统计应用（类型0）
        if (itemToMove != null && itemToMove.itemType == 0) {
            // Screen index 0 is the first screen; toFirstScreen matters only when toContainer is
            // -100.
            boolean toFirstScreen = (LauncherIdManager.getScreenIndex(toScreen) == 0);

            // 容器ID：-100 桌面，-101 Hotseat，>=0 文件夹
            if (itemToCover.isInContainer()) {
                // 来源于文件夹，则忽略大栅格里的位移（只针对应用）
                if (itemToCover.container != toContainer) {
                    // e.g. an app in folder 12 dropped into folder 30 gives UDG_FOLDER_TO_FOLDER;
                    // dropped onto screen index 0 it gives UDG_FOLDER_TO_FIRST_SCREEN.
                    if (toContainer >= 0) {
                        // 从文件夹移动到文件夹
                        moveType = MoveType.UDG_FOLDER_TO_FOLDER;
                    } else if (toContainer == -100) {
                        // 从文件夹移动到大栅格，需要区分是否是移动到第一屏幕(只针对应用)
                        if (toFirstScreen) {
                            moveType = MoveType.UDG_FOLDER_TO_FIRST_SCREEN;
                        } else {
                            moveType = MoveType.UDG_FOLDER_TO_OTHER_SCREEN;
                        }
                    } else if (toContainer == -101) {
                        // 从文件夹移动到Hotseat
                        moveType = MoveType.UDG_FOLDER_TO_HOTSEAT;
                    }
                }
            } else if (itemToCover.container == -100) {
                // 来源于大栅格的
                boolean fromFirstScreen = (LauncherIdManager.getScreenIndex(itemToCover.screen) == 0);
                // The source screen comes from itemToCover, the position before the move, not from
                // the destination.
                if (fromFirstScreen) { // 来源于第一屏幕
                    if (toContainer >= 0) {
                        moveType = MoveType.UDG_FIRST_SCREEN_TO_FOLDER;
                    } else if (toContainer == -100 || toContainer == -101) {//大栅格内的移动
                        // A drop on the first screen again falls through both branches and stays
                        // UDG_NONE.
                        if (toContainer == -100 && !toFirstScreen) {
                            moveType = MoveType.UDG_FIRST_SCREEN_TO_OTHER_SCREEN;
                        } else if (toContainer == -101) {
                            moveType = MoveType.UDG_FIRST_SCREEN_TO_HOTSEAT;
                        }
                    }
                } else {
                    if (toContainer >= 0) {// 来源于其它屏幕
                        moveType = MoveType.UDG_OTHER_SCREEN_TO_FOLDER;
                    } else if (toContainer == -100) {
                        if (toFirstScreen) {
                            moveType = MoveType.UDG_OTHER_SCREEN_TO_FIRST_SCREEN;
                        }
                    } else if (toContainer == -101) {
                        moveType = MoveType.UDG_OTHER_SCREEN_TO_HOTSEAT;
                    }
                }
            } else if (itemToCover.container == -101) {
                // A move into a folder is checked before the same-container test. A drop back onto
                // the hotseat yields UDG_NONE.
                if (toContainer >= 0) {// 来源于Hotseat
                    moveType = MoveType.UDG_HOTSEAT_TO_FOLDER;
                } else if (itemToCover.container != toContainer) {

                    if (toContainer == -100) {
                        if (toFirstScreen) {
                            moveType = MoveType.UDG_HOTSEAT_TO_FIRST_SCREEN;
                        } else {
                            moveType = MoveType.UDG_HOTSEAT_TO_OTHER_SCREEN;
                        }
                    }
                }
            }
        }
        return moveType;
    }
}
