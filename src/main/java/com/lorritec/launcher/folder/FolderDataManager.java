/*
 * Keeps, per launcher folder, a list of suggested app cards built from cloud cache entries, plus a
 * byte-limited cache of icon thumbnails decoded from downloaded files. Public calls check that
 * promotions are enabled, then post numbered messages to a handler on the worker thread, which
 * fetches entries, refreshes stale ones through the cloud client and resolves icons. Results land
 * in an in-memory map keyed by folder id. Folders whose data was missing or stale get short-lived
 * reload tasks so that a later promotion update for that id loads them again. A separate list of
 * hour-long keyed entries serves callers directly.
 */
package com.lorritec.launcher.folder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.LruCache;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.cloud.CacheEntry;
import com.lorritec.launcher.cloud.CloudStore;
import com.lorritec.launcher.cloud.FileDownloader;
import com.lorritec.launcher.mode.AppCardItem;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.FolderInfo;

import base.lib.common.util.AppSizeUtils;
import lib.base.common.util.HexUtils;
import lib.base.common.util.HashUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FolderDataManager {
    /**
     * Lazily created in getInstance with double-checked locking on the class object; every
     * ReloadTask reaches the manager through it.
     */
    private static FolderDataManager instance;
    /**
     * Caps how many valid entries collectIcons turns into cards, so a folder preview never holds
     * more items than one cell-layout row has columns.
     */
    public static final int maxShownItems;
    static {
        maxShownItems = (FolderCellLayout.columnCount);
    }
    /**
     * Application context taken once in the constructor, so the singleton holds no activity.
     */
    private Context context;
    private CloudStore cloudClient;
    /**
     * Shared config whose cache-expiry seconds decide which downloaded icon files FileDownloader
     * still reports as usable.
     */
    private final GlobalConfig appStore;
    private ItemCache itemCache;
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Pending reloads, at most one per folder id (trackReload drops older ones); pruned when
     * expired and consumed by onPromotionUpdated.
     */
    private CopyOnWriteArrayList<ReloadTask> reloadTasks;
    private FolderHandler handler;
    /**
     * Keyed entries added by addEntry; each key appears at most once and entries older than an
     * hour are purged on every read.
     */
    private final CopyOnWriteArrayList<FolderCacheEntry> entries;

    public static FolderDataManager getInstance() {
        if(FolderDataManager.instance == null) {
            synchronized (FolderDataManager.class) {
                if (FolderDataManager.instance == null) {
                    FolderDataManager.instance = new FolderDataManager();
                }
            }
        }
        return FolderDataManager.instance;
    }

    /**
     * The copy-on-write lists let the handler thread and callers iterate while other threads add
     * or remove tasks and entries.
     */
    private FolderDataManager() {
        this.reloadTasks = new CopyOnWriteArrayList<ReloadTask>();
        this.entries = new CopyOnWriteArrayList<FolderCacheEntry>();
        this.context = LauncherApplication.appContext;
        this.appStore = GlobalConfig.getInstance(this.context);
        this.cloudClient = new CloudStore(this.appStore);
        this.itemCache = new ItemCache();
        // The limit is 4 MiB of bitmap bytes, because sizeOf reports bytes rather than a count of
        // one per entry; for example, a 100x100 ARGB_8888 thumbnail weighs 40,000 bytes.
        this.bitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            protected int sizeOf(final String key, final Bitmap value) {
                return this.sizeOfBitmap(key, value);
            }

            @TargetApi(19)
            protected int sizeOfBitmap(final String key, final Bitmap value) {
                // Below API 19 getAllocationByteCount does not exist, so the visible pixel byte
                // count is used; from API 19 on, the real allocation is counted, which can be
                // larger for reused bitmaps.
                if (Build.VERSION.SDK_INT < 19) {
                    return value.getByteCount();
                }
                return value.getAllocationByteCount();
            }
        };
    }
    /**
     * Starts a batch refresh on the worker thread for the usable folders in the list; null or
     * empty input and disabled promotions leave the queue untouched.
     */
    public void queueLoad(final List<FolderInfo> folders) {
        if (folders == null || folders.size() == 0)
            return;
        if(!AnimationConfig.isPromoEnabled(this.context)) {
            return;
        }
        // Only folders with a non-negative id, at least one item and no placeholder flag are kept;
        // the filtered list may end up empty.
        int size = folders.size();
        final ArrayList<FolderInfo> xfolders = new ArrayList<FolderInfo>(size);
        for(int i = 0; i < size; ++i) {
            final FolderInfo f = folders.get(i);
            if(f != null && f.itemId >= 0L && f.size() > 0 && !f.isPlaceholder())
                xfolders.add(f);
        }
        final FolderHandler h = this.getHandler();
        if (h != null) {
            final Message msg = h.obtainMessage(1);
            msg.obj = xfolders;
            // Pending batch and single-folder loads are dropped so that the new batch is the only
            // load work queued.
            h.removeMessages(1);
            h.removeMessages(2);
            h.sendMessage(msg);
        }
    }

    /**
     * Posts a single-folder load one second later; earlier queued loads are not removed here,
     * unlike in queueLoad. ignoreTime travels as arg2 and reaches loadFolder as its third flag.
     */
    public void scheduleLoad(final FolderInfo folder, final boolean withProgress, final boolean ignoreTime) {
        if (folder == null || folder.itemId < 0L || folder.size() <= 0L || folder.isPlaceholder())
            return;
        if(!AnimationConfig.isPromoEnabled(this.context))
            return;
        final FolderHandler h = this.getHandler();
        if (h != null) {
            final Message msg = h.obtainMessage(2);
            msg.obj = folder;
            msg.arg1 = (withProgress ? 1 : 0);
            msg.arg2 = (ignoreTime ? 1 : 0);
            h.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * Returns cached cards for a folder. On a cache miss it loads synchronously on the calling
     * thread, then reads the cache again, which may still be empty or null. On a hit it returns
     * the cached list at once and posts a background reload with both flags off.
     */
    public List<AppCardItem> getItems(final FolderInfo folder) {
        if(folder == null || folder.itemId < 0L || folder.isPlaceholder())
            return null;
        if(!AnimationConfig.isPromoEnabled(this.context))
            return null;
        List<AppCardItem> items = this.itemCache.getItems(folder.itemId);
        if(items == null || items.size() <= 0) {
            this.loadFolder(folder, false, false);
            items = this.itemCache.getItems(folder.itemId);
        } else {
            final FolderHandler h = this.getHandler();
            if (h != null) {
                final Message msg = h.obtainMessage(2);
                msg.obj = folder;
                msg.arg1 = 0;
                msg.arg2 = 0;
                h.sendMessage(msg);
            }
        }
        return items;
    }

    /**
     * Reads the cache only and never triggers a load, unlike getItems.
     */
    public List<AppCardItem> getItemsById(long folderId) {
        if(this.itemCache == null)
            return null;
        return this.itemCache.getItems(folderId);
    }

    /**
     * Builds uncapped card lists straight from the cloud lookup, without touching the item cache
     * or the icon files; any exception turns into null.
     */
    public List<AppCardItem> loadCloudItems(final FolderInfo folder) {
        if(folder == null || folder.itemId < 0L || folder.size() <= 0L || folder.isPlaceholder())
            return null;
        if(!AnimationConfig.isPromoEnabled(this.context))
            return null;
        try {
            final List<CacheEntry> entries = this.cloudClient.findEntries(this.context, folder);
            if(entries == null)
                return null;
            List<AppCardItem> items = new ArrayList<AppCardItem>(entries.size());
            for(CacheEntry entry : entries) {
                if(isValidItem(entry)) {
                    AppCardItem item = new AppCardItem();
                    item.cloudInfo = entry;
                    items.add(item);
                }
            }
            return items;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Looks up a decoded thumbnail by the key it was cached under, which is the local file path.
     */
    public Bitmap getBitmap(final String key) {
        if(key == null || this.bitmapCache == null)
            return null;
        return this.bitmapCache.get(key);
    }

    /**
     * Hands a finished download to the worker thread as a pair of file name and local path; an
     * empty path is ignored.
     */
    public void onFileDownloaded(final String fileName, final String path) {
        if (TextUtils.isEmpty(path))
            return;
        final FolderHandler h = this.getHandler();
        final Message msg = h.obtainMessage(3);
        msg.obj = new String[] { fileName, path };
        h.sendMessage(msg);
    }

    /**
     * Runs on the worker thread. It decodes the downloaded file into the bitmap cache if no
     * non-empty bitmap is cached for that path, then sets every cached card whose cloud name
     * equals url to show that path, across all folders.
     */
    private void applyBitmap(final String url, final String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path))
            return;
        // A cached bitmap with zero bytes is treated like a miss and decoded again.
        Bitmap bitmap = this.bitmapCache.get(path);
        if (bitmap == null || bitmap.getByteCount() <= 0) {
            bitmap = BitmapFactory.decodeFile(path, AnimationConfig.thumbOptions);
            if (bitmap != null) {
                this.bitmapCache.put(path, bitmap);
            }
        }
        try {
            if(this.itemCache == null || this.itemCache.itemsByFolder == null)
                return;
            Collection<List<AppCardItem>> itemsList = this.itemCache.itemsByFolder.values();
            if(itemsList != null) {
                for(List<AppCardItem> items : itemsList) {
                    if(items == null || items.size() <= 0)
                        continue;
                    for(AppCardItem item : items) {
                        if (item.cloudInfo != null && !TextUtils.isEmpty(url) && url.equals(item.cloudInfo.name)) {
                            item.title = path;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the cached cards for the folder's id; reload tasks and keyed entries for it are left
     * alone.
     */
    public void removeFolder(final FolderInfo folder) {
        if (this.itemCache == null || folder == null) {
            return;
        }
        this.itemCache.removeItems(folder.itemId);
    }

    /**
     * Worker-thread side of queueIconUpdate: it reruns icon resolution for a copied card list and,
     * because reload is true, announces each resolved file.
     */
    private void applyIcons(final ArrayList<AppCardItem> items) {
        try {
            if (items == null || items.size() <= 0)
                return;
            final int size = items.size();
            final ArrayList<String> icons = new ArrayList<String>(size);
            for (int i = 0; i < size; ++i) {
                final AppCardItem item = items.get(i);
                // An empty string keeps the URL list index-aligned with the cards when a card has
                // no cloud info, because resolveCachedIcons pairs them by position.
                icons.add((item == null || item.cloudInfo == null) ? "" : item.cloudInfo.name);
            }
            this.resolveCachedIcons(items, icons, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Hashes the concatenated cloud keys in list order, so the same keys in a different order
     * usually give a different value. It returns -1 for a null or empty list, or when no card has
     * cloud info.
     */
    public int computeHash(final List<AppCardItem> items) {
        if (items == null || items.size() <= 0)
            return -1;
        final StringBuffer sb = new StringBuffer();
        // Locks on the list object itself, so callers that also lock the list while changing it
        // cannot race this loop.
        synchronized (items) {
            for (final AppCardItem item : items) {
                if(item == null || item.cloudInfo == null)
                    continue;
                sb.append(item.cloudInfo.key);
            }
        }
        if(sb.length() > 0) {
            return sb.toString().hashCode();
        }
        return -1;
    }

    /**
     * Fills cards and iconUrls in parallel, one pair per valid entry, and stops after
     * maxShownItems valid entries; invalid ones do not count toward the cap.
     */
    private void collectIcons(final List<CacheEntry> entries, final ArrayList<AppCardItem> cards, final ArrayList<String> iconUrls) {
        if(entries == null)
            return;
        int idx = 0;
        for(CacheEntry entry : entries) {
            if (isValidItem(entry)) {
                AppCardItem card = new AppCardItem();
                card.cloudInfo = entry;
                cards.add(card);
                iconUrls.add(entry.name);
                if(++idx >= FolderDataManager.maxShownItems)
                    break;
            }
        }
    }

    /**
     * Reads the folder's entries from the cloud store and decides whether a delayed upstream
     * refresh is needed. refresh always schedules one with progress. Non-empty entries schedule
     * one only when stale. Null or empty results always schedule one. The entries are then cached
     * even if a refresh is pending.
     */
    private void loadFolder(final FolderInfo folder, final boolean refresh, final boolean colorize) {
        try {
            final List<CacheEntry> entries = this.cloudClient.findEntries(this.context, folder);
            if (refresh) {
                this.scheduleRefresh(folder, true, 0);
            } else if (entries != null && entries.size() > 0) {
                if (this.hasStaleEntries(entries))
                    this.scheduleRefresh(folder, false, 0);
            } else {
                this.scheduleRefresh(folder, false, 0);
            }
            // The folder is also passed as the reload target, so applyLoaded may register a reload
            // task unless colorize is set.
            this.applyLoaded(entries, folder, folder, colorize, refresh);
        } catch (Exception ex) {
        }
    }

    /**
     * Posts message 6, one second later, asking the cloud client to fetch the folder again;
     * useShare is passed through unchanged as arg2.
     */
    private void scheduleRefresh(final FolderInfo folder, final boolean withProgress, final int useShare) {
        final FolderHandler h = this.getHandler();
        if (h != null) {
            final Message msg = h.obtainMessage(6);
            msg.obj = folder;
            msg.arg1 = (withProgress ? 1 : 0);
            msg.arg2 = useShare;
            h.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * Judges freshness from the last non-null entry alone, treating its length field as a time in
     * epoch seconds. An entry is stale if that time is in the future or more than 86400 seconds
     * old. For example, if now is 200000 and length is 100000, the gap is 100000, which exceeds
     * 86400, so the entries are stale.
     */
    private boolean hasStaleEntries(final List<CacheEntry> entries) {
        if (entries == null || entries.size() <= 0)
            return false;
        for (int i = entries.size() - 1; i >= 0; --i) {
            final CacheEntry entry = entries.get(i);
            if (entry != null) {
                final long now = System.currentTimeMillis() / 1000L;
                return now < entry.length || now - entry.length > 86400L;
            }
        }
        return false;
    }

    /**
     * Batch counterpart of loadFolder, run on the worker thread. It assumes the batch result list
     * lines up index for index with folders. Stale or empty folders, or all of them when the batch
     * returns null, are re-requested in one upload.
     */
    private void refreshItems(final List<FolderInfo> folders) {
        try {
            final int size = folders.size();
            if (size > 0) {
                final ArrayList<ArrayList<CacheEntry>> entriesList = this.cloudClient.findEntriesBatch(this.context, folders);
                final ArrayList<FolderInfo> refetchList = new ArrayList<FolderInfo>(size);
                // Stays true only if no folder came back with entries; in that case nothing is
                // applied and every folder gets a reload task instead.
                boolean hasFresh = true;
                if(entriesList != null) {
                    for(int i = 0; i < size; ++i) {
                        final ArrayList<CacheEntry> entries = entriesList.get(i);
                        if (entries != null && entries.size() > 0) {
                            if (this.hasStaleEntries(entries)) {
                                refetchList.add(folders.get(i));
                            }
                            hasFresh = false;
                        } else {
                            refetchList.add(folders.get(i));
                        }
                    }
                } else {
                    refetchList.addAll(folders);
                }
                if (refetchList.size() > 0) {
                    final FolderHandler h2 = this.getHandler();
                    if (h2 != null) {
                        // Delayed single-folder refresh requests are cancelled because the batch
                        // upload below covers them.
                        h2.removeMessages(6);
                    }
                    this.cloudClient.uploadEntries(this.context, refetchList, 0);
                }
                // If the batch returned null, hasFresh is still true, so every folder is tracked
                // for reload.
                if (hasFresh) {
                    for(int i = 0; i < size; ++i)
                        this.trackReload(folders.get(i));
                } else if (entriesList != null && entriesList.size() > 0) {
                    // A null colorFolder means no reload tasks are registered from here, and
                    // folders whose list has no valid items are removed from the cache.
                    for (int i = 0, count = entriesList.size(); i < count; ++i) {
                        this.applyLoaded(entriesList.get(i), folders.get(i), null, false, false);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private boolean isValidItem(final CacheEntry entry) {
        // An entry needs a key and a name, and the app its key names must not be installed.
        return entry != null && !TextUtils.isEmpty(entry.key) && !TextUtils.isEmpty(entry.name) && !AppSizeUtils.isInstalled(this.context, entry.key);
    }

    /**
     * Turns entries into capped cards, resolves their icons from files already on disk and stores
     * them under folder.itemId, or removes the folder's cache entry when nothing valid remains.
     * colorFolder, if it is a FolderInfo, is tracked for reload when its data is missing, stale or
     * being refreshed, unless multiColor is set.
     */
    private void applyLoaded(final List<CacheEntry> entries, final FolderInfo folder, final Object colorFolder, final boolean multiColor, final boolean refresh) {
        try {
            final ArrayList<AppCardItem> items = new ArrayList<AppCardItem>(FolderDataManager.maxShownItems);
            final ArrayList<String> icons = new ArrayList<String>(FolderDataManager.maxShownItems);
            this.collectIcons(entries, items, icons);
            // Loads started by a ReloadTask pass true here (through scheduleLoad's ignoreTime), so
            // a reload cannot register yet another reload for the same folder.
            if (!multiColor && colorFolder != null && colorFolder instanceof FolderInfo && (entries == null || entries.size() == 0 || refresh || this.hasStaleEntries(entries))) {
                this.trackReload((FolderInfo)colorFolder);
            }
            // Icon resolution must run before the cache insert so readers never see the cards
            // before their titles are set.
            if (entries != null && items.size() != 0) {
                this.resolveCachedIcons(items, icons, false);
                this.itemCache.putItems(folder.itemId, items);
            } else {
                this.removeFolder(folder);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A copy is posted so that later changes to the caller's list cannot alter the batch while the
     * worker thread is handling it.
     */
    public void queueIconUpdate(final ArrayList<AppCardItem> items) {
        if (items == null || items.size() <= 0)
            return;
        final ArrayList<AppCardItem> cloned = new ArrayList<AppCardItem>(items.size());
        cloned.addAll(items);
        final FolderHandler h = this.getHandler();
        if (h != null) {
            final Message msg = h.obtainMessage(4);
            msg.obj = cloned;
            h.sendMessage(msg);
        }
    }

    /**
     * Matches each card with FileDownloader's local path for its URL. The lists must be the same
     * length, or nothing is changed. Every card's title is cleared first and set to the path only
     * when the file name checks out, so cards without a valid file end up with a null title.
     */
    private void resolveCachedIcons(final ArrayList<AppCardItem> cards, final ArrayList<String> iconUrls, final boolean reload) throws RemoteException {
        final List<String> localPaths = FileDownloader.resolveLocalPaths(this.context, iconUrls, this.appStore.getCacheExpireSeconds());
        if (localPaths == null || localPaths.size() != cards.size())
            return;
        for (int i = cards.size() - 1; i >= 0; --i) {
            final AppCardItem card = cards.get(i);
            card.title = null;
            final String path = localPaths.get(i);
            new StringBuffer();
            boolean loaded = false;
            if (!TextUtils.isEmpty(path)) {
                // cached files are named after the MD5 hex of their URL
                final String key = HexUtils.toHex(HashUtils.digest("MD5", iconUrls.get(i).getBytes()));
                // A path whose file name differs from the hash is not used, leaving the card's
                // title null.
                if (key.equals(new File(path).getName())) {
                    card.title = path;
                    Bitmap bitmap = this.bitmapCache.get(path);
                    if (bitmap == null || bitmap.getByteCount() <= 0) {
                        bitmap = BitmapFactory.decodeFile(path, AnimationConfig.thumbOptions);
                        if (bitmap != null) {
                            this.bitmapCache.put(card.title, bitmap);
                        }
                    }
                    loaded = true;
                    // Each resolved file is announced over a local broadcast as a download event
                    // of size 1, so listeners can refresh their icons.
                    if (reload) {
                        this.broadcastDownload(card.title, card.cloudInfo.name, 1);
                    }
                }
            }
        }
    }

    /**
     * The broadcast stays inside the app process through LocalBroadcastManager; receivers read the
     * url, file and size extras.
     */
    private void broadcastDownload(final String filePath, final String iconUrl, final int size) {
        final Intent intent = new Intent("org.interlaken.action.FILE_DOWNLOAD_TASK");
        intent.putExtra("url", iconUrl);
        intent.putExtra("file", filePath);
        intent.putExtra("size", size);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Public variant of resolveCachedIcons that decodes each matching file at full options
     * straight into item.icon, bypassing the bitmap cache and sending no broadcast; mismatched
     * list sizes leave the items untouched.
     */
    public void resolveIcons(final List<AppCardItem> items, final List<String> iconUrls) throws RemoteException {
        final List<String> localPaths = FileDownloader.resolveLocalPaths(this.context, iconUrls, this.appStore.getCacheExpireSeconds());
        if (localPaths == null || localPaths.size() != items.size())
            return;
        for (int i = items.size() - 1; i >= 0; --i) {
            final AppCardItem item = items.get(i);
            item.title = null;
            final String path = localPaths.get(i);
            boolean loaded = false;
            if (!TextUtils.isEmpty(path)) {
                final String key = HexUtils.toHex(HashUtils.digest("MD5", iconUrls.get(i).getBytes()));
                if (key.equals(new File(path).getName())) {
                    item.title = path;
                    item.icon = BitmapFactory.decodeFile(path);
                    loaded = true;
                }
            }
        }
    }

    /**
     * Created on first use on the worker thread's looper, so every message case runs serially on
     * that thread.
     */
    private FolderHandler getHandler() {
        if(this.handler == null) {
            this.handler = new FolderHandler(ModeManager.getWorkerThread().getLooper());
        }
        return this.handler;
    }

    /**
     * Empties all four stores; queued handler messages are not removed and may refill the caches.
     */
    public void clearCaches() {
        if(this.entries != null)
            this.entries.clear();
        if(this.reloadTasks != null)
            this.reloadTasks.clear();
        if(this.itemCache != null)
            this.itemCache.clear();
        if(this.bitmapCache != null)
            this.bitmapCache.evictAll();
    }

    /**
     * Called when promotion data for a folder changes. Walking backwards lets removal by index
     * work while scanning. Expired or null tasks are dropped on the way, and only the first
     * matching live task fires before the scan stops.
     */
    public void onPromotionUpdated(long folderId) {
        try {
            if(this.reloadTasks == null || this.reloadTasks.size() <= 0)
                return;
            for(int i = this.reloadTasks.size() - 1; i >= 0; --i) {
                final ReloadTask task = this.reloadTasks.get(i);
                if(task == null || task.isExpired()) {
                    this.reloadTasks.remove(i);
                    continue;
                }
                if(folderId == task.folderId) {
                    task.reload();
                    this.reloadTasks.remove(i);
                    break;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Replaces any existing task for this folder id, so at most one reload is pending per folder;
     * the task stays live for three minutes.
     */
    private void trackReload(final FolderInfo folder) {
        if (folder == null)
            return;
        this.removeReloadTasks(folder.itemId);
        final ReloadTask task = new ReloadTask();
        task.folderId = folder.itemId;
        task.timestamp = System.currentTimeMillis();
        // Held weakly so a pending task does not keep a closed folder alive; if the folder is
        // collected, reload does nothing.
        task.folderRef = new WeakReference<FolderInfo>(folder);
        this.reloadTasks.add(task);
    }

    private void removeReloadTasks(long folderId) {
        if(this.reloadTasks == null || this.reloadTasks.size() <= 0)
            return;
        for(int i = this.reloadTasks.size() - 1; i >= 0; --i) {
            final ReloadTask task = this.reloadTasks.get(i);
            if(task == null || task.folderId == folderId)
                this.reloadTasks.remove(i);
        }
    }

    /**
     * Rejects entries with no key, or with a negative id other than the single negative value
     * allowed here. An accepted entry replaces any older entry with the same key.
     */
    public void addEntry(final FolderCacheEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.key) || entry.id < 0L && entry.id != -102030L) {
            return;
        }
        this.removeEntriesFor(entry.key);
        this.entries.add(entry);
    }

    /**
     * Also purges expired or null entries during the same backward pass.
     */
    private void removeEntriesFor(final String key) {
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final FolderCacheEntry t = this.entries.get(i);
            if (t == null || t.isExpired()) {
                this.entries.remove(i);
            } else if (key.equals(t.key)) {
                this.entries.remove(i);
            }
        }
    }

    private void purgeExpired() {
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final FolderCacheEntry t = this.entries.get(i);
            if (t == null || t.isExpired()) {
                this.entries.remove(i);
            }
        }
    }

    /**
     * Returns the stored id of the live entry for key, or -1 when none exists or it has expired.
     */
    public long getEntryTime(final String key) {
        this.purgeExpired();
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final FolderCacheEntry entry = this.entries.get(i);
            if (entry != null && key.equals(entry.key))
                return entry.id;
        }
        return -1L;
    }

    /**
     * Returns the live entry for key, or null; expired entries are purged first, so an entry older
     * than an hour is never returned.
     */
    public FolderCacheEntry findEntry(final String key) {
        this.purgeExpired();
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final FolderCacheEntry entry = this.entries.get(i);
            if (entry != null && key.equals(entry.key))
                return entry;
        }
        return null;
    }


    /**
     * A keyed record that lives for one hour after creation; id and createdAt are visible only
     * inside this package.
     */
    public static final class FolderCacheEntry
    {
        public String label;
        public String name;
        public String path;
        public int progress;
        long id;
        long createdAt;
        public String key;

        public FolderCacheEntry(final String key, final long id) {
            this.id = id;
            this.key = key;
            this.createdAt = System.currentTimeMillis();
        }

        /**
         * Parameters map to fields under different names: title to name, category to label, icon
         * to path, and colorRgb to progress.
         */
        public void setInfo(final String title, final String category, final String icon, final int colorRgb) {
            this.name = title;
            this.label = category;
            this.path = icon;
            this.progress = colorRgb;
        }

        /**
         * The absolute value also expires an entry whose creation time lies more than an hour in
         * the future, as after a clock change.
         */
        boolean isExpired() {
            return Math.abs(System.currentTimeMillis() - this.createdAt) > 3600000L;
        }

        @Override
        public String toString() {
            return "@" + super.hashCode() + ": #f=" + this.id + "#c=" + this.label + "#e=" + this.name + "#pt=" + this.path + "#p=" + this.progress;
        }
    }



    /**
     * A pending request to reload one folder after its promotion data updates, valid for 180,000
     * ms (three minutes).
     */
    private static final class ReloadTask {
        long folderId;
        WeakReference<FolderInfo> folderRef;
        long timestamp;

        ReloadTask() {
            super();
            // Starts with a negative id that no tracked folder uses, so a task is not matched
            // until trackReload sets the id.
            this.folderId = -500L;
        }

        /**
         * A timestamp equal to or later than now, as after the clock moves back, also counts as
         * expired.
         */
        boolean isExpired() {
            return System.currentTimeMillis() <= this.timestamp || System.currentTimeMillis() - this.timestamp > 180000L;
        }

        /**
         * Schedules a load with ignoreTime set; that flag reaches applyLoaded as multiColor and
         * stops the load from registering another task.
         */
        void reload() {
            if (this.folderRef != null && this.folderRef.get() != null) {
                final FolderInfo folder = this.folderRef.get();
                FolderDataManager.getInstance().scheduleLoad(folder, false, true);
            }
        }
    }

    /**
     * Folder id to card list; the concurrent map lets the worker thread write while UI callers
     * read.
     */
    static final class ItemCache {
        ConcurrentHashMap<Long, List<AppCardItem>> itemsByFolder = new ConcurrentHashMap<Long, List<AppCardItem>>(20);

        void removeItems(long folderId) {
            if(this.itemsByFolder != null)
                this.itemsByFolder.remove(folderId);
        }

        /**
         * Negative ids and null lists are ignored, and ConcurrentHashMap would reject a null value
         * anyway.
         */
        void putItems(final long folderId, final List<AppCardItem> items) {
            if (folderId < 0L || items == null)
                return;
            this.itemsByFolder.put(folderId, items);
        }

        List<AppCardItem> getItems(final long folderId) {
            return this.itemsByFolder != null ? this.itemsByFolder.get(folderId) : null;
        }

        void clear() {
            if (this.itemsByFolder != null)
                this.itemsByFolder.clear();
        }
    }

    private class FolderHandler extends Handler {
        public FolderHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // What codes: 1 batch refresh, 2 single-folder load, 3 downloaded file, 4 icon update,
            // 6 cloud re-fetch of one folder; any other value is ignored.
            switch (msg.what) {
                case 1: {
                    if (msg.obj != null && msg.obj instanceof List) {
                        final List<FolderInfo> folders = (List)msg.obj;
                        FolderDataManager.this.refreshItems(folders);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (msg.obj != null && msg.obj instanceof FolderInfo) {
                        final FolderInfo folder = (FolderInfo)msg.obj;
                        // arg1 carries withProgress as refresh and arg2 carries ignoreTime as
                        // colorize; getItems sends both as 0.
                        FolderDataManager.this.loadFolder(folder, msg.arg1 == 1, msg.arg2 == 1);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (msg.obj != null && msg.obj instanceof String[]) {
                        final String[] data = (String[])msg.obj;
                        FolderDataManager.this.applyBitmap(data[0], data[1]);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (msg.obj != null && msg.obj instanceof ArrayList) {
                        final ArrayList<AppCardItem> items = (ArrayList<AppCardItem>)msg.obj;
                        FolderDataManager.this.applyIcons(items);
                        break;
                    }
                    break;
                }
                // arg1 says whether progress is shown; arg2 is passed to the cloud client
                // unchanged.
                case 6: {
                    if (msg.obj != null && msg.obj instanceof FolderInfo) {
                        final FolderInfo folder = (FolderInfo)msg.obj;
                        FolderDataManager.this.cloudClient.uploadEntry(FolderDataManager.this.context, folder, msg.arg1 == 1, msg.arg2);
                        break;
                    }
                    break;
                }

            }
        }
    }
}
