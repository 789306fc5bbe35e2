/*
 * Bundles five item collections created together. clearAll empties each one, and isEmpty is true
 * only when every collection has size zero. toString always returns an empty string.
 */
package com.lorritec.launcher.mode.info;

import com.lorritec.launcher.mode.list.BindingCache;
import com.lorritec.launcher.mode.list.CachePool;
import com.lorritec.launcher.mode.list.GadgetList;
import com.lorritec.launcher.mode.list.InfoCollection;
import com.lorritec.launcher.mode.list.ItemList;

public class InfoCaches {

    public final InfoCollection widgetPool;
    public final ItemList textCache;
    public final CachePool iconCache;
    public final BindingCache layoutPool;
    public final GadgetList bitmapPool;

    /**
     * Each field is final and set once here, so clearAll empties the same instances rather than
     * replacing them, and outside references stay valid.
     */
    public InfoCaches() {
        widgetPool = new InfoCollection();
        textCache = new ItemList();
        iconCache = new CachePool();
        layoutPool = new BindingCache();
        bitmapPool = new GadgetList();
    }

    public void clearAll() {
        widgetPool.clearItems();
        textCache.clearItems();
        iconCache.clearItems();
        layoutPool.clearItems();
        bitmapPool.clearItems();
    }

    public boolean isEmpty() {
        return widgetPool.size() <= 0
                && textCache.size() <= 0
                && iconCache.size() <= 0
                && layoutPool.size() <= 0
                && bitmapPool.size() <= 0;
    }

    @Override
    public String toString() {
        return "";
    }

}
