/*
 * Abstract base activity built on the support library's FragmentActivity. Its onCreate only
 * delegates to the superclass.
 */
package com.lorritec.launcher.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
