/*
 * Static helpers that check whether a view's or context's activity is still running, and that
 * format byte counts with at most two decimals.
 */
package com.pridevan.fw.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.text.NumberFormat;

public class UiUtils {
	public static NumberFormat sizeFormat = NumberFormat.getInstance();
	static {
		sizeFormat.setMaximumFractionDigits(2);
	}

	public static boolean isActivityAlive(Context context) {
		// Any context that is not an Activity, such as an application context, counts as not
		// alive.
		return context != null 
				&& context instanceof Activity
				&& !((Activity)context).isFinishing();
	}

	public static boolean isViewAlive(View v) {
		return isActivityAlive(v == null ? null : v.getContext());
	}
	
	public static CharSequence formatFileSize(long bytes, CharSequence defaultStr){
		CharSequence str = defaultStr;
		if (bytes > 0){
			if (bytes < 1024) {
				str = bytes + " B";
			}
			else if (bytes < 1048576){
				// For example 1536 bytes gives 1.5 and so "1.5 KB"; the decimal separator follows
				// the default locale.
				str = sizeFormat.format(bytes / 1024f) + " KB";
			}
			else if (bytes < 1073741824){
				str = sizeFormat.format((float)bytes / 1024 / 1024) + " MB";
			}
			else {
				str = sizeFormat.format((float)bytes / 1024 / 1024 / 1024) + " GB";
			}
		}
		return str;
	}
}
