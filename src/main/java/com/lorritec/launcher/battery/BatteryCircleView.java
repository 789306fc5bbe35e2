/*
 * Draws a circular battery gauge from one drawable. The whole image is painted faintly, then a pie
 * wedge of the same image is painted over it more opaquely to show the level. The bitmap is
 * decoded when the view is attached, rescaled in onLayout to the measured size so the tiling
 * shader lines up pixel for pixel with the drawn rectangle, and recycled on detach. setProgress
 * sets the filled fraction of a 270-degree sweep and asks for a redraw. cosOfProgress and
 * sinOfProgress give the direction of the wedge's end for a given fraction.
 */
package com.lorritec.launcher.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lorritec.launcher.R;

public class BatteryCircleView extends View {
    private Bitmap mBitmap = null;
    private Paint mBitmapPaint, mShaderPaint, mMaskPaint;
    private RectF mDrawRect = new RectF();
    /**
     * Fraction of the gauge that is filled: 0 draws no wedge and 1 draws the full 270-degree
     * sweep.
     */
    private float mProgress = 0f;

    public BatteryCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitmapPaint.setFilterBitmap(true);
        // 0.28 of 255 truncates to 71, so the background image shows as a faint track behind the
        // level wedge.
        mBitmapPaint.setAlpha((int) (255 * 0.28));

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setFilterBitmap(true);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mShaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShaderPaint.setAlpha(179);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.battery_circle);
        // REPEAT tiling only matters while the bitmap is smaller than the arc's bounds; once
        // onLayout rescales it, one tile covers the view exactly.
        mShaderPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mDrawRect.left = 0;
        mDrawRect.right = getMeasuredWidth();
        mDrawRect.top = 0;
        mDrawRect.bottom = getMeasuredHeight();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Rescales only when a decoded bitmap exists, the view has a non-zero size and the sizes
        // differ, so later layouts at the same size do no work.
        if (mBitmap != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0
                && (getMeasuredWidth() != mBitmap.getWidth() || getMeasuredHeight() != mBitmap.getHeight())) {
            Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, getMeasuredWidth(),
                    getMeasuredHeight(), true);
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = bitmap;
            // The shader is rebuilt because the old one still points at the bitmap that was just
            // recycled.
            mShaderPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(mBitmap, null, mDrawRect, mBitmapPaint);
        // The wedge starts at 135 degrees, clockwise from 3 o'clock, which is the lower left, and
        // sweeps clockwise; at progress 0.5 it covers 135 degrees and ends at 270, the top of the
        // circle.
        canvas.drawArc(mDrawRect, 135, 270 * mProgress, true, mShaderPaint);
    }

    public void setProgress(float progress) {
        mProgress = progress;

        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    public float cosOfProgress(float progress) {
        // Cosine of the wedge's end angle, matching the arc drawn in onDraw: progress 0 gives cos
        // 135° ≈ -0.707, and progress 1 gives cos 405° = cos 45° ≈ 0.707.
        return (float) Math.cos(Math.PI / 180 * (135 + 270 * progress));
    }

    public float sinOfProgress(float progress) {
        // Sine of the same end angle; the canvas y axis points down, so positive values lie below
        // the centre, and progress 0 gives about 0.707 (lower left).
        return (float) Math.sin(Math.PI / 180 * (135 + 270 * progress));
    }
}
