/*
 * A LinearLayout whose empty overrides stop the selected and pressed states from reaching its
 * children, so they keep their own look.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NonSelectedLayout extends LinearLayout {

    public NonSelectedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
    }
}
