/*
 * Holds WidgetInfo items, reporting changes through FolderInfoListener callbacks.
 */
package com.lorritec.launcher.mode.list;

import com.lorritec.launcher.mode.info.WidgetInfo;

/**
 * 小部件的List
 */
public class BindingCache extends ItemModel<WidgetInfo, FolderInfoListener<WidgetInfo>> {

    public BindingCache() {
        super(4);
    }


}
