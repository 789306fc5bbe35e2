package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the glow around a pressed icon.
 */
public class ShadowHelper {
    private static ShadowHelper instance;

    /** Extra pixels around the icon the glow takes. */
    public final int padding;
    private final Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ShadowHelper(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        padding = (int) (8 * density);
        blurPaint.setMaskFilter(new BlurMaskFilter(padding / 2f, BlurMaskFilter.Blur.OUTER));
        glowPaint.setColor(0x8033B5E5);
    }

    public static synchronized ShadowHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ShadowHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Draws the glow of the bitmap's content under it on the canvas; row and column are its cell. */
    public void drawShadow(Bitmap bitmap, Canvas canvas, int row, int col) {
        int[] offset = new int[2];
        Bitmap glow = bitmap.extractAlpha(blurPaint, offset);
        canvas.drawBitmap(glow, offset[0], offset[1], glowPaint);
        glow.recycle();
    }
}
