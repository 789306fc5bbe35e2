package com.lorritec.launcher.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /** PNG bytes of the bitmap, as stored in the favorites icon column; null if it fails. */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
