/*
 * Draws memory usage as a pie split at the twelve o'clock position: the used share is a filled
 * sector drawn clockwise and the rest is an outlined sector drawn counter-clockwise. Both shapes
 * switch to HIGH_COLOR at 0.8 or above. A point bitmap is decoded lazily, outlined by a circle of
 * its radius and drawn over the centre. The bitmap is recycled on detach and decoded again on the
 * next draw.
 */
package com.lorritec.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.util.DensityUtils;

public class CleanProgressView extends ImageView {
    public static int NORMAL_COLOR = 0xff6de615;
    private static int HIGH_COLOR = 0xfaf7432b;
    /**
     * Static and shared by all instances, so each constructor overwrites it with 1 dp in pixels.
     */
    private static float strokeWidth = 3f;

    private float progress = 0.6f;
    private boolean dirty = false;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect = new RectF();
    private Bitmap pointBitmap = null;

    public CleanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = DensityUtils.dpToPx(context, 1f);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Inset by half the stroke so a stroke centred on the rect edge stays inside the view
        // bounds.
        arcRect.left = strokeWidth/2;
        arcRect.top = strokeWidth/2;
        arcRect.right = getMeasuredWidth()-strokeWidth/2;
        arcRect.bottom = getMeasuredHeight()-strokeWidth/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (progress >= 0.8) {
            paint.setColor(HIGH_COLOR);
        } else {
            paint.setColor(NORMAL_COLOR);
        }
        if (pointBitmap == null) {
            // Decoded on first draw, and again after onDetachedFromWindow has recycled it.
            pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clean_view_point_progress);
        }

        paint.setStyle(Paint.Style.STROKE);
        // The negative sweep outlines the unused share; at progress 0.6 it sweeps -144 degrees,
        // and the fill below sweeps 216, together covering 360.
        canvas.drawArc(arcRect, -90, (progress-1)*360, true, paint);
        if (pointBitmap != null){
            canvas.drawCircle(arcRect.centerX(), arcRect.centerY(), pointBitmap.getWidth()/2, paint);
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawArc(arcRect, -90, progress*360, true, paint);
        if (pointBitmap != null){
            canvas.drawBitmap(pointBitmap, getWidth()/2-pointBitmap.getWidth()/2, getHeight()/2-pointBitmap.getHeight()/2, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulled after recycling so onDraw decodes a fresh bitmap instead of drawing a recycled
        // one.
        if (pointBitmap != null && !pointBitmap.isRecycled()){
            pointBitmap.recycle();
            pointBitmap = null;
        }

    }

    public void setProgress(float progress) {
        // Only a changed value triggers a redraw.
        if (this.progress != progress){
            this.progress = progress;
            dirty = true;
            invalidate();
        }
    }
}
