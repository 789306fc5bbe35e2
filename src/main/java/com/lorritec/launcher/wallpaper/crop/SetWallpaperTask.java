/*
 * Crops, scales and rotates an image on a background thread and installs it as the system
 * wallpaper. onPreExecute shows a loading dialog; doInBackground goes through saveInBackground to
 * saveWallpaper, which takes the region from decodeRegion, transforms it to targetWidth,
 * compresses it and hands it to WallpaperManager, then may copy the source file into the app
 * directory. onPostExecute dismisses the dialog and runs onDone whatever the result;
 * saveInBackground and finishSave are protected, so a subclass can replace either step.
 */
package com.lorritec.launcher.wallpaper.crop;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorritec.launcher.dialog.LoadingDialog;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.WallpaperSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class SetWallpaperTask extends AsyncTask<Void, Void, Boolean> {

    @SuppressWarnings("unused")
    private static final String TAG = SetWallpaperTask.class.getSimpleName();
    private Context context;
    private Uri sourceUri;
    /**
     * Crop region in the coordinates of the image as displayed, after rotation; decodeRegion maps
     * it back to the stored image.
     */
    private Rect cropRect;
    private int rotation;
    private int targetWidth;
    private WallpaperManager wallpaperManager;
    private Runnable onDone;
    private LoadingDialog progress;
    /**
     * Selects the compression format of the wallpaper bytes through WallpaperSettings.
     */
    private String extension = "jpg";
    private File sourceFile;
    /**
     * File name of the copy saved under the app directory; null skips the copy.
     */
    private String outputName;

    public SetWallpaperTask(Context context, Uri sourceUri, Rect cropRect, int rotation, int targetWidth, WallpaperManager wallpaperManager, Runnable onDone, File sourceFile,
            String outputName) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.cropRect = cropRect;
        this.rotation = rotation;
        this.targetWidth = targetWidth;
        this.wallpaperManager = wallpaperManager;
        this.onDone = onDone;
        this.sourceFile = sourceFile;
        this.outputName = outputName;
        progress = new LoadingDialog(context);
    }

    @Override
    protected void onPreExecute() {
        DeviceUtils.showDialogSafely(progress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return saveInBackground(params);
    }

    protected Boolean saveInBackground(Void... params) {
        return saveWallpaper();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishSave(result);
    }

    protected void finishSave(Boolean success) {
        DeviceUtils.dismissDialogSafely(progress);
        if (onDone != null) {
            onDone.run();
        }
    }

    private boolean saveWallpaper() {
        System.gc();
        Bitmap bitmap = null, newBitmap = null;
        try {
            // decodeRegion catches its own failures and returns null, so a null bitmap is the
            // failure signal here.
            bitmap = decodeRegion(bitmap, cropRect);
            if (bitmap == null) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The scale fits the region width after rotation to targetWidth on both axes, keeping the
        // aspect ratio. For example, a region 2160 wide and a targetWidth of 1080 give 0.5.
        // Rotation is applied after scaling.
        int rotatedWidth = (rotation % 180 != 0) ? bitmap.getHeight() : bitmap.getWidth();
        float scale = (float) targetWidth / (float) rotatedWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }

        CompressFormat format = WallpaperSettings.toCompressFormat(WallpaperSettings.getFormatName(extension));
        try {
            System.gc();
            // Scaling and rotation happen in one filtered pass; the source bitmap is left for the
            // finally block to recycle.
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(2048);
            // Encoded at quality 90 into memory, and those bytes are what setStream receives.
            if (!newBitmap.compress(format, 90, tmpOut)) {
                return false;
            }

            // With no WallpaperManager the wallpaper is left unchanged, yet the copy below is
            // still made and true is returned.
            if (wallpaperManager != null) {
                try {
                    byte[] outByteArray = tmpOut.toByteArray();
                    wallpaperManager.setStream(new ByteArrayInputStream(outByteArray));
                } catch (Exception ex) {
                    return false;
                }
            }
            // 保存
            if (outputName != null) {
                String wallpaerPath = DeviceUtils.getAppDirectory();
                if (!TextUtils.isEmpty(wallpaerPath)) {
                    String outputPath = wallpaerPath + File.separator + "Sample_Wallpaper" + File.separator + outputName;
                    File outputFile = new File(outputPath);
                    if (outputFile != null && !outputFile.exists()) {
                        DeviceUtils.copyFile(sourceFile, outputFile);
                        // 通知Android扫描图片
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(outputFile));
                        context.sendBroadcast(intent);
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            // This block runs on every return above, so both bitmaps are recycled whether the save
            // succeeded or not.
            if (newBitmap != null) {
                if (!newBitmap.isRecycled()) {
                    try {
                        newBitmap.recycle();
                        newBitmap = null;
                    } catch (Exception e) {}
                }
            }
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    try {
                        bitmap.recycle();
                        bitmap = null;
                    } catch (Exception e) {}
                }
            }
            System.gc();
        }
    }

    /**
     * Returns the decoded crop region, or old (null as passed by saveWallpaper) when opening,
     * decoding or mapping fails, since every Exception and OutOfMemoryError is caught here.
     */
    private Bitmap decodeRegion(Bitmap old, Rect rect) {
        InputStream is = null;
        BitmapRegionDecoder decoder = null;
        try {
            is = context.getContentResolver().openInputStream(sourceUri);
            byte result[] = null;
            // When needsJpegConversion reports true, the whole image is decoded and re-encoded as
            // JPEG at quality 100 in memory, and the region decoder reads those bytes instead of
            // the stream.
            if (WallpaperSettings.needsJpegConversion(sourceFile)) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(CompressFormat.JPEG, 100, stream);
                result = stream.toByteArray();
                bitmap.recycle();
                stream.close();
                System.gc();
                decoder = BitmapRegionDecoder.newInstance(result, 0, result.length, false);
            } else {
                decoder = BitmapRegionDecoder.newInstance(is, false);
            }

            int imgWidth = decoder.getWidth();
            int imgHeight = decoder.getHeight();
            if (rotation != 0) {
                // The rect is in displayed bitmap coordinates.  We need to convert
                // it to original bitmap coordinates by applying the inverse
                // of the display rotation.
                Matrix m = new Matrix();
                // Rotating by -rotation about the origin sends the rect into negative coordinates,
                // and the offset by image width or height brings it back. For example, rotation
                // 90, a 3000x2000 image and a displayed rect (0,0,2000,1000) map to
                // (0,-2000,1000,0); top is negative, so it shifts by 2000 to (0,0,1000,2000).
                m.setRotate(-rotation);
                RectF r = new RectF();
                m.mapRect(r, new RectF(rect));

                // Apply a translation to keep the rectangle inside the image bounds.
                float deltaX = 0;
                float deltaY = 0;
                deltaX = r.left < 0 ? imgWidth : 0;
                deltaY = r.top < 0 ? imgHeight : 0;
                r.offset(deltaX, deltaY);
                // Casting to int truncates any fractional edges.
                rect = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
            }
            try {
                old = decoder.decodeRegion(rect, new BitmapFactory.Options());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Rectangle " + rect + " is outside of the image ("
                        + imgWidth + "," + imgHeight + "," + rotation + ")", e);
            }
        } catch (Exception e) {
            // noop
        } catch (OutOfMemoryError e) {
            // noop
        } finally {
            // The decoder and the stream are released on every path, including failures.
            if (decoder != null) {
                decoder.recycle();
            }
            CropUtils.closeQuietly(is);
        }
        return old;
    }
}
