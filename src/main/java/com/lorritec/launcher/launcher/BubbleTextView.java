/*
 * Draws title text in two shadow passes: a wide shadow offset downwards over the whole view, then
 * a tight unoffset shadow clipped below the extended top padding. Text is hidden by swapping in a
 * transparent colour while the colour last given to setTextColor is kept, and a transparent colour
 * also suppresses both shadows. Shadows can be turned off altogether, and repeated identical alpha
 * values are absorbed.
 */
package com.lorritec.launcher.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorritec.launcher.mode.ModeManager;

/**
 * TextView that draws its text with a large and a small shadow layer.
 */
public class BubbleTextView extends TextView {

    /**
     * Starts at -1 so the first alpha passed to onSetAlpha is always forwarded.
     */
    private int lastAlpha = -1;

    /**
     * Whether the text shadows are drawn.
     */
    private boolean shadowsEnabled = true;

    private static final int SHADOW_LARGE_COLOUR = 0xDD000000;
    private static final float SHADOW_LARGE_RADIUS = 4.0f;
    private static final int SHADOW_SMALL_COLOUR = 0xCC000000;
    private static final float SHADOW_SMALL_RADIUS = 1.75f;
    private static final float SHADOW_Y_OFFSET = 2.0f;

    /**
     * Restored when text becomes visible; setTextVisibility calls super.setTextColor directly so
     * hiding does not overwrite it.
     */
    private int textColor;

    private boolean textVisible;

    public BubbleTextView(Context context) {
        super(context);
        applyShadow();
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyShadow();
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyShadow();
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();
        // Unit 0 means raw pixels; the layout editor gets a fixed 24 instead of the mode
        // configuration.
        setTextSize(0, isInEditMode()? 24 : ModeManager.getInstance().getCurrentMode().getConfig().titleTextSize);
        setTextColor(Color.WHITE);

    }

    private void applyShadow() {
        setShadowLayer(SHADOW_LARGE_RADIUS, 0.0f, SHADOW_Y_OFFSET, SHADOW_LARGE_COLOUR);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!shadowsEnabled) {
            super.draw(canvas);
            return;
        }

        final Resources resources = getResources();
        // Text hidden by a transparent colour is drawn with no shadow, so no shadow shows around
        // invisible text.
        if (this.getCurrentTextColor() == resources.getColor(android.R.color.transparent)) {
            getPaint().clearShadowLayer();
            super.draw(canvas);
        } else {
            getPaint().setShadowLayer(SHADOW_LARGE_RADIUS, 0.0f, SHADOW_Y_OFFSET, SHADOW_LARGE_COLOUR);
            super.draw(canvas);
            // Second pass, clipped to start below the extended top padding, drawn over the first
            // with a small unoffset shadow.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(getScrollX(), getScrollY() + getExtendedPaddingTop(),
                    getScrollX() + getWidth(),
                    getScrollY() + getHeight(), Region.Op.INTERSECT);
            getPaint().setShadowLayer(SHADOW_SMALL_RADIUS, 0.0f, 0.0f, SHADOW_SMALL_COLOUR);
            super.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        super.setTextColor(color);
    }

    /**
     * Clears the paint's shadow at once; when enabled again, draw sets both layers afresh on each
     * frame.
     */
    public void setShadowsEnabled(boolean enabled) {
        shadowsEnabled = enabled;
        getPaint().clearShadowLayer();
        invalidate();
    }

    public void setTextVisibility(boolean visible) {
        final Resources resources = getResources();
        if (visible) {
            super.setTextColor(textColor);
        } else {
            super.setTextColor(resources.getColor(android.R.color.transparent));
        }
        textVisible = visible;
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // Forwards only changed alphas but always returns true, telling the framework this view
        // applies the alpha itself.
        if (lastAlpha != alpha) {
            lastAlpha = alpha;
            super.onSetAlpha(alpha);
        }
        return true;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
