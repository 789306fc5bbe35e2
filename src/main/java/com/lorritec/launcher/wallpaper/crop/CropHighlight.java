package com.lorritec.launcher.wallpaper.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop box over a CropView: cropRect in bitmap coordinates, drawRect on screen through matrix.
 * It can be moved or grown by its edges, and stays inside the image.
 */
public class CropHighlight {
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int MOVE = 32;
    private static final float HYSTERESIS = 20f;
    private static final float MIN_WIDTH = 25f;

    public enum DragMode {
        None, Move, Grow
    }

    private final View view;
    Matrix matrix;
    Rect drawRect;
    RectF cropRect;
    private RectF imageRect;
    private boolean maintainAspectRatio;
    private float aspectRatio;
    private boolean focused;
    private DragMode mode = DragMode.None;
    private final Paint shadePaint = new Paint();
    private final Paint outlinePaint = new Paint();

    public CropHighlight(View view) {
        this.view = view;
    }

    public void setup(Context context, Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        this.matrix = new Matrix(m);
        this.cropRect = cropRect;
        this.imageRect = new RectF(imageRect);
        this.maintainAspectRatio = maintainAspectRatio;
        this.aspectRatio = cropRect.width() / cropRect.height();
        drawRect = computeLayout();
        shadePaint.setARGB(125, 50, 50, 50);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setAntiAlias(true);
        mode = DragMode.None;
    }

    public boolean hasFocus() {
        return focused;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    public void setMode(DragMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            view.invalidate();
        }
    }

    public void updateDrawRect() {
        drawRect = computeLayout();
    }

    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /** GROW_NONE, MOVE inside the box, or the GROW_*_EDGE flags of the edges near the point. */
    public int getHit(float x, float y) {
        Rect r = computeLayout();
        int hit = GROW_NONE;
        boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
        boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
        if (Math.abs(r.left - x) < HYSTERESIS && vertical) {
            hit |= GROW_LEFT_EDGE;
        }
        if (Math.abs(r.right - x) < HYSTERESIS && vertical) {
            hit |= GROW_RIGHT_EDGE;
        }
        if (Math.abs(r.top - y) < HYSTERESIS && horizontal) {
            hit |= GROW_TOP_EDGE;
        }
        if (Math.abs(r.bottom - y) < HYSTERESIS && horizontal) {
            hit |= GROW_BOTTOM_EDGE;
        }
        if (hit == GROW_NONE && r.contains((int) x, (int) y)) {
            hit = MOVE;
        }
        return hit;
    }

    /** Moves or grows the box by a screen distance. */
    public void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        float xDelta = dx * (cropRect.width() / r.width());
        float yDelta = dy * (cropRect.height() / r.height());
        if (edge == MOVE) {
            moveBy(xDelta, yDelta);
            return;
        }
        if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
            xDelta = 0;
        }
        if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
            yDelta = 0;
        }
        growBy(((edge & GROW_LEFT_EDGE) != 0 ? -1 : 1) * xDelta, ((edge & GROW_TOP_EDGE) != 0 ? -1 : 1) * yDelta);
    }

    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        drawRect = computeLayout();
        view.invalidate();
    }

    /** Grows the box by dx on each side and dy on top and bottom, within the image. */
    private void growBy(float dx, float dy) {
        if (maintainAspectRatio) {
            if (dx != 0) {
                dy = dx / aspectRatio;
            } else if (dy != 0) {
                dx = dy * aspectRatio;
            }
        }
        RectF r = new RectF(cropRect);
        if (dx > 0 && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2;
            if (maintainAspectRatio) {
                dy = dx / aspectRatio;
            }
        }
        if (dy > 0 && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2;
            if (maintainAspectRatio) {
                dx = dy * aspectRatio;
            }
        }
        r.inset(-dx, -dy);
        if (r.width() < MIN_WIDTH) {
            r.inset(-(MIN_WIDTH - r.width()) / 2, 0);
        }
        float minHeight = maintainAspectRatio ? MIN_WIDTH / aspectRatio : MIN_WIDTH;
        if (r.height() < minHeight) {
            r.inset(0, -(minHeight - r.height()) / 2);
        }
        if (r.left < imageRect.left) {
            r.offset(imageRect.left - r.left, 0);
        } else if (r.right > imageRect.right) {
            r.offset(imageRect.right - r.right, 0);
        }
        if (r.top < imageRect.top) {
            r.offset(0, imageRect.top - r.top);
        } else if (r.bottom > imageRect.bottom) {
            r.offset(0, imageRect.bottom - r.bottom);
        }
        cropRect.set(r);
        drawRect = computeLayout();
        view.invalidate();
    }

    /** The box in the coordinates of the source image, which was decoded at 1/sampleSize. */
    public Rect getCropRect(int sampleSize) {
        return new Rect((int) (cropRect.left * sampleSize), (int) (cropRect.top * sampleSize),
                (int) (cropRect.right * sampleSize), (int) (cropRect.bottom * sampleSize));
    }

    public void draw(Canvas canvas) {
        if (focused) {
            int w = view.getWidth();
            int h = view.getHeight();
            canvas.drawRect(0, 0, w, drawRect.top, shadePaint);
            canvas.drawRect(0, drawRect.bottom, w, h, shadePaint);
            canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, shadePaint);
            canvas.drawRect(drawRect.right, drawRect.top, w, drawRect.bottom, shadePaint);
        }
        outlinePaint.setColor(focused ? Color.WHITE : Color.BLACK);
        canvas.drawRect(drawRect, outlinePaint);
        if (mode == DragMode.Grow) {
            float radius = 12f;
            canvas.drawCircle(drawRect.left, drawRect.centerY(), radius, outlinePaint);
            canvas.drawCircle(drawRect.right, drawRect.centerY(), radius, outlinePaint);
            canvas.drawCircle(drawRect.centerX(), drawRect.top, radius, outlinePaint);
            canvas.drawCircle(drawRect.centerX(), drawRect.bottom, radius, outlinePaint);
        }
    }
}
