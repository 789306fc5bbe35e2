/*
 * Marks a drag source that can report the FolderInfo of the folder it belongs to.
 */
package com.lorritec.launcher.folder;

import com.lorritec.launcher.launcher.DragSource;
import com.lorritec.launcher.mode.info.FolderInfo;

public interface FolderHost extends DragSource {
    public FolderInfo getFolderInfo();
}
