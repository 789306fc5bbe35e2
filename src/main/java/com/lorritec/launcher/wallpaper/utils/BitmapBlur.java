/*
 * Produces a blurred, darkened bitmap. scaledBlur draws the source into a smaller ARGB_8888 bitmap
 * with filtering, then blur runs the native stack blur in place and paints a faint black wash over
 * it. scaledBlur swallows every exception, so callers must handle a null result.
 */
package com.lorritec.launcher.wallpaper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapBlur {
	private static final float BLUR_RADIUS = 5f;

	public static Bitmap scaledBlur(Context context, Bitmap bitmap,
			int scaledSize) {
		Bitmap result = null;
		if (null != bitmap && !bitmap.isRecycled()) {
			try {
				long t = System.currentTimeMillis();
				// scaledSize divides each side, so 1080x1920 with 4 gives 270x480. A zero divisor,
				// or a side that rounds down to zero, throws and leaves result null.
				Bitmap scaledBitmap = Bitmap.createBitmap(bitmap.getWidth() / scaledSize,
						bitmap.getHeight() / scaledSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(scaledBitmap);
				Paint paint = new Paint();
				paint.setFlags(Paint.FILTER_BITMAP_FLAG);
				Rect rectSrc = new Rect(0, 0, bitmap.getWidth(),
						bitmap.getHeight());
				Rect rect = new Rect(0, 0, scaledBitmap.getWidth(),
						scaledBitmap.getHeight());
				canvas.drawBitmap(bitmap, rectSrc, rect, paint);
				// blur changes scaledBitmap in place and returns that same bitmap.
				result = blur(context, scaledBitmap);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static Bitmap blur(Context context, Bitmap bitMap) {
		try {
			long time = System.currentTimeMillis();
			long tm = System.currentTimeMillis();
			ImgUtils.blur(bitMap, (int) BLUR_RADIUS);
			Canvas canvas = new Canvas(bitMap);
			// An alpha of 25 out of 255 darkens the blurred pixels by about a tenth.
			canvas.drawARGB(25, 0, 0, 0);
		} catch (Exception e) {
		}
		return bitMap;
	}

}
