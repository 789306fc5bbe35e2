/*
 * Loads a compressed list of candidate apps from an asset once per process, then on each refresh
 * keeps only the installed ones and picks up to limit recommendations from them. Callers use
 * getInstance, then refreshLoaded, then tryAdd for each launcher app, which files accepted entries
 * into priority or regular buckets keyed by weight. After that, getRecommended and collectAll take
 * entries out of those buckets, and release drops them. Both trees and loadedEntries are shared,
 * mutable state: taking a recommendation removes it, so later calls see only what remains.
 */
package com.lorritec.launcher.mode.layout3;

import android.content.Context;
import android.text.TextUtils;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.util.AppStorageUtils;
import com.pridevan.base.util.AppUtils;
import base.lib.common.util.AppSizeUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

/**
 * 从 assets/superapp.db 读取推荐应用, 按权重挑选推荐应用
 */
public class AppRecommender {

    private static final String TAG = AppRecommender.class.getSimpleName();

    /**
     * One row of the asset plus runtime data: refreshLoaded fills sizeBytes and tryAdd fills
     * appInfo, while the low byte of flags picks the bucket key.
     */
    public static class RecommendEntry {
        public String packageName;
        public int rank; // 推荐显示顺序
        public int flags; // 最低字节为优先级
        public String groupKey;
        public String label;

        public long sizeBytes; // 该应用存储空间大小，用同类推荐显示顺序的排序时使用

        public AppInfo appInfo; // 需要推荐的应用信息

        /**
         * Gmail returns 2 if the check passes and its size is over 10M, else 1;
         * other packages return 0
         *
         * @param context
         * @return
         */
        public int resolveMode(Context context) {
            // tryAdd reads the result as follows: 0 adds normally, 1 skips and 2 adds. The one
            // package checked by name is therefore recommended only when the service check passes
            // and its storage size exceeds 10 * 1024 * 1024 = 10485760 bytes.
            int result = 0;
            if ("com.google.android.gm".equals(packageName)) {
                result = 1;
                if (AppUtils.isGoogleServiceAvailable(context)) {
                    long size = AppStorageUtils.getAppSize(context, packageName);
                    if (size > 10 * 1024 * 1024) { // > 10M
                        result = 2;
                    }
                }
            }
            return result;
        }

        public final int getPriority() {
            // Keeps only the low 8 bits, so the weight is 0 to 255; for example, flags 0x0103
            // (259) gives weight 3.
            return this.flags & 0x000000FF;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Created by the first getInstance call; later calls reuse it whatever context they pass.
     */
    private static AppRecommender instance;

    /**
     * Maximum number of apps getRecommended returns; zero or less makes it return an empty list.
     */
    private int limit = 5;

    /**
     * Null until refreshLoaded and again after release; tryAdd removes each package it handles, so
     * the map shrinks as apps are offered.
     */
    private HashMap<String, RecommendEntry> loadedEntries = null;
    /**
     * Every parsed row keyed by package name; it is filled only in the constructor, and a later
     * line with the same package replaces an earlier one.
     */
    private final HashMap<String, RecommendEntry> allEntries = new HashMap<String, RecommendEntry>(12);

    /**
     * Both trees map weight to entries; TreeMap iterates keys in ascending order, so the fill
     * passes visit low weights first.
     */
    private TreeMap<Integer, ArrayList<RecommendEntry>> regularBuckets; // 常用应用
    private TreeMap<Integer, ArrayList<RecommendEntry>> priorityBuckets; // 首选应用 (比如微信)

    public AppRecommender(Context appContext) {
        /**
         * format: each line contain: packageName,rank,flags,groupKey,label
         */

        InputStream is = null;
        // Inflater(true) reads raw deflate data with no zlib header or checksum; if the asset
        // cannot be opened, is stays null and no entries are loaded.
        try {
            is = new InflaterInputStream(appContext.getAssets().open("superapp.db"),
                    new Inflater(true));
        } catch (Exception ex) {
        }

        if (is != null) {
            InputStreamReader isr = null;
            BufferedReader reader = null;
            try {
                isr = new InputStreamReader(is, "UTF-8");
                reader = new BufferedReader(isr);
                String line = null;
                // A line needs at least five comma-separated fields, and shorter lines are
                // skipped. A non-numeric rank or flags throws, and the catch ends parsing
                // silently, keeping only the lines read before it.
                while ((line = reader.readLine()) != null) {
                    String[] array = line.split(",");
                    if (array.length >= 5) {
                        RecommendEntry e = new RecommendEntry();
                        e.packageName = array[0];
                        e.rank = Integer.valueOf(array[1]);
                        e.flags = Integer.valueOf(array[2]);
                        e.groupKey = array[3];
                        e.label = array[4];

                        allEntries.put(e.packageName, e);
                    }
                }
            } catch (Exception ex) {
            } finally {
                CropUtils.closeQuietly(reader);
                CropUtils.closeQuietly(isr);
            }
        }
    }

    public synchronized static AppRecommender getInstance(Context context) {
        if (instance == null) {
            instance = new AppRecommender(context);
        }
        return instance;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Must run before tryAdd, getRecommended, collectAll and release, since it creates the map and
     * both buckets they use; each call starts them empty again. An entry is kept only when its
     * rank is not -1 and the package is installed, and its storage size then goes into sizeBytes
     * for tryAdd's bucket choice.
     */
    public void refreshLoaded(Context context) {
        loadedEntries = new HashMap<String, RecommendEntry>(12);
        regularBuckets = new TreeMap<Integer, ArrayList<RecommendEntry>>();
        priorityBuckets = new TreeMap<Integer, ArrayList<RecommendEntry>>();

        AppRecommender.RecommendEntry entry;
        for (Map.Entry<String, RecommendEntry> e : allEntries.entrySet()) {
            String packageName = e.getKey();
            entry = e.getValue();
            boolean install = entry.rank != -1;
            boolean show = AppSizeUtils.isInstalled(context, packageName);
            if (install && show) {
                long size = AppStorageUtils.getAppSize(context, packageName);
                entry.sizeBytes = size;
                // The stored object is the same one held in allEntries, so the sizeBytes and
                // appInfo set on it stay there across refreshes.
                loadedEntries.put(packageName, entry);
            }
        }
    }

    /**
     * Groups by getPriority(); each list keeps insertion order until getRecommended sorts it.
     */
    private void addToBucket(TreeMap<Integer, ArrayList<RecommendEntry>> tree, RecommendEntry e) {
        int weight = e.getPriority();
        ArrayList<RecommendEntry> bucket = tree.get(weight);
        if (bucket == null) {
            bucket = new ArrayList<RecommendEntry>(2);
            bucket.add(e);
            tree.put(weight, bucket);
        } else {
            bucket.add(e);
        }
    }

    private boolean isRecentCallActivity(AppInfo info) {
        return "com.android.contacts".equals(info.packageName)
                && "com.sec.android.app.contacts.RecntcallEntryActivity".equals(info.componentName
                .getClassName());
    }

    /**
     * Returns true only when the app was filed into a bucket. The entry is removed from
     * loadedEntries whether or not it was added, so offering the same package again returns false.
     * The entry's rank is copied into appInfo.cellX, which getRecommended sorts on at the end.
     */
    public boolean tryAdd(Context context, AppInfo appInfo) {
        boolean result = false;
        // Rejects a null app, an empty package name and that one contacts component, matched by
        // class name.
        if (appInfo != null && !TextUtils.isEmpty(appInfo.packageName)
                && !isRecentCallActivity(appInfo)) {
            RecommendEntry entry = loadedEntries.get(appInfo.packageName);
            if (entry != null) {
                boolean shouldAdd = true;
                int mode = entry.resolveMode(context);
                if (mode > 0) {
                    shouldAdd = (mode == 2);
                }
                if (shouldAdd) {
                    entry.appInfo = appInfo;
                    appInfo.cellX = entry.rank;
                    // These three package names always go to the priority buckets. Any other
                    // package goes there only when refreshLoaded found a storage size above zero,
                    // and otherwise to the regular buckets.
                    if ("com.tencent.mm".equals(appInfo.packageName)
                            || "com.sina.weibo".equals(appInfo.packageName)
                            || "com.sina.weibo3".equals(appInfo.packageName)) {
                        addToBucket(priorityBuckets, entry);
                    } else {
                        if (entry.sizeBytes > 0) {
                            addToBucket(priorityBuckets, entry);
                        } else {
                            addToBucket(regularBuckets, entry);
                        }
                    }
                }
                loadedEntries.remove(appInfo.packageName);
                result = shouldAdd;
            }
        }
        return result;
    }

    private void sortAllBuckets(TreeMap<Integer, ArrayList<RecommendEntry>> tree) {
        for (Map.Entry<Integer, ArrayList<RecommendEntry>> e : tree.entrySet()) {
            sortByPriority(e.getValue());
        }
    }

    /**
     * Orders by rank, descending, so taking from the end, as every fill step does, yields the
     * lowest rank first; for example, ranks [2, 7, 4] sort to [7, 4, 2] and 2 is taken first.
     */
    private final void sortByPriority(ArrayList<RecommendEntry> apps) {
        if (apps != null) {
            Collections.sort(apps, new Comparator<RecommendEntry>() {
                @Override
                public int compare(RecommendEntry lhs, RecommendEntry rhs) {
                    return rhs.rank < lhs.rank ? -1 : (rhs.rank == lhs.rank ? 0 : 1);
                }
            });
        }
    }

    /**
     * Orders by sizeBytes, ascending, so taking from the end yields the largest app first; for
     * example, sizes [30, 10, 20] become [10, 20, 30] and 30 is taken first.
     */
    private final void sortByUsage(ArrayList<RecommendEntry> apps) {
        if (apps != null) {
            Collections.sort(apps, new Comparator<RecommendEntry>() {
                @Override
                public int compare(RecommendEntry lhs, RecommendEntry rhs) {
                    return lhs.sizeBytes < rhs.sizeBytes ? -1 : (lhs.sizeBytes == rhs.sizeBytes ? 0
                            : 1);
                }
            });
        }
    }

    /**
     * Round-robin over the priority weights other than 1, in ascending order. Each pass takes one
     * entry from the end of each bucket, drops emptied buckets, then recurses for the next pass.
     * For example, with limit 5 and one app already in out, buckets {2:[a,b], 4:[c]} give b and c
     * in the first pass and a in the second, ending with 4.
     */
    private void fillFromPriority(List<AppInfo> out) {
        int size = priorityBuckets.size();
        if (size > 0) {
            // 分值为 1 的不在这里取
            if (!priorityBuckets.containsKey(1) || size != 1) {
                Iterator<Map.Entry<Integer, ArrayList<RecommendEntry>>> it = priorityBuckets
                        .entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, ArrayList<RecommendEntry>> pair = it.next();
                    // 权重从低到高, 跳过权重为 1 的
                    if (pair.getKey() == 1) {
                        continue;
                    }
                    ArrayList<RecommendEntry> priorityList = pair.getValue();
                    int taken = priorityList.size();
                    if (priorityList != null && taken > 0) {
                        taken--;
                        out.add(priorityList.remove(taken).appInfo); // 从后面取
                        if (out.size() >= limit) {
                            return;
                        }
                    }
                    if (priorityList == null || priorityList.size() <= 0) {
                        // 该权重的已取完, 移除掉
                        it.remove();
                    }
                }
                fillFromPriority(out);
            }
        }
    }

    /**
     * Same round-robin over the regular buckets, but weight 1 is included until preCount, the
     * number of weight-1 apps already returned, reaches 2; each weight-1 entry taken here raises
     * it. Unlike fillFromPriority, the limit is checked after an emptied bucket is removed.
     */
    private void fillFromRegular(List<AppInfo> out, int preCount) {
        int size = regularBuckets.size();
        if (size > 0) {
            // 权重为 1 的最多取两个
            if (!regularBuckets.containsKey(1) || size != 1 || preCount < 2) {
                Iterator<Map.Entry<Integer, ArrayList<RecommendEntry>>> it = regularBuckets
                        .entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, ArrayList<RecommendEntry>> pair = it.next();
                    int key = pair.getKey();
                    // 权重从低到高, 权重为 1 的已取够两个则跳过
                    if (key == 1 && preCount >= 2) {
                        continue;
                    }
                    ArrayList<RecommendEntry> priorityList = pair.getValue();
                    int taken = priorityList.size();
                    if (priorityList != null && taken > 0) {
                        taken--;
                        out.add(priorityList.remove(taken).appInfo); // 从后面取
                        if (key == 1) {
                            preCount++;
                        }
                    }
                    if (priorityList == null || priorityList.size() <= 0) {
                        // 该权重的已取完, 移除掉
                        it.remove();
                    }
                    if (out.size() >= limit) {
                        return;
                    }
                }
                fillFromRegular(out, preCount);
            }
        }
    }

    /**
     * Takes the remaining weight-1 entries from the end until the bucket is empty or out reaches
     * limit, ignoring the two-app quota. Returns gettingOne plus the number taken.
     */
    private int drainOneBucket(TreeMap<Integer, ArrayList<RecommendEntry>> tree,
                               List<AppInfo> out, int gettingOne) {
        ArrayList<RecommendEntry> oneBucket = tree.get(1);
        if (oneBucket != null) {
            int taken = oneBucket.size();
            taken--;
            while (taken >= 0) {
                out.add(oneBucket.remove(taken).appInfo); // 从后面取
                gettingOne++;
                if (out.size() >= limit) {
                    break;
                }
                taken--;
            }
            if (oneBucket.size() == 0) {
                tree.remove(Integer.valueOf(1));
            }
        }
        return gettingOne;
    }

    /**
     * Consumes the buckets, so a second call or collectAll sees only what is left. The steps run
     * in this order, each stopping once limit is reached: up to two priority weight-1 apps, then
     * the other priority weights, then the remaining priority weight-1 apps. After that come the
     * regular weights, with weight 1 capped at two in total, and finally the remaining regular
     * weight-1 apps.
     */
    public List<AppInfo> getRecommended() {
        List<AppInfo> out = new ArrayList<AppInfo>(limit); // 返回的推荐应用

        if (limit > 0) {
            int oneExist = 0; // 已取出的权重为 1 的应用数

            // 首选应用各权重 sort by rank
            sortAllBuckets(priorityBuckets);
            // 权重为 3, 5, 6 的 sort by sizeBytes
            sortByUsage(priorityBuckets.get(3));
            sortByUsage(priorityBuckets.get(5));
            sortByUsage(priorityBuckets.get(6));

            // 普通 sort by rank
            sortAllBuckets(regularBuckets);

            // 先从首选应用中权重为 1 的桶中取
            ArrayList<RecommendEntry> priorityList = priorityBuckets.get(1);

            if (priorityList != null) {
                int taken = priorityList.size();
                taken--;
                while (taken >= 0) {
                    out.add(priorityList.remove(taken).appInfo); // 从后面取
                    oneExist++;
                    // Both counts are checked after adding, so at most two apps come from here;
                    // with three weight-1 entries, one stays for drainOneBucket.
                    if (oneExist >= 2 || out.size() >= limit) {
                        // 最多只能取两个 1 分值应用
                        break;
                    }
                    taken--;
                }
                if (priorityList.size() == 0) {
                    priorityBuckets.remove(Integer.valueOf(1));
                }
            }

            if (out.size() < limit) {
                // 第一步：填充首选应用的其它权重
                fillFromPriority(out);
            }

            if (out.size() < limit) {
                // 第二步：取首选应用中剩余的 1 分值应用
                int oneMinus = drainOneBucket(priorityBuckets, out, oneExist);
                if (oneMinus > oneExist) {
                    oneExist = oneMinus;
                }
            }

            if (out.size() < limit) {
                // 第三步：填充普通应用
                fillFromRegular(out, oneExist);
            }

            if (out.size() < limit) {
                // 第四步: 取普通应用中剩余的 1 分值应用
                drainOneBucket(regularBuckets, out, oneExist);
            }

            // sort out by rank
            Collections.sort(out, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    // A larger cellX (the rank copied by tryAdd) sorts first, so the list comes
                    // back in descending rank.
                    return rhs.cellX < lhs.cellX ? -1 : (lhs.cellX == rhs.cellX ? 0 : 1);
                }
            });
        }

        return out;
    }

    /**
     * Empties each bucket from its end, visiting weights in ascending order; the emptied lists
     * stay in the tree.
     */
    private void drainAllBuckets(TreeMap<Integer, ArrayList<RecommendEntry>> tree, List<AppInfo> out) {
        for (Map.Entry<Integer, ArrayList<RecommendEntry>> e : tree.entrySet()) {
            ArrayList<RecommendEntry> apps = e.getValue();
            if (apps != null) {
                int taken = apps.size();
                taken--;
                while (taken >= 0) {
                    out.add(apps.remove(taken).appInfo); // 从后面取
                    taken--;
                }
            }
        }
    }

    /**
     * Returns every entry left after getRecommended, or every offered entry if it was not called,
     * with priority buckets before regular ones.
     */
    public List<AppInfo> collectAll() {
        ArrayList<AppInfo> out = new ArrayList<AppInfo>(4);
        drainAllBuckets(priorityBuckets, out);
        drainAllBuckets(regularBuckets, out);
        return out;
    }

    /**
     * After refreshLoaded this matches only packages not yet passed to tryAdd; before it, or after
     * release, any parsed package counts.
     */
    public boolean contains(String packageName) {
        if (loadedEntries != null) {
            return loadedEntries.containsKey(packageName);
        } else {
            return allEntries.containsKey(packageName);
        }
    }

    /**
     * Must follow refreshLoaded, since it dereferences all three collections; afterwards contains
     * falls back to allEntries until the next refresh.
     */
    public void release() {
        loadedEntries.clear();
        loadedEntries = null;

        regularBuckets.clear();
        regularBuckets = null;

        priorityBuckets.clear();
        priorityBuckets = null;
    }
}
