package com.lorritec.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning circle shown while a page loads.
 */
public class ProgressCircleView extends ProgressBar {

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
