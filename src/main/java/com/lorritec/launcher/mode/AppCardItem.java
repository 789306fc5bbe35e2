/*
 * Holds one app card's cloud entry, title, icon and selection; cards compare by their cloud entry
 * key, and the action is read from the entry's hash text as JSON.
 */
package com.lorritec.launcher.mode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lorritec.launcher.cloud.CacheEntry;

import org.json.JSONObject;

public class AppCardItem {

    public CacheEntry cloudInfo;
    public String title;
    public Bitmap icon;
    public boolean selected;

    public AppCardItem() {
        this.selected = false;
    }

    /**
     * Recycles the bitmap once and drops the reference; later calls, or a null icon, do nothing.
     */
    public void recycleIcon() {
        if (this.icon != null && !this.icon.isRecycled()) {
            this.icon.recycle();
            this.icon = null;
        }

    }

    public boolean equals(Object o) {
        boolean ret = false;
        if (o == null || !(o instanceof AppCardItem)) {
            return ret;
        }
        // A card without a cloud entry, or with an empty key, equals no card, itself included.
        if (cloudInfo == null || TextUtils.isEmpty(cloudInfo.key)) {
            return ret;
        }
        AppCardItem target = (AppCardItem) o;
        if (target.cloudInfo != null && cloudInfo.key.equals(target.cloudInfo.key)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Missing fields, text that does not parse as JSON, or any other action value all give false.
     */
    public boolean isActionFour() {
        if (this.cloudInfo != null && !TextUtils.isEmpty(this.cloudInfo.hash)) {
            try {
                JSONObject info = new JSONObject(this.cloudInfo.hash);
                if (info.has("action")) {
                    return "4".equals(info.getString("action"));
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
