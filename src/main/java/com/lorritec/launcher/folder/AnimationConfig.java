/*
 * Keeps launcher display settings and counters in static fields that act as an in-memory cache
 * over DefaultPrefs. loadSettings fills every field from its preference key, and the getters then
 * return the cached values without reading storage. The setters act only when the value changes:
 * they update the field and write it to preferences. For that write they prefer
 * LauncherApplication.appContext and fall back to the caller's context when it is null.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.prefs.DefaultPrefs;

public class AnimationConfig {

    @Deprecated
    private static boolean folderAnimation = true;

    private static boolean promoEnabled = true;
    private static boolean plusEnabled = true;


    /**
     * Stays 0 until loadSettings runs; loadSettings uses 0 as its fallback rather than the current
     * value.
     */
    private static int guideShownTimes;
    private static int plusVClickedTimes;
    /**
     * Public and static, so every caller shares this one instance with outWidth and outHeight
     * preset to 96 when the class loads.
     */
    public static final BitmapFactory.Options thumbOptions = new BitmapFactory.Options();
    static {
        thumbOptions.outHeight = 96;
        thumbOptions.outWidth = 96;
    }
    /**
     * Default of 10 falls in the top tier: code "1" and the high option name, until loadSettings
     * or setAnimationLevel replaces it.
     */
    private static int animationLevel = 10;
    
    /**
     * The context is ignored; the cached field is returned as is.
     */
    public static int getAnimationLevel(Context context) {
        return animationLevel;
    }
    
    // Maps the level to a code: below 5 -> "0", below 10 -> "2", otherwise "1"
    public static String getAnimationLevelCode(Context context) {
        int animationLevel = getAnimationLevel(context);
        if(animationLevel < 5) {
            return "0";
        }
        if(animationLevel < 10) {
            return "2";
        }
        return "1";
    }
    
    /**
     * Uses the same thresholds as getAnimationLevelCode but takes the level as an argument, so a
     * level of 7 yields the medium string whatever the stored level is.
     */
    public static String getAnimationLevelName(Context context, int level) {
        if(level < 5) {
            return context.getString(R.string.settings_optimized_for_option_low);
        }
        if(level < 10) {
            return context.getString(R.string.settings_optimized_for_option_medium);
        }
        return context.getString(R.string.settings_optimized_for_option_high);
    }
    
    /**
     * With store false only the in-memory value changes, so the next loadSettings brings back the
     * persisted level. Passing the current level skips both the assignment and the write.
     */
    public static void setAnimationLevel(Context context, int animationLevel, boolean store) {
        if(AnimationConfig.animationLevel != animationLevel) {
            AnimationConfig.animationLevel = animationLevel;
            if(store) {
                Context app = LauncherApplication.appContext;
                DefaultPrefs.putInt(app == null ? context : app, "sp_key_sw_global_animation_level", AnimationConfig.animationLevel);
            }
        }
    }

    public static boolean isPromoEnabled(Context context) {
        return promoEnabled;
    }

    public static boolean isPlusEnabled(Context context) {
        return plusEnabled;
    }

    /**
     * Each read uses the field's current value as its default, so a missing key keeps whatever is
     * in memory. Getters return only the defaults until this has been called.
     */
    public static void loadSettings(Context context) {
        animationLevel = DefaultPrefs.getInt(context, "sp_key_sw_global_animation_level", animationLevel);
        folderAnimation = DefaultPrefs.getBoolean(context, "sp_key_sw_fol_ani", folderAnimation);
        promoEnabled = DefaultPrefs.getBoolean(context, "sp_key_sw_promo_ena", promoEnabled);
        plusEnabled = DefaultPrefs.getBoolean(context, "sp_key_sw_plus_ena", plusEnabled);
        guideShownTimes = DefaultPrefs.getInt(context, "sp_key_lod_moe_gd_times", 0);
        plusVClickedTimes = DefaultPrefs.getInt(context, "sp_key_plusv_clicked_times", plusVClickedTimes);
    }
    
    public static int getGuideShownTimes(Context context) {
        return guideShownTimes;
    }
    /**
     * Unlike setAnimationLevel there is no store flag, so any change is persisted.
     */
    public static void setGuideShownTimes(Context context, int guideShownTimes) {
        if(AnimationConfig.guideShownTimes != guideShownTimes) {
            AnimationConfig.guideShownTimes = guideShownTimes;
                
                    Context app = LauncherApplication.appContext;
                    DefaultPrefs.putInt(app == null ? context : app, "sp_key_lod_moe_gd_times", AnimationConfig.guideShownTimes);
        }
    }
    
    public static int getPlusVClickedTimes(Context context) {
        return plusVClickedTimes;
    }
    
    public static void setPlusVClickedTimes(Context context, int plusVClickedTimes) {
        if(AnimationConfig.plusVClickedTimes != plusVClickedTimes) {
            AnimationConfig.plusVClickedTimes = plusVClickedTimes;
                    Context app = LauncherApplication.appContext;
                    DefaultPrefs.putInt(app == null ? context : app, "sp_key_plusv_clicked_times", AnimationConfig.plusVClickedTimes);
        }
    }
    
    /**
     * The parameter is written, which equals the field just assigned; setting the same value again
     * writes nothing.
     */
    public static void setPromoEnabled(Context context, boolean promoEnabled) {
        if(AnimationConfig.promoEnabled != promoEnabled) {
            AnimationConfig.promoEnabled = promoEnabled;
                Context app = LauncherApplication.appContext;
                DefaultPrefs.putBoolean(app == null ? context : app, "sp_key_sw_promo_ena", promoEnabled);
        }
    }
    
    public static void setPlusEnabled(Context context, boolean plusEnabled) {
        if(AnimationConfig.plusEnabled != plusEnabled) {
            AnimationConfig.plusEnabled = plusEnabled;
                Context app = LauncherApplication.appContext;
                DefaultPrefs.putBoolean(app == null ? context : app, "sp_key_sw_plus_ena", plusEnabled);
        }
    }
}
