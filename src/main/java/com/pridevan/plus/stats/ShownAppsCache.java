/*
 * Removes duplicates from the package names of shown apps and keeps them as a serialized HashSet
 * file under the cache directory, one file per cache name. addPending buffers names in a static
 * list shared by every instance. mergeIntoStore loads the file, adds the buffered names, reports
 * how many were new through setCount, and writes the set back unless the 24-hour window has run
 * out. Subclasses decide where the last reset time and the count are kept.
 */
package com.pridevan.plus.stats;

import android.content.Context;
import android.text.TextUtils;

import com.pridevan.base.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 记录已显示的应用缓存部分
 *
 */
public abstract class ShownAppsCache {
    /**
     * Static, so every instance and cache name shares this one buffer; it is emptied only when a
     * window runs out.
     */
    private static final List<String> pendingNames = new ArrayList<>(1024);
    /**
     * Per-instance limit; each time the buffer reaches it, duplicates are removed and the limit
     * grows by 512.
     */
    private int capacity = 1024;

    protected Context context;
    protected String cacheName;

    public ShownAppsCache(Context context, String name) {
        this.context = context;
        this.cacheName = TextUtils.isEmpty(name) ? "main" : name;
    }

    /**
     * Creates the shownapps directory and an empty file when they are missing, then returns the
     * absolute path; a failed create is ignored and the path is still returned.
     */
    public static String getCacheFilePath(Context context, String cacheName) {
        String cacheFilePath = "";
        File cacheDir = new File(context.getCacheDir(), "shownapps");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File cacheFile = new File(cacheDir, cacheName);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (Exception e) {
            }
        }
        if (cacheFile != null) {
            cacheFilePath = cacheFile.getAbsolutePath();
        }
        return cacheFilePath;
    }

    /**
     * 增加上报包名到内存集合中
     *
     * @param packageName
     */
    public void addPending(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // Example: with 1024 names buffered, the 1025th removes duplicates through a HashSet, the
        // limit becomes 1536 and the new name is appended; the buffer's order is not kept.
        if (pendingNames.size() >= capacity) {
            capacity += 512;
            HashSet<String> hashSet = new HashSet<>(pendingNames);
            pendingNames.clear();
            pendingNames.addAll(hashSet);
        }
        pendingNames.add(packageName);
    }

    /**
     * 检查是否上报时间已到，并清除过期数据
     *
     * @return true = 超时并已清除本地缓存
     */
    public boolean commitIfExpired() {
        String cacheFilePath = getCacheFilePath(context, cacheName);
        boolean result = false;
        // On expiry the last time is set to now before the file and buffer are cleared, which
        // starts a new 24-hour window.
        if (isExpired()) {
            setLastTime(context, System.currentTimeMillis());
            deleteFile(cacheFilePath);
            pendingNames.clear();
            result = true;
        }
        return result;
    }

    /**
     * 把内部缓存的数据合并到存储中
     */
    public void mergeIntoStore() {
        String cacheFilePath = getCacheFilePath(context, cacheName);
        Object fileObj = AppUtils.readObject(cacheFilePath);
        HashSet<String> hashSet = null;
        // When readObject yields null or anything other than a HashSet, the merge starts from an
        // empty set.
        if (fileObj != null && fileObj instanceof HashSet) {
            hashSet = ((HashSet<String>) fileObj);
        } else {
            hashSet = new HashSet<String>();
        }
        int count = 0;
        //小于24小时，就直接把内存中的计入本地缓存
        HashSet<String> copy = new HashSet<String>(pendingNames);
        for (String pkgName : copy) {
            boolean added = hashSet.add(pkgName);
            if (added) {
                ++count;
            }
        }
        if (count > 0) {
            // setCount receives only the number of new names from this merge, not the size of the
            // set.
            setCount(context, count);
        }
        // When the window has run out, the file is deleted and the merged set is not written,
        // though setCount has already been called.
        if (!commitIfExpired()) {
            AppUtils.writeObject(cacheFilePath, hashSet);
        }
    }

    private static void deleteFile(String filePath) {
        try {
            File cacheFile = new File(filePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
        }
    }

    private boolean isExpired() {
        boolean result = false;
        long last = getLastTime(context);
        long time = System.currentTimeMillis();
        long diff = Math.abs(last - time);
        // Because of Math.abs, a clock moved back by more than a day also counts as expired; 24 *
        // 60 * 60 * 1000 is 86,400,000 ms and fits in an int.
        if (diff > 24 * 60 * 60 * 1000) {
            result = true;
        }
        return result;
    }

    protected abstract long getLastTime(Context context);

    protected abstract void setLastTime(Context context, long time);

    protected abstract void setCount(Context context, int count);
}
