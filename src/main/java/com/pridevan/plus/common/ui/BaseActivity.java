/*
 * Base activity that acts only when a subclass returns true from isTranslucentStatusBar. It then
 * makes the status bar translucent on KitKat and later, and tints the status and navigation bars
 * through StatusBarTinter. By default the hook returns false, so onCreate does nothing beyond the
 * superclass.
 */
package com.pridevan.plus.common.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.pridevan.plus.widget.StatusBarTinter;
import com.qq.xgdemo.R;

public abstract class BaseActivity extends FragmentActivity implements
		StatusBarHost {

	protected boolean isTranslucentStatusBar() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTranslucentStatusBar()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The translucent-status flag exists only from API 19, hence the check; the tint
				// steps below run on any version.
				setTranslucentStatus(true);
			}
			StatusBarTinter statsBar = new StatusBarTinter(this);
			statsBar.setStatusBarTintEnabled(true);
			statsBar.setNavigationBarTintEnabled(true);
			// Each colour is set only when the tinter reports that its tint is enabled.
			if (statsBar.isStatusBarTintEnabled()) {
				statsBar.setStatusBarTintColor(getResources().getColor(
						R.color.abc_search_url_text_normal));
			}
			if (statsBar.isNavigationBarTintEnabled()) {
				statsBar.setNavigationBarTintColor(getResources().getColor(
						com.tencent.mtademo.R.id.btn_catch_unhandled_exception));
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean status) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// Setting ORs the flag into the window attributes and clearing ANDs with its complement,
		// leaving other flags untouched.
		if (status) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

}
