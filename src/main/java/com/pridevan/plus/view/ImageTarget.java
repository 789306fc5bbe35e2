package com.pridevan.plus.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.android.volley.EnhancedImageLoader;

/**
 * interface of image loading target
 * 
 *
 */
public interface ImageTarget {

    /**
     * This will be called on image load.
     * 
     * @param imageContainer The ImageContainer for this ImageView.
     * @param url The url of the loaded image.
     * @param bitmap The bitmap of the loaded image, may be null.
     * @param transitionDrawable the transition drawable to target image view.
     * @param loadedFrom information where the image comes from
     */
    void onImageLoaded(EnhancedImageLoader.ImageContainer imageContainer, String url,
            final Bitmap bitmap, Drawable transitionDrawable, int loadedFrom);

    /**
     * Sets the drawable to display.
     * 
     * @param drawable
     */
    void setImageDrawable(Drawable drawable);
}
