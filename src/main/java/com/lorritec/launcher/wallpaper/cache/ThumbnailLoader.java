package com.lorritec.launcher.wallpaper.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorritec.launcher.wallpaper.crop.CropUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Thumbnails of local picture files: decoded sampled to width x height and kept in the disk cache
 * as JPEG, keyed by the file path.
 */
public class ThumbnailLoader extends ImageWorker {
    private final int width;
    private final int height;

    public ThumbnailLoader(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap processBitmap(String path) {
        File file = imageCache == null ? null : imageCache.getFile(path);
        if (file != null && file.exists()) {
            return decodeSampledBitmap(file.getPath(), 0, 0);
        }
        Bitmap bitmap = decodeSampledBitmap(path, width, height);
        if (bitmap != null && file != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                file.delete();
            } finally {
                CropUtils.closeQuietly(out);
            }
        }
        return bitmap;
    }
}
