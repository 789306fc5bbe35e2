/*
 * Lets the user pick the part of an image to use as wallpaper and then sets it. onCreate reads the
 * source URI and wallpaper info from the intent and starts a LoadTask, which decodes a downsampled
 * bitmap in the background. When loading succeeds, startAutoCrop shows the bitmap, centres it, and
 * has ModeApplier place a centred crop box on the UI thread; that box becomes cropHighlight. The
 * Fixed and Roll buttons rebuild the box with a narrower or full-width target. setWallpaper turns
 * the highlighted box into a source rectangle and hands it to SetWallpaperTask, whose completion
 * callback saves statistics and closes the activity.
 */
package com.lorritec.launcher.wallpaper.crop;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.wallpaper.WallpaperHelper;
import com.lorritec.launcher.wallpaper.WallpaperSettings;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;
import com.pridevan.plus.process.ProcessBaseActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class CropActivity extends ProcessBaseActivity implements View.OnClickListener {
    /**
     * Made on the thread that builds the activity, so posted runnables run on the main looper;
     * ModeApplier and startAutoCrop use it to reach the UI thread from background threads.
     */
    private final Handler handler = new Handler();

    private CropView cropView;
    private View fixedButton;
    private View rollButton;
    private View loadingView;

    /**
     * Supplies the target wallpaper size for both crop box placement and output sizing, and
     * applies the desired dimensions once the wallpaper is set.
     */
    private WallpaperHelper wallpaperSetter;
    private LocalWallpaperInfo wallpaperInfo;
    /**
     * Stays null until startAutoCrop's background thread creates it, so until then the mode
     * buttons only change which button is selected.
     */
    private ModeApplier modeApplier;
    private LoadTask loadTask;

    /** The decoded bitmap. */
    private CropBitmap cropBitmap;
    /** Current Crop mode. */
    private CropMode cropMode = CropMode.Roll;
    /** The rectangle to show the result of the crop. */
    private CropHighlight cropHighlight;
    /** Is currently on loading. */
    private boolean loading = false;
    /** Rotation of the source image. */
    private int rotation;
    /** Source image URI. */
    private Uri sourceUri;
    /** File backing the source image. */
    private File cacheFile;
    /** Sample size to load the image. */
    private int sampleSize;

    /** Is from local walpaper. */
    private boolean fromLocalWallpaper;

    private WallpaperManager wallpaperManager;
    /**
     * A field rather than a local because the completion runnable in setWallpaper reads it after
     * the task finishes, and it is reassigned when halved for Fixed mode.
     */
    private int outputWidth;
    /**
     * Set once a save starts and never cleared in this class, so later taps on set wallpaper do
     * nothing; isSaving exposes it.
     */
    private boolean saving;

    /** Describes the different crop mode available. */
    enum CropMode {
        /**
         * Auto is never kept as the current mode: applying it picks Roll or Fixed and selects that
         * button.
         */
        Auto, Fixed, Roll;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views, and readIntent must fill
        // sourceUri before LoadTask reads it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crop_activity);

        initViews();
        readIntent();

        wallpaperManager = WallpaperManager.getInstance(this);
        wallpaperSetter = new WallpaperHelper(getApplicationContext());

        // Load the image.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    private void initViews() {
        cropView = (CropView) findViewById(R.id.crop_image);
        // Gives the view a back-reference to this activity.
        cropView.activity = this;
        // Bitmaps the view gives up are recycled at once and a GC is requested, to free native
        // memory quickly.
        cropView.setRecycler(new AbsTouchView.Recycler() {
            @Override
            public void recycle(Bitmap b) {
                b.recycle();
                System.gc();
            }
        });

        findViewById(R.id.crop_cancel).setOnClickListener(this);
        findViewById(R.id.crop_restore).setOnClickListener(this);
        findViewById(R.id.crop_set_wallpaper).setOnClickListener(this);
        fixedButton = findViewById(R.id.crop_fixed);
        fixedButton.setOnClickListener(this);
        rollButton = findViewById(R.id.crop_roll);
        rollButton.setOnClickListener(this);
        loadingView = findViewById(R.id.crop_loading);
    }

    private boolean shouldSkipDecode() {
        // Decoding is skipped only when the wallpaper info has no URL and WallpaperSettings
        // reports the cached file as unsupported; LoadTask then returns false.
        return TextUtils.isEmpty(wallpaperInfo.url)
                && WallpaperSettings.isUnsupportedImage(cacheFile);
    }

    private void readIntent() {
        Intent intent = getIntent();
        sourceUri = intent.getData();
        fromLocalWallpaper = intent.getBooleanExtra("extra_from_local_wallpaper",
                false);
        // Its url, id and storyFlag are read later for the skip check, the statistics and the log
        // file name.
        wallpaperInfo = intent.getParcelableExtra("extra_from_detail_activity");
    }

    private int computeSampleSize(Uri sourceUri) throws IOException {
        InputStream is = null;

        // Read the source image bounds.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only width and height are read here, so no pixel memory is allocated for this pass.
        opts.inJustDecodeBounds = true;
        try {
            is = getContentResolver().openInputStream(sourceUri);
            BitmapFactory.decodeStream(is, null, opts);
        } finally {
            CropUtils.closeQuietly(is);
        }

        // Compute the maximum possible image size.
        int size = getMaxTextureSize();
        int s = 1;
        // Doubles the sample size until both sides fit the texture limit, using integer division.
        // Example: a 5000x3000 image with a limit of 4096 gives 5000/1 > 4096, so s becomes 2, and
        // 2500 and 1500 both fit, so 2 is returned.
        while ((opts.outHeight / s) > size || (opts.outWidth / s) > size) {
            s <<= 1;
        }
        return s;
    }

    private int getMaxTextureSize() {
        // Falls back to 2048 when unknown and is capped at 4096.
        int cropMaxTextureSize = queryMaxTextureSize();
        return cropMaxTextureSize == 0 ? 2048 : Math.min(cropMaxTextureSize, 4096);
    }

    private int queryMaxTextureSize() {
        // glGetIntegerv writes its result into an array, so a one-element array carries the value
        // back.
        final int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Shows the bitmap and applies the auto crop mode.
     */
    private void startAutoCrop() {
        // The load can finish after the user has left; showing a bitmap then is pointless.
        if (isFinishing()) {
            return;
        }

        // Reset the crop view.
        ((AbsTouchView) cropView).setImageBitmapResetBase(cropBitmap, true);

        // Runs on a separate thread so it can block on the latch without stalling the UI thread,
        // which must do the centring.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch countdown = new CountDownLatch(1);

                // Center the image on the UI thread if it is not zoomed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A scale of 1 means the user has not zoomed, so centring does not undo a
                        // user zoom.
                        if (cropView.getScale() == 1F) {
                            cropView.center(true, true);
                        }
                        countdown.countDown();
                    }
                });

                try {
                    // Waits until centring is done, so the Auto crop box is built against the
                    // centred view matrix.
                    countdown.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                modeApplier = new ModeApplier();
                modeApplier.apply(CropMode.Auto);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.crop_cancel:
            setResult(RESULT_CANCELED);
            finish();
            break;

        case R.id.crop_restore:
            // Restore reapplies the current mode, which rebuilds the crop box centred at its
            // default size and discards the user's moves.
            if (modeApplier != null) {
                modeApplier.apply(cropMode);
            }
            break;

        case R.id.crop_fixed:
            selectFixedMode();
            if (modeApplier != null) {
                modeApplier.apply(CropMode.Fixed);
            }
            break;

        case R.id.crop_roll:
            selectRollMode();
            if (modeApplier != null) {
                modeApplier.apply(CropMode.Roll);
            }
            break;

        case R.id.crop_set_wallpaper:
            setWallpaper();
            break;

        }
    }

    private void selectFixedMode() {
        cropMode = CropMode.Fixed;
        fixedButton.setSelected(true);
        rollButton.setSelected(false);
    }

    private void selectRollMode() {
        cropMode = CropMode.Roll;
        fixedButton.setSelected(false);
        rollButton.setSelected(true);
    }

    private void setWallpaper() {
        // Needs a crop selection.
        if (cropHighlight != null) {
            // Skip while a save is already running.
            if (!saving) {
                saving = true;

                // The sample size used at decode is passed along with the highlighted box to get
                // the rectangle for SetWallpaperTask.
                Rect rect = cropHighlight.getCropRect(sampleSize);
                Point size = wallpaperSetter
                        .getWallpaperSize(getResources(),getWindowManager());
                outputWidth = size.x;
                final int outputHeight = size.y;

                if (cropMode == CropMode.Fixed) {
                    // Fixed mode wants half the wallpaper width, for example 1440 becomes 720, and
                    // that halved width is also what setDesiredDimensions receives later.
                    outputWidth = outputWidth / 2;
                }

                Runnable postExecute = new Runnable() {
                    @Override
                    public void run() {
                        // Runs after SetWallpaperTask has set the wallpaper; it records the count
                        // and the chosen wallpaper id, then frees the crop view and bitmap before
                        // returning RESULT_OK.
                        WallpaperPrefs.increment(
                                getApplicationContext(),
                                "statistics_1072");
                        WallpaperPrefs
                                .putInt(getApplicationContext(),
                                        "statistics_1073",
                                        wallpaperInfo.id);
                        wallpaperSetter.setDesiredDimensions(wallpaperManager,
                                getWindowManager(), outputWidth, outputHeight);
                        cropView.cropBoxes.clear();
                        cropView.clear();
                        if (cropBitmap != null) {
                            cropBitmap.recycle();
                        }

                        ToastUtils.showToast(
                                CropActivity.this,
                                getResources().getString(
                                        R.string.set_wallpaper_success));

                        System.gc();
                        setResult(RESULT_OK);
                        finish();
                    }
                };

                String logFileName = null;
                // A log name is built only for cached, non-local images. Images with a URL get a
                // ".jpg" suffix, and photo stories also get a "photo_story" prefix.
                if (cacheFile != null && !fromLocalWallpaper) { 
                    if (TextUtils.isEmpty(wallpaperInfo.url)) {
                        logFileName = cacheFile.getName();
                    } else {
                        logFileName = cacheFile.getName() + ".jpg";
                        if (wallpaperInfo.storyFlag == 1 ) {
                            logFileName = "photo_story" + logFileName;
                        }
                    }
                }

                // Set the wallpaper.
                SetWallpaperTask wallpaperTask = new SetWallpaperTask(this,
                        sourceUri, rect, rotation, outputWidth, wallpaperManager,
                        postExecute, cacheFile, logFileName);
                wallpaperTask.execute();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap may already have been recycled by the save callback; cropBitmap.recycle is
        // called here again regardless.
        if (cropBitmap != null) {
            cropBitmap.recycle();
        }

        if (loadTask != null) {
            // Passing true interrupts a decode still running in the background.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false blocks the search request while cropping.
        return false;
    }

    /**
     * Keeps the box it last added so that each apply replaces it instead of stacking boxes on the
     * crop view.
     */
    private class ModeApplier {
        private CropHighlight highlight;

        private void applyNow(CropMode mode) {
            // Nothing can be placed before a bitmap is decoded; a null mode is ignored too.
            if (cropBitmap == null || mode == null) {
                return;
            }

            cropView.removeCropBox(highlight);
            highlight = new CropHighlight(cropView);

            int bitmapWidth = cropBitmap.getWidth();
            int bitmapHeight = cropBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, bitmapWidth, bitmapHeight);

            Point size = wallpaperSetter.getWallpaperSize(getResources(),
                    getWindowManager());
            int wallpaperWidth = size.x;
            int wallpaperHeight = size.y;

            Point cropSize = null;

            switch (mode) {
            case Auto:
                // Auto picks by shape: width at least height (landscape or square) uses Roll and
                // fits the full wallpaper size, while a portrait image uses Fixed and fits half
                // the wallpaper width.
                if (bitmapWidth >= bitmapHeight) {
                    selectRollMode();
                    cropSize = CropUtils.fitWithin(bitmapWidth,
                            bitmapHeight, wallpaperWidth,
                            wallpaperHeight);
                } else {
                    selectFixedMode();
                    cropSize = CropUtils.fitWithinHalfWidth(bitmapWidth,
                            bitmapHeight, wallpaperWidth,
                            wallpaperHeight);
                }
                break;
            case Fixed:
                cropSize = CropUtils.fitWithinHalfWidth(bitmapWidth,
                        bitmapHeight, wallpaperWidth, wallpaperHeight);
                break;
            case Roll:
                cropSize = CropUtils.fitWithin(bitmapWidth,
                        bitmapHeight, wallpaperWidth, wallpaperHeight);
                break;
            }

            // Centres the crop in the bitmap. Example: a 2000x1500 bitmap with a 1600x1500 crop
            // gives x = 200 and y = 0.
            int x = (bitmapWidth - cropSize.x) / 2;
            int y = (bitmapHeight - cropSize.y) / 2;
            RectF cropRect = new RectF(x, y, x + cropSize.x, y + cropSize.y);

            // The unrotated matrix is passed so the box is placed against the image before its
            // EXIF rotation is applied.
            highlight.setup(CropActivity.this,
                    cropView.getUnrotatedMatrix(), imageRect, cropRect, true);
            cropView.addCropBox(highlight);
        }

        public void apply(final CropMode mode) {
            // Posted to the handler because startAutoCrop calls this from a background thread and
            // crop view changes must happen on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyNow(mode);
                    cropView.invalidate();
                    // Only when exactly one box is present does it become cropHighlight and take
                    // focus; until then setWallpaper does nothing.
                    if (cropView.cropBoxes.size() == 1) {
                        cropHighlight = cropView.cropBoxes.get(0);
                        cropHighlight.setFocus(true);
                    }
                }
            });
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            loading = true;
            // The spinner appears only if loading is still running after 500 ms, so quick loads
            // show no flicker.
            loadingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loading && null != loadingView) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }
            }, 500);
        }

        protected Boolean decodeImage(Void... v) {
            if (sourceUri == null) {
                // Null here, like every outcome except a skipped decode, leads to the bitmap check
                // in onImageLoaded.
                return null;
            } else {
                cacheFile = CropUtils.getFileFromUri(
                        getContentResolver(), sourceUri);
            }

            // False is the only value that triggers the unsupported-format toast.
            if (shouldSkipDecode()) {
                return false;
            }

            rotation = CropUtils.getExifRotation(cacheFile);

            InputStream is = null;
            try {
                // The sample size is stored in a field because setWallpaper later passes it to
                // getCropRect.
                sampleSize = computeSampleSize(sourceUri);
                is = getContentResolver().openInputStream(sourceUri);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                cropBitmap = new CropBitmap(BitmapFactory.decodeStream(
                        is, null, opts), rotation);
                return null;
            } catch (Exception e) {
                return null;
            } catch (OutOfMemoryError e) {
                return null;
            } finally {
                CropUtils.closeQuietly(is);
            }
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            return decodeImage(v);
        }

        @Override
        protected void onPostExecute(Boolean unSupport) {
            onImageLoaded(unSupport);
        }

        protected void onImageLoaded(Boolean unSupport) {
            loading = false;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            // A false result, not a null one, means the decode was skipped, so the user sees the
            // unsupported-format message.
            if (unSupport != null && !unSupport) {
                ToastUtils
                        .showToast(CropActivity.this,
                                R.string.image_format_not_support);
                finish();
                return;
            }

            // A missing source URI or a failed decode ends here without a message.
            if (cropBitmap == null) {
                finish();
                return;
            }

            startAutoCrop();
        }
    }

    /**
     * Reports whether a save has started; true from the first set wallpaper tap onward.
     */
    public boolean isSaving() {
        return saving;
    }
}
