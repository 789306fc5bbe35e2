/*
 * Decodes a wallpaper image file on a background thread, crops a centered region sized from the
 * target rectangle, rotates it by its EXIF angle and scales it to the target width, then
 * optionally sets it as the system wallpaper and saves a copy of the source file. onPreExecute
 * shows the loading dialog, doInBackground hands off to processImage and applyWallpaper, and
 * onPostExecute hands off to finishApply, which dismisses the dialog. On success finishApply
 * suggests the desired wallpaper dimensions and passes the size of the result to the crop
 * callback. resultRect is the state shared between the background work and finishApply.
 */
package com.lorritec.launcher.wallpaper.task;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorritec.launcher.dialog.LoadingDialog;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.WallpaperSettings;
import com.lorritec.launcher.wallpaper.crop.CropUtils;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Task that crops a wallpaper image file and applies it as the system wallpaper
 */

public class ApplyWallpaperTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private WallpaperManager wallpaperManager;
    /**
     * When true, the saved copy gets the "photo_story" name prefix and is recorded with storyFlag
     * 1.
     */
    private boolean photoStory;

    /** Source file of wallpaper image */
    private File sourceFile;
    /**
     * Chooses the compress format for the bytes sent to the system wallpaper; the constructor
     * leaves it at this default.
     */
    private String extension = "jpg";

    /** Indicates if copy of wallpaper should be saved */
    private boolean saveCopy;

    /** Target rectangle of wallpaper */
    private Rect targetRect;
    /**
     * Size of the final rotated and scaled bitmap, written by applyWallpaper and read by
     * finishApply only when the task reports success.
     */
    private Rect resultRect;

    /**
     * Created in the constructor, shown in onPreExecute and dismissed in finishApply whatever the
     * result.
     */
    private LoadingDialog loadingHelper;

    private CropCallback callback;

    public interface CropCallback {
        void onCropped(Rect cropRect);
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        return processImage(args);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishApply(result);
    }

    /**
     * Constructor for wallpaper creation task
     *
     * @param context          Context that started this task
     * @param sourceFile       Wallpaper image file
     * @param targetRect       Target screen rectangle
     * @param saveCopy         Indicates if copy of wallpaper should be saved
     * @param wallpaperManager If not null, system wallpaper will be set
     * @param photoStory       Indicates if the saved copy gets the photo story prefix
     * @param extension        Not used
     */
    public ApplyWallpaperTask(Context context,
                  File sourceFile,
                  Rect targetRect,
                  boolean saveCopy,
                  WallpaperManager wallpaperManager,
                  boolean photoStory, String extension) {
        this.context = context;
        this.sourceFile = sourceFile;
        this.targetRect = targetRect;
        this.saveCopy = saveCopy;
        this.wallpaperManager = wallpaperManager;
        this.photoStory = photoStory;
        loadingHelper = new LoadingDialog(context);
    }

    /**
     * Set this before the task finishes; without a callback finishApply skips both the dimension
     * suggestion and the report.
     */
    public void setCropCallback(CropCallback cb){
        this.callback = cb;
    }

    @Override
    protected void onPreExecute() {
        DeviceUtils.showDialogSafely(loadingHelper);
    }

    /**
     * Protected so a subclass can replace the background work while doInBackground keeps
     * delegating here.
     */
    protected Boolean processImage(Void... args) {
        return applyWallpaper();
    }

    protected void finishApply(Boolean result) {
        super.onPostExecute(result);
        DeviceUtils.dismissDialogSafely(loadingHelper);
        // The dimension suggestion and the callback run only together, so a task with a wallpaper
        // manager but no callback suggests no dimensions.
        if (result && !isCancelled() && callback != null) {
            if (wallpaperManager != null) {
                wallpaperManager.suggestDesiredDimensions(resultRect.width(),
                        resultRect.height());
            }
            callback.onCropped(resultRect);
        }
    }

    private boolean applyWallpaper() {
        BitmapRegionDecoder decoder = null;
        BufferedInputStream stream = null;
        Bitmap result = null;
        Bitmap bitmap = null;
        try {
            // The stream is shared by the region decoder and the fallback full decode below, and
            // is closed in the finally block.
            stream = new BufferedInputStream(
                    context.getContentResolver().openInputStream(Uri.fromFile(sourceFile)));
            if (WallpaperSettings.needsJpegConversion(sourceFile)) {
                // Re-encode as JPEG so the region decoder can read it
                Bitmap originalBitmap = BitmapFactory.decodeStream(stream);
                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                // Quality 100 keeps as much detail as JPEG allows; the whole image is held in
                // memory twice here, as a bitmap and as its encoded bytes.
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
                byte[] byteArr = byteArrayOS.toByteArray();
                originalBitmap.recycle();
                byteArrayOS.close();
                System.gc();
                decoder = BitmapRegionDecoder.newInstance(byteArr, 0, byteArr.length, false);
            } else {
                decoder = BitmapRegionDecoder.newInstance(stream, false);
            }
            // Read here but applied only after the crop, so the crop rectangle is in the unrotated
            // source coordinates.
            int rotation = CropUtils.getExifRotation(sourceFile);
            // Find crop rect
            int sourceWidth = decoder.getWidth();
            int sourceHeight = decoder.getHeight();
            final RectF wallpaperRect;
            final Point wallpaperSize;

            // Square images count as horizontal; portrait images are sized by CropUtils against
            // half the target width.
            final boolean isHorizontalMode = sourceWidth >= sourceHeight;
            if (isHorizontalMode) {
                wallpaperSize = CropUtils.fitWithin(sourceWidth, sourceHeight,
                    targetRect.width(), targetRect.height());
            } else {
                wallpaperSize = CropUtils.fitWithinHalfWidth(sourceWidth, sourceHeight,
                    targetRect.width(), targetRect.height());
            }
            // Centers the crop, using integer division: a 4000x3000 source with a 3000x3000
            // wallpaperSize gives left 500 and top 0, so the rectangle is 500,0 to 3500,3000.
            int left = (sourceWidth - wallpaperSize.x) / 2;
            int top = (sourceHeight - wallpaperSize.y) / 2;
            wallpaperRect = new RectF(left, top, wallpaperSize.x + left, wallpaperSize.y + top);

            // 相册的图片默认按照ARGB_8888处理
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Rect tmpRect = new Rect();
            tmpRect.set((int) wallpaperRect.left, (int) wallpaperRect.top,
                    (int) wallpaperRect.right, (int) wallpaperRect.bottom);
            // Decode the crop region if it lies within the image, otherwise the rest of the stream
            if (tmpRect.right <= 0 || tmpRect.bottom <= 0 || tmpRect.left >= sourceWidth
                    || tmpRect.top >= sourceHeight) {
                bitmap = BitmapFactory.decodeStream(stream);
            } else {
                bitmap = decoder.decodeRegion(tmpRect, options);
            }

            float bitmapScale = 0f;
            // Portrait crops are scaled to half the target width, with integer halving first:
            // target width 1080 and bitmap width 3000 give 540/3000 = 0.18, and horizontal mode
            // gives 1080/3000 = 0.36.
            if (!isHorizontalMode) {
                bitmapScale = (float)(targetRect.width() / 2) / (float)bitmap.getWidth();
            } else {
                bitmapScale = (float) targetRect.width() / (float)bitmap.getWidth();
            }
            Matrix m = new Matrix();
            // Rotation comes before scaling; with a 90 degree rotation the result's width is the
            // scaled height of the crop, which is why resultRect is taken from the result and not
            // from the crop.
            m.postRotate(rotation);
            m.postScale(bitmapScale, bitmapScale);
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            resultRect = new Rect(0, 0, result.getWidth(), result.getHeight());

            /* Write wallpaper to system wallpaper depending on passed flags. */

            Bitmap.CompressFormat format = WallpaperSettings.toCompressFormat(WallpaperSettings.getFormatName(extension));
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            // A failed encode returns before anything is applied or saved.
            if (!result.compress(format, 100, bos)) {
                 return false;
            }
            //系统壁纸
            if (wallpaperManager != null) {
                try {
                    byte[] byteArr = bos.toByteArray();
                    // Any failure while setting the wallpaper makes the whole task report failure,
                    // so no copy is saved.
                    wallpaperManager.setStream( new ByteArrayInputStream(byteArr));
                } catch (Exception e) {
                    return false;
                }
            }
            if (saveCopy) {
                String path = DeviceUtils.getAppDirectory();
                if (!TextUtils.isEmpty(path)) {
                    // The copy keeps the source name and appends ".jpg", so "a.png" becomes
                    // "Sample_Wallpaper/a.png.jpg" under the app directory, or
                    // "photo_storya.png.jpg" for a photo story.
                    String fileName = File.separator + "Sample_Wallpaper" + File.separator;
                    if(photoStory){
                        fileName = path + fileName + "photo_story" + sourceFile.getName()+".jpg";
                    }else{
                        fileName = path + fileName + sourceFile.getName()+".jpg";
                    }
                    File saveFile = new File(fileName);

                    // An existing file is left as it is and nothing is added to the repository
                    // again, so repeated applies of the same source do not create duplicates.
                    if (saveFile != null && !saveFile.exists()) {
                        // The untouched source file is copied, not the cropped and scaled result.
                        DeviceUtils.copyFile(sourceFile,saveFile);
                        //添加到本人壁纸
                        LocalWallpaperInfo info = new LocalWallpaperInfo();
                        info.fileName = saveFile.getName();
                        info.storyFlag = photoStory ? 1 : 0;
                        info.title = saveFile.getName();
                        info.path = saveFile.getPath();
                        info.type = LocalWallpaperInfo.LocalWallpaperType.PHOTO;
                        WallpaperRepository2.getInstance().addLocalWallpaper(info);
                        //更新数据库
                        Intent intent =
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(saveFile);
                        intent.setData(uri);
                        context.sendBroadcast(intent);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            // Also runs on the early returns above, so the bitmaps are recycled once their bytes
            // have been written or the work has failed.
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (decoder != null) {
                decoder.recycle();
            }
            CropUtils.closeQuietly(stream);
            System.gc();
        }
        // Reached only when every enabled step has finished without an early return.
        return true;
    }
}
