/*
 * Empty common base for the app's fragments, built on the support library Fragment.
 */
package com.pridevan.plus.common.ui;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
