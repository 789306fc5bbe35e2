/*
 * Starts an update check through the mode manager's update helper, then finishes at once, so the
 * activity never shows any screen of its own.
 */
package com.lorritec.launcher.update;

import android.app.Activity;
import android.os.Bundle;

import com.lorritec.launcher.mode.ModeManager;

public class UpdateCheckActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModeManager.getInstance().getUpdateHelper().performCheck();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
