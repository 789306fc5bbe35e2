/*
 * An overlay that shows the wallpaper menu, a "choose wallpaper" hint, a one-time guide text and
 * an optional saying panel when show is called, and takes them all down in hide. show posts
 * hideRunnable on menuLayout to fade the hint and drop the guide after 2 seconds; hideChooseText,
 * hide and detach cancel it so it cannot fire late. The guide is controlled by a stored preference
 * that hideGuide clears, so it appears until it has been dismissed once. Clicking the
 * choose-wallpaper area reports a stats event and asks the launcher activity to open the wallpaper
 * picker.
 */
package com.lorritec.launcher.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.anim.AnimationListenerAdapter;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.stats.StatsReporter;

public class WallpaperActionView extends RelativeLayout implements View.OnClickListener {
    private JwanLauncherActivity launcherActivity;
    private RelativeLayout sayingLayout;
    private RelativeLayout menuLayout;
    private RelativeLayout chooseWallpaperLayout;
    private TextView chooseWallpaperText;
    private LinearLayout guideTextLayout;
    private Context appContext;

    public WallpaperActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallpaperActionView(Context context) {
        super(context);
        init();
    }

    /**
     * 2秒后淡出提示文本并隐藏引导
     */
    Runnable hideRunnable = new Runnable() {
        // Removed before each new post and in every hide path, so at most one is pending at a
        // time.
        @Override
        public void run() {
            fadeOutView(chooseWallpaperText);
            hideGuide();
        }
    };

    /**
     * 事件响应
     */
    @Override
    public void onClick(View v) {
        // launcherActivity is null until setLauncherActivity is called and again after detach, so
        // the picker only opens while an activity is attached.
        switch (v.getId()) {
            case R.id.wallpaper_settings_choose_wallpaper:
                /* 埋点 */
                StatsReporter.reportEvent(getContext(), 1023);
                hideChooseText();
                hideGuide();
                if (launcherActivity != null) {
                    launcherActivity.openWallpaperPicker();
                }
                break;
        }
    }

    public void setLauncherActivity(JwanLauncherActivity launcherActivity) {
        this.launcherActivity = launcherActivity;
    }

    /**
     * Everything except the hint text starts hidden: the menu is GONE, and the saying and guide
     * are INVISIBLE so they keep their space in the layout.
     */
    private void init() {
        appContext = getContext().getApplicationContext();
        inflate(getContext(), R.layout.wallpaper_action_view, this);
        menuLayout = (RelativeLayout) findViewById(R.id.wallpaper_menu);
        menuLayout.setVisibility(View.GONE);
        chooseWallpaperLayout = (RelativeLayout) findViewById(R.id.wallpaper_settings_choose_wallpaper);
        chooseWallpaperLayout.setOnClickListener(this);
        chooseWallpaperText = (TextView) findViewById(R.id.textView_choose_wallpaper);
        sayingLayout = (RelativeLayout) findViewById(R.id.wallpaper_saying_layout);
        sayingLayout.setVisibility(View.INVISIBLE);
        guideTextLayout = (LinearLayout) findViewById(R.id.wallpaper_guide_text_layout);
        guideTextLayout.setVisibility(View.INVISIBLE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        /* 菜单显示 */
        AlphaAnimation alphaAni = new AlphaAnimation(0.0f, 1.0f);
        // The menu alpha starts 400 ms after show; fillAfter keeps it fully opaque once the
        // animation ends.
        alphaAni.setStartOffset(400);
        alphaAni.setFillAfter(true);
        // Clearing the old animation first stops a fill-after alpha from an earlier run from
        // overriding the new fade.
        menuLayout.clearAnimation();
        menuLayout.setVisibility(View.VISIBLE);
        menuLayout.startAnimation(alphaAni);
        /* 桌面背景文本显示 */
        chooseWallpaperText.clearAnimation();
        chooseWallpaperText.setVisibility(View.VISIBLE);
        // Removing the callback first means that calling show twice within 2 seconds restarts the
        // timer instead of queueing two hides.
        menuLayout.removeCallbacks(hideRunnable);
        menuLayout.postDelayed(hideRunnable, 2000);
        showGuide();
        showSayingIfNeeded();
    }

    public void hide() {
        menuLayout.removeCallbacks(hideRunnable);
        menuLayout.clearAnimation();
        menuLayout.setVisibility(View.GONE);
        // hideGuide clears the guide preference if the guide is showing, so hiding the overlay
        // also counts as dismissing the guide.
        hideGuide();
        hideSaying();
        // The whole view goes GONE at once, even though hideSaying may still be running its 200 ms
        // fade on the child.
        setVisibility(View.GONE);
    }

    /**
     * 使view淡出
     * 
     * @param view
     */
    private void fadeOutView(final View view) {
        // fillAfter holds the view transparent until onAnimationEnd, where the animation is
        // cleared and the visibility set to INVISIBLE. This keeps the view hidden without
        // depending on a lingering animation.
        AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0.0f);
        alphaAni.setDuration(300);
        alphaAni.setFillAfter(true);
        alphaAni.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(alphaAni);
    }

    /**
     * 隐藏背景更换提示语
     */
    private void hideChooseText() {
        /* 取消2秒后的隐藏任务 */
        menuLayout.removeCallbacks(hideRunnable);
        /* 隐藏导航文本 */
        chooseWallpaperText.clearAnimation();
        // The text is hidden at once, without a fade, because the user has just clicked.
        chooseWallpaperText.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示“今日一句”
     */
    private void showSayingIfNeeded() {
        // Defaults to false, so the saying stays hidden unless the preference has been set to
        // true.
        boolean isNeed = DefaultPrefs.getBoolean(appContext, "key_need_show_wallpaper_saying", false);
        if (isNeed) {
            AlphaAnimation alphaAni = new AlphaAnimation(0f, 1f);
            alphaAni.setDuration(400);
            alphaAni.setFillAfter(true);
            sayingLayout.setVisibility(View.VISIBLE);
            sayingLayout.startAnimation(alphaAni);
        } else {
            sayingLayout.clearAnimation();
            sayingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 隐藏“今日一句”
     */
    private void hideSaying() {
        // Only a visible panel fades; an already invisible one is left alone, so no fade-out runs
        // on a hidden view.
        if (sayingLayout.getVisibility() == View.VISIBLE) {
            AlphaAnimation alphaAni = new AlphaAnimation(1f, 0f);
            alphaAni.setDuration(200);
            alphaAni.setFillAfter(true);
            alphaAni.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    sayingLayout.clearAnimation();
                    sayingLayout.setVisibility(View.INVISIBLE);
                }
            });
            sayingLayout.startAnimation(alphaAni);
        }
    }

    private void showGuide() {
        // Defaults to true, so the guide shows on first use until hideGuide writes false.
        if (DefaultPrefs.getBoolean(appContext, "sp_key_guide_doubletap_blur_text", true) == true) {
            AlphaAnimation alphaAni = new AlphaAnimation(0f, 1f);
            alphaAni.setDuration(400);
            alphaAni.setFillAfter(true);
            guideTextLayout.startAnimation(alphaAni);
            guideTextLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the guide is visible, so the preference is written only when the guide
     * was actually shown and then dismissed.
     */
    private void hideGuide() {
        if (guideTextLayout.getVisibility() == View.VISIBLE) {
            guideTextLayout.clearAnimation();
            guideTextLayout.setVisibility(View.INVISIBLE);
            DefaultPrefs.putBoolean(appContext, "sp_key_guide_doubletap_blur_text", false);
        }
    }

    public void setSayingViewVisibility(boolean isShow) {
        // Clearing first stops an earlier fill-after alpha from keeping the panel transparent or
        // opaque against the visibility set here.
        sayingLayout.clearAnimation();
        if (isShow) {
            sayingLayout.setVisibility(View.VISIBLE);
        } else {
            sayingLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the 2-second task from touching views after detach and drops the activity
        // reference.
        menuLayout.removeCallbacks(hideRunnable);
        launcherActivity = null;
    }
}
