package com.lorritec.launcher.util;

import android.content.Context;
import android.content.Intent;

import com.lorritec.launcher.activity.BrowserActivity;

/**
 * Actions of the built-in desktop shortcuts.
 */
public class ShortcutActions {

    /** The "launcher_market" item: the browser on its default market page. */
    public static void launch(Context context) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
