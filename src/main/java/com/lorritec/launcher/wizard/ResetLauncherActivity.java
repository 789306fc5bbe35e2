/*
 * Empty activity; all behaviour comes unchanged from Activity.
 */
package com.lorritec.launcher.wizard;

import android.app.Activity;

public class ResetLauncherActivity extends Activity {
}
