/*
 * Draws a page indicator: a rounded strip across the lower half of the view and a rounded bar one
 * page wide and full height, starting offset px from the left. Page width is the view width
 * divided by numPages. Changing the page, the page count or the size resets offset to currentPage
 * × pageWidth. setOffset lets a caller place the bar anywhere, for example while pages scroll.
 * Example: width 300 with 3 pages on page 2 gives offset 200 and a bar from 200 to 300.
 */
package com.lorritec.launcher.wallpaper.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorritec.launcher.ResourceIds;

public class ScrollerControl extends View {
    private int offset; // currently displayed offset of the current page, in px

    /**
     * At least 1, which setNumPages enforces; used as the divisor for page width.
     */
    private int numPages = 1;
    private RectF backgroundRect = new RectF();
    private RectF indicatorRect = new RectF();
    private float cornerRadius;

    private Paint indicatorPaint;
    private Paint backgroundPaint;

    private int currentPage;

    public ScrollerControl(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ScrollerControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Styleable indexes 0, 1 and 2 hold the background colour, indicator colour and corner
        // radius; both colours default to 0xff33b5e5 and the radius to 0.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScrollerControl);
        int backgroundColor = a.getColor(0, 0xff33b5e5);
        int indicatorColor = a.getColor(1, 0xff33b5e5);
        cornerRadius = a.getDimension(2, 0.0f);
        a.recycle();

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);

        indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Page width depends on the view width, so the offset is recomputed on every resize.
        offset = currentPage * getPageWidth();
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        if (numPages <= 0) {
            throw new IllegalArgumentException("numPages must be positive");
        }
        this.numPages = numPages;
        // The current page is clamped to the new count. Example: page 4 with a new count of 3
        // becomes page 2.
        if (currentPage >= numPages) {
            currentPage = numPages - 1;
        }
        offset = currentPage * getPageWidth();
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        if (currentPage < 0 || currentPage >= numPages) {
            throw new IllegalArgumentException("currentPage parameter out of bounds");
        }
        // Setting the same page again neither moves the bar nor redraws.
        if (this.currentPage != currentPage) {
            this.currentPage = currentPage;
            offset = currentPage * getPageWidth();
            invalidate();
        }
    }

    public int getPageWidth() {
        // Integer division. Example: width 100 with 3 pages gives 33, leaving 1 px past the last
        // page.
        return getWidth() / numPages;
    }

    public void setOffset(int offset) {
        // The offset is not clamped; only a change redraws.
        if (this.offset != offset) {
            this.offset = offset;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        backgroundRect.set(0, getHeight()/2, getWidth(), getHeight());
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);

        indicatorRect.set(offset, 0, offset + getWidth() / numPages, getHeight());
        canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, indicatorPaint);
    }
}
