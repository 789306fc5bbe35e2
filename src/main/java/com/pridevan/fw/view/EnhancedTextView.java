/*
 * Resizes the compound drawables of a text view from width and height dimensions in its styled
 * attributes. When attributes are given, each present drawable gets its width and height from the
 * pair of styleable indices in the table, and its bounds are set from them. The drawables are then
 * handed back to the view so the new bounds take effect.
 */
package com.pridevan.fw.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorritec.launcher.ResourceIds;

/**
 * Supports compound drawable sizes read from dp related attributes.
 */
public class EnhancedTextView extends TextView {
	// Styleable indices of the width and height attributes, in compound drawable order
	private static final int[][] drawableSizeIndices = 
			new int[][] {
					{0, 1},
					{4, 5},
					{2, 3},
					{6, 7}
			};
	
	public EnhancedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyDrawableSizes(context, attrs, defStyle);
	}

	public EnhancedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public EnhancedTextView(Context context) {
		super(context);
		// With no attribute set nothing is read, so drawables keep their own sizes.
		applyDrawableSizes(context, null, 0);
	}
	
	private void applyDrawableSizes(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			  TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.EnhancedTextView, defStyle, 0);
			  boolean shouldRecommit = false;
			  Drawable[] compoundDrawables = getCompoundDrawables();
			  int length = (compoundDrawables == null ? 0 : compoundDrawables.length);
			  for (int i=0; i<length; i++) {
				  Drawable drawable = compoundDrawables[i];
				  if (drawable != null) {
					  int w = a.getDimensionPixelSize(drawableSizeIndices[i][0], 0);
					  int h = a.getDimensionPixelSize(drawableSizeIndices[i][1], 0);
					  // Both sizes must be positive; a drawable with only one of them set keeps
					  // its current bounds.
					  if (h > 0 && w > 0) {
						  drawable.setBounds(0, 0, w, h);
						  shouldRecommit = true;
					  }
				  }
			  }
			  
			  // setCompoundDrawables uses the bounds already on each drawable, which is why the
			  // bounds are set first.
			  if (shouldRecommit) {
				  setCompoundDrawables(compoundDrawables[0], 
									compoundDrawables[1],
									compoundDrawables[2],
									compoundDrawables[3]);	  
			  }
			  
			  a.recycle();
		}
	}
}
