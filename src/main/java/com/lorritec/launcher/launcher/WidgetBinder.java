package com.lorritec.launcher.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;

/**
 * Tells a widget the size its cells give it on the desktop.
 */
public final class WidgetBinder {
    private WidgetBinder() {
    }

    /** Spans below 1 mean the widget is not sized yet, and it is left alone. */
    public static void bind(AppWidgetHostView hostView, Context context, int spanX, int spanY) {
        if (hostView == null || spanX < 1 || spanY < 1) {
            return;
        }
        int[] cell = AppCellLayout.getPageCellSize();
        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (spanX * cell[0] / density);
        int height = (int) (spanY * cell[1] / density);
        hostView.updateAppWidgetSize(null, width, height, width, height);
    }
}
