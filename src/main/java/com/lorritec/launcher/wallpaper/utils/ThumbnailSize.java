/*
 * Computes the size of a thumbnail cell for a two-column grid from the screen size, falling back
 * to a square dimension resource when either side comes out zero.
 */
package com.lorritec.launcher.wallpaper.utils;

import android.content.Context;
import android.graphics.Point;

import com.lorritec.launcher.R;

public class ThumbnailSize {

	/**
	 * 计算缩略图的显示大小
	 * 
	 * @param context
	 * @return size
	 */
	public static Point computeSize(Context context) {
		Point size = new Point();

		int thumbnailSpacing = context.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		
		int width = context.getResources().getDisplayMetrics().widthPixels;

		// Two columns use three spacings: a width of 1080 with spacing 20 gives (1080 - 60) / 2 =
		// 510.
		int itemWidth = (width - (thumbnailSpacing * 3)) / 2;
		// This equals itemWidth * heightPixels / (2 * width). With 510, a width of 1080 and a
		// height of 1920 it gives 453.
		int itemHeight = (int) (itemWidth * 2.0F / width * context
				.getResources().getDisplayMetrics().heightPixels / 4.0F);

		int themeThumSize = context.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);

		// 计算结果为0时使用默认尺寸
		if (itemWidth == 0 || itemHeight == 0) {
			itemWidth = themeThumSize;
			itemHeight = themeThumSize;
		}

		size.x = itemWidth;
		size.y = itemHeight;
		return size;
	}

}
