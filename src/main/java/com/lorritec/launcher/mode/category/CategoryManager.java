/*
 * Assigns a category and rank to installed packages. The constructor loads keyword rules from the
 * raw-deflate asset cat_rl.db. classifyPackages then opens the bundled category database and the
 * cloud cache. For each package it takes the data from the cache, else from the database, else
 * from the first matching keyword rule when the package is a system app. It then sorts the results
 * and closes both stores. loadCategories instead returns the cache's pending entries, and
 * getCategoryLabel maps a category number to its category_label string.
 */
package com.lorritec.launcher.mode.category;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.model.CloudCacheDb;
import com.lorritec.launcher.cloud.model.RankedApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class CategoryManager
{
    private final Context context;
    private final CategoryDatabase categoryDatabase;
    /**
     * Keyword rules in asset file order; applyRule takes the first match.
     */
    private final ArrayList<CategoryRule> rules = new ArrayList<CategoryRule>();
    final PackageManager packageManager;
    final GlobalConfig appStore;
    final CloudCacheDb cloudModel;

    class CategoryRule
    {
        final int categoryId;
        final String keyword;

        public CategoryRule(String aKeyword, int aCategoryId)
        {
            keyword = aKeyword;
            categoryId = aCategoryId;
        }
    }

    public CategoryManager(Context aContext)
    {
        context = aContext;
        categoryDatabase = CategoryDatabase.getInstance(aContext);
        BufferedReader reader = null;
        try
        {
            InflaterInputStream inStream = new InflaterInputStream(
                    aContext.getAssets().open("cat_rl.db"), new Inflater(true) );
            reader = new BufferedReader(new InputStreamReader(inStream));
            String line;
            // Each line has the form keyword=id, for example "camera=4". A line without '=' or
            // with a non-numeric id throws. That ends loading, but the rules read before it are
            // kept.
            while ((line = reader.readLine()) != null)
            {
                String[] data = line.split("=");
                rules.add(new CategoryRule(data[0], Integer.parseInt(data[1])));
            }
        }
        catch (Exception error)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException closeError)
                {
                }
            }
        }

        packageManager = aContext.getPackageManager();
        appStore = GlobalConfig.getInstance(aContext);
        cloudModel = CloudCacheDb.getInstance(aContext);
    }

    /**
     * Returns null when either store cannot be opened. Otherwise the sorted result holds one entry
     * per input package, and both stores are closed again before returning.
     */
    public ArrayList<RankedApp> classifyPackages(String[] packages)
    {
        if (isReady())
        {
            final String language = Locale.getDefault().toString();
            final ArrayList<RankedApp> result = new ArrayList<RankedApp>();
            TypedArray typedArray = context.getResources().obtainTypedArray(R.array.category_label);
            for (String packageId : packages)
            {
                RankedApp rankedApp = new RankedApp(packageId, language);
                // The cloud cache is asked first. The bundled database is queried only when the
                // cache has no entry, because || short-circuits.
                if (cloudModel.loadEntry(rankedApp) || categoryDatabase.queryCategory(rankedApp))
                {
                    result.add(rankedApp);
                }
                else
                {
                    // Keyword rules apply only to system packages. Other unmatched packages are
                    // still added, with whatever score and label RankedApp starts with.
                    if (isSystemPackage(rankedApp.id))
                    {
                        applyRule(rankedApp, typedArray);
                        result.add(rankedApp);
                    }
                    else
                    {
                        result.add(rankedApp);
                    }
                }
            }
            typedArray.recycle();
            Collections.sort(result);
            release();
            return result;
        }
        return null;
    }

    public static String getCategoryLabel(Context context, int category)
    {
        TypedArray obtainTypedArray = context.getResources().obtainTypedArray(R.array.category_label);
        String string = obtainTypedArray.getString(category);
        obtainTypedArray.recycle();
        return string;
    }

    /**
     * On success the cloud cache is left open with the pending entries returned, so the caller
     * owns the matching close(). It is closed here only when loadPending returns false. Returns
     * null if the cache cannot be opened or loadPending fails.
     */
    public ArrayList<RankedApp> loadCategories()
    {
        if (cloudModel.open())
        {
            ArrayList<RankedApp> rankedApps = new ArrayList<RankedApp>();
            if (cloudModel.loadPending(rankedApps))
            {
                return rankedApps;
            }
            cloudModel.close();
        }
        return null;
    }

    /**
     * Packages the PackageManager does not know count as non-system.
     */
    private boolean isSystemPackage(String id)
    {
        try
        {
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(id, 0).applicationInfo;
            return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
        catch (PackageManager.NameNotFoundException error)
        {
        }
        return false;
    }

    private void applyRule(RankedApp rankedApp, TypedArray typedArray)
    {
        final int size = rules.size();
        for (int i = 0; i < size; i++)
        {
            CategoryRule rule = rules.get(i);
            // Plain substring match on the package id. For example, rule "camera=4" matches an id
            // containing "camera", which sets score to 4 and label to index 4 of category_label.
            // No match leaves the app unchanged.
            if (rankedApp.id.contains(rule.keyword))
            {
                rankedApp.score = rule.categoryId;
                rankedApp.label = typedArray.getString(rankedApp.score);
                return;
            }
        }
    }

    /**
     * If the first open succeeds but the second fails, the first is closed again before
     * returning.
     */
    private boolean isReady()
    {
        if (!categoryDatabase.open())
        {
            return false;
        }
        if (!cloudModel.open())
        {
            categoryDatabase.close();
            return false;
        }
        return true;
    }

    /**
     * Undoes one successful isReady(), dropping one reference on each store.
     */
    private void release()
    {
        categoryDatabase.close();
        cloudModel.close();
    }
}
