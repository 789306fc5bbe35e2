package com.lorritec.launcher.mode;

import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.List;

/**
 * Receives model passes that rearrange the workspace.
 */
public interface ModelCallbacks {
    /**
     * The model asks for a reload; the listener answers with LauncherOperator.reload(true).
     */
    void onReloadRequested(int loadId);

    /**
     * Items rearranged by a pass, with the screen most of them went to.
     */
    void onPageItemsAdded(int loadId, List<ItemInfo> items, long screenId);
}
