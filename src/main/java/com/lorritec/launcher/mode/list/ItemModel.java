/*
 * Generic list of ItemInfo entries that notifies registered listeners of additions, removals and
 * changes. Mutators are synchronized and update the isSaved flag: adding clears it, removing sets
 * it. Notifications run inline on the main thread and are posted to it from any other thread, so
 * listeners are always called on the main thread. Items live in a copy-on-write list, so
 * unsynchronized reads such as size, getItem and findItemById see a consistent snapshot.
 */
package com.lorritec.launcher.mode.list;

import android.os.Handler;
import android.os.Looper;

import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ItemModel<T extends ItemInfo, L extends FolderInfoListener<T>> {


    /**
     * Registered listeners.
     */
    protected List<L> listeners = new ArrayList<L>();

    /**
     * The collection of ItemInfo's.
     */
    protected List<T> items = new CopyOnWriteArrayList<T>();

    /**
     * Bound to the main looper, so posted notifications run on the UI thread whichever thread
     * built the model.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ItemModel(int capacity) {
    }

    /**
     * @param info 物品信息体
     */
    public synchronized void addItemAt(T info, int index) {
        // The index is only reported to listeners; the item itself is always appended to the end
        // of items.
        info.isSaved = false;
        items.add(info);
        notifyItemAdded(info, index);
        notifyItemsChanged(index);
    }

    /**
     * Unlike addItemAt, no listener is told of this addition.
     */
    public synchronized void addItem(T info) {
        info.isSaved = false;
        items.add(info);
    }

    /**
     * @param list 物品集合
     */
    public synchronized void addAll(List<T> list) {
        // Flags are cleared before addAll, so every item is already marked unsaved when it becomes
        // visible in items.
        for (int i = list.size() - 1; i >= 0; i--) {
            list.get(i).isSaved = false;
        }
        items.addAll(list);
    }

    public synchronized void removeItem(T info, int index) {
        items.remove(info);
        info.isSaved = true;
        notifyItemRemoved(info, index);
        notifyItemsChanged(index);
    }

    public synchronized T moveItem(int index, int startId) {
        // Throws IndexOutOfBoundsException for a bad index; startId, not index, is what listeners
        // receive.
        T item = items.remove(index);
        item.isSaved = true;
        notifyItemRemoved(item, startId);
        notifyItemsChanged(startId);
        return item;
    }

    /**
     * Removes without notifying listeners.
     */
    public synchronized void detachItem(T item) {
        items.remove(item);
        item.isSaved = true;
    }

    public synchronized T removeAt(int index) {
        T item = items.remove(index);
        item.isSaved = true;
        return item;
    }

    public synchronized void clearItems() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    /**
     * @param index 索引
     */
    public T getItem(int index) {
        return items.get(index);
    }

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    protected void notifyItemAdded(final T item, final int position) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy so a listener that adds or removes listeners during its
                // callback cannot disturb this loop.
                List<L> clones = new ArrayList<L>(listeners);
                int size = clones.size();
                for (int i = 0; i < size; i++) {
                    clones.get(i).onItemAdded(item, position);
                }
                clones.clear();
            }
        };
        // When posted, the callback runs later, after the list has already changed, and may see
        // further changes made in the meantime.
        if (isMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }

    }

    protected void notifyItemRemoved(final T item, final int position) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<L> clones = new ArrayList<L>(listeners);
                int size = clones.size();
                for (int i = 0; i < size; i++) {
                    clones.get(i).onItemRemoved(item, position);
                }
                clones.clear();
            }
        };
        if (isMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    protected void notifyItemsChanged(final int position) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<L> clones = new ArrayList<L>(listeners);
                int size = clones.size();
                for (int i = 0; i < size; i++) {
                    clones.get(i).onItemsChanged(position);
                }
                clones.clear();
            }
        };
        if (isMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }


    /**
     * Returns a new list, so callers can change it without touching the model.
     */
    public List<T> getItems() {
        return new ArrayList<T>(items);
    }

    public List<ItemInfo> getItemList() {
        return new ArrayList<ItemInfo>(items);
    }

    /**
     * A negative id returns null without scanning; since the scan runs from the end, the last item
     * with a matching id wins.
     */
    public T findItemById(long id) {
        T ret = null;
        if (id >= 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                T curr = items.get(i);
                if (id == curr.itemId) {
                    ret = curr;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * 对数据项进行排序
     *
     * @param comparator Comparator
     */
    public synchronized void sortItems(Comparator<T> comparator) {
        List<T> copy;
        int size;
        // sort again if the list changed size in the meantime
        do {
            size = items.size();
            copy = new ArrayList<T>(items);
            Collections.sort(copy, comparator);
        } while (size != items.size());
        // A new list replaces the old reference instead of being sorted in place, so readers
        // holding the previous list keep their unsorted snapshot.
        items = new CopyOnWriteArrayList<T>(copy);
    }

    @Override
    public String toString() {
        return items.toString();
    }

    /**
     * Compares the current thread with the main looper's thread to decide between running a
     * notification inline and posting it.
     */
    private final boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

}
