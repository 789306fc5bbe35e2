/*
 * Shrinks and fades pager pages as they move away from the centre, and hides pages that are more
 * than one page width away.
 */
package com.lorritec.launcher.wallpaper.preview;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomPageTransformer implements ViewPager.PageTransformer {

    private static float minScale = 0.85f;
    private static float minAlpha = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        int height = view.getHeight();

        if(position < -1) {
            view.setAlpha(0);
        } else if(position <= 1) {
            // Scale falls with distance but never below 0.85: position 0.1 gives 0.9, and position
            // 0.5 gives 0.85.
            float scale = Math.max(minScale, 1 - Math.abs(position));
            float heightVertMargin = height * (1 - scale) / 2;
            float heightHorzMargin = width * (1 - scale) / 2;

            if(position < 0) {
                // Pulls side pages back toward the centre by the horizontal margin the shrink
                // frees, less half the vertical one; for a 1000 by 2000 page at scale 0.9, 50
                // minus 50 gives 0.
                view.setTranslationX(heightHorzMargin - heightVertMargin / 2);
            } else {
                view.setTranslationX(-heightHorzMargin + heightVertMargin / 2);
            }

            view.setScaleX(scale);
            view.setScaleY(scale);

            // Maps scale 0.85 to 1 linearly onto alpha 0.5 to 1, so scale 0.9 gives about 0.67.
            view.setAlpha(minAlpha + (scale - minScale) / (1 - minScale) * (1 - minAlpha));
        } else {
            view.setAlpha(0);
        }
    }
}
