/*
 * Turns a gadget name into a new DigitalClockInfo with an empty title, whose app widget id is the
 * count paired with that name in GADGETS; an empty, null or unknown name gives null.
 */
package com.lorritec.launcher.mode.layout3;

import android.content.Context;
import android.text.TextUtils;

import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.NameCountPair;

/**
 * 插件组件查找表。
 *
 * <p>根据名称查找内置插件，并创建对应的插件信息。</p>
 */
public class GadgetLookup {

    public static final NameCountPair[] GADGETS = {
            new NameCountPair("clock_gadget", 12289)
    };

    public static DigitalClockInfo findGadgetByName(Context context, String namedKey) {
        return (!TextUtils.isEmpty(namedKey)) ? createGadgetInfo(context, indexOfGadget(namedKey)) : null;
    }

    private static DigitalClockInfo createGadgetInfo(Context context, int id) {
        DigitalClockInfo aiw = null;
        if (id >= 0) {
            aiw = new DigitalClockInfo();
            aiw.setTitle("");
            aiw.setAppWidgetId(GADGETS[id].count);
        }
        return aiw;
    }

    /**
     * Returns the table position of the first pair whose name equals the key exactly, or -1, which
     * createGadgetInfo treats as no match.
     */
    private static int indexOfGadget(String keyName) {
        int id = 0;
        for (NameCountPair pair : GADGETS) {
            if (pair.name.equals(keyName)) {
                return id;
            }
            ++id;
        }
        return -1;
    }

}
