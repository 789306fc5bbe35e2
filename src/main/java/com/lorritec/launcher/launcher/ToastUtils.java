package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.lorritec.launcher.R;

public final class ToastUtils {

	public static final void showToast(Context context, int stringId) {
		showToast(context, context.getString(stringId));
	}

	public static final void showToast(Context context, CharSequence text) {
		showToast(context, text, 1);
	}

	/**
	 * The duration argument is not used; the toast shows for the short time.
	 */
	public static final void showToast(Context context, CharSequence text,
			long duration) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The string formatted with args, each arg shown in the colour and the Typeface style given.
	 */
	public static CharSequence formatHighlighted(Context context, int stringId, int colorId,
			int style, String[] args) {
		String text = context.getString(stringId, (Object[]) args);
		SpannableString result = new SpannableString(text);
		int color = context.getResources().getColor(colorId);
		int from = 0;
		for (String arg : args) {
			int start = text.indexOf(arg, from);
			if (start < 0) {
				continue;
			}
			from = start + arg.length();
			result.setSpan(new ForegroundColorSpan(color), start, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (style != Typeface.NORMAL) {
				result.setSpan(new StyleSpan(style), start, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return result;
	}

	/**
	 * The drawable drawn at the system's app icon size.
	 */
	public static Bitmap createIconBitmap(Drawable drawable, Context context) {
		int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap createIconBitmap(Bitmap icon, Context context) {
		return createIconBitmap(toDrawable(icon), context);
	}

	public static Drawable toDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	public static Bitmap getBatteryIcon(Context context) {
		return createIconBitmap(context.getResources().getDrawable(R.drawable.trinket_battery_icon), context);
	}

	public static Bitmap getCleanIcon(Context context) {
		return createIconBitmap(context.getResources().getDrawable(R.drawable.trinket_clean_icon), context);
	}
}
