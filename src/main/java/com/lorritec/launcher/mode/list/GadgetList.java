/*
 * Holds DigitalClockInfo items with the shared add, remove and notify behaviour.
 */
package com.lorritec.launcher.mode.list;

import com.lorritec.launcher.mode.info.DigitalClockInfo;

public class GadgetList extends ItemModel<DigitalClockInfo, FolderInfoListener<DigitalClockInfo>> {

    public GadgetList() {
        super(4);
    }

}
