/*
 * A TextView with the usual three constructors. Its onDraw only calls TextView's, so it draws and
 * behaves exactly like a plain TextView and can stand in for one in layouts.
 */
package com.lorritec.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class InspectableTextView extends TextView {

    public InspectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InspectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InspectableTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
