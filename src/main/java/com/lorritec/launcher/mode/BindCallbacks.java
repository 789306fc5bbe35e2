package com.lorritec.launcher.mode;

import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;

import java.util.List;

/**
 * Receives the whole workspace when the operator binds it.
 */
public interface BindCallbacks {
    /**
     * Returning false skips the lists; onLoadFinished(false) still follows.
     */
    boolean isLoading();

    void onScreensLoaded(List<Long> screens);

    void onAppsLoaded(List<? extends ItemInfo> items);

    void onFoldersLoaded(List<FolderInfo> folders);

    void onWidgetsLoaded(List<WidgetInfo> widgets);

    void onGadgetsLoaded(List<DigitalClockInfo> gadgets);

    void onLoadFinished(boolean bound);
}
