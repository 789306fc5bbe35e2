/*
 * Keeps a blurred copy of the device wallpaper in the launcher's wallpaper view, fades it in and
 * out, and slides it as pages scroll. Construction reads the screen size, registers a local switch
 * receiver and checks the app version code; it then either rebuilds the wallpaper on a background
 * executor or registers for system wallpaper-change broadcasts, and the rebuild path registers
 * that receiver when it finishes. Blur work runs in an AsyncTask whose result is applied on the
 * main thread, and a Handler debounces wallpaper changes and delays the default-wallpaper refresh.
 * The blurred flag, the scroll offsets and several preference keys are the state these paths
 * share, and onDestroy must be called to drop the receivers and references.
 */
package com.lorritec.launcher.wallpaper;

import base.lib.common.util.AppSizeUtils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import android.animation.AnimatorListenerAdapter;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.wallpaper.utils.BitmapBlur;

public class WallpaperController {

    /**
     * The helper is looked up through getInstance with the application context on every call
     * rather than held in a field.
     */
    private WallpaperHelper getWallpaperHelper() {
        return WallpaperHelper.getInstance(LauncherApplication.appContext);

    }

    /**
     * Cleared in onDestroy; handler and receiver callbacks check it for null and isFinishing
     * before using it.
     */
    private JwanLauncherActivity launcher;

    /**
     * Cleared in onDestroy; callbacks, animator listeners and the blur task check it for null
     * because they can run after that point.
     */
    private WallpaperView wallpaperView;

    public WallpaperController(
            JwanLauncherActivity launcher,
            WallpaperView wallpaperView ) {

        this.launcher = launcher;

        this.wallpaperView = wallpaperView;

        // Built without a Looper argument, so it binds to the constructing thread's looper and all
        // its messages run there. It must be assigned before initialize, because initialize may
        // register the wallpaper receiver, whose callback posts to this handler.
        handler =
                new Handler() {
                    @Override
                    public void handleMessage( Message msg ) {
                        switch ( msg.what ) {

                            // Message 0 is posted by onWallpaperChanged: it clears the saying
                            // flag, hides the saying view and starts a fresh blur of the new
                            // wallpaper.
                            case 0 :
                                DefaultPrefs.putBoolean( LauncherApplication.appContext, "key_need_show_wallpaper_saying", false );
                                if ( WallpaperController.this.launcher != null && !WallpaperController.this.launcher.isFinishing() )
                                    WallpaperController.this.launcher.setSayingViewVisible( false );
                                loadBlurWallpaper();
                                break;

                            // Message 1 is posted by onResume five seconds after the default
                            // wallpaper has been saved.
                            case 1 :
                                getWallpaperHelper().refreshDefaultWallpaper();
                                break;

                        }
                    }
                };

        initialize();

    }

    private void initialize() {
        // These sizes are the fallback that updateOffsetBounds uses while the view has not been
        // laid out yet.
        screenWidth = launcher.getResources().getDisplayMetrics().widthPixels;
        screenHeight = launcher.getResources().getDisplayMetrics().heightPixels;

        registerSwitcherReceiver();

        checkDefaultWallpaperVersion();

        // Exactly one path runs: with a rebuild pending, the change receiver is registered only in
        // rebuildWallpaper's finally block on the executor thread, which is why registration is
        // guarded by receiverLock.
        if ( WallpaperSettings.needRebuildWallpaper( LauncherApplication.appContext ) ) {
            BackgroundExecutor.getInstance().execute( new Runnable() {
                @Override
                public void run() {
                    rebuildWallpaper();
                }
            } );

        } else {
            registerWallpaperReceiver();
        }

        if ( WallpaperSettings.isBlurEnabled( LauncherApplication.appContext ) ) {

            blurred = true;

            // The blur task writes 1 when it starts and 2 when it ends. A stored 1 means an
            // earlier task never reached its closing write, so blur is switched off in preferences
            // and the status is reset to 0.
            int last = DefaultPrefs.getInt( LauncherApplication.appContext, "sp_key_wallpaper_last_set_blur_status", 0 );

            if ( last == 1 ) {
                DefaultPrefs.putBoolean( LauncherApplication.appContext, "sp_key_blur_wallpaper_switcher", false );
                DefaultPrefs.putInt( LauncherApplication.appContext, "sp_key_wallpaper_last_set_blur_status", 0 );
                blurred = false;
            }
        }
    }

    /**
     * Starts a new blur each time the activity resumes with blur on. If the saved
     * default-wallpaper version differs from the installed version code, it saves the default
     * wallpaper and posts message 1 with a 5000 ms delay.
     */
    public void onResume() {
        if ( WallpaperSettings.isBlurEnabled( LauncherApplication.appContext ) ) {
            blurred = true;
            loadBlurWallpaper();
        }

        int defaultVersion = DefaultPrefs.getInt( LauncherApplication.appContext, "sp_key_last_save_default_wallpaper_version", 0 );

        int versionCode = AppSizeUtils.getVersionCode( LauncherApplication.appContext, LauncherApplication.appContext.getPackageName() );

        if ( defaultVersion != versionCode ) {
            getWallpaperHelper().saveDefaultWallpaper();

            handler.sendMessageDelayed( handler.obtainMessage( 1 ), 5000 );
        }
    }

    /**
     * Acts only when the stored version differs from the installed one. For example, a stored 0 on
     * first run against version code 12 enters the branch. A rebuild is forced only if a rebuild
     * or the saying was already pending. The current version is then stored, so later starts skip
     * the branch.
     */
    private void checkDefaultWallpaperVersion() {
        int defaultVersion = DefaultPrefs.getInt( LauncherApplication.appContext, "sp_key_last_set_default_wallpaper_version", 0 );

        int versionCode = AppSizeUtils.getVersionCode( LauncherApplication.appContext, LauncherApplication.appContext.getPackageName() );

        if ( defaultVersion != versionCode ) {
            boolean showSaying = WallpaperSettings.needRebuildWallpaper( LauncherApplication.appContext );
            boolean needShowSaying = DefaultPrefs.getBoolean( LauncherApplication.appContext, "key_need_show_wallpaper_saying", false );

            if ( showSaying || needShowSaying ) {
                WallpaperSettings.setNeedRebuildWallpaper( LauncherApplication.appContext, true );

                DefaultPrefs.putBoolean( LauncherApplication.appContext, "key_need_show_wallpaper_saying", true );
            }

            DefaultPrefs.putInt( LauncherApplication.appContext, "sp_key_last_set_default_wallpaper_version", versionCode );

        }

    }

    /**
     * Persists the switch first, because loadBlurWallpaper and the task read the enabled state
     * from preferences. On true it starts a new blur task; on false it hides the view and releases
     * the helper's blur bitmap.
     */
    public void setBlurEnabled( boolean isSet ) {

        DefaultPrefs.putBoolean( LauncherApplication.appContext, "sp_key_blur_wallpaper_switcher", isSet );

        if ( isSet ) {
            blurred = true;
            loadBlurWallpaper();
        } else {
            hideWallpaper();
        }
    }

    /**
     * Holds the latest task; loadBlurWallpaper cancels it while it is running and then replaces
     * it.
     */
    private BlurWallpaperTask blurTask;

    class BlurWallpaperTask extends
            android.os.AsyncTask< Void, Integer, Bitmap > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Loads the current wallpaper and blurs it. The source bitmap is always recycled in
         * finally, since only the blurred result is returned. Any Exception or Error, such as
         * running out of memory, is logged and leads to a null result, which onPostExecute handles
         * by hiding the wallpaper.
         */
        @Override
        protected Bitmap doInBackground( Void... params ) {
            Bitmap bblurBitmap = null;

            DefaultPrefs.putInt( LauncherApplication.appContext, "sp_key_wallpaper_last_set_blur_status", 1 );

            Bitmap currBitmap = null;

            try {
                currBitmap = getWallpaperHelper().loadCurrentWallpaper();

                // A task cancelled while the wallpaper was loading skips the blur and returns
                // null.
                if ( !isCancelled() && null != currBitmap ) {
                    // The result is drawn enlarged by blurWallpaperScale; onPostExecute and
                    // updateOffsetBounds multiply its size by the same factor.
                    bblurBitmap = BitmapBlur.scaledBlur( LauncherApplication.appContext, currBitmap, blurWallpaperScale );
                }
            } catch ( Exception e ) {
                Log.e( TAG, "WPL error", e );
            } catch ( Error e ) {
                Log.e( TAG, "WPL error", e );
            } finally {
                if ( null != currBitmap && !currBitmap.isRecycled() ) {
                    currBitmap.recycle();
                    currBitmap = null;
                }
            }

            // Neither catch rethrows, so this write runs after failures too; the status stays 1
            // only if this line is never reached.
            DefaultPrefs.putInt( LauncherApplication.appContext, "sp_key_wallpaper_last_set_blur_status", 2 );

            return bblurBitmap;
        }

        @Override
        protected void onPostExecute( Bitmap bitmap ) {
            super.onPostExecute( bitmap );

            try {
                // A missing, recycled or cancelled result, or a destroyed controller, hides the
                // wallpaper instead of applying it.
                if ( bitmap == null || bitmap.isRecycled() || isCancelled() || wallpaperView == null ) {
                    hideWallpaper();
                } else {
                    getWallpaperHelper().setBlurBitmap( bitmap );

                    wallpaperView.setVisibility( View.VISIBLE );

                    wallpaperView.setBlurBitmapScale( blurWallpaperScale );

                    // Alpha starts at 0 so the blur stays unseen until the blurred or clear branch
                    // below decides how to show it.
                    wallpaperView.setBlurPaintAlpha( 0 );

                    // Runs after setBlurBitmap, so the offsets are computed from the new bitmap
                    // and the last scroll fractions.
                    updateOffsetBounds();

                    wallpaperView.setBlurBitmapWithOffset( bitmap, offsetX, offsetY );

                    DisplayMetrics metrics = LauncherApplication.appContext.getResources().getDisplayMetrics();

                    int screenWidth = metrics.widthPixels;

                    // With a 300 px wide result, 300 * 4 = 1200 > 1080 turns parallax on. With 270
                    // px, 270 * 4 = 1080 <= 1080 turns it off, because there is no spare width to
                    // slide.
                    if ( bitmap.getWidth() * blurWallpaperScale <= screenWidth ) {

                        parallaxEnabled = false;

                    } else {

                        parallaxEnabled = true;

                    }

                    final int visibility = wallpaperView.getVisibility();
                    if ( visibility == View.INVISIBLE ) {
                        hideWallpaper();
                        return;
                    }

                    // When blurred, the blur is shown fully and the clear wallpaper bitmap is
                    // recycled. Otherwise the clear bitmap is drawn with blur alpha 0, so
                    // animateBlurIn can fade the blur in later.
                    if ( blurred ) {

                        if ( WallpaperSettings.isBlurEnabled( LauncherApplication.appContext ) ) {
                            wallpaperView.setBlurPaintAlpha( 255 );
                            getWallpaperHelper().onBlurApplied();
                            wallpaperView.recycleWallpaperBitmap();
                        }

                    } else { //clear
                        setStatusbarRedraw( true );
                        getWallpaperHelper().loadClearBitmap();
                        Bitmap clearBitmap = getWallpaperHelper().getClearBitmap();
                        wallpaperView.setWallpaperBitmap( clearBitmap );
                        wallpaperView.setBlurPaintAlpha( 0 );
                    }

                }
            } catch ( Exception e ) {
                Log.e( TAG, "WPL apply error", e );
            } catch ( Error e ) {
                Log.e( TAG, "WPL apply error", e );
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Registered on the activity at most once, tracked by receiverRegistered under receiverLock.
     */
    private BroadcastReceiver wallpaperChangedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive( Context context, Intent intent ) {
                    String action = intent.getAction();
                    if ( Intent.ACTION_WALLPAPER_CHANGED.equals( action ) ) {
                        onWallpaperChanged();
                    }
                }
            };

    /**
     * Listens to local broadcasts only; a missing extra defaults to true and turns blur on.
     */
    private BroadcastReceiver switcherReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive( Context context, Intent intent ) {
                    String action = intent.getAction();
                    if ( "action_wallpaper_switcher".equals( action ) ) {
                        boolean isChecked = intent.getBooleanExtra( "wallpaper_blur_checked", true );
                        setBlurEnabled( isChecked );
                    }
                }
            };

    private void registerWallpaperReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction( Intent.ACTION_WALLPAPER_CHANGED );

        // This method runs on the main thread from initialize or on the executor thread from
        // rebuildWallpaper. onDestroy nulls launcher under the same lock, so registration cannot
        // happen after destroy, and the flag prevents registering twice.
        synchronized ( receiverLock ) {
            if ( launcher != null && !launcher.isFinishing() && !receiverRegistered ) {
                launcher.registerReceiver( wallpaperChangedReceiver, filter );
                receiverRegistered = true;
            }
        }
    }

    private void registerSwitcherReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction( "action_wallpaper_switcher" );

        LocalBroadcastManager.getInstance(LauncherApplication.appContext).registerReceiver(switcherReceiver, filter);
    }

    /**
     * Does nothing while the view is missing or GONE. When the helper has a wallpaper, a pending
     * saying is cleared and its view hidden; an unset flag counts as pending here. Blur is hidden
     * if it is no longer available.
     */
    public void onWallpaperVisible() {
        if( wallpaperView == null || wallpaperView.getVisibility() == View.GONE )
            return;

        if ( getWallpaperHelper().hasWallpaper() ) {
            boolean needShowSaying = DefaultPrefs.getBoolean( LauncherApplication.appContext, "key_need_show_wallpaper_saying", true );
            if ( needShowSaying ) {
                DefaultPrefs.putBoolean( LauncherApplication.appContext, "key_need_show_wallpaper_saying", false );

                if ( launcher != null && !launcher.isFinishing() )
                    launcher.setSayingViewVisible( false );
            }
        }

        boolean blurValid = WallpaperSettings.isBlurAvailable( LauncherApplication.appContext );

        if ( !blurValid ) {
            hideWallpaper();
        }
    }

    /**
     * Pending messages are removed so that no delayed reload or refresh runs after the controller
     * lets go of its references.
     */
    public void onDestroy() {
        try {
            if( wallpaperView != null && wallpaperView.getVisibility() == View.VISIBLE )
                hideWallpaper();

            handler.removeMessages( 1 );
            handler.removeMessages( 0 );

            LocalBroadcastManager.getInstance(LauncherApplication.appContext).unregisterReceiver(switcherReceiver);

                // The lock keeps the rebuild thread from registering the receiver after this point;
                // it is unregistered only if it was registered.
                synchronized ( receiverLock ) {
                    if ( launcher != null && receiverRegistered )
                        launcher.unregisterReceiver( wallpaperChangedReceiver );
                    receiverRegistered = false;
                    launcher = null;
                }

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        launcher = null;
        wallpaperView = null;
    }

    /**
     * Offsets are updated even when parallax is off or the view is hidden, so a later blur result
     * starts at the current scroll position.
     */
    public void onScrolled( float fractionX, float fractionY ) {

        updateOffset( fractionX, fractionY );

        if( parallaxEnabled && wallpaperView != null && wallpaperView.getVisibility() == View.VISIBLE )
            wallpaperView.setOffset( offsetX, offsetY );
    }

    /**
     * Recycles the view's bitmaps before hiding the view, then releases the helper's blurred copy.
     */
    private void hideWallpaper() {
        if( wallpaperView != null ) {
            wallpaperView.recycleBitmaps();
            wallpaperView.setVisibility( View.GONE );
        }

        getWallpaperHelper().releaseBlurBitmap();
    }

    /**
     * Debounces changes: each broadcast drops the pending message 0 and posts it again, so a burst
     * of changes within 200 ms causes one reload.
     */
    public void onWallpaperChanged() {
        handler.removeMessages( 0 );
        handler.sendMessageDelayed( handler.obtainMessage( 0 ), 200 );
    }

    /**
     * Does nothing if already blurred; unblurWallpaper below is its counterpart.
     */
    public void blurWallpaper() {
        if( !blurred )
            animateBlurIn();
    }

    /**
     * Sets blurred before starting, so repeated calls during the fade are ignored. Alpha goes from
     * 0 to 255 over 400 ms, and at the end the clear bitmap is recycled, as in the task's blurred
     * branch.
     */
    private void animateBlurIn() {
        if( wallpaperView != null && wallpaperView.getVisibility() != View.GONE && WallpaperSettings.isBlurEnabled( LauncherApplication.appContext ) ) {
            blurred = true;
            ValueAnimator animator = ValueAnimator.ofInt( 0, 255 );
            animator.setDuration( 400 );
            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate( ValueAnimator animation ) {
                    int alpha = (int)animation.getAnimatedValue();
                    if( wallpaperView != null )
                        wallpaperView.setBlurPaintAlpha( alpha );
                }
            } );

            animator.addListener( new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd( Animator animation ) {
                    try {
                        getWallpaperHelper().onBlurApplied();
                        if( wallpaperView != null )
                            wallpaperView.recycleWallpaperBitmap();
                    } catch ( Exception e ) {
                        Log.e( TAG, "WPL blur-in error", e );
                    }
                }
            } );
            animator.start();
        }
    }

    /**
     * The clear bitmap is set first, so it lies under the blur as the blur alpha fades from 255 to
     * 0 over 400 ms. Unlike blur-in, this does not check whether blur is enabled.
     */
    private void animateBlurOut() {
        if( wallpaperView != null && wallpaperView.getVisibility() != View.GONE ) {
            blurred = false;

            getWallpaperHelper().loadClearBitmap();
            Bitmap clearBitmap = getWallpaperHelper().getClearBitmap();
            wallpaperView.setWallpaperBitmap(clearBitmap);

            ValueAnimator animator = ValueAnimator.ofInt( 255, 0 );
            animator.setDuration( 400 );
            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate( ValueAnimator animation ) {
                    int alpha = (int)animation.getAnimatedValue();
                    if( wallpaperView != null )
                        wallpaperView.setBlurPaintAlpha( alpha );
                }
            } );
            animator.start();
        }
    }

    public void unblurWallpaper() {
        if( blurred )
            animateBlurOut();
    }

    public void setStatusbarRedraw( boolean show ) {
        if( wallpaperView != null )
            wallpaperView.setRedrawForStatusbar( show );
    }

    private void updateOffset( float fractionX, float fractionY ) {
        this.fractionX = fractionX;
        this.fractionY = fractionY;

        updateOffsetBounds();
    }

    /**
     * With a 300x600 blur bitmap scaled to 1200x2400 in a 1080x2340 view, fractionX 0.5 gives
     * offsetX = -(1200-1080)*0.5 = -60, and fractionY 1 gives offsetY = -60. Without a live blur
     * bitmap the old offsets are kept.
     */
    private void updateOffsetBounds() {
        if( wallpaperView != null ) {

            Bitmap bmp = getWallpaperHelper().getBlurBitmap();

            int viewWidth = wallpaperView.getWidth();

            int viewHeight = wallpaperView.getHeight();

            // Width and height are 0 before layout, so the screen size stands in.
            if( viewWidth == 0 )
                viewWidth = screenWidth;

            if( viewHeight == 0 )
                viewHeight = screenHeight;

            if( bmp != null && !bmp.isRecycled() ) {
                // 注意，fractionX，fractionY 都是百分比表示的数
                final int bitmapWidth = bmp.getWidth() * blurWallpaperScale;

                final int bitmapHeight = bmp.getHeight() * blurWallpaperScale;

                // Negative offsets shift the enlarged bitmap left and up by the given share of the
                // width and height that exceed the view.
                offsetX = - (bitmapWidth - viewWidth) * fractionX;
                offsetY = - (bitmapHeight - viewHeight) * fractionY;
            }
        }
    }

    /**
     * When blur is unavailable, the view is only set GONE, without recycling, and the helper drops
     * its blurred bitmap. Otherwise any running task is cancelled with interruption; AsyncTask
     * then calls onCancelled instead of onPostExecute, so an old result is never applied over the
     * new one.
     */
    public void loadBlurWallpaper() {
        boolean blurValid = WallpaperSettings.isBlurAvailable( LauncherApplication.appContext );

        if ( !blurValid ) {
            if( wallpaperView != null )
                wallpaperView.setVisibility( View.GONE );

            // 需要告诉 图片缓存类，去掉模糊的 Bitmap
            getWallpaperHelper().releaseBlurBitmap();

            return;
        }

        if ( blurTask != null && blurTask.getStatus() == AsyncTask.Status.RUNNING ) {
            blurTask.cancel( true );
        }

        blurTask = null;

        blurTask = new BlurWallpaperTask();

        blurTask.execute();
    }

    /**
     * Runs on the background executor when called from initialize. The rebuild flag is cleared
     * before the reload, so a failed reload is not retried on the next start. The finally block
     * registers the change receiver even after a failure.
     */
    public void rebuildWallpaper() {
        try {
            getWallpaperHelper().resetWallpaper();

            WallpaperSettings.setNeedRebuildWallpaper( LauncherApplication.appContext, false );

            // Pauses the executor thread one second between reset and reload; an interruption is
            // caught and logged like any other failure.
            Thread.sleep( 1000 );

            getWallpaperHelper().reloadWallpaper();
        } catch ( Exception e ) {
            Log.e( TAG, "WPL rebuild error", e );
        } finally {
            registerWallpaperReceiver();
        }
    }

    private int screenWidth;

    private int screenHeight;

    private float fractionX;
    private float fractionY;
    private float offsetX;
    private float offsetY;

    /**
     * Stays true until a blur result turns out to be no wider than the screen once enlarged.
     */
    private boolean parallaxEnabled = true;

    private Object receiverLock = new Object();
    private boolean receiverRegistered = false;

    /**
     * True when the blur layer is meant to cover the wallpaper. It is set before fades start and
     * read by onPostExecute to choose between the blurred and clear display.
     */
    private boolean blurred = false;

    private Handler handler;

    public final static String TAG = "WallpaperController";

    /**
     * Factor by which the blurred bitmap is enlarged when drawn, and by which its size is
     * multiplied in offset and parallax math.
     */
    public final static int blurWallpaperScale = 4;
}
