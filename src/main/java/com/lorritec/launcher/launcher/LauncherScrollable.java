package com.lorritec.launcher.launcher;

/**
 * The view a drag scrolls: the drag controller asks it at every move whether the drag point,
 * relative to the view, lies in its scroll zone of px pixels, and the view scrolls on its own.
 */
public interface LauncherScrollable {
    boolean isScrolling();

    void onDragStart();

    void onDragEnd();

    boolean canDrag(int relX, int relY, int px);
}
