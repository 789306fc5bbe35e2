/*
 * A CacheImage used for wallpaper grid cells. It reports DRAWABLE as its content type, and its
 * loadImage(String) does nothing, so grid images reach it through the fragment's ImageLoader
 * instead.
 */
package com.lorritec.launcher.wallpaper.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.lorritec.launcher.wallpaper.cache.CacheImage;

public class ThumbnailsImage extends CacheImage {
    public ThumbnailsImage(Context context) {
        super(context);
    }

    public ThumbnailsImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailsImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ContentType getImageContentType() {
        return ContentType.DRAWABLE;
    }

    @Override
    public void loadImage(String s) {
    }
}
