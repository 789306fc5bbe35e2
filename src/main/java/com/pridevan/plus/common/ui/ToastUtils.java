/*
 * Funnels the resource-id and text overloads into one method that shows the text through the
 * launcher library's ToastUtils.
 */
package com.pridevan.plus.common.ui;

import android.content.Context;

public final class ToastUtils {

	public static final void showToast(Context context, int stringId) {
		showToast(context, context.getString(stringId));
	}

	public static final void showToast(Context context, CharSequence text) {
		showToast(context, text, 1);
	}

	public static final void showToast(Context context, CharSequence text,
			long duration) {
		com.lorritec.launcher.launcher.ToastUtils.showToast(context, text);
	}
}
