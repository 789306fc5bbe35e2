/*
 * Clock item of itemType 4; isDigitalClock tests id 12289, which TypedItemInfo maps to the clock
 * layout.
 */
package com.lorritec.launcher.mode.info;

public class DigitalClockInfo extends TypedItemInfo {

    public DigitalClockInfo() {
        super();
        itemType = 4;
    }

    public DigitalClockInfo(ItemInfo itemInfo) {
        super(itemInfo);
    }

    public final boolean isDigitalClock() {
        return (12289 == appWidgetId);
    }
}
