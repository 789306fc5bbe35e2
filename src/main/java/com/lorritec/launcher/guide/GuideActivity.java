/*
 * Shows a guide screen while a DataLoader runs. onCreate decodes a cropped default wallpaper as a
 * zooming background. It picks the summary texts by whether a guide was stored before, fades them
 * in and reveals the start button 2.5 seconds later. It then records the guide as shown. The
 * loader's result sets finishOnStop, so the activity finishes at its next stop unless onResume
 * clears the flag first. The start button and back both lead to goHome, which finishes the
 * activity and starts the home screen in this package. onDestroy releases the handler, bitmap,
 * animators and loader.
 */
package com.lorritec.launcher.guide;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.TransparentActivity;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.mode.DataLoader;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.tools.shortcut.ShortcutInstaller;
import com.lorritec.launcher.wallpaper.crop.CropUtils;
import com.pridevan.fw.view.DebouncedClickListener;

import java.io.IOException;
import java.io.InputStream;

public class GuideActivity extends TransparentActivity {

    private ImageView backgroundView;
    private TextView startButton;
    private LinearLayout summaryLayout;
    private TextView[] summaryViews;
    private RelativeLayout buttonLayout;
    private AnimatorSet animatorSet;
    private Bitmap background;
    /**
     * Nulled in onDestroy after its queue is cleared, so nothing may post to it after destruction.
     */
    private Handler handler = new Handler();
    /**
     * Set by either loader callback and cleared by onResume. A result that arrives before onResume
     * is therefore dropped; one that arrives while the screen is in front takes effect at the next
     * onStop.
     */
    private boolean finishOnStop;
    private DataLoader loader;

    /**
     * goHome calls finish, so the isFinishing check makes any tap after the first one do nothing.
     */
    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.layout_btn:
                    if (!isFinishing()) {
                        goHome();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);
        setupViews();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Order matters here. The loader starts first. The button layout stays invisible and
     * unclickable until revealTask runs. backgroundView must be found before loadBackground and
     * the zoom animation, and summaryLayout before updateTexts and the fade.
     */
    private void setupViews() {
        initLoader();

        buttonLayout = (RelativeLayout) findViewById(R.id.layout_btn);
        buttonLayout.setOnClickListener(clickListener);
        buttonLayout.setClickable(false);

        backgroundView = (ImageView) findViewById(R.id.image_bg);
        startButton = (TextView) findViewById(R.id.btn_start);
        buttonLayout.setVisibility(View.INVISIBLE);

        loadBackground();

        summaryLayout = (LinearLayout) findViewById(R.id.layout_memory_summary);

        // set summary texts
        updateTexts();

        startBackgroundAnimation();
        fadeInSummary();

        // show start button after summary animation
        handler.postDelayed(revealTask, 2500);

        // mark guide shown
        GuideState.markGuideShown(getApplicationContext());
    }

    /**
     * Reads the stored guide version before setupViews overwrites it through markGuideShown. A
     * stored 0 shows the welcome with two summaries and hides the fourth row; any other value
     * shows the what's-new title with three features. The layout needs at least four TextView
     * children.
     */
    private void updateTexts() {

        summaryViews = new TextView[summaryLayout.getChildCount()];
        for (int i = 0; i < summaryLayout.getChildCount(); i++) {
            summaryViews[i] = (TextView) summaryLayout.getChildAt(i);
        }
        int versionCode = DefaultPrefs.getInt(getApplicationContext(), "sp_key_guide_version_code", 0);
        if (versionCode == 0) {
            summaryViews[1].setText(getString(R.string.guide_summary1));
            summaryViews[2].setText(getString(R.string.guide_summary2));

            summaryViews[0].setText(getString(R.string.guide_welcome));
            startButton.setText(getString(R.string.guide_btn_go));

            summaryViews[3].setVisibility(View.GONE);
        } else {
            summaryViews[0].setText(getString(R.string.guide_whats_new));
            summaryViews[1].setText(getString(R.string.guide_feature1));
            summaryViews[2].setText(getString(R.string.guide_feature2));
            summaryViews[3].setText(getString(R.string.guide_feature3));

            startButton.setText(getString(R.string.guide_btn_got_it));
        }

    }

    /**
     * Decodes only the middle half of the wallpaper's width at full height. An IOException leaves
     * the view with no image. The decoder and stream are always released, while the bitmap is kept
     * in background so onDestroy can recycle it.
     */
    private void loadBackground() {
        InputStream is = null;
        BitmapRegionDecoder mBitmapRegionDecoder = null;
        try {
            is = getResources().openRawResource(R.drawable.default_wallpaper);
            mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, true);
            int w = mBitmapRegionDecoder.getWidth();
            int h = mBitmapRegionDecoder.getHeight();
            // For a 2000x1000 image this is left 500, top 0, right 1500, bottom 1000.
            Rect rect = new Rect(w / 4, 0, (w * 3) / 4, h);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The sample size is taken from the full image size, not the cropped rect, against the
            // screen size.
            opts.inSampleSize = calculateSampleSize(
                    w,
                    h,
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            background = mBitmapRegionDecoder.decodeRegion(rect, opts);

            backgroundView.setImageBitmap(background);
        } catch (IOException e) {
        } finally {
            if (mBitmapRegionDecoder != null) {
                mBitmapRegionDecoder.recycle();
            }
            CropUtils.closeQuietly(is);
        }
    }

    /**
     * Zooms the background from 1.0 to 1.5 over 7 seconds and fades it in over the first half
     * second, all under one decelerate interpolator. The set is kept so stopAnimations can end it.
     */
    private void startBackgroundAnimation() {
        ObjectAnimator scaleXAnimator = ObjectAnimator
                .ofFloat(backgroundView, "scaleX", 1.0f, 1.5f);
        scaleXAnimator.setDuration(7000);
        ObjectAnimator scaleYAnimator = ObjectAnimator
                .ofFloat(backgroundView, "scaleY", 1.0f, 1.5f);
        scaleYAnimator.setDuration(7000);
        ObjectAnimator alpahAnimator = ObjectAnimator.ofFloat(
                backgroundView, "alpha", 0.0f, 1.0f);
        alpahAnimator.setDuration(500);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alpahAnimator);

        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    private void fadeInSummary() {
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        // The 2500 ms fade matches the revealTask delay, so the button appears as the summary
        // becomes fully visible; fill-after keeps the summary opaque afterwards.
        aa.setDuration(2500);
        aa.setFillAfter(true);
        summaryLayout.setVisibility(View.VISIBLE);
        summaryLayout.startAnimation(aa);
    }

    private void showStartButton() {
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(500);
        aa.setFillAfter(true);
        buttonLayout.setVisibility(View.VISIBLE);
        // The layout only becomes clickable here, so taps before the reveal are ignored.
        buttonLayout.setClickable(true);
        buttonLayout.startAnimation(aa);
    }

    /**
     * Can run more than once, as when onStop finishes the activity and onDestroy follows, because
     * the set is nulled after end() jumps it to its final values.
     */
    private void stopAnimations() {
        if (animatorSet != null) {
            animatorSet.end();
            animatorSet = null;
        }

        summaryLayout.clearAnimation();
    }

    private void initLoader() {
        loader = new DataLoader(getApplicationContext());
        // Loading and failing are handled the same way; either one only arms finishOnStop.
        loader.setCallback(new DataLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                finishOnStop = true;
            }

            @Override
            public void onFailed() {
                finishOnStop = true;
            }
        });
        loader.load();
    }

    @Override
    public void onBackPressed() {
        // After goHome has finished the activity, super.onBackPressed still runs.
        if (!isFinishing()) {
            stopAnimations();
            goHome();
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        finishOnStop = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (finishOnStop) {
            stopAnimations();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // removeCallbacksAndMessages(null) clears every pending message, including revealTask, so
        // the button is never revealed after destruction.
        handler.removeCallbacks(revealTask);
        handler.removeCallbacksAndMessages(null);
        handler = null;

        if (buttonLayout != null) {
            buttonLayout.setOnClickListener(null);
        }

        if (background != null && !background.isRecycled()) {
            background.recycle();
        }

        background = null;

        stopAnimations();

        // loader was created in onCreate, so it is not null here; its callback is cleared once it
        // has been cancelled.
        loader.cancel();
        loader.setCallback(null);
    }

    /**
     * Posted only from setupViews, after a 2500 ms delay.
     */
    Runnable revealTask = new Runnable() {
        @Override
        public void run() {
            showStartButton();
        }
    };

    /**
     * Finishes the guide first, then installs a shortcut and sends a HOME intent carrying
     * launcher_from_guide. setPackage limits the intent to this app's package. If startActivity
     * throws, the same intent is retried with the launcher activity as an explicit component. A
     * second failure is swallowed, which leaves the guide finished with no home started.
     */
    private void goHome() {
        finish();

        ShortcutInstaller.addShortcut(getApplicationContext(), 16);
        Intent home = new Intent("android.intent.action.MAIN");
        home.addCategory("android.intent.category.HOME");
        home.setFlags(0x10000000);
        home.addFlags(0x02000000);
        home.addFlags(0x01000000);
        home.addFlags(0x00200000);
        home.putExtra("launcher_from_guide", true);

        try {
            home.setPackage("com.lorritec.launcher");
            startActivity(home);
        } catch (Exception e) {
            try {
                home.setComponent(new ComponentName(getApplicationContext(), JwanLauncherActivity.class));
                startActivity(home);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Starts from the ratio of the image's shorter side to the matching screen side, then raises
     * the value until the sampled pixel count is at most twice the screen's. A zero screen size
     * returns 1. Example: a 2000x1000 image on a 1080x1920 screen enters because the width exceeds
     * 1080; round(1000/1920) = 1; 2,000,000 pixels is below the cap of 4,147,200, so the result is
     * 1.
     */
    private int calculateSampleSize(int width, int height, int reqWidth,
                                    int reqHeight) {
        int inSampleSize = 1;
        if (reqHeight == 0 || reqWidth == 0) {
            return inSampleSize;
        }

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory, so keep increasing
            // inSampleSize until we're good.

            float totalPixels = width * height;
            // Anything more than 2x the requested pixels we'll sample down
            // further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // For a non-empty image, a ratio that rounds to 0 divides by zero and gives infinity,
            // so the loop lifts it to at least 1.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
}
