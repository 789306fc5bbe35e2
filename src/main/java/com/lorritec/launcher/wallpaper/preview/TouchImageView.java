package com.lorritec.launcher.wallpaper.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lorritec.launcher.wallpaper.cache.CacheImage;
import com.lorritec.launcher.wallpaper.cache.ImageWorker;

/**
 * Full-screen preview: the picture is fitted to the view at its orientation, and can be zoomed
 * (up to four times) by pinching and panned while zoomed.
 */
public class TouchImageView extends CacheImage {

    public interface OnLoadListener {
        void onLoadFailed();

        void onLoadComplete();
    }

    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private OnLoadListener listener;
    private int orientation;
    private float fitScale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getCurrentScale();
                float factor = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * detector.getScaleFactor())) / scale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public ContentType getImageContentType() {
        return ContentType.FILE;
    }

    @Override
    public void loadImage(String url) {
        setImageFile(url);
    }

    /** Decodes the file off the main thread, about twice the screen size at most. */
    public void setImageFile(final String path) {
        final int width = getResources().getDisplayMetrics().widthPixels * 2;
        final int height = getResources().getDisplayMetrics().heightPixels * 2;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return ImageWorker.decodeSampledBitmap(path, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Shows a loaded picture and tells the listener; null means the load failed. */
    public void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            setImageBitmap(bitmap);
            fit();
        }
        if (listener != null) {
            if (bitmap != null) {
                listener.onLoadComplete();
            } else {
                listener.onLoadFailed();
            }
        }
    }

    /** The EXIF rotation in degrees. */
    public void setOrientation(int degrees) {
        orientation = degrees;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        boolean turned = orientation % 180 != 0;
        fitScale = Math.min(getWidth() / (turned ? dh : dw), getHeight() / (turned ? dw : dh));
        matrix.setRotate(orientation, dw / 2, dh / 2);
        matrix.postScale(fitScale, fitScale, dw / 2, dh / 2);
        matrix.postTranslate(getWidth() / 2f - dw / 2, getHeight() / 2f - dh / 2);
        setImageMatrix(matrix);
    }

    private float getCurrentScale() {
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress() && getCurrentScale() > fitScale * 1.01f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        lastX = event.getX();
        lastY = event.getY();
        boolean zoomed = getCurrentScale() > fitScale * 1.01f || event.getPointerCount() > 1;
        getParent().requestDisallowInterceptTouchEvent(zoomed);
        return true;
    }
}
