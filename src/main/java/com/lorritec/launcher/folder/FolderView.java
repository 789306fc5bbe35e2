/*
 * Contract for a folder's container view: it hosts FolderLayout instances, exposes itself as a
 * ViewGroup and accepts a controller plus drag, animation and per-row visibility settings.
 */
package com.lorritec.launcher.folder;

import android.view.ViewGroup;

import com.lorritec.launcher.mode.info.FolderInfo;

/**
 * 文件夹视图接口
 */
public interface FolderView {
    void setLayout(FolderLayout layout);

    void removeLayout(FolderLayout layout);

    void setAnimating(boolean value);

    ViewGroup getSelf();

    void setFolderController(FolderController controller);

    int getItemPosition(FolderInfo folderInfo);

    void refreshContent();

    void setDragEnabled(boolean enabled);

    void setRowVisible(int row, boolean visible);
}
