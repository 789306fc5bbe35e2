package com.lorritec.launcher.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The page of the launcher layout that holds the shortcut chooser.
 */
public class ShortCutChooserPageView extends FrameLayout {

    public ShortCutChooserPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
