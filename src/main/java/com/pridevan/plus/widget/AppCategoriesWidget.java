package com.pridevan.plus.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.pridevan.fw.view.DebouncedClickListener;
import com.pridevan.plus.cache.PresentationCacheManager;

/**
 * The side menu's list of categories 1 to 9; a tap selects one and tells the listener.
 */
public class AppCategoriesWidget extends LinearLayout {

    public interface OnCategoryChangeListener {
        void onCategoryChanged(int categoryId, boolean isUser);
    }

    private OnCategoryChangeListener listener;
    private PresentationCacheManager appManager;

    public AppCategoriesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] names = getResources().getStringArray(R.array.app_plus__category_names);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());
        // Index 0 is the built-in placeholder, so the menu starts at 1.
        for (int i = 1; i < names.length; i++) {
            final int categoryId = i;
            TextView item = new TextView(context);
            item.setText(names[i]);
            item.setTextSize(16);
            item.setPadding(padding * 2, padding, padding, padding);
            item.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    setSelectedCategory(categoryId);
                    if (listener != null) {
                        listener.onCategoryChanged(categoryId, true);
                    }
                }
            });
            addView(item);
        }
    }

    public void setApplicationManager(PresentationCacheManager appManager) {
        this.appManager = appManager;
    }

    public void setOnCategoryChangeListener(OnCategoryChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedCategory(int categoryId) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            boolean selected = i + 1 == categoryId;
            item.setTextColor(selected ? Color.WHITE : 0xB3FFFFFF);
            item.setBackgroundColor(selected ? 0x33FFFFFF : Color.TRANSPARENT);
        }
    }
}
