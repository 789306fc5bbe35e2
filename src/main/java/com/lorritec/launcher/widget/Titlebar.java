/*
 * Inflates a title bar and configures it from styled attributes read by index: 0 is the title
 * text, 1 the background colour, 2 the right button text and 3 the settings icon resource. Once
 * built, the setters change the title, the back icon, the settings area and the bar colour. Each
 * setter checks its view for null before using it. setBackgroundColor is overridden to colour the
 * inner layout rather than this view.
 */
package com.lorritec.launcher.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.ResourceIds;

public class Titlebar extends LinearLayout {

    private ImageView backIcon;
    private TextView titleView;
    private LinearLayout titleLayout;
    private TextView rightButton;
    private LinearLayout settingLayout;

    public Titlebar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Titlebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Indices 0 to 3 below depend on the attribute order in ResourceIds.Styleable.Titlebar.
        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.Titlebar,defStyle,0);

        inflate(getContext(), R.layout.title_bar, this);
        titleView = (TextView) findViewById(R.id.title);
        backIcon = (ImageView) findViewById(R.id.back_icon);
        titleLayout = (LinearLayout) findViewById(R.id.titlebar_layout);
        rightButton = (TextView) findViewById(R.id.right_btn);
        settingLayout = (LinearLayout) findViewById(R.id.setting);

        String title = a.getString(0);
        // An absent or empty title keeps whatever text the layout gives the view.
        if (!TextUtils.isEmpty(title)){
            titleView.setText(title);
        }

        // A colour given in the layout is used; without one the bar is purple.
        int color = a.getColor(1,0xffffffff);
        // hasValue decides, so the default passed to getColor above is never applied.
        if (a.hasValue(1)) {
            titleLayout.setBackgroundColor(color);
        } else {
            titleLayout.setBackgroundColor(context.getResources().getColor(R.color.purple));
        }

        String rbText = a.getString(2);
        // The right button is shown only with non-empty text and is removed from layout otherwise.
        if (!TextUtils.isEmpty(rbText)){
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rbText);
        } else {
            rightButton.setVisibility(View.GONE);
        }

        int rightSettingIconId = a.getResourceId(3,0);
        // A resource id of 0 means the attribute is unset, and the settings area keeps its layout
        // visibility.
        if (rightSettingIconId > 0){
            settingLayout.setVisibility(VISIBLE);
            ((ImageView) findViewById(R.id.setting_icon)).setImageResource(rightSettingIconId);
        }

        // Recycled after the last read; the TypedArray must not be used after this.
        a.recycle();
    }

    public void setSingleLineFlag(boolean needSingleLine) {
        try {
            // Passing false changes nothing; an earlier single-line setting is not undone.
            if (needSingleLine && titleView != null) {
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
        } catch (Exception e) {
        }
    }

    public void setTitltGrivaty(int gravity) {
        try {
            if (titleView != null) {
                titleView.setGravity(gravity);
            }
        } catch (Exception e) {
        }
    }

    public void setBackIconVisible(boolean visible) {
        if (backIcon != null) {
            backIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(String title){
        if (titleView != null){
            titleView.setText(title);
        }
    }

    public void setTitleColor(int color) {
        if (titleView != null){
            titleView.setTextColor(color);
        }
    }

    public void setTitleVisible(int visibility) {
        if (titleView != null){
            titleView.setVisibility(visibility);
        }
    }

    public void setBackIcon(int resId){
        if (backIcon != null){
            backIcon.setImageResource(resId);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor){
        if (titleLayout != null){
            titleLayout.setBackgroundColor(backgroundColor);
        }
    }

    public void setRightSettingBtnVisible(boolean enable) {
        if (settingLayout != null) {
            settingLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }
}
