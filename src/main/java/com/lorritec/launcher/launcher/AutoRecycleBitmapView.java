/*
 * Shows one bitmap and owns it: replacing the bitmap or detaching the view recycles the bitmap it
 * holds, so a bitmap handed to setBitmap must not be drawn elsewhere afterwards.
 */
package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AutoRecycleBitmapView extends View {

    private Bitmap bitmap = null;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AutoRecycleBitmapView(Context context,AttributeSet attrs) {
        super(context,attrs);
        paint.setFilterBitmap(true);
    }

    /**
     * Recycles the bitmap held so far before storing the new one; this method requests neither a
     * redraw nor a new layout.
     */
    public void setBitmap(Bitmap bitmap){
        if(this.bitmap != null && !this.bitmap.isRecycled()){
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        if(bitmap != null){
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(bitmap.getWidth(),MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bitmap.getHeight(),MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(bitmap != null){
            // Drawn unscaled at the top-left corner; the bitmap filtering set in the constructor
            // smooths it when the canvas is transformed.
            canvas.drawBitmap(bitmap,0.0f,0.0f,paint);
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Detaching recycles and drops the bitmap, so a view attached again draws nothing until
        // setBitmap is called again.
        if(bitmap != null){
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
            bitmap = null;
        }
    }
}
