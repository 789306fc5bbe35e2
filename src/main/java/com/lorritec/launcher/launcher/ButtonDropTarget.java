package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.ItemInfo;

/**
 * Implements a DropTarget.
 */
public abstract class ButtonDropTarget extends FrameLayout implements
        DragController.DragListener, DropTarget {

    // View ids set by subclasses
    protected int textViewId;
    /**
     * Must be set before onFinishInflate, since it looks the views up by these ids.
     */
    protected int innerViewId;
    protected int backgroundViewId;

    protected JwanLauncherActivity launcher;
    protected DelDropTargetBar dropTargetBar;

    /** The view that contains the text of this view. */
    protected TextView textView = null;

    private View enterView;

    protected boolean dropAccepted;

    /**
     * Extra pixels added below the hit rect so a drop just under the button still counts.
     */
    private int dragPadding = getResources().getDimensionPixelSize(
            R.dimen.drop_target_drag_padding);

    public ButtonDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonDropTarget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Finds the layouts and text elements.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        textView = (TextView) findViewById(textViewId);
        enterView = findViewById(innerViewId);
    }

    protected View getEnterView() {
        return enterView;
    }

    void setLauncher(JwanLauncherActivity launcher) {
        this.launcher = launcher;
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        return false;
    }

    public void setDelDropTargetBar(DelDropTargetBar dropTargetBar) {
        this.dropTargetBar = dropTargetBar;
    }

    @Override
    public void onDrop(DragObject d) {
    }

    @Override
    public void onFlingToDelete(DragObject d, int x, int y, PointF startedPoint) {
    }

    @Override
    public void onDragEnter(DragObject d) {
    }

    @Override
    public void onDragOver(DragObject d) {
    }

    @Override
    public void onDragExit(DragObject d) {
    }

    // Sets the label according to the type of the dragged item.
    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        if (info instanceof ItemInfo) {
            ItemInfo item = (ItemInfo) info;
            switch (item.itemType) {
                // Type 0 is cast to AppInfo; an ItemInfo of type 0 that is not an AppInfo throws
                // ClassCastException.
                case 0:
                    if (((AppInfo)item).isSpecialItem()) {
                        textView.setText(R.string.remove_widget);
                    } else {
                        textView.setText(R.string.uninstall);
                    }
                    break;
                // Types 3 and 4 are always labelled as removal, never as uninstall.
                case 3:
                case 4:
                    textView.setText(R.string.remove_widget);
                    break;
                default:
                    textView.setText(R.string.uninstall);
            }
        }


    }

    // returns whether the drag event is accepted from this item.
    @Override
    public boolean isDropEnabled() {
        return dropAccepted;
    }

    @Override
    public void onDragEnd() {
        // Do nothing
    }

    public abstract boolean accepts(Object data);

    @Override
    public void getDropHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // Pad to include drag slop as well.
        outRect.bottom += dragPadding;
    }

    Rect computeDropRect(int dragViewWidth, int dragViewHeight, int iconWidth, int iconHeight) {
        DragLayer dragLayer = launcher.getDragLayer();

        Rect r = new Rect();
        dragLayer.getDescendantRect(enterView, r);
        int left = r.left + getPaddingLeft();
        // Centres the icon vertically within this target's measured height.
        int top = r.top + (getMeasuredHeight() - iconHeight) / 2;
        r.set(left, top, left + iconWidth, top + iconHeight);
        // Shifts the rect back by half the difference of the drag-view and icon sizes, e.g. a drag
        // view 100 wide over an icon 60 wide moves it left by 20.
        r.offset(-(dragViewWidth - iconWidth) / 2, -(dragViewHeight - iconHeight) / 2);
        return r;
    }
}
