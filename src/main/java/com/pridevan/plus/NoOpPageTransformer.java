/*
 * Page transformer that leaves each page untouched, so paging shows no extra visual effect.
 */
package com.pridevan.plus;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A no-op page transformer.
 */
class NoOpPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
    }
}
