/*
 * Callbacks an ItemModel sends when an item is added or removed at an index, or items change from
 * an index.
 */
package com.lorritec.launcher.mode.list;

import com.lorritec.launcher.mode.info.ItemInfo;

public interface FolderInfoListener<T extends ItemInfo> {

    void onItemAdded(T itemInfo, int index);

    void onItemRemoved(T itemInfo, int index);

    void onItemsChanged(int index);
}
