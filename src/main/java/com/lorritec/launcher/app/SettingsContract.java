/*
 * Content URIs for the favorites, screens and stat tables of the settings provider. Each nested
 * class also inherits the BaseColumns column names.
 */
package com.lorritec.launcher.app;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 数据库的约束列
 */
public class SettingsContract {

    public interface ColumnsContract extends BaseColumns {

    }

    /*------------  favorites  ------------*/
    public static final class FavoritesContract implements ColumnsContract {

        /**
         * Favorites is the only URI here with notify=true; screens and stat pass notify=false.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.lorritec.launcher.provider.settings/favorites?notify=true");

    }

    /*------------  screens  ------------*/
    public static final class ScreensContract  implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.lorritec.launcher.provider.settings/screens?notify=false");

    }

    /*------------  statistic  ------------*/
    public static final class StatContract implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.lorritec.launcher.provider.settings/stat?notify=false");

    }

}
