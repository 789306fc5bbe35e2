package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The picture of a dragged item that follows the finger inside the drag layer.
 */
public class DragView extends View {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The touch point inside the bitmap, kept under the finger. */
    private final int registrationX;
    private final int registrationY;
    private float initialScale = 1f;

    public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY) {
        super(context);
        this.bitmap = bitmap;
        this.registrationX = registrationX;
        this.registrationY = registrationY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
    }

    /** Tints the picture with the colour, or clears the tint with 0. */
    public void setColor(int color) {
        paint.setColorFilter(color == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        invalidate();
    }

    public void updateInitialScale() {
        initialScale = getScaleX();
    }

    public float getInitialScale() {
        return initialScale;
    }

    public int getRegistrationX() {
        return registrationX;
    }

    public int getRegistrationY() {
        return registrationY;
    }

    /** Adds the view to the layer with the touch point at (touchX, touchY). */
    public void show(ViewGroup layer, int touchX, int touchY) {
        layer.addView(this, new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        move(touchX, touchY);
    }

    public void move(int touchX, int touchY) {
        setTranslationX(touchX - registrationX);
        setTranslationY(touchY - registrationY);
    }

    public void remove() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
