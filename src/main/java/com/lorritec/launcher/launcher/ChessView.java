/*
 * Shows one app as an icon with a title label beneath it, both found by id once inflation
 * finishes. setItemInfo accepts only an AppInfo, keeps it as both tag and field, and redraws.
 * setBadge stores or clears a preview bitmap and redraws. While a preview is held, it replaces the
 * app icon and the label reads the update-now string instead of the title.
 */
package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.ItemInfo;

public class ChessView extends AbsTitleChessView implements BadgeTarget {

    private BubbleTextView nameView = null;
    private ImageView iconView = null;
    private AppInfo appInfo = null;
    /**
     * Set by setBadge; while non-null, updateContent shows it in place of the app icon and title.
     */
    private Bitmap previewBitmap = null;

    public ChessView(Context context) {
        super(context);
        init();
    }

    public ChessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onFinishInflate() {
        // Both child views stay null until this runs, so setItemInfo, setTextVisible and
        // setEllipsize need inflation to have finished first.
        nameView = (BubbleTextView) findViewById(R.id.chess_name);
        iconView = (ImageView) findViewById(R.id.chess_icon);
        super.onFinishInflate();
    }

    @Override
    public void setItemInfo(ItemInfo itemInfo) {
        // The tag is set before the type check, so a rejected item is still left as the tag when
        // the exception is thrown.
        setTag(itemInfo);
        if (!(itemInfo instanceof AppInfo)) {
            throw new RuntimeException("need AppInfo info = " + itemInfo);
        }

        appInfo = (AppInfo) itemInfo;
        updateContent();
    }

    /**
     * Draws the app's title and icon first. A held preview then overrides both with the bitmap and
     * the update-now string.
     */
    private void updateContent() {
        nameView.setText(appInfo.resolveTitle(getContext()));
        iconView.setImageDrawable(ToastUtils.toDrawable(appInfo.getIcon()));
        if (previewBitmap == null) {
            if (appInfo.getIcon() != null) {
                iconView.setImageDrawable(ToastUtils.toDrawable(appInfo.getIcon()));
                nameView.setText(appInfo.resolveTitle(getContext()));
            }
        } else {
            iconView.setImageDrawable(ToastUtils.toDrawable(previewBitmap));
            nameView.setText(R.string.update_now);
        }
    }

    @Override
    public AppInfo getItemInfo() {
        return appInfo;
    }

    @Override
    public void setTextVisible(boolean visible) {
        if (visible) {
            nameView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the label's layout space, so hiding the text does not move the icon.
            nameView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean getTextVisible() {
        return nameView.getVisibility() == VISIBLE;
    }

    @Override
    public Bitmap getPreViewBitmap() {
        // Returns the app's own icon, not the preview held from setBadge.
        return appInfo.getIcon();
    }

    @Override
    protected View getIconView() {
        return iconView;
    }

    @Override
    protected View getTitleView() {
        return nameView;
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        nameView.setEllipsize(where);
        // Only END turns the horizontal fading edge off; other modes leave its earlier setting in
        // place.
        if (where == TextUtils.TruncateAt.END) {
            nameView.setHorizontalFadingEdgeEnabled(false);
        }
    }

    @Override
    public void setBadge(Drawable icon, Bitmap preView) {
        // A null preview clears the stored one, so the next redraw shows the app's icon and title
        // again.
        if (preView != null) {
            previewBitmap = preView;
        } else {
            previewBitmap = null;
        }

        updateContent();
    }


}
