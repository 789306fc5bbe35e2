/*
 * Draws the wallpaper bitmap at an offset and, when a blur bitmap is set, covers it with a black
 * wash at the blur paint's alpha and then with the blur bitmap scaled up by blurScale. Every
 * setter stores its value and calls postInvalidate, so it can be used from any thread. Below API
 * 19 the vertical offset is moved up by an estimated status bar height unless redrawForStatusbar
 * is set. Both bitmaps are recycled when the view is detached.
 */
package com.lorritec.launcher.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class WallpaperView extends View {
    private boolean redrawForStatusbar;
    private Bitmap wallpaperBitmap;
    private Bitmap blurBitmap;
    private float offsetX;

    /* 垂直偏移量，4.4之前需减去状态栏高度 */
    private float offsetY;
    private Paint bitmapPaint;
    private Paint blurPaint;
    /**
     * Stays 0 on API 19 and above, so there the offsets are used exactly as given.
     */
    private float statusBarOffset;
    private DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * onDraw scales the canvas by this factor and divides the offsets by it, so it must be
     * positive whenever a blur bitmap is drawn.
     */
    private int blurScale;

    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WallpaperView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        blurPaint = new Paint();
        blurPaint.setAntiAlias(true);
        blurPaint.setDither(true);
        blurPaint.setFilterBitmap(true);

        /* 状态栏的高度 */
        if (android.os.Build.VERSION.SDK_INT < 19) {
            // The status bar is estimated as 25 dp plus 0.5 and kept as a float; at density 2.0
            // this gives 50.5.
            statusBarOffset = 25 * getResources().getDisplayMetrics().density + 0.5f;
        }
        // offsetY starts at 0, so below API 19 it begins at -statusBarOffset; for example, -50.5
        // at density 2.0.
        offsetY -= statusBarOffset;
    }

    /* 模糊图片缩放尺寸 */
    public void setBlurBitmapScale(int scale) {
        blurScale = scale;
    }

    /* 设置原始壁纸 */
    public void setWallpaperBitmap(Bitmap bm) {
        wallpaperBitmap = bm;
        postInvalidate();
    }

    /* 设置模糊背景壁纸 */
    public void setWallpaperBlurBitmap(Bitmap bm) {
        this.blurBitmap = bm;
        postInvalidate();
    }

    /* 设置模糊壁纸和水平位移 */
    public void setBlurBitmapWithOffset(Bitmap blurBitmap, float offsetX, float offsetY) {
        /* 仅更新水平位移 */
        this.offsetX = offsetX;
        this.blurBitmap = blurBitmap;
        postInvalidate();
    }

    /* 模糊背景透明 */
    public void setBlurPaintAlpha(int alpha) {
        blurPaint.setAlpha(alpha);
        postInvalidate();
    }

    /* 位置偏移 */
    public void setOffset(float offsetX, float offsetY) {
        /* 4.4之前垂直偏移需减去状态栏高度 */
        if (android.os.Build.VERSION.SDK_INT < 19) {
            // While redrawForStatusbar is set, the given vertical offset is ignored and 0 is used.
            // Otherwise, at density 2.0, an offsetY of -10 is stored as -60.5.
            if (redrawForStatusbar) {
                this.offsetY = 0;
            } else {
                this.offsetY = offsetY - statusBarOffset;
            }
            this.offsetX = offsetX;
        } else {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
        postInvalidate();
    }

    public void setRedrawForStatusbar(boolean redrawForStatusbar) {
        /* 仅在4.4之前生效 */
        if (android.os.Build.VERSION.SDK_INT < 19) {
            this.redrawForStatusbar = redrawForStatusbar;
            // Applies the same rule to the current offset at once, so switching the flag moves the
            // wallpaper without waiting for the next setOffset.
            if (redrawForStatusbar) {
                offsetY = 0;
            } else {
                offsetY = -statusBarOffset;
            }
            postInvalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmaps();
    }

    public void recycleBitmaps() {
        // The blur bitmap is released first because recycleBlurBitmap does not invalidate. The
        // invalidate at the end of recycleWallpaperBitmap then redraws with both bitmaps gone.
        recycleBlurBitmap();
        recycleWallpaperBitmap();
    }

    public void recycleWallpaperBitmap() {
        if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
            wallpaperBitmap.recycle();
        }
        wallpaperBitmap = null;
        postInvalidate();
    }

    public void recycleBlurBitmap() {
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
        }
        blurBitmap = null;
    }

    /* 绘制壁纸 */
    @Override
    protected void onDraw(Canvas canvas) {
        // Anti-aliasing and bitmap filtering are added only when the canvas has no filter of its
        // own.
        if (canvas.getDrawFilter() == null) {
            canvas.setDrawFilter(drawFilter);
        }
        if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
            canvas.drawBitmap(wallpaperBitmap, offsetX, offsetY, bitmapPaint);
        }
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            // A black fill at the blur paint's alpha darkens the wallpaper under the blur; for
            // example, alpha 128 dims it by about half before the blur is laid on top.
            canvas.drawARGB(blurPaint.getAlpha(), 0, 0, 0);
            canvas.save();
            // The blur bitmap is expected at 1/blurScale size, so the canvas is scaled up and the
            // offsets divided to keep screen positions. With a scale of 4 and an offsetX of -100,
            // the bitmap is drawn at -25 in scaled space, which is -100 on screen.
            canvas.scale(blurScale, blurScale);
            canvas.drawBitmap(blurBitmap, offsetX / blurScale, offsetY / blurScale, blurPaint);
            canvas.restore();
        }
    }
}
