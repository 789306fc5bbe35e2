/*
 * An InspectableFrameLayout that can be handed window insets through Insettable. setInsets ignores
 * what it receives, so the layout keeps its own padding and position whatever insets the launcher
 * passes to it.
 */
package com.lorritec.launcher.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lorritec.launcher.launcher.Insettable;

public class InsettableInspectableFrameLayout extends InspectableFrameLayout implements Insettable {
    public InsettableInspectableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InsettableInspectableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setInsets(Rect insets) {
    }
}
