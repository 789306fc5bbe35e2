package com.pridevan.plus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.ResourceIds;

/**
 * Title bar of the collections screen: a menu icon, the title and an optional right-hand label,
 * with title, background colour and label read from the AppPlusTitlebar attributes.
 */
public class PlusTitlebar extends LinearLayout {
    private final ImageView backIcon;
    private final TextView titleView;

    public PlusTitlebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AppPlusTitlebar);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());

        backIcon = new ImageView(context);
        backIcon.setImageResource(R.drawable.app_plus__menu_icon);
        backIcon.setPadding(padding, padding, padding, padding);
        addView(backIcon);

        titleView = createText(context, a.getString(ResourceIds.Styleable.AppPlusTitlebar_app_plus__title), 20);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        String rightText = a.getString(ResourceIds.Styleable.AppPlusTitlebar_right_btn_text);
        if (!TextUtils.isEmpty(rightText)) {
            TextView rightView = createText(context, rightText, 16);
            rightView.setPadding(padding, 0, padding, 0);
            addView(rightView);
        }
        setBackgroundColor(a.getColor(ResourceIds.Styleable.AppPlusTitlebar_app_plus__bg_color, Color.TRANSPARENT));
        a.recycle();
    }

    private static TextView createText(Context context, CharSequence text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    public void setBackIconOnClickListener(View.OnClickListener listener) {
        backIcon.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
