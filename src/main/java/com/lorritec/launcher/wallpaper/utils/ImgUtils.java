/*
 * Wraps a native stack blur from the "img" library, loaded once when the class initialises. blur
 * forwards to it and only logs failures, including those caused by a library that failed to load.
 */
package com.lorritec.launcher.wallpaper.utils;

import android.graphics.Bitmap;

public class ImgUtils {

    static {
        try {
            System.loadLibrary("img");
        } catch (Error e) {
        	e.printStackTrace();
        }
    }

    private static native void stackBlur(Bitmap bitmap,  int blurRadius);
    
    public static void blur(Bitmap bitmap, int radius) {
		try {
			stackBlur(bitmap, radius);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
    }
}
