/*
 * Hosts the wallpaper picker as two tabs, online at index 0 and local at index 1. A RadioGroup and
 * a ViewPager are kept in step: checking a radio moves the pager, selecting a page checks the
 * matching radio, and scrolling slides a tab indicator. onCreate also records launch counters,
 * adds a home-screen shortcut once, and may show a follow-us dialog once. The activity builds
 * three placeholder bitmaps on request (live, gallery and timer grid), caches them per instance
 * and recycles them in onDestroy. It also runs an upload button whose behavior depends on a
 * permission check and a seen-intro flag.
 */
package com.lorritec.launcher.wallpaper.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorritec.launcher.R;
import android.animation.AnimatorListenerAdapter;
import com.lorritec.launcher.dialog.FollowUsDialog;
import com.lorritec.launcher.dialog.SharePhotoDialog;
import com.lorritec.launcher.menu.ContactIntents;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.tools.shortcut.ShortcutInstaller;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.WallpaperSettings;
import com.pridevan.plus.process.ProcessBaseActivity;

public class WallpaperPickerActivity extends ProcessBaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private ViewPager viewPager;
    private TabPagerAdapter adapter;
    private RadioGroup tabGroup;
    private ScrollerControl scrollControl;
    private View cancelLayout;
    private View uploadLayout;
    private SharePhotoDialog uploadDialog;
    private FollowUsDialog followDialog;

    /**
     * Each bitmap is built on its first request and then reused, so the size of the first call
     * wins; later calls with other sizes get the same bitmap.
     */
    private Bitmap galleryBitmap = null;
    private Bitmap gridBitmap = null;
    private Bitmap liveBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_picker_activity);
        viewPager = (ViewPager) findViewById(R.id.pager);
        scrollControl = (ScrollerControl) findViewById(R.id.tab_scrollview);
        // Two pages, matching the adapter's fixed count of two tabs.
        scrollControl.setNumPages(2);
        tabGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // create adapter for view pager
        adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        cancelLayout = findViewById(R.id.layout_cancel);
        cancelLayout.setOnClickListener(this);

        tabGroup.setOnCheckedChangeListener(this);
        viewPager.setOnPageChangeListener(this);

        // Cancel and upload start hidden; the upload bar appears only through showUploadLayout.
        cancelLayout.setVisibility(View.GONE);
        uploadLayout = findViewById(R.id.layout_upload);
        uploadLayout.setVisibility(View.GONE);
        findViewById(R.id.layout_upload_icon).setOnClickListener(this);

        Intent mIntent = getIntent();
        if (mIntent != null) {
            // key_intent_from 0, which is also the value when the extra is absent, and 3 bump
            // different counters; any other value counts nothing.
            if (mIntent.getIntExtra("key_intent_from", 0) == 0) {
                WallpaperPrefs.increment(getApplicationContext(),
                        "statistics_1069");
            } else if (mIntent.getIntExtra("key_intent_from", 0) == 3) {
                WallpaperPrefs.increment(getApplicationContext(),
                        "statistics_1068");
            }
        }
        // The flag stored right after the install keeps later launches from adding the shortcut
        // again.
        if (!WallpaperPrefs.getBoolean(getApplicationContext(),
                "key_add_wallpaper_shortcut", false)) {
            ShortcutInstaller.addShortcut(this, 17);
            WallpaperPrefs.putBoolean(getApplicationContext(),
                    "key_add_wallpaper_shortcut", true);
        }
        // The follow-us dialog appears at most once, and only when key_launch_gmail is already
        // true.
        if (!WallpaperPrefs.getBoolean(this,
                "key_show_follow_us", false) && WallpaperPrefs.getBoolean(this,
                "key_launch_gmail", false)) {
            WallpaperPrefs.putBoolean(this, "key_show_follow_us", true);
            followDialog = new FollowUsDialog(this);
            DeviceUtils.showDialogSafely(followDialog);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((RadioButton) findViewById(R.id.radio_online)).setText(R.string.wallpaper_picked);
        ((RadioButton) findViewById(R.id.radio_local)).setText(R.string.wallpaper_local);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != galleryBitmap && !galleryBitmap.isRecycled()) {
            galleryBitmap.recycle();
        }
        galleryBitmap = null;

        if (null != liveBitmap && !liveBitmap.isRecycled()) {
            liveBitmap.recycle();
        }
        liveBitmap = null;

        if (null != gridBitmap && !gridBitmap.isRecycled()) {
            gridBitmap.recycle();
        }
        gridBitmap = null;

        DeviceUtils.dismissDialogSafely(uploadDialog);
        DeviceUtils.dismissDialogSafely(followDialog);
        System.gc();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_online:
                viewPager.setCurrentItem(0);
                break;
            case R.id.radio_local:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The indicator moves half as far as the page, and each whole page adds half the control's
     * width. For example, with a 400px control, page 0 dragged 300px gives 150, and resting on
     * page 1 gives 200. When the half drag exceeds half the width, the offset is held at that
     * half-width step.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        int offset = positionOffsetPixels / 2;
        if (offset > scrollControl.getWidth() / 2) {
            offset = scrollControl.getWidth() / 2
                    + (scrollControl.getWidth() * position) / 2;
        } else {
            offset = Math.max(0, offset) + (scrollControl.getWidth() * position) / 2;
        }
        scrollControl.setOffset(offset);
    }

    @Override
    public void onPageSelected(int position) {
        // RadioGroup.check takes a view id, not a page index
        tabGroup.check(position == 0 ? R.id.radio_online : R.id.radio_local);
    }

    /**
     * Fades in from transparent over 300 ms. It does nothing when the bar is already visible, so
     * repeated calls don't restart the fade.
     */
    public void showUploadLayout() {
        if (uploadLayout.getVisibility() != View.VISIBLE) {
            ObjectAnimator mhide = ObjectAnimator.ofFloat(uploadLayout, "alpha", 0f, 1f);
            mhide.setDuration(300);
            uploadLayout.clearAnimation();
            uploadLayout.setVisibility(View.VISIBLE);
            mhide.start();
        }
    }

    /**
     * Hides the bar only when the permission is held; without it the upload bar stays on screen.
     * The view is set to GONE when the fade ends.
     */
    public void hideUploadLayout() {
        if (!ContactIntents.hasPermission(this)) {
            return;
        }
        if (uploadLayout.getVisibility() != View.GONE) {
            ObjectAnimator mhide = ObjectAnimator.ofFloat(uploadLayout, "alpha", 1f, 0f);
            mhide.setDuration(300);
            mhide.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    uploadLayout.clearAnimation();
                    uploadLayout.setVisibility(View.GONE);
                }
            });
            mhide.start();
        }
    }

    /**
     * Returns null for a size that isn't positive. Otherwise it draws the background colour plus a
     * centred icon-and-label view once, and reuses that bitmap until it is recycled.
     */
    public Bitmap getLiveBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (null == liveBitmap || liveBitmap.isRecycled()) {
            liveBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(liveBitmap);
            int bgColor = getResources().getColor(R.color.wallpaper_livewallpaper_item_bg);
            canvas.drawColor(bgColor);
            View contentView = createThumbnailView(width, height,
                    getString(R.string.live_wallpaper),
                    R.drawable.live_wallpaper);
            contentView.draw(canvas);
        }
        return liveBitmap;
    }

    public Bitmap getGalleryBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (null == galleryBitmap || galleryBitmap.isRecycled()) {
            galleryBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(galleryBitmap);
            int bgColor = getResources().getColor(R.color.wallpaper_gallery_item_bg);
            canvas.drawColor(bgColor);
            View contentView = createThumbnailView(width, height,
                    getString(R.string.wallpaper_gallery),
                    R.drawable.wallpaper_gallery_thumbnails);
            contentView.draw(canvas);
        }
        return galleryBitmap;
    }

    /**
     * Builds a vertical layout that is never attached to a window, so it must be measured and laid
     * out at exactly width by height by hand; without that it has no size and draws nothing onto
     * the canvas.
     */
    private View createThumbnailView(int width, int height, String label,
                                     int iconResId) {
        LinearLayout container = new LinearLayout(this);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(width, height);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.VERTICAL);

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(iconParams);
        icon.setImageResource(iconResId);
        container.addView(icon);

        TextView title = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        title.setLayoutParams(titleParams);
        // A 10dp top gap converted to pixels, for example 30px at density 3.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        title.setPadding(0, padding, 0, 0);
        title.setTextColor(Color.WHITE);
        // Without a unit, setTextSize takes scaled pixels (sp).
        title.setTextSize(15);
        title.setText(label);
        container.addView(title);

        container.setLayoutParams(containerParams);
        container.measure(View.MeasureSpec.makeMeasureSpec(width,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height,
                        View.MeasureSpec.EXACTLY));
        container.layout(0, 0, width, height);
        return container;
    }

    /**
     * Centres the timer image on the background colour. For example, a 200px width and a 120px
     * image give startX 40. When the bitmap is smaller than the image, the offsets go negative and
     * the image is clipped evenly on both sides.
     */
    public Bitmap getGridBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (null == gridBitmap || gridBitmap.isRecycled()) {
            Bitmap timer = BitmapFactory.decodeResource(getResources(),
                    R.drawable.wallpaper_timer);
            gridBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(gridBitmap);
            int bgColor = getResources().getColor(R.color.wallpaper_grid_item_default_bg);
            canvas.drawColor(bgColor);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            int startX = (gridBitmap.getWidth() - timer.getWidth()) / 2;
            int startY = (gridBitmap.getHeight() - timer.getHeight()) / 2;
            canvas.drawBitmap(timer, startX, startY, paint);
            // The timer image is recycled once drawn, because its pixels have already been copied
            // into gridBitmap.
            timer.recycle();
        }
        return gridBitmap;
    }

    /**
     * The tab order here must match the radio ids used in onCheckedChanged and onPageSelected: 0
     * is online and 1 is local.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new OnlineWallpaperFragment();
                    break;
                case 1:
                    fragment = new LocalWallpaperFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_cancel:
                finish();
                break;
            case R.id.layout_upload_icon:
                if (ContactIntents.hasPermission(this)) {
                    // With permission, the intro dialog is shown until key_show_share_photo is
                    // set; after that the tap opens the image picker at once.
                    if (!WallpaperPrefs.getBoolean(WallpaperPickerActivity.this,
                            "key_show_share_photo", false)) {
                        uploadDialog = new SharePhotoDialog(WallpaperPickerActivity.this, true);
                        DeviceUtils.showDialogSafely(uploadDialog);
                    } else {
                        WallpaperSettings.launchPicker(WallpaperPickerActivity.this);
                    }
                } else {
                    // Without the permission, the dialog opens with false instead of true.
                    uploadDialog = new SharePhotoDialog(WallpaperPickerActivity.this, false);
                    DeviceUtils.showDialogSafely(uploadDialog);
                }
                // Counted on every tap, whichever branch ran.
                WallpaperPrefs.increment(WallpaperPickerActivity.this,
                        "statistics_1123");
                break;
            default:
                break;
        }
    }

    /**
     * Only request code 11 with RESULT_OK and a data uri passes the picked image to
     * ContactIntents.handleImageResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 11) {
                if (null != data && null != data.getData()) {
                    ContactIntents.handleImageResult(this, data.getData());
                }
            }
        }
    }
}
