/*
 * Holds one app update offer. The constructor loads it from default preferences, parseIntent
 * overwrites it from an intent's extras, and saveToPreferences writes it back with a timestamp and
 * a token hashed from target version and description. isRecentlyChecked compares that stored token
 * and timestamp against the current fields. isLatestInstalled and isForceUpdatePending compare the
 * stored local version with Constants.basePath. Prompt type, tag, needUpdate and the dialog and
 * notification images live only in memory and are never persisted.
 */
package com.lorritec.launcher.mode.info;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorritec.launcher.app.Constants;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.cloud.model.CloudUpdateHandler;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wizard.WizardUtils;
import com.pridevan.base.util.AppUtils;
import lib.base.common.util.HexUtils;
import base.common.android.util.PackageHelper;

public class UpdateInfo {

    public enum PromptType {
        NOTIFICATION, DIALOG, NONE
    }

    /**
     * Read from the "tag" extra, 0 when it is missing; not persisted.
     */
    public int tag;

    public String targetVersion;
    public String downloadUrl;
    public String md5;
    public boolean needUpdate;
    public boolean fromGooglePlay;
    /**
     * Comes from preferences or parseIntent and is read only through isForceUpdatePending.
     */
    private boolean forceUpdate;
    public String description;
    public String title;
    public String imageUrl;
    public String dialogImage;
    public String notificationImage;

    private Context context = LauncherApplication.appContext;
    /**
     * Null until a save has recorded Constants.basePath here, or after clearLocalVersion;
     * isLatestInstalled compares against it.
     */
    private String localVersion;

    /**
     * Only parseIntent changes this, and only when the prompt flags are set.
     */
    public PromptType promptType = PromptType.NONE;

    /**
     * Before any save, fromGooglePlay defaults to true and localVersion to null, so
     * isLatestInstalled is false.
     */
    public UpdateInfo() {
        targetVersion = DefaultPrefs.getString(context, "sp_key_upd_target_version", "");
        downloadUrl = DefaultPrefs.getString(context, "sp_key_upd_dl_url", "");
        md5 = DefaultPrefs.getString(context, "sp_key_upd_md5", "");
        fromGooglePlay = DefaultPrefs.getBoolean(context, "sp_key_upd_from_gp", true);
        forceUpdate = DefaultPrefs.getBoolean(context, "sp_key_upd_force", false);
        title = DefaultPrefs.getString(context, "sp_key_upd_title", "");
        description = DefaultPrefs.getString(context, "sp_key_upd_desc", "");
        imageUrl = DefaultPrefs.getString(context, "sp_key_upd_img", "");
        localVersion = DefaultPrefs.getString(context, "sp_key_upd_local_version", null);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Reads the update type flags, and when either update flag is set replaces every offer field
     * with the intent's values.
     */
    public boolean parseIntent(Intent intent) {
        if (intent != null) {

            // A missing extra yields -128, which is also the value that forces fromGooglePlay to
            // true further down.
            byte upType = intent.getByteExtra("ex_up_type", (byte) -128);
            tag = intent.getIntExtra("tag", 0);
            needUpdate = CloudUpdateHandler.hasFlag1(upType);
            forceUpdate = CloudUpdateHandler.hasFlag128(upType);

            if (needUpdate || forceUpdate) {

                // Clearing first makes fields absent from the intent end up null instead of
                // keeping the preference values; promptType and localVersion are not touched.
                clearUpdateInfo();

                targetVersion = intent.getStringExtra("ex_up_version");
                downloadUrl = intent.getStringExtra("ex_up_url");
                byte[] md5Bytes = intent.getByteArrayExtra("ex_up_md5");
                if (md5Bytes != null) {
                    md5 = HexUtils.toHex(md5Bytes);
                } else {
                    md5 = "";
                }
                // For example, upType -128 gives true without consulting the flag, and any other
                // value takes the flag's result; the Play availability check below can still turn
                // it false.
                fromGooglePlay = upType == -128 ? true : CloudUpdateHandler.hasFlag64(upType);
                title = intent.getStringExtra("ex_up_title");
                description = intent.getStringExtra("ex_up_description");
                dialogImage = intent.getStringExtra("ex_up_dlg_img");
                notificationImage = intent.getStringExtra("ex_up_ntf_img");

                // A force-only offer leaves localVersion as it was.
                if (needUpdate) {
                    localVersion = Constants.basePath;
                }

                // Without Google Play the update has to come from the download url
                if (!AppUtils.isGooglePlayAvailable(LauncherApplication.appContext)) {
                    fromGooglePlay = false;
                }

                // When both prompt flags are set the dialog wins; when neither is set the previous
                // promptType stays.
                if (CloudUpdateHandler.hasFlag16(upType)) {
                    promptType = PromptType.DIALOG;
                } else if (CloudUpdateHandler.hasFlag32(upType)) {
                    promptType = PromptType.NOTIFICATION;
                }

            }

            // Any non-null intent returns true, even with no update flag, in which case only tag,
            // needUpdate and forceUpdate change.
            return true;
        }
        return false;
    }

    /**
     * The token is hashed from the current fields before anything is written, and the local
     * version is always stored as Constants.basePath, whatever the field holds.
     */
    public void saveToPreferences() {
        long currentTime = System.currentTimeMillis();
        String token = computeToken();

        DefaultPrefs.putLong(context, "sp_key_upd_lat_stp", currentTime);
        DefaultPrefs.putString(context, "sp_key_upd_lat_tkn", token);
        DefaultPrefs.putString(context, "sp_key_upd_local_version", Constants.basePath);
        DefaultPrefs.putString(context, "sp_key_upd_target_version", targetVersion);
        DefaultPrefs.putString(context, "sp_key_upd_dl_url", downloadUrl);
        DefaultPrefs.putString(context, "sp_key_upd_md5", md5);
        DefaultPrefs.putBoolean(context, "sp_key_upd_from_gp", fromGooglePlay);
        DefaultPrefs.putBoolean(context, "sp_key_upd_force", forceUpdate);
        DefaultPrefs.putString(context, "sp_key_upd_desc", description);
        DefaultPrefs.putString(context, "sp_key_upd_title", title);
        DefaultPrefs.putString(context, "sp_key_upd_img", imageUrl);
    }

    /**
     * Resets only the offer content; forceUpdate, needUpdate, promptType, localVersion and the
     * stored preferences keep their values.
     */
    public void clearUpdateInfo() {
        downloadUrl = null;
        md5 = null;
        targetVersion = null;
        description = null;
        title = null;
        imageUrl = null;
        dialogImage = null;
        notificationImage = null;
        fromGooglePlay = false;
    }

    /**
     * Because && binds tighter than ||, this is true only when the chosen prompt type has its
     * matching image.
     */
    public boolean hasPromptContent() {
        return (promptType == PromptType.NOTIFICATION && !TextUtils.isEmpty(notificationImage)
                || promptType == PromptType.DIALOG && !TextUtils.isEmpty(dialogImage));
    }

    public static boolean isHomeLauncherCurrent() {
        Context context = LauncherApplication.appContext;
        String identifier = PackageHelper.getHomePackageName(context);
        String currentPkg = DeviceUtils.getForegroundPackageName(context);
        // True when the home package counts as another launcher, or when it is not reported as a
        // non-system package and the foreground package is not "com.lorritec.launcher".
        return WizardUtils.isOtherLauncherPackage(identifier)
                || !WizardUtils.isNotSystemPackage(identifier) && !"com.lorritec.launcher".equals(currentPkg);
    }

    /**
     * Uses the timestamp and token written by saveToPreferences; a missing timestamp reads as 0,
     * which is far outside the window, so the result is false.
     */
    public boolean isRecentlyChecked() {
        long lastRequestTimeStamp = DefaultPrefs.getLong(context, "sp_key_upd_lat_stp", 0L);
        String lastReqToken = DefaultPrefs.getString(context, "sp_key_upd_lat_tkn", "non");
        long currentTimeStamp = System.currentTimeMillis();

        // A stored token is only valid for three days
        if (currentTimeStamp >= lastRequestTimeStamp
                && currentTimeStamp - lastRequestTimeStamp < 3 * 24 * 60 * 60 * 1000) {

            String currentToken = computeToken();
            if (currentToken != null) {
                return currentToken.equals(lastReqToken);
            }
        }
        return false;
    }

    /**
     * Writing "non" restores the same placeholder isRecentlyChecked uses when nothing is stored.
     */
    public void clearLocalVersion() {
        localVersion = null;
        DefaultPrefs.putString(context, "sp_key_upd_local_version", null);
        DefaultPrefs.putString(context, "sp_key_upd_lat_tkn", "non");
    }

    /**
     * A null localVersion gives false.
     */
    public boolean isLatestInstalled() {
        return Constants.basePath.equals(localVersion);
    }

    public boolean isForceUpdatePending() {
        return isLatestInstalled() && forceUpdate;
    }

    /**
     * String concatenation turns a null field into the text "null", so the token changes whenever
     * either the version or the description changes.
     */
    private String computeToken() {
        return DeviceUtils.md5Hex(targetVersion + description);
    }

}
