/*
 * A vertical tile with an icon above a label, both set at first from styled attributes. setState
 * switches icon, icon alpha and label colour together. applyState changes only icon and label
 * colour, and setIcon changes only the icon.
 */
package com.lorritec.launcher.tools.switcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.ResourceIds;

public class SwitcherView extends LinearLayout
{
	Context context;
	TextView label;
	ImageView icon;
	private int textColorOff;
	private int textColorOn;

	public SwitcherView(Context context) {
		this(context, null, 0);
	}

	public SwitcherView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
	public SwitcherView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The application context is kept and used for inflation, resources and attributes.
		this.context = context.getApplicationContext();
		inflate(this.context, R.layout.switcher_view, this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(this.context.getResources().getDrawable(R.drawable.switcher_bg));
		} else {
			setBackgroundResource(R.drawable.switcher_bg);
		}
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		icon = (ImageView) findViewById(R.id.switcher_icon);
		label = (TextView) findViewById(R.id.switcher_lable);
		TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.Styleable.Switcher, defStyle, 0);
		// Index 1 of the Switcher styleable holds the label text and index 0 the icon; 0 means the
		// attribute is absent.
		int resId = a.getResourceId(1, 0);
		if (resId > 0) {
			label.setText(resId);
		}
		resId = a.getResourceId(0, 0);
		if (resId > 0) {
			icon.setImageResource(resId);
		}
		// The TypedArray is recycled once both values are read.
		a.recycle();
		textColorOff = this.context.getResources().getColor(R.color.tool_text_off);
		textColorOn = Color.WHITE;
	}

	void setClickListeners(OnClickListener click, OnLongClickListener loncClick) {
		setOnClickListener(click);
		setOnLongClickListener(loncClick);
	}

	void setState(boolean enable, int iconId)
	{
		icon.setImageResource(iconId);
		if (enable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// On newer APIs the image alpha runs from 0 to 255; 255 is fully opaque and the
				// off value 153 is 60 percent.
				icon.setImageAlpha(255);
			} else {
				icon.setAlpha(1.0f);
			}
			label.setTextColor(textColorOn);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				icon.setImageAlpha(153);
			} else {
				// Older APIs use the view's float alpha, and off drops to 0.2.
				icon.setAlpha(0.2f);
			}
			label.setTextColor(textColorOff);
		}
	}

	void applyState(boolean enable, int iconId)
	{
		// Icon alpha is left as it is, so applyState shows on/off only through label colour and
		// the chosen icon.
		label.setTextColor(enable ? textColorOn : textColorOff);
		icon.setImageResource(iconId);
	}

	void setIcon(int iconId) {
		icon.setImageResource(iconId);
	}
}
