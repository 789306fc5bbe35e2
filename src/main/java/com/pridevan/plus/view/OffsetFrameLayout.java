/*
 * Frame that can paint a background drawable beneath its children and an overlay icon in its own
 * onDraw, both read from styled attributes at construction.
 */
package com.pridevan.plus.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorritec.launcher.ResourceIds;
import com.qq.xgdemo.R;

/**
 * 可以绘制图标的Frame
 * 
 *
 */
public class OffsetFrameLayout extends FrameLayout {
	
	private Drawable overlayDrawable;
	private Drawable backgroundDrawable;
    private int titleTextSize;
    private int subtitleTextSize;

	/**
	 * <p>Constructor for OffsetFrameLayout.</p>
	 *
	 * @param context a {@link android.content.Context} object.
	 * @param attrs a {@link android.util.AttributeSet} object.
	 * @param defStyle a int.
	 */
	public OffsetFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * <p>Constructor for OffsetFrameLayout.</p>
	 *
	 * @param context a {@link android.content.Context} object.
	 * @param attrs a {@link android.util.AttributeSet} object.
	 */
	public OffsetFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	private void readAttributes(Context context, AttributeSet attrs, int def){
		// Attribute index 0 holds the overlay and index 1 the background resource; the TypedArray
		// is recycled once both are read.
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AppPlusOffsetFrameLayout, def, 0);
		overlayDrawable = a.getDrawable(0);
		if (overlayDrawable != null){
		    overlayDrawable.setFilterBitmap(true);
		}
		final Resources r = getResources();
		// The background id is tried as a drawable first and then as a color. If both lookups fail
		// it stays null, and nothing is painted behind.
		final int bgResId = a.getResourceId(1, 0);
        if (bgResId > 0) {
            try {
                backgroundDrawable = r.getDrawable(bgResId);
                if (backgroundDrawable != null) {
                    backgroundDrawable.setFilterBitmap(true);
                }
            } catch (Resources.NotFoundException e) {
                try {
                    backgroundDrawable = new ColorDrawable(r.getColor(bgResId));
                } catch (Resources.NotFoundException ex) {
                    // nevermind
                }
            }
        }
        titleTextSize = r.getDimensionPixelSize(R.dimen.abc_action_bar_title_text_size);
        subtitleTextSize = r.getDimensionPixelSize(R.dimen.abc_action_bar_subtitle_text_size);
		a.recycle();
		// Clears willNotDraw only when there is something to paint; otherwise the ViewGroup skips
		// onDraw and the overlay would never appear.
		setWillNotDraw(overlayDrawable == null && backgroundDrawable == null);
		invalidate();
	}

	/** {@inheritDoc} */
	@Override
	public void draw(Canvas canvas) {
        // Painted in draw() before super.draw, so it lies beneath everything super.draw paints,
        // including children; it is sized to the measured bounds on every frame.
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            backgroundDrawable.draw(canvas);
        }
		super.draw(canvas);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		if(overlayDrawable != null){
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			// The overlay is a height-by-height square moved to x = width - height + titleTextSize
			// and y = subtitleTextSize. For example, width 300, height 100 and sizes 20 and 16
			// place it at (220, 16).
			overlayDrawable.setBounds(0, 0, height, height);
            int x = width - height + titleTextSize;
            int y = height - height + subtitleTextSize;
			
			// save/restoreToCount undoes the translation so that super.onDraw draws from the
			// normal origin.
			int saved = canvas.save();
			canvas.translate(x, y);
			overlayDrawable.draw(canvas);
			canvas.restoreToCount(saved);
		}
		super.onDraw(canvas);
	}
}
