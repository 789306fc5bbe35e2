package com.pridevan.plus.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the areas behind a translucent status bar and navigation bar with views laid over the
 * window's decor.
 */
public class StatusBarTinter {
    private final Activity activity;
    private View statusBarView;
    private View navigationBarView;

    public StatusBarTinter(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarView = setTintView(statusBarView, enabled, "status_bar_height", Gravity.TOP);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarView = setTintView(navigationBarView, enabled, "navigation_bar_height", Gravity.BOTTOM);
    }

    public boolean isStatusBarTintEnabled() {
        return statusBarView != null;
    }

    public boolean isNavigationBarTintEnabled() {
        return navigationBarView != null;
    }

    public void setStatusBarTintColor(int color) {
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(color);
        }
    }

    public void setNavigationBarTintColor(int color) {
        if (navigationBarView != null) {
            navigationBarView.setBackgroundColor(color);
        }
    }

    private View setTintView(View view, boolean enabled, String heightName, int gravity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (!enabled) {
            decor.removeView(view);
            return null;
        }
        if (view == null) {
            Resources res = activity.getResources();
            int id = res.getIdentifier(heightName, "dimen", "android");
            view = new View(activity);
            decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    id > 0 ? res.getDimensionPixelSize(id) : 0, gravity));
        }
        return view;
    }
}
