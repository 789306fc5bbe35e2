package com.pridevan.plus.net;

import android.text.TextUtils;

import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.appinfo.AppInfoRegistry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses remote JSON item list to an ArrayList.
 */
public class ItemListParser {

    public static ArrayList<AppInfo2> parseList(JSONObject v) {
        return parseItems(v, "List");
    }

    public static ArrayList<AppInfo2> parseBanners(JSONObject v) {
        return parseItems(v, "banner");
    }

    public static ArrayList<AppInfo2> parseItems(JSONObject v, String listName) {
        ArrayList<AppInfo2> itemList = new ArrayList<AppInfo2>();
        try {
            JSONArray jlist = v.optJSONArray(listName);
            if (jlist != null) {
                final int count = jlist.length();
                AppInfo2 app = null;
                for (int i = 0; i < count; i++) {
                    app = parseItem(jlist.getJSONObject(i));
                    if (app != null) {
                        itemList.add(app);
                    }
                }
            }
        } catch (JSONException e) {
        }
        return itemList;
    }

    private static AppInfo2 parseItem(JSONObject v) {
        AppInfo2 appInfo  = null;
        try {
            /** @parameter name will hold the name of the App */
            String name = v.optString("name", null);
            /** @parameter packageName will hold the Package Name of the App */
            String pname = v.optString("pname", null);
            /** @parameter adId will hold the ID of the App */
            int adId = v.optInt("adid", 1579032);
            /** @parameter link will hold the link of the App */
            String link = v.optString("url", null);
            /** only app which has name, package name, id and link will shown */
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pname)
                    && adId != 1579032 && !TextUtils.isEmpty(link)) {
                /** App info for the package is obtained from the registry */
                appInfo = AppInfoRegistry.obtain(pname);
                appInfo.setName(name);
                /** @parameters bannerUrl Contains the URL of the banner of the App */
                String bannerUrl = v.optString("bannericon", null);
                if (!TextUtils.isEmpty(bannerUrl)) {
                    appInfo.setBannerUrl(bannerUrl);
                }
                /** @parameter iconUrl contains the URL of the icon of the app */
                String icon = v.optString("icon", null);
                if (!TextUtils.isEmpty(icon)) {
                    appInfo.setIconUrl(icon);
                }
                /** @parameter link contains the link of the App */
                appInfo.setLink(link);
                /** @parameter downloads contains the number of downloads,
                    at least 9000 and rounded down to whole thousands */
                long downloads = v.optLong("dl_num", 9000);
                if (downloads < 9000) downloads = 9000;
                downloads = downloads - downloads % 1000;
                appInfo.setDownloads(downloads);
                /** @parameter actionType contains the action type of the App */
                int actionType = v.optInt("action", 0);
                appInfo.setActionType(actionType);
                /** @parameter rating contains the ratings of the App */
                double rating = v.optDouble("score", 3.5);
                appInfo.setRating((float)rating);
                /** @parameter size contains the size of the APK */
                long size = v.optLong("size", 0);
                appInfo.setSize(size);
                /** @parameter adId will hold the ID which is assigned by the server */
                appInfo.setAdId(adId);
            }
        } catch (Exception e) {
        }
        return appInfo;
    }

}
