package com.lorritec.launcher.launcher;

import android.view.View;

/**
 * The view a drag starts from; told where the dragged item went.
 */
public interface DragSource {
    void onDropCompleted(View target, DropTarget.DragObject d, boolean isFling, boolean success);
}
