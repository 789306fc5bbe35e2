package com.lorritec.launcher.mode.info;

import com.lorritec.launcher.mode.data.BindingCache;
import com.lorritec.launcher.mode.data.CachePool;
import com.lorritec.launcher.mode.data.GadgetList;
import com.lorritec.launcher.mode.data.InfoCollection;
import com.lorritec.launcher.mode.data.ItemList;

/**
 * Holds the shared caches together so they can be cleared or checked for emptiness as a group.
 */
public class InfoCaches {

    public final InfoCollection widgetPool;
    public final ItemList textCache;
    public final CachePool iconCache;
    public final BindingCache layoutPool;
    public final GadgetList bitmapPool;

    public InfoCaches() {
        widgetPool = new InfoCollection();
        textCache = new ItemList();
        iconCache = new CachePool();
        layoutPool = new BindingCache();
        bitmapPool = new GadgetList();
    }

    public void clearAll() {
        widgetPool.clear();
        textCache.clear();
        iconCache.clear();
        layoutPool.clear();
        bitmapPool.clear();
    }

    /**
     * True only when all five caches are empty.
     */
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
