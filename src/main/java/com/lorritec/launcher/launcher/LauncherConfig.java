package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Grid and icon sizes of the desktop for the current screen.
 */
public class LauncherConfig {
    private static final int COLUMNS = 4;
    private static final int ROWS = 4;

    public final float density;
    public final int screenWidth;
    public final int screenHeight;
    /** Height of the status bar above the window, and of the drag bar that slides over it. */
    public final int topInset;
    public int statusBarHeight;
    public final int barSize;
    public final int iconSize;
    public final int iconTextSize;
    public final int iconTextSpacing;
    public final float titleTextSize;
    private final Rect paddingRect;

    public LauncherConfig(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        topInset = id > 0 ? context.getResources().getDimensionPixelSize(id) : (int) (24 * density);
        statusBarHeight = topInset;
        barSize = (int) (56 * density);
        iconSize = (int) (48 * density);
        iconTextSize = (int) (12 * dm.scaledDensity);
        iconTextSpacing = (int) (4 * density);
        titleTextSize = iconTextSize;
        int side = (int) (8 * density);
        paddingRect = new Rect(side, 0, side, side);
    }

    /** The workspace padding outside a drag or edit mode. */
    public Rect getPaddingRect() {
        return new Rect(paddingRect);
    }

    public float getColumnCount() {
        return COLUMNS;
    }

    public float getRowCount() {
        return ROWS;
    }

    public float getCols() {
        return getColumnCount();
    }

    public float getRows() {
        return getRowCount();
    }
}
