/*
 * Abstract ImageView base whose subclasses report which kind of content they hold and load an
 * image given a URL string; the three constructors and both setter overrides only pass through to
 * ImageView.
 */
package com.lorritec.launcher.wallpaper.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class CacheImage extends ImageView {

    public CacheImage(Context context) {
        super(context);
    }
    
    public CacheImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CacheImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Kinds of content a subclass can report through getImageContentType.
     */
    public enum ContentType {
        BITMAP, FILE, DRAWABLE
    }
    
    /**
     * Each subclass decides which ContentType it returns.
     */
    public abstract ContentType getImageContentType();
    
    public abstract void loadImage(String url);
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

}
