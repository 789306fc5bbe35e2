package com.lorritec.launcher.launcher;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * A view that dragged items can be dropped on.
 */
public interface DropTarget {

    class DragObject {
        /** Drag point in the drag layer, and the touch offset inside the drag view. */
        public int x = -1;
        public int y = -1;
        public int xOffset = -1;
        public int yOffset = -1;
        public boolean dragComplete = false;
        public DragView dragView = null;
        public Object dragInfo = null;
        public DragSource dragSource = null;
        public Runnable onComplete = null;
        public boolean cancelled = false;
    }

    boolean isDropEnabled();

    boolean acceptDrop(DragObject d);

    void onDrop(DragObject d);

    void onDragEnter(DragObject d);

    void onDragOver(DragObject d);

    void onDragExit(DragObject d);

    /** A fast upward fling released over the delete bar; vel in pixels per second. */
    void onFlingToDelete(DragObject d, int x, int y, PointF vel);

    /** The hit rect in the coordinates of this target's parent. */
    void getDropHitRect(Rect outRect);

    /** Targets with a higher priority are asked first. */
    int getPriority();
}
