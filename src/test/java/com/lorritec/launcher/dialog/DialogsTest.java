package com.lorritec.launcher.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.prefs.WallpaperPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.lorritec.launcher.app.LauncherApplication.class)
public class DialogsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void rateDialogSendsToTheStorePageAndIsNotAskedAgain() {
        RateDialog rate = new RateDialog(activity);
        rate.show();
        ShadowLooper.idleMainLooper();
        rate.findViewById(R.id.btn_right).performClick();
        assertEquals(3, DefaultPrefs.getInt(activity, "key_show_rate", 0));
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().contains(activity.getPackageName()));
        assertFalse(rate.isShowing());
    }

    @Test
    public void followUsCountsItsShowAndOpensTheContact() {
        FollowUsDialog follow = new FollowUsDialog(activity);
        follow.show();
        ShadowLooper.idleMainLooper();
        assertEquals(1, WallpaperPrefs.getInt(activity, "statistics_1128", 0));
        follow.findViewById(R.id.btn_right).performClick();
        assertEquals(1, WallpaperPrefs.getInt(activity, "statistics_1129", 0));
        assertEquals("fb://page/100000000000001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sharePhotoWithoutUploadOnlyExplainsWhy() {
        SharePhotoDialog share = new SharePhotoDialog(activity, false);
        share.show();
        assertEquals(activity.getString(R.string.wallpaper_disable_upload_notify),
                ((TextView) share.findViewById(R.id.update_dialog_title)).getText().toString());
        share.findViewById(R.id.btn_submit).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(WallpaperPrefs.getBoolean(activity, "key_show_share_photo", false));
    }

    @Test
    public void sharePhotoWithUploadOpensThePicker() {
        SharePhotoDialog share = new SharePhotoDialog(activity, true);
        share.show();
        share.findViewById(R.id.btn_submit).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(WallpaperPrefs.getBoolean(activity, "key_show_share_photo", false));
    }
}
