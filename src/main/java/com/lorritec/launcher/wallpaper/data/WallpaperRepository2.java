/*
 * Keeps process-wide, in-memory wallpaper lists behind one lazily created singleton: a list of
 * local entries, a list of online entries, and a key map that records which online wallpapers were
 * already added. The local list is guarded by localLock, and the online list and map by
 * onlineLock, so local and online updates never wait on each other. Getters hand out copies, so
 * callers can iterate while other threads modify the lists. The first read of an empty local list
 * puts the gallery and live wallpaper shortcuts at indices 0 and 1. getLocalPhotos and index-based
 * removal rely on that order, so the first read must come before any local add.
 */
package com.lorritec.launcher.wallpaper.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WallpaperRepository2 {

    private static WallpaperRepository2 instance;

    private List<WallpaperInfo> onlineWallpapers;
    private List<LocalWallpaperInfo> localWallpapers;

    private HashMap<String, WallpaperInfo> wallpaperMap;

    private final Object onlineLock = new Object();
    private final Object localLock = new Object();

    private WallpaperRepository2() {
        if (localWallpapers == null) {
            localWallpapers = new ArrayList<LocalWallpaperInfo>();
        }

        if (onlineWallpapers == null) {
            onlineWallpapers = new ArrayList<WallpaperInfo>();
        }

        if (wallpaperMap == null) {
            wallpaperMap = new HashMap<String, WallpaperInfo>();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create exactly one instance.
     */
    public static synchronized WallpaperRepository2 getInstance() {
        if (instance == null) {
            instance = new WallpaperRepository2();
        }

        return instance;
    }

    public List<LocalWallpaperInfo> getLocalWallpapers() {
        synchronized (localLock) {
            // Seeding happens whenever the list is empty, including again after
            // clearLocalWallpapers.
            if (localWallpapers != null && localWallpapers.isEmpty()) {
                LocalWallpaperInfo gallery = new LocalWallpaperInfo();
                gallery.type = LocalWallpaperInfo.LocalWallpaperType.GALLERY;
                localWallpapers.add(gallery);

                LocalWallpaperInfo live = new LocalWallpaperInfo();
                live.type = LocalWallpaperInfo.LocalWallpaperType.LIVE_WALLPAPER;
                localWallpapers.add(live);
            }

            return new ArrayList<LocalWallpaperInfo>(localWallpapers);
        }
    }

    public void addLocalWallpaper(LocalWallpaperInfo wallpaperInfo) {
        synchronized (localLock) {
            localWallpapers.add(wallpaperInfo);
        }
    }

    /**
     * Returns the entries after the two shortcuts, or null when the list holds fewer than two;
     * with exactly two it returns an empty list. For example, five entries give the three at
     * indices 2 to 4.
     */
    public List<LocalWallpaperInfo> getLocalPhotos() {
        synchronized (localLock) {
            List<LocalWallpaperInfo> photos = null;
            if (localWallpapers.size() > 1) {
                // the first two entries are the gallery and live wallpaper shortcuts
                photos = new ArrayList<LocalWallpaperInfo>(localWallpapers.subList(2, localWallpapers.size()));
            }
            return photos;
        }
    }

    /**
     * Returns true only when the key was not yet in the map; an existing key keeps its first
     * value.
     */
    public boolean addWallpaperIfAbsent(String key, WallpaperInfo wallpaperInfo) {
        synchronized (onlineLock) {
            if (!wallpaperMap.containsKey(key)) {
                wallpaperMap.put(key, wallpaperInfo);
                return true;
            }

            return false;
        }
    }

    public void clearWallpaperMap() {
        synchronized (onlineLock) {
            wallpaperMap.clear();
        }
    }

    /**
     * Replaces the contents in place, so the list object itself never changes.
     */
    public void setOnlineWallpapers(List<WallpaperInfo> onlineWallpapers) {
        synchronized (onlineLock) {
            if (this.onlineWallpapers != null) {
                this.onlineWallpapers.clear();
                this.onlineWallpapers.addAll(onlineWallpapers);
            }
        }
    }

    public void addOnlineWallpapers(List<WallpaperInfo> onlineWallpapers) {
        synchronized (onlineLock) {
            if (this.onlineWallpapers != null) {
                this.onlineWallpapers.addAll(onlineWallpapers);
            }
        }
    }

    public void clearLocalWallpapers() {
        synchronized (localLock) {
            if (this.localWallpapers != null) {
                this.localWallpapers.clear();
            }
        }
    }

    public void addLocalWallpapers(List<LocalWallpaperInfo> localWallpapers) {
        synchronized (localLock) {
            this.localWallpapers.addAll(localWallpapers);
        }
    }

    public List<WallpaperInfo> getOnlineWallpapers() {
        synchronized (onlineLock) {
            return new ArrayList<WallpaperInfo>(onlineWallpapers);
        }
    }

    /**
     * Clears only the online list and key map; the local list is left as it is.
     */
    public void clearAll() {
        synchronized (onlineLock) {
            if (this.onlineWallpapers != null) {
                this.onlineWallpapers.clear();
            }

            if (this.wallpaperMap != null) {
                this.wallpaperMap.clear();
            }
        }
    }

    /**
     * Indices count the two shortcut entries, so the first photo is at index 2; out-of-range
     * indices are ignored.
     */
    public void removeLocalWallpaper(int index) {
        synchronized (localLock) {
            if (index >= 0 && index < localWallpapers.size()) {
                localWallpapers.remove(index);
            }
        }
    }
}
