/*
 * Loads the launcher's favorites rows from the settings content provider into item objects, and
 * writes those objects back. Loading runs one select over favorites, left-joined to the stat table
 * for weekly usage counts. It turns each row that fits the grid into a folder, widget, clock or
 * app placed in the InfoCaches pools, and returns the ids of rows that fail a check. Folder
 * contents come from a second query per folder. Writes either call insert/update directly or
 * collect ContentProviderOperations in a shared static list that resetPendingOperations empties,
 * the queue methods fill and flushPendingOperations applies in batches of up to 300. An itemId of
 * -1 marks an unsaved item, which gets an id from LauncherIdManager on its first write, and apps
 * inside folders store their position in cellX offset by 4096.
 */
package com.lorritec.launcher.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.lorritec.launcher.app.SettingsContract;
import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.BitmapItemInfo;
import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;
import com.lorritec.launcher.mode.layout3.TrinketLookup;
import com.lorritec.launcher.util.DeviceUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

public class FavoritesDbHelper {
    private static final String TAG = FavoritesDbHelper.class.getSimpleName();
    /**
     * addOperation flushes as soon as the pending list reaches this size, so a long update goes
     * out in several batches. For example, 650 queued operations are applied as 300, then 300,
     * then the last 50 when the caller flushes.
     */
    private static int maxBatchSize = 300;
    /**
     * Shared by every batched write; it stays null until resetPendingOperations first runs, and
     * addOperation expects that to have happened.
     */
    private static ArrayList<ContentProviderOperation> pendingOperations = null;

    /**
     * Decodes the icon blob in the given column and passes the bitmap through createIconBitmap;
     * any failure, including a null blob throwing on data.length, yields null instead of an
     * exception.
     */
    private static Bitmap readIcon (final Cursor cursor, final int index, final Context context)
    {
        final byte[] data = cursor.getBlob(index);
        Bitmap icon = null;
        try {
            icon =
                    ToastUtils.createIconBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), context);
        } catch (final Exception e) {
            /* nothing */;
        }
        return icon;

    }
    /**
     * Reads every top-level and container -101 row and fills the caches and backupApps. It
     * consumes names from unseenApps as matching app rows are found and returns the ids of rows
     * that should be removed. The list is empty when the query throws or returns no cursor.
     */
    public static List<Long> loadItems(final Context context,
                                    final InfoCaches infoCache,
                                    final HashSet<String> unseenApps,
                                    final List<AppInfo> backupApps)
    {
        // Collects rows that are out of bounds, unparsable, uninstalled, disabled or otherwise
        // rejected; the caller receives it as the return value.
        final List<Long> itemsToDelete = new ArrayList<Long>(2);

        // Holds packages already taken out of unseenApps during this load, so a second item of the
        // same package is still accepted after the first one removed it.
        final HashSet<String> valid =
                new HashSet<String>(unseenApps.size());
        final AppWidgetManager widgetManager =
                AppWidgetManager.getInstance(context);

        // Read once, because in safe mode widgets are kept even when the widget manager has no
        // info for them.
        final boolean inSafeMode =
                context.getPackageManager().isSafeMode();

        final Cursor cursor;
        final int maxColumnsPerRow;
        final int maxRows;
        {
            final StringBuilder builder = new StringBuilder(100);
            // Column order fixes the indexes read below: 0 _id, 1 title, 2 itemType, 3 ItemFlags,
            // 4 container, 5 screen, 6-9 cellX, cellY, spanX, spanY, 10 intent, 11 iconType, 12
            // iconPackage, 13 iconResource, 14 icon, 15 uri, 16 appWidgetId, 17 appWidgetProvider,
            // 18 freqCount, 19 cri1. Because AND binds tighter than OR, container -101 rows are
            // returned whatever their screen, while other negative-container rows need a screen
            // with screenRank >= 0; rows with a non-negative container are left to
            // loadFolderItems.
            builder.append("favorites._id").append(",title")
                    .append(",itemType").append(",ItemFlags")
                    .append(",container")
                    .append(",screen").append(",cellX").append(",cellY")
                    .append(",spanX").append(",spanY")
                    .append(",intent")
                    .append(",iconType").append(",iconPackage")
                    .append(",iconResource")
                    .append(",icon").append(",uri")
                    .append(",appWidgetId")
                    .append(",appWidgetProvider")
                    .append(",(sun").append("+mon").append("+tues")
                    .append("+wed").append("+thur").append("+fri")
                    .append("+sat) as freqCount")
                    .append(",cri1")
                    .append(" from favorites").append(" left join stat")
                    .append(" on favorites._id = fid").append(" where screen in ( select _id from screens where screenRank >= 0 ) and container < 0").append(" or container = -101").append(" -- ");

            // The current mode's grid size bounds every loaded item; for example, with 4 columns a
            // row at cellX 3 with spanX 2 reaches column 5 and is discarded.
            LauncherConfig cachedConfig = ModeManager.getInstance().getCurrentMode().getConfig();
            maxColumnsPerRow = (int)cachedConfig.getColumnCount() ;
            maxRows = (int)cachedConfig.getRowCount();

            // The whole statement is passed as the single projection entry; in SQL, ' -- ' starts
            // a comment running to the end of the line, so any text placed after it in the final
            // statement is ignored.
            final String[] selectString = {builder.toString()};
            try
            {
                cursor = context.getContentResolver().query(
                        SettingsContract.FavoritesContract.CONTENT_URI,
                        selectString, null, null, null);
            } catch (final Exception e)
            {
                return itemsToDelete;
            }
        }

        if (cursor == null) {
            return itemsToDelete;
        }
        try
        {
            // Any exception inside the loop ends it; rows already handled stay in the caches and
            // the ids gathered so far are still returned.
            while (cursor.moveToNext()) {
                final ItemInfo itemInfo = new ItemInfo();
                itemInfo.itemId = cursor.getInt(0);
                itemInfo.setTitle(cursor.getString(1));
                itemInfo.itemType = cursor.getInt(2);
                itemInfo.flags = cursor.getInt(3);
                itemInfo.container = cursor.getLong(4);
                itemInfo.screen = cursor.getLong(5);
                itemInfo.cellX = cursor.getInt(6);
                itemInfo.cellY = cursor.getInt(7);
                itemInfo.spanX = cursor.getInt(8);
                itemInfo.spanY = cursor.getInt(9);


                // Rows with a negative cell or screen, or whose span runs past the grid, go
                // straight to the delete list without being inspected further.
                if (itemInfo.cellX >= 0 && itemInfo.cellY >= 0 && itemInfo.screen >= 0 && (itemInfo.cellX + itemInfo.spanX) <= maxColumnsPerRow && (itemInfo.cellY + itemInfo.spanY) <= maxRows){ //otherwise we need to discard this item

                    // itemType 1 is a folder, 3 a widget checked against the widget manager, 4 a
                    // clock, and every other type is treated as an app or shortcut.
                    if (itemInfo.itemType == 1) {
                        final FolderInfo folderInfo =
                                new FolderInfo(itemInfo);
                        // loadFolderItems returns false only for a negative folder id; in that
                        // case the folder is neither cached nor marked for deletion.
                        if (FavoritesDbHelper.loadFolderItems( context, folderInfo, unseenApps, valid, itemsToDelete)) {
                            // Index 19 is cri1. It exists only in this query, not in the
                            // folder-item query. isValid() needs it: a category folder keeps one app.
                            folderInfo.category = cursor.getInt(19);
                            // An invalid folder is deleted as a row; when it held exactly one app,
                            // that app's package is put back into unseenApps.
                            if (!folderInfo.isValid()) {
                                // this invalid item
                                if (folderInfo.size() == 1)  {
                                    unseenApps.add(
                                            folderInfo.get(0)
                                                    .packageName);
                                }
                                itemsToDelete.add(
                                        folderInfo.itemId);
                            } else {
                                // Folders in container -101 go into textCache as well as
                                // iconCache.
                                if (folderInfo.container == -101) {
                                    infoCache.textCache.addItem(
                                            folderInfo);
                                }
                                infoCache.iconCache.addItem(folderInfo);

                                // Sort the folder items according to the rank
                                final List<AppInfo> folderApps = folderInfo.getAppInfos();
                                // iconFlags holds the freqCount column, and the comparator reads
                                // app2 before app1, so apps are sorted by descending usage; for
                                // example, counts 2, 5 and 0 come out as 5, 2, 0.
                                Collections.sort(folderApps, new Comparator<AppInfo>() {
                                    @Override
                                    public int compare(AppInfo o1, AppInfo o2) {
                                        return compareRank(o1, o2);
                                    }

                                    public int compareRank(final AppInfo app1, final AppInfo app2) {
                                        int rank1 = app2.iconFlags;
                                        int rank2 = app1.iconFlags;
                                        if(rank1 < rank2){
                                            return -1;
                                        }
                                        else if (rank1 == rank2){
                                            return  0;
                                        }
                                        else{
                                            return  1;
                                        }
                                    }
                                });
                                // The sorted list becomes the visible apps and is also appended to
                                // backupApps.
                                folderInfo.visibleApps = folderApps;
                                backupApps.addAll(folderApps);
                            }
                        }
                    } else if (itemInfo.itemType == 3) {
                        // Column 16 is appWidgetId; the provider's package must be known unless
                        // the device is in safe mode, otherwise the row is deleted.
                        final int appWidgetId = cursor.getInt(16);
                        final AppWidgetProviderInfo appWidgetProviderInfo =
                                widgetManager.getAppWidgetInfo(appWidgetId);

                        // In safe mode the widget is kept even when getAppWidgetInfo returned
                        // null; it then has no provider.
                        if (inSafeMode ||
                                appWidgetProviderInfo != null && appWidgetProviderInfo.provider != null &&
                                        appWidgetProviderInfo.provider.getPackageName() != null) {
                            final WidgetInfo appWidgetInfo = new WidgetInfo(
                                    itemInfo);
                            appWidgetInfo.appWidgetId = appWidgetId;
                            // Null here happens only in safe mode when the widget manager had no
                            // info for this id.
                            appWidgetInfo.provider = (appWidgetProviderInfo != null) ? appWidgetProviderInfo.provider : null;
                            infoCache.layoutPool.addItem(appWidgetInfo);
                            if (appWidgetInfo.container == -101) {
                                infoCache.textCache.addItem(appWidgetInfo);
                            }
                        } else {
                            itemsToDelete.add(itemInfo.itemId);
                        }
                    } else if (itemInfo.itemType == 4) {
                        final int appWidgetId = cursor.getInt(16);
                        // Clock rows are kept without any provider check and go to bitmapPool.
                        final DigitalClockInfo appWidgetInfo = new DigitalClockInfo(
                                itemInfo);
                        appWidgetInfo.setAppWidgetId(appWidgetId);
                        infoCache.bitmapPool.addItem(appWidgetInfo);
                        if (appWidgetInfo.container == -101) {
                            infoCache.textCache.addItem(appWidgetInfo);
                        }
                    } else {
                        // App rows are rejected in this order: unparsable intent, unavailable
                        // package or activity, unseen package, disabled component. The first
                        // failure marks the row and moves to the next one.
                        final AppInfo row =
                                new AppInfo(itemInfo);
                        row.setAppWidgetId(cursor.getInt(16));

                        // Column 15 is uri; an empty intent string leaves intent and componentName
                        // unset, and isAppAvailable then rejects the row unless it is internal or
                        // preset.
                        row.uri = cursor.getString(15);
                        final String intentDescription = cursor.getString(10);
                        if (!TextUtils.isEmpty(intentDescription)) {
                            // A malformed string marks the row for deletion.
                            try {
                                row.intent = Intent.parseUri(intentDescription, 0);
                            } catch (final URISyntaxException e) {
                                itemsToDelete.add(itemInfo.itemId);
                                continue;
                            }
                            if (row.intent != null) {
                                row.componentName = row.intent.getComponent();
                            }
                        }

                        if (!isAppAvailable(context, row)) {
                            itemsToDelete.add(itemInfo.itemId);
                            continue;
                        }

                        // Column 12 is iconPackage. For an ordinary app, a package still in
                        // unseenApps is moved to valid; a package in neither set is deleted unless
                        // the item is a shortcut. Example: two rows for package P while P is
                        // unseen — the first moves P to valid, and the second passes through
                        // valid.
                        final String iconPackage = cursor.getString(12);
                        if (!row.isInternalItem() && !row.isPresetItem()) {
                            if (unseenApps.contains(iconPackage)) {
                                unseenApps.remove(iconPackage);
                                valid.add(iconPackage);
                            } else if (!valid.contains(iconPackage) && !row.isShortcut()) {
                                itemsToDelete.add(itemInfo.itemId);
                                continue;
                            }
                        }


                        // Checked after the package checks, so a disabled component is dropped
                        // even when its package was just matched.
                        if (!DeviceUtils.isComponentEnabled(context,
                                row.componentName)) {
                            itemsToDelete.add(itemInfo.itemId);
                            continue;
                        }

                        // packageName comes from iconPackage, not from the intent's component.
                        row.packageName = iconPackage;
                        row.iconType = cursor.getInt(11);
                        // iconType 1 reads a stored bitmap from column 14, iconType 2 resolves the
                        // resource name in column 13, and any other value lets TrinketLookup
                        // supply the icon.
                        if (1 == row.iconType) {
                            ((BitmapItemInfo)row).setIcon(readIcon(cursor, 14, context));
                        } else if (2 == row.iconType) {
                            row.iconResource = cursor.getString(13);
                            ((BitmapItemInfo)row).setIcon(DeviceUtils.resolveBitmap(context, row.iconResource));
                        } else {
                            TrinketLookup.refreshIcon(context, row);
                        }


                        // Apps in container -101 go to textCache; all others go to widgetPool.
                        if (row.container == -101) {
                            infoCache.textCache.addItem(row);
                        } else {
                            infoCache.widgetPool.addItem(row);
                        }
                        // Column 18 is freqCount, the sum of the seven day columns from stat; it
                        // is null for rows with no stat entry, and getInt then usually returns 0.
                        row.iconFlags = cursor.getInt(18);
                        backupApps.add(row);
                        // Removes the package from unseenApps for internal and preset items too,
                        // which skip the checks above.
                        unseenApps.remove(row.packageName);
                    }
                }
                else{
                    itemsToDelete.add(itemInfo.itemId);
                }
            }
        } catch (final Exception e) {
            /* nothing */;
        } finally {
            // Closes the cursor on every path, including when the loop stopped on an exception.
            CropUtils.closeQuietly(cursor);
        }

        return itemsToDelete;
    }

    /**
     * Adds each usable child row of the folder to folderInfo and appends rejected child ids to
     * discardItems. It applies the same availability, unseen-package and enabled checks as
     * loadItems. It returns false only when the folder id is negative and true in every other
     * case, including when the query fails.
     */
    public static boolean loadFolderItems(Context context, final FolderInfo folderInfo,
                                  final HashSet<String> unseenApps,
                                  final HashSet<String> valid,
                                  final List<Long> discardItems)
    {
        final Cursor cursor;
        final String[] selectString;
        if (folderInfo.itemId < 0) {
            return false;
        }
        {
            final StringBuilder builder = new StringBuilder(100);
            // Same columns as the main query without appWidgetProvider and cri1, so freqCount is
            // index 17 here. Ordering by cellX yields folder order, because folder children store
            // their position as cellX offset by 4096.
            builder.append("favorites._id").append(",title")
                    .append(",itemType").append(",ItemFlags")
                    .append(",container")
                    .append(",screen").append(",cellX").append(",cellY")
                    .append(",spanX").append(",spanY")
                    .append(",intent")
                    .append(",iconType").append(",iconPackage")
                    .append(",iconResource")
                    .append(",icon").append(",uri")
                    .append(",appWidgetId")
                    .append(",(sun").append("+mon").append("+tues")
                    .append("+wed").append("+thur").append("+fri")
                    .append("+sat) as freqCount")
                    .append(" from favorites").append(" left join stat")
                    .append(" on favorites._id = fid")
                    .append(" where container = " + folderInfo.itemId)
                    .append(" order by cellX asc ")
                    .append(" -- ");
            selectString = new String[]{builder.toString()};
        }
        try
        {
            cursor = context.getContentResolver().query(
                    SettingsContract.FavoritesContract.CONTENT_URI,
                    selectString, null, null, null);
        } catch (final Exception e) {
            // A failed query still counts as loaded, so loadItems goes on to check the folder,
            // which then has no children.
            return true;
        }
        if (cursor == null) {
            return true;
        }
        try
        {
            // Any exception ends the loop, keeping the children already added.
            while (cursor.moveToNext()) {
                AppInfo info = new AppInfo();

                info.itemId = cursor.getInt(0);
                info.itemType = cursor.getInt(2);
                info.flags = cursor.getInt(3);
                info.container = cursor.getLong(4);
                info.screen = cursor.getLong(5);
                info.cellX = cursor.getInt(6);
                info.cellY = cursor.getInt(7);
                info.spanX = cursor.getInt(8);
                info.spanY = cursor.getInt(9);
                info.uri = cursor.getString(15);
                info.setAppWidgetId(cursor.getInt(16));

                // When the row has a uri, the stored title is passed through
                // DeviceUtils.resolveText; otherwise it is used as stored.
                if (!TextUtils.isEmpty(info.uri)) {
                    info.setTitle(DeviceUtils.resolveText(context, cursor.getString(1)));
                } else {
                    info.setTitle(cursor.getString(1));
                }


                final String intentDescription = cursor.getString(10);
                if (!TextUtils.isEmpty(intentDescription)) {
                    try {
                        info.intent = Intent.parseUri(intentDescription, 0);
                    } catch (final URISyntaxException e) {
                        discardItems.add(info.itemId);
                        continue;
                    }
                    if (info.intent != null) {
                        info.componentName = info.intent.getComponent();
                    }
                }

                // A child whose package or activity cannot be found is discarded.
                if (!isAppAvailable(context, info)) {
                    if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                    {

                    }
                    discardItems.add(info.itemId);
                    continue;
                }

                // The same unseen/valid bookkeeping as in loadItems, sharing both sets with the
                // caller so a package matched inside a folder also counts for later top-level
                // rows.
                final String iconPackage = cursor.getString(12);
                if (!info.isInternalItem() && !info.isPresetItem()) {
                    if (unseenApps.contains(iconPackage)) {
                        unseenApps.remove(iconPackage);
                        valid.add(iconPackage);
                    } else if (!valid.contains(iconPackage) &&
                            !info.isShortcut()) {
                        discardItems.add(info.itemId);
                        continue;
                    }
                }

                if (!DeviceUtils.isComponentEnabled(context, info.componentName)) {
                    discardItems.add(info.itemId);
                    continue;
                }

                // Icons are resolved by the same three iconType cases as top-level apps.
                info.packageName = iconPackage;
                info.iconType = cursor.getInt(11);
                if (1 == info.iconType) {
                    ((BitmapItemInfo)info).setIcon(readIcon(cursor, 14, context));
                } else if (2 == info.iconType) {
                    info.iconResource = cursor.getString(13);
                    ((BitmapItemInfo)info).setIcon(DeviceUtils.resolveBitmap(context, info.iconResource));
                } else {
                    TrinketLookup.refreshIcon(context, info);
                }

                // Column 17 is freqCount in this query; loadItems later sorts the children by it.
                info.iconFlags = cursor.getInt(17);
                // Added without notifying listeners, since the folder is still being built.
                folderInfo.addWithoutNotify(info);
            }
        } catch (final Exception e) {
            /* nothing */;
        } finally {
            CropUtils.closeQuietly(cursor);
        }
        return true;
    }


    /**
     * Returns the folder row whose _id equals appInfo.container, with only position and category
     * filled in. It returns null when appInfo is null, is not in a container, no row matches, or
     * the query throws.
     */
    public static FolderInfo queryFolderOf(Context context, final AppInfo appInfo)
    {
        FolderInfo folderInfo = null;
        Cursor cursor = null;

        if (appInfo == null || !appInfo.isInContainer()) {
            return folderInfo;
        }
        // cri1 is read into category, the same column loadItems uses for category folders.
        String[] columns = {
                "_id",
                "container",
                "screen",
                "cellX",
                "cellY",
                "cri1"
        };
        try
        {
            cursor = context.getContentResolver().query(
                    SettingsContract.FavoritesContract.CONTENT_URI,
                    columns, "_id=? ",
                    new String[]{
                            String.valueOf(
                                    appInfo.container)
                    }, null);
            // Only the first matching row is read; _id is expected to be unique.
            if (cursor != null && cursor.moveToNext()) {
                folderInfo = new FolderInfo();
                folderInfo.itemId = cursor.getLong(0);
                folderInfo.container = cursor.getLong(1);
                folderInfo.screen = cursor.getLong(2);
                folderInfo.cellX = cursor.getInt(3);
                folderInfo.cellY = cursor.getInt(4);
                folderInfo.category = cursor.getInt(5);
            }
        } catch (final Exception e) {
            /* do nothing */;
        } finally {
            CropUtils.closeQuietly(cursor);
        }
        return folderInfo;
    }

    /**
     * An id of -1 marks an item never written, so nothing is deleted; provider errors are
     * swallowed.
     */
    public static void deleteItem(final Context context, final long ItemId) {
        try
        {
            // The row is addressed by appending the id to the content URI, so no selection is
            // passed.
            if (-1 != ItemId)
            {
                context.getContentResolver().delete(ContentUris.withAppendedId(
                        SettingsContract.FavoritesContract.CONTENT_URI, ItemId),
                        null, null);


            }
        } catch (final Exception e)
        {
            /* do nothing */
        }

    }


    /**
     * Deletes the listed favorites rows and their stat rows with one IN selection per table.
     * Example: ids [5, -1, 9] give "_id in (5,9)" for favorites, then "fid in (5,9)" for stat.
     */
    public static void deleteItemsByIds(final Context context,
                            final List<Long> itemIds)
    {
        if (itemIds != null && itemIds.size() > 0) {
            final StringBuilder builder = new StringBuilder(512);
            builder.append(" in (");
            // pos marks the end of " in (" so that a list made only of -1 ids, which appends
            // nothing, can be detected and skipped.
            final int pos = builder.length();
            for (int index = 0; index < itemIds.size(); index++) {
                long itemId = itemIds.get(
                        index);
                if (-1 != itemId) {
                    builder.append(itemId + ",");
                }
            }
            // Drops the trailing comma before closing the list.
            if (builder.length() != pos) {
                builder.deleteCharAt(builder.length() - 1);
                builder.append(')');
                builder.insert(0, "_id");
                // An exception from this favorites delete reaches the caller; only the stat delete
                // below is guarded.
                context.getContentResolver().delete(
                        SettingsContract.FavoritesContract.CONTENT_URI,
                        builder.toString(), null);
                // Swaps the "_id" prefix for "fid", the stat table's key to favorites, leaving the
                // id list in place.
                builder.delete(0, "_id".length());
                builder.insert(0, "fid");
                try {
                    context.getContentResolver().delete(
                            SettingsContract.StatContract.CONTENT_URI,
                            builder.toString(), null);
                } catch (final Exception ex) {
                    /* do nothing */;
                }
            }

        }
    }

    /**
     * Same as deleteItemsByIds but reads the ids from the items; items with itemId -1 are skipped,
     * and nothing is deleted when all of them are.
     */
    public static void deleteItems(final Context context, final List<? extends ItemInfo> list) {
        if (list != null && list.size() > 0) {
            final StringBuilder builder = new StringBuilder(512);
            builder.append(" in (");
            final int pos = builder.length();
            for (int index = 0; index < list.size(); index++) {
                final ItemInfo infoItem = list.get(
                        index);
                if (-1 != infoItem.itemId) {
                    builder.append(infoItem.itemId + ",");
                }
            }
            if (builder.length() != pos) {
                builder.deleteCharAt(builder.length() - 1);
                builder.append(')');
                builder.insert(0, "_id");
                context.getContentResolver().delete(
                        SettingsContract.FavoritesContract.CONTENT_URI,
                        builder.toString(), null);
                builder.delete(0, "_id".length());
                builder.insert(0, "fid");
                try {
                    context.getContentResolver().delete(
                            SettingsContract.StatContract.CONTENT_URI,
                            builder.toString(), null);
                } catch (final Exception ex) {
                    /* do nothing */;
                }
            }

        }
    }

    /**
     * Writes a single item according to its type: 0 app, 1 folder with its children in one batch,
     * 3 and 4 a plain row. Any other type is not written. The casts rely on the type field
     * matching the object's class.
     */
    public static void updateItem(final Context context, final ItemInfo info) {
        if (info != null) {
            switch (info.itemType) {
                case 0:
                    saveApp(context, (AppInfo) info);
                    break;
                case 1:
                    saveFolder(context,
                            (FolderInfo) info);
                    break;
                case 3:
                case 4:
                    saveItem(context, info);
                    break;
            }
        }
    }

    /**
     * Writes only the folder's own row, not its children. An itemId of -1 gets a new id and an
     * insert, whose errors reach the caller; an existing id is updated, and any Exception or Error
     * from that update is swallowed.
     */
    public static void updateFolder(final Context context, final FolderInfo folderInfo) {
        if (folderInfo != null) {
            // Items in container -101 are always stored on the screen LauncherIdManager reports
            // for index 0.
            if (folderInfo.container == -101) {
                folderInfo.screen = LauncherIdManager.getScreenId(0);
            }
            if (folderInfo.itemId == -1) {
                folderInfo.itemId = LauncherIdManager.allocateItemId();
                final ContentValues values =
                        folderInfo.toContentValues();

                context.getContentResolver().insert(
                        SettingsContract.FavoritesContract.CONTENT_URI,
                        values);
            } else {
                final ContentValues values =
                        folderInfo.toContentValues();
                try {
                    context.getContentResolver().update(
                            ContentUris.withAppendedId(
                                    SettingsContract.FavoritesContract.CONTENT_URI,
                                    folderInfo.itemId),
                            values, null, null);
                } catch (final Exception e) {
                    /* do nothing */;
                } catch (final Error err) {
                }
            }

        }
    }

    /**
     * Writes every non-null item in one batched pass; the list is walked from last to first, so
     * operations are queued in reverse order. Batches of 300 go out as they fill, and the rest is
     * applied at the end.
     */
    public static void updateItems(final Context context, final List<? extends ItemInfo> list)
    {
        if (list != null && list.size() > 0) {
            // Starts from an empty list so operations left by an earlier pass are not applied
            // again.
            resetPendingOperations();
            System.currentTimeMillis();
            for (int index = list.size() - 1; index >= 0; index--) {
                final ItemInfo itemInfo = list.get(
                        index);
                if (itemInfo != null) {
                    queueItem(context, itemInfo);
                }
            }
            // Applies what remains; the flush empties the list even when applying fails.
            flushPendingOperations(context.getContentResolver());
        }
    }

    /**
     * Direct insert or update for widgets and clocks: a new item gets an id from
     * LauncherIdManager, and errors from updating an existing row are swallowed.
     */
    private static void saveItem(final Context context, final ItemInfo itemInfo) {
        if (itemInfo != null) {
            if (itemInfo.container == -101) {
                itemInfo.screen = LauncherIdManager.getScreenId(0);
            }
            if (itemInfo.itemId == -1) {
                itemInfo.itemId = LauncherIdManager.allocateItemId();
                final ContentValues values = itemInfo.toContentValues();
                context.getContentResolver().insert(
                        SettingsContract.FavoritesContract.CONTENT_URI,
                        values);
            } else {
                final ContentValues values =
                        itemInfo.toContentValues();
                try {
                    context.getContentResolver().update(
                            ContentUris.withAppendedId(
                                    SettingsContract.FavoritesContract.CONTENT_URI,
                                    itemInfo.itemId),
                            values, null, null);
                } catch (final Exception e) {
                    /* do nothing */;
                } catch (final Error err) {
                }
            }

        }
    }
    /**
     * Items that are neither internal nor carry an intent are not written at all.
     */
    private static void saveApp(final Context context, final AppInfo appInfo) {
        if (appInfo != null && (appInfo.isInternalItem() || appInfo.intent != null)) {
            // The cellX/Y of Apps in folder is over 4096
            int backCellX = appInfo.cellX;

            // Only the stored cellX is changed for folder children; backCellX is a local copy, so
            // appInfo.cellX in memory keeps its grid value.
            if (appInfo.container == -101) {
                appInfo.screen = LauncherIdManager.getScreenId(0);
            } else if (appInfo.isInContainer()) {
                // Folder children carry screen -1.
                appInfo.screen = (long) -1;
                // Values of 4096 or more are taken as already encoded and are stored unchanged.
                if (backCellX < 4096) {
                    if (appInfo.cellX != -1 && appInfo.cellY != -1) {
                        // Flattens the grid cell into one index: with 4 columns, cellX 1 and cellY
                        // 2 give 4 * 2 + 1 + 4096 = 4105.
                        backCellX = (int) ModeManager.getInstance().getCurrentMode().getConfig().getColumnCount() * appInfo.cellY + appInfo.cellX + 4096;
                    } else {
                        // If either coordinate is -1, only cellX is offset; for example, cellX 3
                        // with cellY -1 stores 4099.
                        backCellX = (int) (appInfo.cellX + 4096);
                    }
                }

            }
            if (appInfo.itemId  == -1) {
                appInfo.itemId = LauncherIdManager.allocateItemId();
                final ContentValues values =
                        appInfo.toContentValues();
                // Overrides the cellX that toContentValues wrote.
                values.put("cellX", backCellX);
                context.getContentResolver().insert(
                        SettingsContract.FavoritesContract.CONTENT_URI,
                        values);

            } else {
                final ContentValues values =
                        appInfo.toContentValues();

                values.put("cellX", backCellX);

                try {
                    context.getContentResolver().update(
                            ContentUris.withAppendedId(
                                    SettingsContract.FavoritesContract.CONTENT_URI,
                                    appInfo.itemId),
                            values, null, null);
                } catch (final Exception e)
                {

                } catch (final Error err) {
                }
            }
        }
    }

    /**
     * Writes the folder row and all its children in one batch, starting from an empty pending
     * list.
     */
    private static void saveFolder(final Context context,
                              final FolderInfo folderInfo)
    {
        if (folderInfo != null) {
            resetPendingOperations();
            queueFolder(context, folderInfo);
            flushPendingOperations(context.getContentResolver());


        }
    }

    /**
     * Batched form of updateItem: the same type mapping, with operations queued instead of
     * applied.
     */
    private static void queueItem(final Context context, final ItemInfo itemInfo) {
        switch (itemInfo.itemType) {
            case 0:
                queueApp(context, (AppInfo) itemInfo);
                break;
            case 1:
                queueFolder(context, (FolderInfo) itemInfo);
                break;
            case 3:
            case 4:
                queueWidgetItem(context, itemInfo);
                break;
        }
    }

    /**
     * Queues an insert or update for an app using the same cellX encoding as saveApp; an item with
     * no intent that is not internal is skipped. Errors from adding the operation are swallowed.
     */
    private static void queueApp(final Context context,
                              final AppInfo appInfo) {
        if (appInfo.isInternalItem() || appInfo.intent != null) {
            // The cellX/Y of Apps in folder is over 4096
            int backCellX = appInfo.cellX;

            if (appInfo.container == -101) {
                appInfo.screen = LauncherIdManager.getScreenId(0);
            } else if (appInfo.isInContainer()) {
                appInfo.screen = (long) -1;
                if (backCellX < 4096) {
                    if (appInfo.cellX != -1 && appInfo.cellY != -1) {
                        backCellX = (int) ModeManager.getInstance().getCurrentMode().getConfig().getColumnCount() * appInfo.cellY +
                                appInfo.cellX + 4096;
                    } else {
                        backCellX = (int) (appInfo.cellX + 4096);
                    }
                }
            }

            final ContentProviderOperation.Builder builder =
                    buildOperation(appInfo);
            // Replaces the cellX from toContentValues with the encoded value.
            builder.withValue("cellX", backCellX);
            try {
                addOperation(context, builder.build());
            }catch(final Exception e){}
        }
    }

    /**
     * Queues the folder row first and then one operation per child app. If the folder's operation
     * cannot be added, no child is queued.
     */
    private static void queueFolder(final Context context, final FolderInfo folderInfo) {

        if (folderInfo.container == -101) {
            folderInfo.screen = LauncherIdManager.getScreenId(0);
        }

        ContentProviderOperation.Builder builder;
        // buildOperation assigns an id to a new folder here, before the loop below copies
        // folderInfo.itemId into each child's container.
        builder = buildOperation(folderInfo);
        try {
            addOperation(context, builder.build());
        } catch(final Exception ex){
            return;
        }

        if (folderInfo != null) {


            if (folderInfo.size() > 0) {
                final List<AppInfo> appInfos = folderInfo.getAppInfos();
                for (int index = 0, size = appInfos.size(); index < size; index++) {
                    final AppInfo info = appInfos.get(
                            index);
                    // Each child is pointed at this folder's id, so children moved in from
                    // elsewhere are stored under it.
                    if (info.container != folderInfo.itemId) {
                        info.container = folderInfo.itemId;
                    }
                    int backCellX = info.cellX;
                    // The child's list index plus 4096 is already encoded, so queueApp stores it
                    // unchanged. Example: the third child stores 4098 whatever its grid cell. The
                    // grid value is restored right after queuing.
                    info.cellX = index + 4096;

                    queueApp(context, info);
                    info.cellX = backCellX;
                }
                appInfos.clear();
            }


        }
    }

    /**
     * Queues a plain insert or update for a widget or clock; if adding it fails, nothing more
     * happens.
     */
    private static void queueWidgetItem(final Context context, final ItemInfo itemInfo)
    {
        if (itemInfo.container == -101) {
            itemInfo.screen = LauncherIdManager.getScreenId(0);
        }

        ContentProviderOperation.Builder builder;
        builder = buildOperation(itemInfo);
        try {
            addOperation(context, builder.build());
        } catch(final Exception ex){
            return;
        }
    }


    /**
     * Removes all screens, every favorites row and every stat row, then resets LauncherIdManager
     * so ids start over. Delete errors are swallowed, and the reset runs after them regardless.
     */
    public static void clearAll(final Context context) {
        LauncherIdManager.clearScreens(context);
        try {
            context.getContentResolver().delete(
                    SettingsContract.FavoritesContract.CONTENT_URI, null, null);
            context.getContentResolver().delete(
                    SettingsContract.StatContract.CONTENT_URI, null, null);
        } catch (final Exception e) {

        }
        LauncherIdManager.reset(context);
    }

    /**
     * Creates the shared list on first use; later calls only empty it.
     */
    private static void resetPendingOperations() {
        if (pendingOperations == null) {
            pendingOperations =
                    new ArrayList<ContentProviderOperation>(20);
        }
        pendingOperations.clear();
    }

    /**
     * Use ContentProvider's applyBatch()
     */
    private static void flushPendingOperations(final ContentResolver resolver) {
        // Errors from applying are swallowed, so callers get no signal of a failed batch.
        try {
            applyPendingOperations(resolver);
        }catch (final Exception e) {

        }
        finally {
            // Runs on success and failure alike, so the next batch never carries over operations
            // from this one.
            resetPendingOperations();
        }
    }

    /**
     * Applies the pending list once, then applies a second time every operation that did not
     * report a change. A second failure reaches the caller as an exception.
     */
    private static void applyPendingOperations(final ContentResolver contentResolver) throws Exception {
        try {
            if (pendingOperations == null || pendingOperations.size() == 0) {
                return;
            }
            // The batch goes to the provider authority named here, which must be the authority
            // behind SettingsContract's URIs.
            final ContentProviderResult[] results =
                    contentResolver.applyBatch(
                            "com.lorritec.launcher.provider.settings", pendingOperations);

            if (results != null) {
                // Walks backwards so that removing index i does not shift the entries still to be
                // checked. For example, results [uri, count 0, count 1] remove indexes 2 and 0,
                // leaving the operation at index 1 for the retry.
                for (int i = results.length - 1; i >= 0; i--) {
                    final ContentProviderResult resultElement = results[i];
                    if (resultElement != null) {
                        // A null count means an insert result, which succeeded if it returned a
                        // uri.
                        if (resultElement.count == null) {
                            if (resultElement.uri != null) {
                                pendingOperations.remove(i);
                            }
                        } else {
                            // An update or delete that changed at least one row is done; a count
                            // of 0 stays for the retry.
                            if (resultElement.count > 0) {
                                pendingOperations.remove(i);
                            }
                        }
                    }
                }
            }

            if (pendingOperations.size() > 0) {
                contentResolver.applyBatch(
                        "com.lorritec.launcher.provider.settings", pendingOperations);
            }

        } catch (final OperationApplicationException e) {
            // When the batch fails with OperationApplicationException, every pending operation is
            // sent again once.
            if (pendingOperations.size() > 0) {
                contentResolver.applyBatch(
                        "com.lorritec.launcher.provider.settings", pendingOperations);
            }

        }
    }

    private static void addOperation(final Context context, final ContentProviderOperation operation) throws Exception {
        pendingOperations.add(operation);
        // Reaching the limit applies and empties the list at once, in the middle of the caller's
        // queueing.
        if (pendingOperations.size() >= maxBatchSize) {
            flushPendingOperations(context.getContentResolver());

        }
    }

    /**
     * A null itemInfo returns a null builder. An itemId of -1 is replaced by a new id before the
     * insert is built, so the caller's object carries the stored id afterwards.
     */
    private static ContentProviderOperation.Builder buildOperation(final ItemInfo itemInfo) {
        ContentProviderOperation.Builder builder = null;
        if (itemInfo != null) {
            if (itemInfo.itemId == -1) {
                itemInfo.itemId = LauncherIdManager.allocateItemId();
                builder =
                        ContentProviderOperation.newInsert(
                                SettingsContract.FavoritesContract.CONTENT_URI);
                builder.withValues(itemInfo.toContentValues());
            } else {
                // Existing items are updated by their id-suffixed URI with all of their current
                // values.
                builder =
                        ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(
                                        SettingsContract.FavoritesContract.CONTENT_URI,
                                        itemInfo.itemId));
                builder.withValues(itemInfo.toContentValues());
            }
        }
        return builder;
    }

    /**
     * Saves each of the five pools in its own batch, in this order; an item held by more than one
     * pool is written once per pool.
     */
    public static void updateAll(Context context, InfoCaches infoCache)
    {
        updateItems(context, infoCache.iconCache.getItems());
        updateItems(context, infoCache.textCache.getItems());
        updateItems(context, infoCache.widgetPool.getItems());
        updateItems(context, infoCache.layoutPool.getItems());
        updateItems(context, infoCache.bitmapPool.getItems());
    }

    /**
     * Internal and preset items always count as available. Any other item with no component never does.
     * Shortcuts are looked up with GET_UNINSTALLED_PACKAGES so that packages not currently
     * installed can still be found.
     */
    private static boolean isAppAvailable(Context context, AppInfo itemInfo) {
        boolean isExisted = true;
        PackageInfo info = null;
        PackageManager packageManager = context.getPackageManager();

        if (itemInfo == null || (itemInfo.componentName == null
                && !itemInfo.isInternalItem() && !itemInfo.isPresetItem()))
           return  false;


        if (itemInfo.isInternalItem() || itemInfo.isPresetItem()) {
            return isExisted;
        }

        // Only shortcuts look up packages with GET_UNINSTALLED_PACKAGES; other items must be
        // installed.
        int flags = 0;
        if (itemInfo.isShortcut()) {
            flags = PackageManager.GET_UNINSTALLED_PACKAGES;
        }
        try {
            info = packageManager.getPackageInfo(itemInfo.componentName.getPackageName(), flags);
            // A disabled application counts as unavailable without checking the activity.
            if (!info.applicationInfo.enabled) {
                isExisted = false;
            }

            if (isExisted) {
                // The package must also contain the intent's activity.
                if (packageManager.getActivityInfo(itemInfo.componentName, 0) == null) {
                    isExisted = false;
                }
            }
        } catch (Exception e) {
            // For non-shortcuts any lookup failure means unavailable; shortcuts get the two
            // exceptions below.
            isExisted = false;

            // Component maybe installed in external SDcard.
            if (PackageManager.GET_UNINSTALLED_PACKAGES == flags) {
                // info is non-null when the package was found and the activity lookup threw, so a
                // shortcut then still counts as available.
                if (info != null) {
                    isExisted = true;
                } else {
                    // When the package could not be found at all, a shortcut counts as available
                    // while external storage is not mounted.
                    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        isExisted = true;
                    }
                }
            }
        }
        return isExisted;
    }

}
