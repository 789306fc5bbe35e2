/*
 * Folder item callbacks for AppInfo, plus onTitleChanged, which FolderInfo.setTitle delivers on
 * the main thread.
 */
package com.lorritec.launcher.mode.info;

import com.lorritec.launcher.mode.list.FolderInfoListener;

public interface FolderListener extends FolderInfoListener<AppInfo> {
    void onTitleChanged(CharSequence title);
}
