package com.lorritec.launcher.launcher;

import com.lorritec.launcher.mode.info.FolderInfo;

/**
 * A page of the open folder: told when the folder shows or hides it.
 */
public interface FolderCallbackBase {
    void onFolderShow();

    void onFolderHide();

    boolean isFolderShowing();

    FolderInfo getFolderInfo();
}
