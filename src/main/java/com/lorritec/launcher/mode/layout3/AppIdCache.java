/*
 * Keeps two per-package maps filled from CategoryManager results: a position for each listed
 * package and, for packages with a non-negative score, an entry holding that score and a title
 * built from this app's own package name. Lookups return -1 or null until loadAll or
 * loadForPackages has run. Both load methods go through populate, which adds to the maps without
 * clearing them. buildItem turns a cached entry into a new FolderInfo whose category is the score,
 * and clearIds empties only the position map.
 */
package com.lorritec.launcher.mode.layout3;

import android.content.Context;

import com.lorritec.launcher.cloud.model.RankedApp;
import com.lorritec.launcher.mode.category.CategoryIndex;
import com.lorritec.launcher.mode.category.CategoryManager;
import com.lorritec.launcher.mode.info.FolderInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 应用分类索引缓存。
 *
 * <p>将包名映射为序号，并从 {@link CategoryManager} 加载包名对应的 provider 条目。</p>
 */
public class AppIdCache {
    private static final String TAG = AppIdCache.class.getSimpleName();

    private final CategoryIndex categoryIndex;
    private final HashMap<String, ProviderEntry> entries;
    private final HashMap<String, Integer> ids;
    final CategoryManager cloudSource;

    public AppIdCache(Context context) {
        categoryIndex = new CategoryIndex(context);
        entries = new HashMap<String, ProviderEntry>(16);
        ids = new HashMap<String, Integer>(200);
        cloudSource = new CategoryManager(context);
    }

    public void clearIds() {
        ids.clear();
    }

    public int getEntryCount() {
        return entries.size();
    }

    public int getPackageId(String packageName) {
        return ids.containsKey(packageName) ? ids.get(packageName) : -1;
    }

    public int getIdForItem(FolderInfo folderInfo) {
        int category = folderInfo.category;
        return categoryIndex.indexOf(category);
    }

    public int getProviderId(String packageName) {
        ProviderEntry entry = entries.get(packageName);
        return (entry != null) ? entry.id : -1;
    }

    public FolderInfo buildItem(String packageName) {
        ProviderEntry entry = entries.get(packageName);
        if (null != entry) {
            int id = entry.id;
            if (id >= 0) {
                FolderInfo item = new FolderInfo();
                item.container = -100L;
                item.setTitle(entry.authority);
                item.category = id;
                return item;
            }
        }
        return null;
    }

    public void loadForPackages(Context context, String[] packageNames) {
        ArrayList<RankedApp> apps = cloudSource.classifyPackages(packageNames);
        populate(context, apps);
    }

    public void loadAll(Context context) {
        ArrayList<RankedApp> apps = cloudSource.loadCategories();
        populate(context, apps);
    }

    /**
     * Positions count every listed package except this app's own, whatever its score, and restart
     * at 0 on each call. Example: [A score 3, own package, B score -1, C score 7] gives ids A=0,
     * B=1, C=2 and entries A→3 and C→7, titled "<own package>:provider/3" and "<own
     * package>:provider/7".
     */
    private void populate(Context context, ArrayList<RankedApp> list) {
        int idx = 0;
        if (list == null) return;

        for (RankedApp app : list) {
            int score = app.score;
            String pkg = app.id;
            if (!context.getPackageName().equals(pkg)) {
                ids.put(pkg, idx++);
                if (score < 0) continue;
                // A package already in entries keeps its first score, while its position in ids is
                // replaced by every later listing.
                if (!entries.containsKey(pkg)) {
                    ProviderEntry entry = new ProviderEntry();
                    entry.id = score;
                    entry.authority = context.getPackageName() + ":provider/" + score;
                    entries.put(pkg, entry);
                }
            }
        }
    }

    private static class ProviderEntry {
        public int id;
        public String authority;
    }
}
