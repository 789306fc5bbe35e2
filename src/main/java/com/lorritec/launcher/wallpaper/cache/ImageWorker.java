package com.lorritec.launcher.wallpaper.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.lorritec.launcher.wallpaper.preview.TouchImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the main thread, through an ImageCache. A view's earlier load is
 * cancelled when it is given a new one. Subclasses say how a key turns into a bitmap.
 */
public abstract class ImageWorker {
    private static final Map<ImageView, WorkerTask> TASKS = new WeakHashMap<ImageView, WorkerTask>();

    protected final Context context;
    protected ImageCache imageCache;
    private Bitmap loadingBitmap;
    private boolean exitTasksEarly;
    private boolean pauseWork;
    private final Object pauseLock = new Object();

    protected ImageWorker(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Makes the bitmap for a key, on a worker thread; null when it can't be had. */
    protected abstract Bitmap processBitmap(String data);

    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
        imageCache = new ImageCache(params);
    }

    public ImageCache getDiskCache() {
        return imageCache;
    }

    public void loadImage(String data, ImageView imageView) {
        if (data == null) {
            return;
        }
        Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(data);
        if (bitmap != null) {
            cancelWork(imageView);
            deliver(imageView, bitmap);
            return;
        }
        WorkerTask running = TASKS.get(imageView);
        if (running != null && data.equals(running.data)) {
            return;
        }
        cancelWork(imageView);
        if (!(imageView instanceof TouchImageView)) {
            imageView.setImageBitmap(loadingBitmap);
        }
        WorkerTask task = new WorkerTask(data, imageView);
        TASKS.put(imageView, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Cancels the view's pending load; true when there was one. */
    public static boolean cancelWork(ImageView imageView) {
        WorkerTask task = TASKS.remove(imageView);
        if (task != null) {
            task.cancel(false);
        }
        return task != null;
    }

    /** While set, loads wait before they start (a fling is running). */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /** While set, loads end without delivering. */
    public void setExitTasksEarly(boolean exit) {
        exitTasksEarly = exit;
        setPauseWork(false);
    }

    public void pause() {
        setExitTasksEarly(true);
    }

    public void resume() {
        setExitTasksEarly(false);
    }

    /** Disk entries are written whole when they are fetched, so nothing is left to write. */
    public void flushCache() {
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.clearMemory();
        }
    }

    /** Stops the pending loads for good and drops the placeholder. */
    public void release() {
        exitTasksEarly = true;
        setPauseWork(false);
        loadingBitmap = null;
    }

    private void deliver(ImageView imageView, Bitmap bitmap) {
        if (imageView instanceof TouchImageView) {
            ((TouchImageView) imageView).showBitmap(bitmap);
        } else if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** Decodes a file sampled down to about width x height (0 keeps the full size). */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class WorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String data;
        private final ImageView imageView;

        WorkerTask(String data, ImageView imageView) {
            this.data = data;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            Bitmap bitmap = null;
            if (!isCancelled() && !exitTasksEarly) {
                bitmap = processBitmap(data);
            }
            if (bitmap != null && imageCache != null) {
                imageCache.addBitmapToMemCache(data, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (exitTasksEarly || TASKS.get(imageView) != this) {
                return;
            }
            TASKS.remove(imageView);
            deliver(imageView, bitmap);
        }
    }
}
