/*
 * Holds a folder's apps in allApps, keeps an optional visibleApps list in step, and tells
 * FolderListeners about changes. Mutators are synchronized. The notifying ones deliver callbacks
 * on the main thread, directly when already there and otherwise through MainThreadPoster, so
 * listeners may run after the call returns. Each add or remove callback is followed by
 * onItemsChanged. The category field decides placeholder (-9), category folder (1 to 9), and how
 * many apps make a folder valid.
 */
package com.lorritec.launcher.mode.info;

import android.content.ContentValues;
import android.os.Looper;

import com.lorritec.launcher.mainthread.MainThreadPoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a folder containing apps.
 */
public class FolderInfo extends ItemInfo {
    public boolean opened;
    /** Set once the folder has been taken off the desktop. */
    public boolean removed;
    /**
     * A plain list; every notification copies it first, so a listener that removes itself during a
     * callback does not disturb the loop.
     */
    private List<FolderListener> listeners = new ArrayList<>();
    /**
     * List order is folder order. size, get and getAppInfos read it without the lock and rely on
     * copy-on-write snapshots.
     */
    private List<AppInfo> allApps = new CopyOnWriteArrayList<>();

    /**
     * The add and remove methods touch this list only when it is already non-empty, so while empty
     * it stays empty.
     */
    public List<AppInfo> visibleApps = new ArrayList<>();

    public FolderInfo() {
        itemType = 1;
    }

    public FolderInfo(ItemInfo itemInfo) {
        super(itemInfo);
    }

    public synchronized void add(AppInfo appInfo, int newPos) {
        // cellX records the slot, so the third app added gets cellX 2.
        appInfo.cellX = allApps.size();
        appInfo.cellY = -1;
        allApps.add(appInfo);
        if (visibleApps.size() > 0)
            visibleApps.add(appInfo);
        notifyAdded(appInfo, newPos);
    }

    public synchronized void addAt(int index, AppInfo appInfo, int newPos) {
        appInfo.cellX = index;
        appInfo.cellY = -1;
        // An index at or past the end appends instead of throwing. With 3 apps and index 5, the
        // app lands at position 3 while cellX stays 5.
        if (allApps.size() <= index) {
            allApps.add(appInfo);
        } else {
            allApps.add(index, appInfo);
        }

        // visibleApps gets the same index only when that index falls inside it; otherwise the app
        // is appended if the list is non-empty.
        if (visibleApps.size() > index)
            visibleApps.add(index, appInfo);
        else if (visibleApps.size() > 0)
            visibleApps.add(appInfo);
        notifyAdded(appInfo, newPos);
    }

    public synchronized void addAtWithoutNotify(int index, AppInfo appInfo) {
        appInfo.cellX = index;
        appInfo.cellY = -1;
        // Unlike addAt, always appends to visibleApps, whatever the index.
        if (visibleApps.size() > 0)
            visibleApps.add(appInfo);
        if (allApps.size() <= index) {
            allApps.add(appInfo);
        } else {
            allApps.add(index, appInfo);
        }
    }

    public synchronized void addWithoutNotify(AppInfo appInfo) {
        appInfo.cellX = allApps.size();
        appInfo.cellY = -1;
        allApps.add(appInfo);
        if (visibleApps.size() > 0)
            visibleApps.add(appInfo);
    }

    public synchronized void remove(AppInfo appInfo, int newPos) {
        // Removal goes by equals; a missing item still triggers notifyRemoved.
        allApps.remove(appInfo);
        if (visibleApps.size() > 0)
            visibleApps.remove(appInfo);
        notifyRemoved(appInfo, newPos);
    }


    public synchronized AppInfo removeAt(int index, int newPos) {
        // A bad index throws here, before either list or any listener is touched.
        AppInfo info = allApps.remove(index);
        if (visibleApps.size() > 0)
            visibleApps.remove(info);
        notifyRemoved(info, newPos);
        return info;
    }

    /** Puts an app dragged out of the folder back at its slot, unless it is still in. */
    public void restoreApp(AppInfo appInfo) {
        if (!contains(appInfo)) {
            // Reuses the cellX the app had in the folder. A negative value clamps to 0, and a
            // value past the end appends through addAt; newPos is 0.
            addAt(Math.max(appInfo.cellX, 0), appInfo, 0);
        }
    }

    public synchronized void removeWithoutNotify(AppInfo appInfo) {
        allApps.remove(appInfo);
        if (visibleApps.size() > 0)
            visibleApps.remove(appInfo);
    }

    public int size() {
        return allApps.size();
    }

    public AppInfo get(int position) {
        return allApps.get(position);
    }

    public void addListener(FolderListener listener) {
        // Duplicates by equals are ignored, so a listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FolderListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        // Dropping all listeners stops later changes from reaching views.
        listeners.clear();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // The category goes into the cri1 column.
        values.put("cri1", category);
        return values;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // The title changes at once; listeners hear of it on the main thread.
        postTitleChange();
    }

    public void notifyTitleChanged() {
        List<FolderListener> listeners = new ArrayList<>(this.listeners);
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onTitleChanged(title);
        }
    }

    public void setTitleWithoutNotify(CharSequence title) {
        this.title = title;
    }

    public void notifyCountChanged(final int newPos) {
        List<FolderListener> lists = new ArrayList<>(listeners);
        int size = lists.size();
        for (int i = 0; i < size; i++) {
            lists.get(i).onItemsChanged(newPos);
        }
    }

    public final boolean isRootWithItems() {
        // Container below 0 means the folder is not inside another container, and it must hold at
        // least one app.
        return (container < 0L)
                && ((null != allApps) && (allApps.size() > 0));
    }

    /**
     * Worth keeping on load: the placeholder, a category folder with an app, or any folder with
     * two.
     */
    public boolean isValid() {
        // A placeholder with 0 apps is valid. Category 3 with 1 app is valid. The default category
        // -8 needs 2 apps.
        return isPlaceholder() || size() >= (isCategoryFolder() ? 1 : 2);
    }

    public final boolean isPlaceholder() {
        return (-9 == category);
    }

    public final boolean isCategoryFolder() {
        // Category 1 is also the default category checked by isDefaultCategory.
        return (category >= 1) && (category <= 9);
    }

    public boolean isDefaultCategory() {
        return (category == 1);
    }

    public List<AppInfo> getAppInfos() {
        // Returns a copy, so callers cannot change the folder's list through it.
        return new ArrayList<>(allApps);
    }

    public List<ItemInfo> getItems() {
        return new ArrayList<ItemInfo>(allApps);
    }

    public synchronized boolean contains(AppInfo item) {
        return (allApps.indexOf(item) >= 0);
    }

    private void notifyAdded(final AppInfo appInfo, final int newPos) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Listeners are copied when the runnable runs, so a posted run also reaches
                // listeners added after the change.
                List<FolderListener> lists = new ArrayList<>(listeners);
                int size = lists.size();
                for (int i = 0; i < size; i++) {
                    lists.get(i).onItemAdded(appInfo, newPos);
                }
                notifyCountChanged(newPos);
                lists.clear();
            }
        };
        if (isMainThread()) {
            runnable.run();
        } else {
            MainThreadPoster.getInstance().post(runnable);
        }
    }

    private void notifyRemoved(final AppInfo appInfo, final int newPos) {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                List<FolderListener> lists = new ArrayList<>(listeners);
                int size = lists.size();
                for (int i = 0; i < size; i++) {
                    lists.get(i).onItemRemoved(appInfo, newPos);
                }
                notifyCountChanged(newPos);
                lists.clear();
            }
        };
        if (isMainThread()) {
            runnable.run();
        } else {
            MainThreadPoster.getInstance().post(runnable);
        }
    }

    private void postTitleChange() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                notifyTitleChanged();
            }
        };
        if (isMainThread()) {
            runnable.run();
        } else {
            MainThreadPoster.getInstance().post(runnable);
        }
    }

    private final boolean isMainThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    public synchronized void sort(Comparator<ItemInfo> comparator) {
        boolean sorted = false;
        // Retries until the list size matches the size taken before sorting.
        while (!sorted) {
            int size = allApps.size();
            List<AppInfo> infos = new ArrayList<>(allApps);
            Collections.sort(infos, comparator);
            if (size == allApps.size()) {
                sorted = true;
                // Replacing the list leaves lists returned earlier by getAppInfos in the old
                // order. Only onItemsChanged(1) is sent, on the calling thread, unlike add and
                // remove notifications.
                allApps = new CopyOnWriteArrayList<>(infos);
                notifyCountChanged(1);
            }
        }
    }

    public boolean isEmpty() {
        return (null == allApps) || (allApps.size() < 1);
    }

    public boolean isVisible() {
        // The placeholder is the only folder that is not visible.
        return !isPlaceholder();
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    public void removeListenersOfType(Class<? extends FolderListener> clazz) {
        // The index advances only when nothing is removed, so adjacent matches are all removed.
        for (int i = 0; i < listeners.size();) {
            if (clazz.isInstance(listeners.get(i))) {
                listeners.remove(i);
            } else {
                i++;
            }
        }
    }

}
