package com.lorritec.launcher.wallpaper.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorritec.launcher.wallpaper.crop.CropUtils;
import com.lorritec.launcher.wallpaper.preview.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images over HTTP into the disk cache, then decodes them sampled to the asked size (the
 * screen size when none is given).
 */
public class ImageLoader extends ImageWorker {
    private final int width;
    private final int height;

    public ImageLoader(Context context) {
        this(context, context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
    }

    public ImageLoader(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    /** Loads the full image into the preview, which reports to its OnLoadListener. */
    public void loadImage(String url, TouchImageView imageView, boolean fadeIn) {
        if (fadeIn) {
            imageView.setAlpha(0f);
            imageView.animate().alpha(1f).setDuration(200);
        }
        loadImage(url, (ImageView) imageView);
    }

    @Override
    protected Bitmap processBitmap(String url) {
        File file = imageCache == null ? null : imageCache.getFile(url);
        if (file == null || !file.exists() && !download(url, file)) {
            return null;
        }
        return decodeSampledBitmap(file.getPath(), width, height);
    }

    private static boolean download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            return part.renameTo(file);
        } catch (Exception e) {
            return false;
        } finally {
            CropUtils.closeQuietly(in);
            CropUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            part.delete();
        }
    }
}
