package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.ArrayList;

/**
 * Runs a drag: the drag layer passes its touches here while an item is dragged; the item's
 * picture follows the finger, drop targets under it are entered and left, and the release drops it
 * on the target that accepts it (or flings it to the delete target).
 */
public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;

    /** Edge zone of the scrolled view, in dp, and the upward speed of a fling to delete. */
    private static final int SCROLL_ZONE_DP = 20;
    private static final int FLING_TO_DELETE_DP = 1000;

    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);

        void onDragEnd();
    }

    private final Context context;
    private final float density;
    private final ArrayList<DragListener> listeners = new ArrayList<DragListener>();
    private final ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();
    private DropTarget highlightedTarget;
    private DelDropTargetBar deleteDropBar;
    private LauncherScrollable dragScroller;
    private ViewGroup scrollView;
    private View moveTarget;

    private DropTarget.DragObject dragObject;
    private DropTarget lastDropTarget;
    private boolean dragging;
    private long lastDragTime;
    private int lastDownX = -1;
    private int lastDownY = -1;
    private VelocityTracker velocityTracker;
    private final Rect tempRect = new Rect();
    private final int[] tempLoc = new int[2];
    private final int[] layerLoc = new int[2];

    public DragController(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    public void addDragListener(DragListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeDragListener(DragListener l) {
        listeners.remove(l);
    }

    public void addDropTarget(DropTarget target) {
        if (!dropTargets.contains(target)) {
            dropTargets.add(target);
        }
    }

    public void removeDropTarget(DropTarget target) {
        dropTargets.remove(target);
    }

    /** The target a fling to delete goes to; null for none. */
    public void setHighlightedTarget(DropTarget target) {
        highlightedTarget = target;
    }

    public void setDeleteDropBar(DelDropTargetBar bar) {
        deleteDropBar = bar;
    }

    public void setDragScroller(LauncherScrollable scroller) {
        dragScroller = scroller;
    }

    /** The drag layer: the drag view lives in it and touch points are in its coordinates. */
    public void setScrollView(View view) {
        scrollView = (ViewGroup) view;
    }

    /** The view whose edge zones scroll it during a drag. */
    public void setMoveTarget(View view) {
        moveTarget = view;
    }

    public long getLastDragTime() {
        return lastDragTime;
    }

    public boolean isDragging() {
        return dragging;
    }

    public DropTarget.DragObject getDragObject() {
        return dragObject;
    }

    /**
     * Starts dragging the view's picture from the last touch point (its centre without one).
     */
    public void startDrag(View view, DragSource source, Object dragInfo, int dragAction) {
        if (scrollView == null || dragging) {
            return;
        }
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));

        getLocationInLayer(view, tempLoc);
        int touchX = lastDownX;
        int touchY = lastDownY;
        if (touchX < tempLoc[0] || touchX >= tempLoc[0] + w || touchY < tempLoc[1] || touchY >= tempLoc[1] + h) {
            touchX = tempLoc[0] + w / 2;
            touchY = tempLoc[1] + h / 2;
        }
        dragObject = new DropTarget.DragObject();
        dragObject.dragSource = source;
        dragObject.dragInfo = dragInfo;
        dragObject.x = touchX;
        dragObject.y = touchY;
        dragObject.xOffset = touchX - tempLoc[0];
        dragObject.yOffset = touchY - tempLoc[1];
        dragObject.dragView = new DragView(context, b, dragObject.xOffset, dragObject.yOffset);
        dragging = true;
        lastDropTarget = null;
        view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);

        for (DragListener l : new ArrayList<DragListener>(listeners)) {
            l.onDragStart(source, dragInfo, dragAction);
        }
        if (dragScroller != null) {
            dragScroller.onDragStart();
        }
        dragObject.dragView.show(scrollView, touchX, touchY);
        handleMoveEvent(touchX, touchY);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastDownX = (int) ev.getX();
            lastDownY = (int) ev.getY();
        }
        return dragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handleMoveEvent(x, y);
                break;
            case MotionEvent.ACTION_UP:
                handleMoveEvent(x, y);
                velocityTracker.computeCurrentVelocity(1000);
                PointF vel = new PointF(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                if (vel.y < -FLING_TO_DELETE_DP * density && highlightedTarget != null
                        && (deleteDropBar == null || deleteDropBar.getVisibility() == View.VISIBLE)
                        && highlightedTarget.acceptDrop(dragObject)) {
                    flingToDelete(x, y, vel);
                } else {
                    drop(x, y);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void handleMoveEvent(int x, int y) {
        dragObject.x = x;
        dragObject.y = y;
        dragObject.dragView.move(x, y);
        lastDragTime = System.currentTimeMillis();
        DropTarget target = findDropTarget(x, y);
        if (target != lastDropTarget) {
            if (lastDropTarget != null) {
                lastDropTarget.onDragExit(dragObject);
            }
            if (target != null) {
                target.onDragEnter(dragObject);
            }
            lastDropTarget = target;
        }
        if (target != null) {
            target.onDragOver(dragObject);
        }
        if (dragScroller != null && moveTarget != null && !dragScroller.isScrolling()) {
            getLocationInLayer(moveTarget, tempLoc);
            dragScroller.canDrag(x - tempLoc[0], y - tempLoc[1], (int) (SCROLL_ZONE_DP * density));
        }
    }

    /** The enabled target under the point with the highest priority. */
    private DropTarget findDropTarget(int x, int y) {
        DropTarget found = null;
        for (DropTarget target : dropTargets) {
            if (!target.isDropEnabled() || !(target instanceof View) || !((View) target).isShown()) {
                continue;
            }
            View v = (View) target;
            target.getDropHitRect(tempRect);
            getLocationInLayer(v, tempLoc);
            tempRect.offset(tempLoc[0] - v.getLeft(), tempLoc[1] - v.getTop());
            if (tempRect.contains(x, y) && (found == null || target.getPriority() > found.getPriority())) {
                found = target;
            }
        }
        return found;
    }

    private void getLocationInLayer(View v, int[] out) {
        v.getLocationOnScreen(out);
        scrollView.getLocationOnScreen(layerLoc);
        out[0] -= layerLoc[0];
        out[1] -= layerLoc[1];
    }

    private void drop(int x, int y) {
        DropTarget target = lastDropTarget;
        boolean accepted = false;
        dragObject.dragComplete = true;
        if (target != null) {
            target.onDragExit(dragObject);
            if (target.acceptDrop(dragObject)) {
                target.onDrop(dragObject);
                accepted = true;
            }
        }
        dragObject.dragSource.onDropCompleted((View) target, dragObject, false, accepted);
    }

    private void flingToDelete(int x, int y, PointF vel) {
        dragObject.dragComplete = true;
        if (lastDropTarget != null) {
            lastDropTarget.onDragExit(dragObject);
        }
        highlightedTarget.onDragEnter(dragObject);
        highlightedTarget.onFlingToDelete(dragObject, x, y, vel);
    }

    /** The end of the fling animation of the delete target: the source learns where the item went. */
    public void onFlingDropComplete(DropTarget.DragObject d) {
        d.dragSource.onDropCompleted((View) highlightedTarget, d, true, true);
    }

    public void cancelDrag() {
        if (dragging) {
            if (lastDropTarget != null) {
                lastDropTarget.onDragExit(dragObject);
            }
            dragObject.cancelled = true;
            dragObject.dragComplete = true;
            dragObject.dragSource.onDropCompleted(null, dragObject, false, false);
        }
        endDrag();
    }

    /** Drops the touch state kept between drags. */
    public void reset() {
        lastDownX = lastDownY = -1;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void endDrag() {
        if (!dragging) {
            return;
        }
        dragging = false;
        lastDropTarget = null;
        DragView view = dragObject.dragView;
        if (!(scrollView instanceof DragLayer) || ((DragLayer) scrollView).getAnimatedView() != view) {
            view.remove();
        }
        if (dragScroller != null) {
            dragScroller.onDragEnd();
        }
        for (DragListener l : new ArrayList<DragListener>(listeners)) {
            l.onDragEnd();
        }
        reset();
    }

    /** Cancels a drag whose item the model has just removed. */
    public void onItemsRemoved(ArrayList<ItemInfo> items, Context launcher) {
        if (dragging && dragObject.dragInfo instanceof ItemInfo) {
            ItemInfo dragged = (ItemInfo) dragObject.dragInfo;
            for (ItemInfo item : items) {
                if (item == dragged || item.itemId == dragged.itemId) {
                    cancelDrag();
                    return;
                }
            }
        }
    }
}
