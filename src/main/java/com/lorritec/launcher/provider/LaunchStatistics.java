/*
 * Keeps per-item launch statistics in a stat table reached through the app's content provider:
 * each row belongs to a favorites id and holds one counter column per weekday, a lastTime day
 * stamp and a launch duration. recordLaunch first zeroes the weekday columns that have dropped out
 * of the rolling week since the stored lastTime. It then either bumps today's column for the given
 * fid or inserts a new row. getLaunchStats adds up the seven columns of each row and merges rows
 * by their package. The two count methods count favorites rows of itemType 1 on either side of
 * ItemFlags 128.
 */
package com.lorritec.launcher.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lorritec.launcher.app.SettingsContract;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

/**
 * @desc:  统计启动次数
 */
public class LaunchStatistics {
    private static final String TAG = LaunchStatistics.class.getSimpleName();

    /**
     * 应用启动统计
     */
    public static class LaunchStat {
        // 启动次数
        public int launchCount = 0;
        // 上次启动时间
        public long lastTime = 0;
        // 启动持续时间
        public long launchDuration = 0;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * 获取一批应用各自的启动统计
     */
    public static Map<String, LaunchStat> getLaunchStats(final Context context, final String[] packageNames) {
        // A LinkedHashMap keeps insertion order. Rows arrive sorted by launchCount descending, so
        // packages iterate in the order of their first, largest row.
        Map<String, LaunchStatistics.LaunchStat> launchStats = new LinkedHashMap<String, LaunchStatistics.LaunchStat>(20); // 20为预估值
        // 找出需要查询的packageNames
        StringBuilder packageNameString = new StringBuilder(100);
        // A null or empty array builds no filter, so every favorites row is included. Otherwise
        // the list becomes an SQL IN list: for example {"a", "b'c"} gives ('a','b''c'). A null
        // element becomes 'null' through String.valueOf.
        if (packageNames != null && packageNames.length > 0) {
            packageNameString.append("(");
            for (int i = 0; i < packageNames.length; i++) {
                // 转义单引号
                packageNameString.append("'" + String.valueOf(packageNames[i]).replace("'", "''") + "'");
                packageNameString.append(',');
            }
            // The loop ran at least once and each pass appends a comma, so this always drops
            // exactly the final separator.
            if (packageNameString.charAt(packageNameString.length() - 1) == ',') {
                packageNameString.deleteCharAt(packageNameString.length() - 1);
            }
            packageNameString.append(")");
        }

        StringBuilder selection = new StringBuilder(100);
        // The whole query text is passed as the single projection entry. Its result columns are
        // launchCount (sum of the seven weekday columns), packageName (looked up from favorites
        // through fid), lastTime and launchDuration, which match indices 0 to 3 read below. The
        // text ends with an SQL line comment marker, so SQLite ignores anything after it on the
        // same line.
        selection.append("(sun").append("+mon").append("+tues").append("+wed").append("+thur")
                .append("+fri").append("+sat)")
                .append(" as launchCount")
                .append(",(select iconPackage from favorites")
                .append(" where _id = fid)").append(" as packageName")
                .append(",lastTime").append(",launchDuration")
                .append(" from stat where fid")
                .append(" in (select _id")
                .append(" from  favorites");
        if (packageNameString.length() > 0) {
            selection.append(" where  iconPackage").append(" in " + packageNameString.toString());
        }
        selection.append(") order by launchCount desc  --");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SettingsContract.StatContract.CONTENT_URI ,
                    new String[]{ selection.toString() }, null, null, null);
            if (cursor != null) {
                cursor.getCount();
                while (cursor.moveToNext()) {
                    long launchCount = cursor.getLong(0);
                    String packageName = cursor.getString(1);
                    long lastTime = cursor.getLong(2);
                    long launchDuration = cursor.getLong(3);
                    // Several stat rows can map to the same package. The first row creates the
                    // entry and later rows add to it, so launchCount and launchDuration are sums
                    // and lastTime is the maximum.
                    LaunchStatistics.LaunchStat stat = launchStats.get(packageName);
                    if (stat == null) {
                        stat = new LaunchStatistics.LaunchStat();
                        launchStats.put(packageName, stat);
                    }
                    // The compound assignment narrows the long sum back into the int field through
                    // an implicit cast.
                    stat.launchCount += launchCount;
                    if (stat.lastTime < lastTime) {
                        stat.lastTime = lastTime;
                    }
                    stat.launchDuration += launchDuration;

                }
            }
        } catch (Exception e) {

        } finally {
            CropUtils.closeQuietly(cursor);
        }
        return launchStats;
    }


    /**
     * 记录一次应用启动
     *
     * @param fid     favorites表的id
     */
    public static void recordLaunch(final Context context, final long fid) {
        // This first query has no selection and only its first row is used. That row's lastTime
        // serves as the day the weekday columns were last brought up to date. A failed query
        // leaves cursor null, and the clearing step is then skipped.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SettingsContract.StatContract.CONTENT_URI,
                   new String[]{"lastTime"},
                    null, null, null);
        } catch (Exception e) {
        }
        final String[] weekDays = {"sun", "mon", "tues", "wed", "thur", "fri", "sat"};
        Calendar.getInstance();
        Calendar newC = Calendar.getInstance();
        newC.set(Calendar.HOUR_OF_DAY, 0);
        newC.set(Calendar.SECOND, 0);
        newC.set(Calendar.MINUTE, 0);
        newC.set(Calendar.MILLISECOND, 0);
        // 取当天的零点时间
        long newTime = newC.getTimeInMillis();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives an index into weekDays.
        // For example, Thursday is 5, which gives index 4, "thur".
        int newDay = newC.get(Calendar.DAY_OF_WEEK) - 1;
        // 新插入记录的 lastTime 取自该日历
        Calendar insertC = newC;

        int lastDay = 0;
        if (cursor != null && cursor.moveToFirst()) {
            long lastTime = cursor.getLong(0);
            Calendar lastC = Calendar.getInstance();
            lastC.setTimeInMillis(lastTime);
            lastC.set(Calendar.HOUR_OF_DAY, 0);
            lastC.set(Calendar.SECOND, 0);
            lastC.set(Calendar.MINUTE, 0);
            lastC.set(Calendar.MILLISECOND, 0);
            // 取上次记录当天的零点时间
            lastTime = lastC.getTimeInMillis();
            lastDay = lastC.get(Calendar.DAY_OF_WEEK) - 1;
            long nday = 0;
            long minT = lastTime > newTime ? newTime : lastTime;
            long maxT = lastTime > newTime ? lastTime : newTime;
            // Both stamps are midnights, so the gap is a whole number of days. Rounding keeps a 23
            // or 25 hour daylight-saving day counting as one day. For example, a Monday midnight
            // and the next Thursday midnight give nday 3.
            nday = Math.round((maxT - minT ) / (double) (1000 * 60 * 60 * 24));

            ContentValues statValues = null;
            // A gap of seven days or more means every weekday column is stale, so all seven are
            // reset.
            if (nday >= 7) {
                statValues = new ContentValues();
                for (int i = 0; i < 7; i++) {
                    statValues.put(weekDays[i], 0);
                }

            } else if(nday > 0) {
                // 清零两个日期之间（不含较早一天）的各天计数
                int toDay = (newTime > lastTime ? newDay : lastDay);
                int fromDay = (newTime < lastTime ? newDay : lastDay);
                // Handles the wrap across Sunday. For example, last day Friday (5) and new day
                // Tuesday (2) give toDay 2, which is not above 5, so toDay becomes 9. The loop
                // then clears sat, sun, mon and tues.
                if (toDay <= fromDay) {
                    toDay += 7;
                }
                statValues = new ContentValues();
                // Starts after the earlier day, so that day's count is kept. For example, Monday
                // (1) to Thursday (4) clears tues, wed and thur, but not mon.
                for (int i = (fromDay + 1); i <= toDay; i++) {
                    statValues.put(weekDays[i % 7], 0);
                }
            }
            // Only runs when at least one day has passed. It moves lastTime to today's midnight,
            // so a later launch on the same day computes nday 0 and clears nothing.
            if (statValues != null) {
                statValues.put("lastTime", newTime);
                // No selection is passed with this update.
                context.getContentResolver().update(SettingsContract.StatContract.CONTENT_URI, statValues,
                        null, null);
            }
        }
        // Closes the first cursor before the variable is reused for the fid lookup.
        CropUtils.closeQuietly(cursor);
        try {
            cursor = context.getContentResolver().query(SettingsContract.StatContract.CONTENT_URI,
                    new String[]{"_id"},
                    "fid =? ",
                    new String[]{fid + ""}, null);
        } catch (Exception e) {
        }
        if (cursor != null && cursor.moveToFirst()) {
            long statId = cursor.getLong(0);
            long modifiedtime = System.currentTimeMillis();
            StringBuilder updateSql = new StringBuilder(100);
            // The complete UPDATE statement is passed as the selection string, with null
            // ContentValues. It adds one to today's weekday column, sets lastTime to today's
            // midnight and sets modified to the current time in milliseconds.
            updateSql.append("update ")
                    .append("stat")
                    .append(" set " + weekDays[newDay] + " = " + weekDays[newDay] + "+1")
                    .append(",lastTime = " + newTime)
                    .append(",modified = " + modifiedtime)
                    .append(" where _id")
                    .append(" = " + statId);
            //统计id 已存在
            try {
                context.getContentResolver().update(SettingsContract.StatContract.CONTENT_URI, null,
                        updateSql.toString(), null);
            } catch (Exception e) {
                // A failed update is logged, and the method goes on to close the cursor.
                Log.e(TAG, "update launch stat failed", e);
            }
        } else {
            // No stat row exists for this fid, or the lookup failed. The new row starts today's
            // column at 1 and sets no other weekday column.
            ContentValues statValues = new ContentValues();
            statValues.put(weekDays[newDay], 1);
            // insertC is the same Calendar as newC, so this equals newTime, today's midnight.
            statValues.put("lastTime", insertC.getTimeInMillis());
            statValues.put("fid", fid);
            try {
                context.getContentResolver().insert(SettingsContract.StatContract.CONTENT_URI, statValues);
            } catch (Exception e) {
            }
        }
        CropUtils.closeQuietly(cursor);
    }


    /**
     * 计算 ItemFlags 不小于 128 的应用图标数量
     */
    public static int countFlaggedItems(final Context context) {
        // Both arguments are bound as strings. The result is the number of matching rows, or 0
        // when the cursor is null or the query throws.
        final String FAVORITE_ITEM_FLAGS_GTE = "ItemFlags >=? and itemType =?";
        final String FLAGED_VALUE = "128";
        Cursor c = null;
        int flaggedCount = 0;
        try {
            c = context.getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                    new String[]{"_id"},
                    FAVORITE_ITEM_FLAGS_GTE, new String[]{FLAGED_VALUE, "1"},
                    null);
            flaggedCount = c != null ? c.getCount() : 0;
        } catch (Exception ignore) {
        } finally {
            CropUtils.closeQuietly(c);
        }
        return flaggedCount;
    }

    /**
     * 计算 ItemFlags 小于 128 的应用图标数量
     */
    public static int countUnflaggedItems(final Context context) {
        // This is the complement of countFlaggedItems on ItemFlags, with the same itemType filter
        // and the same fallback to 0. Rows whose ItemFlags is NULL match neither query, because
        // SQL comparisons with NULL are not true.
        final String FAVORITE_ITEM_FLAGS_LT = "ItemFlags <? and itemType =?";
        final String FLAGED_VALUE = "128";
        Cursor c = null;
        int unflaggedCount = 0;
        try {
            c = context.getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                    new String[]{"_id"},
                    FAVORITE_ITEM_FLAGS_LT,
                    new String[]{FLAGED_VALUE, "1"}
                    , null);
            unflaggedCount = c != null ? c.getCount() : 0;
        } catch (Exception e) {
        } finally {
            CropUtils.closeQuietly(c);
        }
        return unflaggedCount;
    }
}
