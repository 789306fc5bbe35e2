/*
 * Static helpers for the crop screen: closing streams without errors, reading the EXIF rotation of
 * an image file, resolving a file or content URI to a File, and sizing a box to an aspect ratio
 * inside a target. The methods are independent and hold no state; getExifRotation and
 * getFileFromUri report failure as 0 or null instead of throwing.
 */
package com.lorritec.launcher.wallpaper.crop;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;

public class CropUtils {

    /**
     * A null argument is ignored and any Throwable from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                // Do nothing.
            }
        }
    }

    /**
     * Returns 90, 180 or 270 only for the matching EXIF orientation; a null file, a missing tag,
     * any other orientation value such as a mirrored one, or any error while reading gives 0.
     */
    public static int getExifRotation(File imageFile) {
        if (imageFile == null) {
            return 0;
        }
        try {
            // Map the EXIF orientation tag to a rotation in degrees.
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Throwable e) {
            // Do nothing.
        }
        return 0;
    }

    /**
     * A file URI is resolved straight from its path and a content URI by reading the first row of
     * a query; any other scheme, a null URI, an empty result, a missing column, an empty value or
     * a SecurityException gives null.
     */
    public static File getFileFromUri(ContentResolver resolver, Uri uri) {
        File file = null;

        if (uri == null) {
            return null;
        }

        if ("file".equals(uri.getScheme())) {
            file = new File(uri.getPath());
            return file;
        }

        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                String[] filePathColumn = {
                        MediaStore.MediaColumns.DATA, "_display_name"
                };
                cursor = resolver.query(uri, filePathColumn, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                int displineIndex = -1;
                // For URIs of the gallery3d provider the display name column is taken as the path;
                // all others use the DATA column.
                if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                    displineIndex = cursor.getColumnIndex("_display_name");
                } else {
                    displineIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                }

                if (displineIndex == -1) {
                    return null;
                }

                String picturePath = cursor.getString(displineIndex);
                if (TextUtils.isEmpty(picturePath)) {
                    return null;
                }
                file = new File(picturePath);
                return file;

            } catch (SecurityException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Shrinks one side of the target so the result has the aspect ratio, keeping the other side.
     * For example, target 1080x1920 and aspect 16x9 give ratios 67.5 and 213.3, so height becomes
     * 1080*9/16 = 607 (integer division truncates) and the result is 1080x607.
     */
    public static Point fitWithin(int targetWidth, int targetHeight, int aspectWidth, int aspectHeight) {
        float widthRatio = (float) targetWidth / (float) aspectWidth;
        float heightRatio = (float) targetHeight / (float) aspectHeight;
        int width = targetWidth;
        int height = targetHeight;
        if (widthRatio > heightRatio) {
            width = targetHeight * aspectWidth / aspectHeight;
        } else if (widthRatio < heightRatio) {
            height = targetWidth * aspectHeight / aspectWidth;
        }
        return new Point(width, height);
    }

    /**
     * Works like fitWithin but against half the aspect width, itself truncated (1081 counts as
     * 540). For example, target 1080x1920 with aspect 2160x1920 gives equal ratios of 1, so the
     * target comes back unchanged.
     */
    public static Point fitWithinHalfWidth(int targetWidth, int targetHeight, int aspectWidth, int aspectHeight) {
        int halfAspectWidth = aspectWidth / 2;
        float widthRatio = (float) targetWidth / (float) halfAspectWidth;
        float heightRatio = (float) targetHeight / (float) aspectHeight;
        int width = targetWidth;
        int height = targetHeight;
        if (widthRatio > heightRatio) {
            width = halfAspectWidth * targetHeight / aspectHeight;
        } else if (widthRatio < heightRatio) {
            height = targetWidth * aspectHeight / halfAspectWidth;
        }
        return new Point(width, height);
    }
}
