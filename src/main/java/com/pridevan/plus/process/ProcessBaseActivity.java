/*
 * Base activity that registers itself with ProcessMonitor when created and unregisters when
 * destroyed, passing the package name so the monitor can tell when the process has no activities
 * left.
 */
package com.pridevan.plus.process;

import android.os.Bundle;

import com.pridevan.plus.common.ui.BaseActivity;

public abstract class ProcessBaseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is the hash code of the Class object, so every live instance of one activity
        // class adds the same value.
        ProcessMonitor.register(getClass().getSimpleName(),
                getClass().hashCode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessMonitor.unregister(getClass().getSimpleName(),
                getClass().hashCode(), getPackageName());
    }
}
