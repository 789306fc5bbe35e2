/*
 * Turns an image load result into the drawable shown on an ImageTarget view, choosing among them
 * by the bit flags in loadedFrom.
 */
package com.pridevan.plus.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import com.android.volley.EnhancedImageLoader;
import com.pridevan.fw.util.BitUtils;
import com.pridevan.plus.PlusContext;

/**
 * A helper class which implements several common-use image loading functions.
 * 
 *
 */
public final class ImageLoadHelper {

    /**
     * Implements common image loading procedure
     * 
     * @param eiv
     * @param imageContainer
     * @param url
     * @param bitmap
     * @param defaultImage
     * @param loadedFrom
     */
    public static <TRemoteImageView extends View & ImageTarget> void applyLoadedBitmap(TRemoteImageView eiv,
            EnhancedImageLoader.ImageContainer imageContainer, String url,
            Bitmap bitmap, Drawable defaultImage, int loadedFrom) {
        // With flag 1 the bitmap is shown; if flag 8 is also set, it cross-fades in from the
        // default image over 150 ms.
        if (BitUtils.containsFlags(loadedFrom, 1)) {
            if (BitUtils.containsFlags(loadedFrom, 8)) {
                final TransitionDrawable td = new TransitionDrawable(
                        new Drawable[] { defaultImage,
                                new BitmapDrawable(PlusContext
                                        .getInstance().getApplication().getResources(), bitmap) });
                td.setCrossFadeEnabled(true);
                td.startTransition(150);
                defaultImage = td;
            } else {
                defaultImage = new BitmapDrawable(eiv.getResources(), bitmap);
            }
        } else if (!BitUtils.containsFlags(loadedFrom, 4)
                && !BitUtils.containsFlags(loadedFrom, 2)) {
            // Without flag 1, 4 or 2, nothing is set and the view keeps its current drawable; with
            // flag 4 or 2 the default image is shown.
            defaultImage = null;
        }

        // A null default image under flag 4 or 2 also leaves the view unchanged.
        if (defaultImage != null) {
            ((ImageTarget) eiv).setImageDrawable(defaultImage);
        }
    }
}
