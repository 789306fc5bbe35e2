package com.lorritec.launcher.wallpaper.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a CropBitmap fitted to the view (the base matrix) under a user zoom and pan (the
 * supplementary matrix).
 */
public abstract class AbsTouchView extends ImageView {

    public interface Recycler {
        void recycle(Bitmap b);
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final Handler handler = new Handler();
    protected CropBitmap displayedBitmap = new CropBitmap(null, 0);
    private Recycler recycler;
    private Runnable onLayoutRunnable;
    private float maxZoom = 1f;

    public AbsTouchView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public AbsTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public AbsTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setRecycler(Recycler recycler) {
        this.recycler = recycler;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Runnable r = onLayoutRunnable;
        if (r != null) {
            onLayoutRunnable = null;
            r.run();
        }
        if (displayedBitmap.getBitmap() != null) {
            getProperBaseMatrix(displayedBitmap, baseMatrix, true);
            setImageMatrix(getImageViewMatrix());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = displayedBitmap.getBitmap();
        if (b == null || !b.isRecycled()) {
            super.onDraw(canvas);
        }
    }

    /** Shows the bitmap fitted to the view; waits for the first layout when there is none yet. */
    public void setImageBitmapResetBase(final CropBitmap bitmap, final boolean resetSupp) {
        if (getWidth() <= 0) {
            onLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImageBitmapResetBase(bitmap, resetSupp);
                }
            };
            return;
        }
        getProperBaseMatrix(bitmap, baseMatrix, true);
        Bitmap old = displayedBitmap.getBitmap();
        displayedBitmap = bitmap;
        setImageBitmap(bitmap.getBitmap());
        if (old != null && old != bitmap.getBitmap() && recycler != null) {
            recycler.recycle(old);
        }
        if (resetSupp) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        maxZoom = bitmap.getBitmap() == null ? 1f
                : Math.max((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight()) * 4;
    }

    public void clear() {
        setImageBitmapResetBase(new CropBitmap(null, 0), true);
    }

    /** Centres the picture on the axes where it is smaller than the view, else closes gaps. */
    public void center(boolean horizontal, boolean vertical) {
        Bitmap b = displayedBitmap.getBitmap();
        if (b == null) {
            return;
        }
        RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = horizontal ? centerDelta(rect.left, rect.right, getWidth()) : 0;
        float deltaY = vertical ? centerDelta(rect.top, rect.bottom, getHeight()) : 0;
        translateBy(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    private static float centerDelta(float start, float end, int size) {
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /** The user zoom, 1 when none. */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /** Base fit and user zoom, without the picture's rotation: maps bitmap to view points. */
    public Matrix getUnrotatedMatrix() {
        Matrix unrotated = new Matrix();
        getProperBaseMatrix(displayedBitmap, unrotated, false);
        unrotated.postConcat(suppMatrix);
        return unrotated;
    }

    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /** Fits the picture in the view, zooming in at most three times. */
    private void getProperBaseMatrix(CropBitmap bitmap, Matrix matrix, boolean includeRotation) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        matrix.reset();
        if (w == 0 || h == 0) {
            return;
        }
        float scale = Math.min(Math.min(viewWidth / w, 3f), Math.min(viewHeight / h, 3f));
        if (includeRotation) {
            matrix.postConcat(bitmap.getRotateMatrix());
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.min(scale, maxZoom);
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
        onScaled(scale, centerX, centerY);
    }

    /** Zooms step by step over the given time. */
    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float oldScale = getScale();
        final float incrementPerMs = (scale - oldScale) / durationMs;
        final long startTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                float elapsed = Math.min(durationMs, System.currentTimeMillis() - startTime);
                zoomTo(oldScale + incrementPerMs * elapsed, centerX, centerY);
                if (elapsed < durationMs) {
                    handler.post(this);
                }
            }
        });
    }

    public void panBy(float dx, float dy) {
        translateBy(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    protected void translateBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
    }

    /** Called after each zoom step. */
    protected void onScaled(float scale, float focusX, float focusY) {
    }
}
