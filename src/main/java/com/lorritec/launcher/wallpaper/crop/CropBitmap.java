package com.lorritec.launcher.wallpaper.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation it is shown at; width and height are those of the shown picture.
 */
public class CropBitmap {
    private Bitmap bitmap;
    private final int rotation;

    public CropBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotation() {
        return rotation;
    }

    /** Rotates the bitmap about its centre and moves the result to the origin. */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            matrix.preTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    private boolean isTurned() {
        return (rotation / 90) % 2 != 0;
    }

    public int getWidth() {
        return bitmap == null ? 0 : isTurned() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : isTurned() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
