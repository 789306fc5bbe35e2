package com.lorritec.launcher.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BrowserActivity;
import com.lorritec.launcher.folder.AnimationConfig;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void toolsNotificationRowSavesTheFlagAndTellsTheService() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        tap(settings, R.id.settings_notification);
        assertFalse(DefaultPrefs.getBoolean(settings, "sp_key_tools_notification_enabled", true));
        Intent service = shadowOf(settings).getNextStartedService();
        assertEquals("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION", service.getAction());
        assertEquals(7, service.getIntExtra("extra_tools_notify_operation", 0));
        // read back by a new screen
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(((android.widget.CheckBox) again.findViewById(R.id.checkBox_notification)).isChecked());
    }

    @Test
    public void advancedAndAboutOpenFromTheirRows() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(AdvancedActivity.class.getName(), tap(settings, R.id.settings_advanced).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), tap(settings, R.id.settings_about).getComponent().getClassName());
    }

    @Test
    public void advancedSettingsAreSavedAndTheAnimationLevelCycles() {
        AdvancedActivity advanced = Robolectric.setupActivity(AdvancedActivity.class);
        boolean promo = AnimationConfig.isPromoEnabled(advanced);
        boolean plus = AnimationConfig.isPlusEnabled(advanced);
        int level = AnimationConfig.getAnimationLevel(advanced);
        tap(advanced, R.id.checkbox_recommend_layout);
        tap(advanced, R.id.checkbox_plus_layout);
        tap(advanced, R.id.checkbox_folder_animator_layout);
        assertEquals(!promo, AnimationConfig.isPromoEnabled(advanced));
        assertEquals(!plus, AnimationConfig.isPlusEnabled(advanced));
        int next = level >= 5 ? (level < 10 ? 10 : 1) : 5;
        assertEquals(next, AnimationConfig.getAnimationLevel(advanced));
        AdvancedActivity again = Robolectric.setupActivity(AdvancedActivity.class);
        assertEquals(!promo, ((android.widget.CheckBox) again.findViewById(R.id.checkbox_recommend)).isChecked());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyNoticeOncePerSecond() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("V1.0.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        Intent browser = tap(about, R.id.privacy);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("weburl").contains("privacy.php"));
        assertEquals(null, tap(about, R.id.privacy));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BrowserActivity.class.getName(), tap(about, R.id.privacy).getComponent().getClassName());
    }
}
