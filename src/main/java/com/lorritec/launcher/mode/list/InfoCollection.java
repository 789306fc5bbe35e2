/*
 * Holds AppInfo items with the shared add, remove and notify behaviour.
 */
package com.lorritec.launcher.mode.list;

import com.lorritec.launcher.mode.info.AppInfo;

public class InfoCollection extends ItemModel<AppInfo, FolderInfoListener<AppInfo>> {

    public InfoCollection() {
        super(50);
    }


}
