package com.lorritec.launcher.launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The direct parent of the views of one cell layout; places each on its cells.
 */
public class CellContainer extends ViewGroup {
    private int cellWidth;
    private int cellHeight;

    public CellContainer(Context context) {
        super(context);
    }

    void setCellDimensions(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public void measureChild(View child) {
        AppCellLayout.LayoutParams lp = (AppCellLayout.LayoutParams) child.getLayoutParams();
        child.measure(MeasureSpec.makeMeasureSpec(lp.cellHSpan * cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lp.cellVSpan * cellHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            AppCellLayout.LayoutParams lp = (AppCellLayout.LayoutParams) child.getLayoutParams();
            int x = lp.cellX * cellWidth;
            int y = lp.cellY * cellHeight;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
