package com.lorritec.launcher.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.ViewGroup;

/**
 * A widget on the desktop.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView {

    public LauncherAppWidgetHostView(Context context) {
        super(context);
    }

    /** Takes the removed widget off the desktop and drops what it shows. */
    public void recycle() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        setTag(null);
    }
}
