/*
 * Runs the home screen: it builds the view tree, registers a listener on the shared
 * LauncherOperator and binds the apps, folders, widgets and gadgets that listener reports into the
 * Workspace and Hotseat. Work that arrives while the activity is paused is queued in
 * pendingBindTasks and replayed in onResume, so every bind touches live views. A bitmask in
 * lockFlags gates input, clicks, gestures, menu, home and back while loads, edit mode or the clean
 * animation run. One Handler does two jobs: it advances auto-advancing widgets every 20 seconds
 * and it re-enables clicks after each launch. Click, long-click, key, lifecycle and
 * activity-result callbacks drive launching, folders, edit-mode fades, widget picking and the
 * update, clean and rate dialogs.
 */
package com.lorritec.launcher.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Advanceable;
import android.widget.Toast;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.TransparentActivity;
import android.animation.AnimatorListenerAdapter;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.app.VirtualEntryActivity;
import com.lorritec.launcher.battery.BatteryMainActivity;
import com.lorritec.launcher.graphics.HardwareLayer;
import com.lorritec.launcher.dialog.RateDialog;
import com.lorritec.launcher.dialog.UpdateDialog;
import com.lorritec.launcher.folder.FolderBadgeHelper;
import com.lorritec.launcher.folder.FolderController;
import com.lorritec.launcher.folder.PromoShownRecorder;
import com.lorritec.launcher.guide.GuideActivity;
import com.lorritec.launcher.guide.GuideState;
import com.lorritec.launcher.menu.OptionsMenu;
import com.lorritec.launcher.mode.LauncherOperator;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.DigitalClockInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.TypedItemInfo;
import com.lorritec.launcher.mode.info.UpdateInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.provider.LaunchStatistics;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.tracking.Tracker;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.util.FolderStats;
import com.lorritec.launcher.util.ShortcutActions;
import com.lorritec.launcher.view.RootFrameLayout;
import com.lorritec.launcher.wallpaper.WallpaperActionView;
import com.lorritec.launcher.wallpaper.WallpaperController;
import com.lorritec.launcher.wallpaper.WallpaperView;
import com.lorritec.launcher.wallpaper.ui.WallpaperPickerActivity;
import com.lorritec.launcher.widget.CleanIcon;
import com.lorritec.launcher.widget.CleanView;
import com.lorritec.launcher.widget.LauncherLoadingView;

import base.lib.common.util.AppSizeUtils;
import common.util.system.service.SystemServiceLocator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Default launcher application.
 */
public final class JwanLauncherActivity extends TransparentActivity
        implements View.OnClickListener, View.OnLongClickListener, PagedView.PageSwitchListener {

    /**
     * Each lock is a single bit OR-ed into lockFlags, from LOCK_INPUT = 1 up to LOCK_BACK = 64.
     * Only LOCK_TOUCH has a side effect: adding or removing it also switches touch handling on the
     * workspace and the folder controller.
     */
    private final static int LOCK_INPUT = 1;
    private final static int LOCK_TOUCH = 1 << 1;
    private final static int LOCK_CLICK = 1 << 2;
    private final static int LOCK_GESTURE = 1 << 3;
    private final static int LOCK_MENU = 1 << 4;
    private final static int LOCK_HOME = 1 << 5;
    private final static int LOCK_BACK = 1 << 6;

    /**
     * The two message codes handled by advanceHandler. ADVANCE_MSG runs one round of widget
     * advances and queues the next round. UNLOCK_INTERACTION sets clickAllowed back to true after
     * a launch or a gesture.
     */
    private final static int ADVANCE_MSG = 1;
    private final static int UNLOCK_INTERACTION = 2;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. Shortcut launches
     * use REQUEST_CREATE_FOLDER_SHORTCUT, and its result only fades the workspace back in.
     */
    private final static int REQUEST_PICK_WALLPAPER = 10;
    private final static int REQUEST_CREATE_FOLDER_SHORTCUT = 11;
    private final static int REQUEST_PICK_WIDGET = 12;
    private final static int REQUEST_CREATE_WIDGET = 13;

    /**
     * Container ids compared with ItemInfo.container. Any other value is treated as an item inside
     * a folder, as addItems and addItemsRange do when they skip or toast app items.
     */
    private static final long CONTAINER_DESKTOP = -100L;
    private static final long CONTAINER_HOTSEAT = -101L;

    /**
     * Item type codes switched on by the add methods and by onClick. The add methods throw on any
     * other type.
     */
    private static final int ITEM_TYPE_APPLICATION = 0;
    private static final int ITEM_TYPE_FOLDER = 1;
    private static final int ITEM_TYPE_GADGET = 4;

    /**
     * Entry animation timing. An item at stagger offset n starts n * 85 ms late and fades and
     * scales in over 450 ms, so offset 3 starts at 255 ms and ends at 705 ms.
     */
    private static final int ENTER_ANIMATION_STAGGERING_OFFSET = 85;
    private static final int ENTER_ANIMATION_DURATION = 450;

    /**
     * addItemsRange waits pageScrollDelay before scrolling to the target page and then
     * reorderAnimDelay before playing its animators. isIdleLongEnough allows animation only when
     * more than idleThresholdSeconds have passed since the last drag.
     */
    static private int pageScrollDelay = 500;
    static private int reorderAnimDelay = 500;
    private static int idleThresholdSeconds = 5;
    /**
     * Static, so it outlives a recreated activity. It stays null until the first background read
     * in loadConfigState completes, and then holds the last locale, mcc and mnc seen.
     */
    private static PreferencesState cachedPreferences = null;
    /**
     * onStart refreshes this timestamp at most once per hour, or whenever the clock has moved
     * backwards.
     */
    private static long lastStatTime = 0L;

    private AppWidgetManager appWidgetManager;
    private LauncherAppWidgetHost widgetHost;
    /**
     * Wall-clock time of the last scheduleAdvance call. updateAdvanceTimer uses it to work out how
     * much of the 20 s interval was left when advancing stopped.
     */
    private long lastAdvanceScheduleTime;
    /**
     * Set to true only as the last step of onCreate. onStart, onResume, onPause and onStop return
     * at once while it is false, and onDestroy skips its teardown, as happens when onCreate hands
     * off to the guide and finishes.
     */
    private boolean initialized;
    /**
     * Set when the default-launcher chooser is requested. onResume broadcasts FORCE_HIDE, reports
     * whether this launcher is now the default and clears the flag. onStop reports a separate
     * event while it is still set.
     */
    private boolean pendingDefaultPrompt;
    private WallpaperController wallpaperController;
    private WallpaperActionView wallpaperActionView;
    private Context appContext;
    private FolderController folderController;
    public LauncherOperator launcherOperator;
    private RateDialog rateDialog;
    /**
     * homePageIndex captured by enterEditMode. exitEditMode snaps back to it when the home index
     * changed during editing.
     */
    private int pageBeforeEdit;
    /**
     * When non-null, onBackPressed hands every back press to it, and onWorkspaceGesture will not
     * toggle edit mode.
     */
    private BackHandler backInterceptor;
    private Workspace workspace;
    private View pageIndicatorLayout;
    private Hotseat hotseat;
    private LayoutInflater layoutInflater;
    private DragController dragController;
    private DelDropTargetBar deleteDropBar;
    public OptionsMenu optionsMenu;
    /**
     * Updated through setHomePageIndex. onNewIntent compares it with the workspace default page to
     * decide whether to scroll home.
     */
    private int homePageIndex;
    /**
     * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS and unregistered in onDestroy. It
     * closes the window's option panels.
     */
    private final BroadcastReceiver closeDialogsReceiver = new CloseSystemDialogsReceiver();
    /**
     * Starts true so that deferUntilResume would queue anything arriving before onCreate sets it
     * to false. onPause sets it again, and onResume clears it before replaying the queue.
     */
    private boolean paused = true;
    private DragLayer dragLayer = null;
    private RootFrameLayout rootLayout = null;
    /**
     * Scratch item whose position fields resetTempItem sets to -1 at the start of every long click
     * that gets past the early checks.
     */
    private ItemInfo tempItemInfo = new ItemInfo();
    /**
     * resumeTasks holds one-shot work added through addResumeTask. pendingBindTasks holds bind
     * calls deferred while paused. onResume runs the bind tasks first, then the resume tasks, and
     * then clears both lists.
     */
    private ArrayList<Runnable> resumeTasks = new ArrayList<Runnable>();
    private ArrayList<Runnable> pendingBindTasks = new ArrayList<Runnable>();
    private boolean wallpaperPickerOpen = false;
    public boolean destroyed = false;
    private boolean windowFocused = false;
    private LauncherLoadingView loadingView = null;
    /**
     * True from onCreate until the listener's onLoadFinished removes the loading view. It also
     * stops addConfiguredWidget from adding views and onResume from prompting while the load runs.
     */
    private boolean loading = true;
    /**
     * Last page reported to onPageSwitched. It is used to detect a move to or away from page 0.
     */
    private int currentPageIndex = 0;
    /**
     * Maps each widget host view to its provider info, for widgets whose auto-advance view
     * implements Advanceable. The HashMap iteration order decides which widget gets which stagger
     * slot.
     */
    private HashMap<View, AppWidgetProviderInfo> advancingWidgets = new HashMap<View, AppWidgetProviderInfo>();
    private boolean advanceScheduled = false;
    /**
     * Stagger between widgets in one advance round: the i-th widget advances i * 250 ms after the
     * message, so three widgets advance at 0, 250 and 500 ms.
     */
    private final int advanceStepMs = 250;
    /**
     * -1 means no saved remainder, so the next start waits the full interval. Otherwise it holds
     * the milliseconds left when advancing was last stopped.
     */
    private long remainingAdvanceMs = -1;
    /** Total time between advances for each widget */
    private final int advanceIntervalMs = 20 * 1000;
    /**
     * screenOn and windowAttached are two of the three conditions updateAdvanceTimer checks.
     * receiverRegistered makes sure onDetachedFromWindow unregisters screenReceiver only once.
     */
    private boolean screenOn = true;
    private boolean windowAttached = false;
    private boolean receiverRegistered = false;
    private FolderBadgeHelper folderHelper = null;
    /**
     * Latest update offer from the operator. It is cleared after the user downloads or cancels,
     * unless a forced update is pending, so showPendingUpdate offers it again on the next resume.
     */
    private UpdateInfo updateInfo = null;
    private CleanView cleanView = null;
    private CleanIcon cleanIcon = null;
    /**
     * releaseItems recycles every entry here during onDestroy.
     */
    private ArrayList<ItemInfo> itemsToRelease = new ArrayList<ItemInfo>();
    private UpdateDialog updateDialog = null;
    private UpdateDialog cleanDialog = null;
    private ShortCutChooserPageView shortcutChooser = null;
    /**
     * Set when a reload is requested while the workspace is busy. onResume then runs
     * reloadWorkspace, which clears the flag.
     */
    private boolean pendingReset = false;
    /**
     * Bitmask of the LOCK_* bits. It is changed only through addLock, removeLock and clearLocks.
     */
    private int lockFlags = 0;
    private boolean started = false;
    private boolean editing = false;
    /**
     * Records whether enterEditMode itself added FLAG_FULLSCREEN and the top padding, so
     * exitEditMode undoes only what it applied.
     */
    private boolean editFullscreenApplied = false;
    /**
     * False as soon as any hide is requested. onNewIntent uses it to fade the workspace back in on
     * a home press.
     */
    private boolean homeVisible = true;
    /**
     * hideMode from the last animateWorkspaceAlphaTo call. A value of 1 also makes the workspace,
     * hotseat and page indicator INVISIBLE once their alpha ends below 0.1.
     */
    private int visibilityTarget = 0;
    /**
     * Created in onCreate and shared by every fade. Its update listener applies one alpha to the
     * workspace, hotseat and page indicator together.
     */
    private ValueAnimator alphaAnimator = null;
    /**
     * Debounce flag for launches and gestures. It is cleared when one starts and set back by an
     * UNLOCK_INTERACTION message 1000 ms later (500 ms after a workspace gesture), so a double tap
     * starts only one activity.
     */
    boolean clickAllowed = true;

    /**
     * Runs on the first layout after onCreate. The top of the drag layer's visible rectangle is
     * taken as the status bar height; a drag layer drawn below a 72 px bar gives rect.top = 72.
     * The listener then removes itself so it measures only once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (dragLayer != null) {
                Rect rect = new Rect();
                dragLayer.getGlobalVisibleRect(rect);
                ModeManager.getInstance().getAppState().getDeviceProfile().setStatusBarHeight(rect.top);
                dragLayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * Callbacks from LauncherOperator. onCreate registers this listener before calling
     * startLoading so no load callback is missed, and onDestroy removes it.
     */
    private LauncherOperator.LauncherListener operatorListener = new LauncherOperator.LauncherListener() {

        @Override
        public boolean isLoading() {
            return loading;
        }

        @Override
        public void onScreensLoaded(final List<Long> ids) {
            JwanLauncherActivity.this.onScreensLoaded(ids);
        }

        @Override
        public void onAppsLoaded(final List<? extends ItemInfo> items) {
            try {
                // Binding exceptions are dropped so one bad batch cannot crash startup. An unknown
                // item type throws from addItemsRange, which abandons the rest of that list.
                // animate is false here, so loaded items appear without entry animation.
                addItemsRange(items, 0, items.size(), false);
            } catch (final Exception ignore) {
            }
        }

        @Override
        public void onFoldersLoaded(final List<FolderInfo> folders) {
            try {
                addItemsRange(folders, 0, folders.size(), false);
            } catch (final Exception ignore) {
            }
        }

        @Override
        public void onWidgetsLoaded(final List<WidgetInfo> widgets) {
            try {
                addWidgetsBatch(widgets);
            } catch (final Exception ignore) {
            }
        }

        @Override
        public void onGadgetsLoaded(final List<DigitalClockInfo> items) {
            try {
                addItemsRange(items, 0, items.size(), false);
            } catch (final Exception ignore) {
            }
        }

        /**
         * 数据加载完成
         */
        @Override
        public void onLoadFinished(final boolean isPrimary) {
            // Runs only for the first finished load. Later calls find loading false and do
            // nothing, so the loading view is removed exactly once.
            if (loading) {
                // Pages are refreshed before the loading view is stopped and taken out of its
                // parent, so the workspace is complete when it becomes visible.
                workspace.refreshPages();
                loadingView.stopAnimations();
                ((ViewGroup) loadingView.getParent()).removeView(loadingView);
                loading = false;

                if (folderController != null) {
                    folderController.attachPager();
                } else {
                    StatsReporter.reportEvent(JwanLauncherActivity.this, 803);
                }

                // The setup wizard is shown 2 s later, and only when the main entry is visible and
                // this launcher is not yet the default home app.
                if (VirtualEntryActivity.mainVisible
                        && WizardUtilsHolder.shouldShowWizard(getApplicationContext())) {
                    advanceHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            WizardUtilsHolder.showWizard(getApplicationContext());
                        }
                    }, 2000L);
                }

                // The wallpaper is told it is visible only after loading ends.
                if (wallpaperController != null) {
                    wallpaperController.onWallpaperVisible();
                }
            }
        }

        @Override
        public void onItemsUpdated(final List<? extends ItemInfo> updated) {
            // The raw casts require the operator to pass ArrayList instances; any other List type
            // fails with ClassCastException here.
            updateItems((ArrayList) updated);
        }

        @Override
        public void onItemsRemoved(final List<? extends ItemInfo> removed) {
            removeItems((ArrayList) removed);
        }

        @Override
        public void onItemsAdded(final List<Long> ids, final List<? extends ItemInfo> items) {
            addItems((ArrayList) items, ids);
        }

        @Override
        public void onReloadRequested(final int page) {
            // Reloads at once unless the workspace is busy. Otherwise the request is remembered
            // and onResume performs it.
            if (!workspace.isBusy()) {
                reloadWorkspace();
            } else {
                pendingReset = true;
            }
        }

        @Override
        public void onPageItemsAdded(final int operation, final List<ItemInfo> items, final long screenId) {
            // Locks are cleared first. bindPageItems then sets the input, touch, click and gesture
            // locks again through resetLocks, unless the call is deferred because the activity is
            // paused.
            clearLocks();
            bindPageItems(items, screenId);
        }

        @Override
        public void onUpdateAvailable(final UpdateInfo version, final boolean isPrimary) {
            // The offer is always stored. It is shown at once only for the primary source while
            // resumed; otherwise the next onResume shows it through showPendingUpdate.
            updateInfo = version;
            if (isPrimary && !paused) {
                showPendingUpdate();
            }
        }

        @Override
        public void onCleanSuggested(final long size) {
            // Any update or clean dialog on screen is dismissed before the new clean dialog is
            // built, so at most one of them is showing.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            if (cleanDialog != null && cleanDialog.isShowing()) {
                cleanDialog.dismiss();
            }
            cleanDialog = createCleanDialog(size);
        }

        @Override
        public void onInstallStateChanged(final boolean isInstall) {
            folderHelper.onInstallStateChanged(isInstall);
        }
    };

    /**
     * Registered while the window is attached. It reacts to screen-off, user-present and the
     * wallpaper-sync action.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // With the screen off, auto-advance stops, any touch in progress is cancelled and
                // overview mode is left without animation.
                screenOn = false;
                dragLayer.cancelTouch();
                updateAdvanceTimer();
                if (workspace.isInOverviewMode()) {
                    workspace.exitOverviewMode(false);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOn = true;
                updateAdvanceTimer();
                // Rate prompt after unlock: only while resumed and when key_show_rate is not
                // already 3. It also needs either a negative elapsed time (clock set back) or at
                // least 10800000 ms, which is three hours, since the stored install time. With no
                // stored time the default 0 makes elapsed huge, so the prompt qualifies.
                if (!paused && DefaultPrefs.getInt(context, "key_show_rate", 0) != 3) {
                    long installTime = DefaultPrefs.getLong(context, "key_rate_install_time", 0L);
                    long elapsed = System.currentTimeMillis() - installTime;
                    if ((elapsed < 0L || elapsed >= 10800000L)
                            && (updateDialog == null || !updateDialog.isShowing())
                            && (cleanDialog == null || !cleanDialog.isShowing())) {
                        // The pref is set to 3 before the package check, so the prompt is
                        // attempted once even when the dialog is not shown.
                        DefaultPrefs.putInt(context, "key_show_rate", 3);
                        // The rate dialog opens only when the package named here is installed.
                        if (AppSizeUtils.isInstalled(context, "com.android.vending")) {
                            showRateDialog();
                        }
                    }
                }
            } else if ("com.lorritec.launcher.action.SYNC_WALLPAPER_SHARE".equals(action)) {
                // The wallpaper-sync broadcast flushes the wallpaper statistics counters.
                reportWallpaperStats();
            }
        }
    };

    /**
     * Created on the main thread by the field initializer, so advance rounds and click unlocks
     * both run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler advanceHandler = new Handler() {

        @Override
        @SuppressLint("NewApi")
        public void handleMessage(final Message m) {
            switch (m.what) {
                case ADVANCE_MSG: {
                    // i orders the widgets for the stagger. Widgets whose view is not Advanceable
                    // still take a slot, so the slots stay evenly spaced.
                    int i = 0;
                    for (final Iterator<View> it = advancingWidgets.keySet().iterator(); it.hasNext();) {
                        final View hostView = it.next();
                        // The auto-advance view is looked up again on every round, because a
                        // widget can replace its view tree between rounds.
                        final View v = hostView.findViewById(advancingWidgets.get(hostView).autoAdvanceViewId);
                        final int delay = i * advanceStepMs;
                        if (v instanceof Advanceable) {
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ((Advanceable) v).advance();
                                }
                            }, delay);
                        }
                        i++;
                    }
                    // The next round is always queued for advanceIntervalMs after this one,
                    // whatever the number of widgets.
                    scheduleAdvance(advanceIntervalMs);
                    break;
                }
                // Ends the debounce started by a launch or a workspace gesture.
                case UNLOCK_INTERACTION:
                    clickAllowed = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds and shows the clean suggestion with the size shown in MB. OK dismisses it and starts
     * the default-launcher request. The close button and a first back press cancel it. The dialog
     * is returned so the caller can dismiss it later.
     */
    private UpdateDialog createCleanDialog(long size) {
        final UpdateDialog dialog = new UpdateDialog(this);
        dialog.setMessage(getString(R.string.clean_dialog_message, size + "MB"));
        dialog.setTitle(R.string.clean_dialog_title);
        dialog.setImageResource(R.drawable.clean_dialog_banner);
        dialog.setRightButton(R.string.clean_dialog_ok, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Errors from dismiss are ignored so the wizard step still runs.
                try {
                    dialog.dismiss();
                } catch (Exception ignore) {
                }
                showDefaultLauncherWizard();
            }
        });
        dialog.setCloseListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                // Only the first back press, with repeat count 0, cancels the dialog. Returning
                // false lets the dialog handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    di.cancel();
                }
                return false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface di) {
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface di) {
            }
        });
        DeviceUtils.showDialogSafely(dialog);
        return dialog;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Needs a non-null updateInfo. An empty title is replaced in updateInfo itself with the
     * default string. Download and cancel both drop updateInfo unless a forced update is pending.
     * Dismissing the dialog frees its banner bitmap.
     */
    protected UpdateDialog createUpdateDialog() {
        final UpdateDialog dialog = new UpdateDialog(this);
        dialog.setMessage(updateInfo.description);
        if (TextUtils.isEmpty(updateInfo.title)) {
            updateInfo.title = getResources().getString(R.string.update_dialog_title);
        }
        dialog.setTitle(updateInfo.title);
        if (!TextUtils.isEmpty(updateInfo.imageUrl)) {
            dialog.setImagePath(updateInfo.imageUrl);
        }
        dialog.setRightButton(R.string.update_dialog_download, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                } catch (Exception ignore) {
                }
                // The download starts only with external storage mounted. Otherwise the dialog
                // just closes and updateInfo is kept, so the offer returns on the next resume.
                if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    launcherOperator.downloadUpdate();
                    if (!updateInfo.isForceUpdatePending()) {
                        updateInfo = null;
                    }
                }
            }
        });
        dialog.setCloseListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    di.cancel();
                }
                return false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface di) {
                // Cancelling, by back press or the close button, tells the operator the user
                // declined.
                launcherOperator.cancelUpdate();
                if (!updateInfo.isForceUpdatePending()) {
                    updateInfo = null;
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface di) {
                dialog.releaseBitmap();
            }
        });
        DeviceUtils.showDialogSafely(dialog);
        return dialog;
    }

    /**
     * Locks input and gestures before the reload. They stay locked until clearLocks runs, as
     * happens in onPageItemsAdded and in the activity's onLoadFinished.
     */
    private void reloadWorkspace() {
        addLock(LOCK_INPUT);
        addLock(LOCK_GESTURE);
        launcherOperator.reload(true);
        pendingReset = false;
    }

    public boolean isInputLocked() {
        // Each query tests one bit of lockFlags; isLoadingLocked reuses the input bit.
        return (lockFlags & LOCK_INPUT) != 0;
    }

    public boolean isClickLocked() {
        return (lockFlags & LOCK_CLICK) != 0;
    }

    public boolean isGestureLocked() {
        return (lockFlags & LOCK_GESTURE) != 0;
    }

    public boolean isMenuLocked() {
        return (lockFlags & LOCK_MENU) != 0;
    }

    public boolean isHomeLocked() {
        return (lockFlags & LOCK_HOME) != 0;
    }

    public boolean isBackLocked() {
        return (lockFlags & LOCK_BACK) != 0;
    }

    public void addLock(final int lock) {
        // Does nothing when a requested bit is already set. Callers pass one flag at a time: a
        // mask with several bits is added only if none of them is set, and the touch side effect
        // applies only when the argument is exactly LOCK_TOUCH.
        if ((lockFlags & lock) == 0) {
            if (lock == LOCK_TOUCH) {
                if (workspace != null) {
                    workspace.setDisableTouch(true);
                }
                if (folderController != null) {
                    folderController.setTouchEnabled(false);
                }
            }
            lockFlags |= lock;
        }
    }

    public void removeLock(final int lock) {
        // Mirror of addLock: it clears the bit, and only for LOCK_TOUCH also turns touch back on
        // for the workspace and the folder.
        if ((lockFlags & lock) != 0) {
            lockFlags = lockFlags & ~lock;
            if (lock == LOCK_TOUCH) {
                if (workspace != null) {
                    workspace.setDisableTouch(false);
                }
                if (folderController != null) {
                    folderController.setTouchEnabled(true);
                }
            }
        }
    }

    public void clearLocks() {
        // Drops every lock at once and re-enables touch even if touch was never locked.
        lockFlags = 0;
        if (workspace != null) {
            workspace.setDisableTouch(false);
        }
        if (folderController != null) {
            folderController.setTouchEnabled(true);
        }
    }

    public boolean isLoadingLocked() {
        return isInputLocked();
    }

    private void bindPageItems(final List<ItemInfo> items, final long screenId) {
        // While paused, the call queues itself with the same arguments and replays in onResume.
        // When resumed it closes any clean view and locks interaction. With a folder open, items
        // are bound without animation and the folder layouts refresh. Otherwise the workspace
        // scrolls to the target screen and binds with animation 750 ms later, after the scroll.
        if (!deferUntilResume(new Runnable() {

            @Override
            public void run() {
                bindPageItems(items, screenId);
            }
        })) {
            dismissCleanView();
            resetLocks();
            if (isFolderOpen()) {
                workspace.bindPageItems(items, false);
                if (folderController != null) {
                    folderController.refreshLayouts();
                }
            } else {
                int pageIndex = workspace.getPageIndexForScreenId(screenId);
                // getPageIndexForScreenId returns a negative value for an unknown screen, and then
                // no scroll happens.
                if (pageIndex >= 0) {
                    workspace.scrollToPage(pageIndex);
                }
                workspace.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The delayed bind checks workspace again because onDestroy sets it to
                        // null.
                        if (workspace != null) {
                            workspace.bindPageItems(items, true);
                        }
                    }
                }, 750L);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver must be registered here and unregistered on detach so the screen-state
        // flags track only while a window exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.lorritec.launcher.action.SYNC_WALLPAPER_SHARE");
        registerReceiver(screenReceiver, filter);
        receiverRegistered = true;
        windowAttached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        windowAttached = false;
        if (receiverRegistered) {
            unregisterReceiver(screenReceiver);
            receiverRegistered = false;
        }
        // With windowAttached now false, updateAdvanceTimer stops auto-advance and saves the
        // remaining time.
        updateAdvanceTimer();
    }

    public FolderController getFolderController() {
        return folderController;
    }

    public void setWindowVisibility(int visibility) {
        // Any visibility other than VISIBLE counts as detached, so auto-advance stops while the
        // window is hidden.
        windowAttached = visibility == View.VISIBLE;
        updateAdvanceTimer();
    }

    @Override
    public void onWindowFocusChanged(boolean winHasFocus) {
        super.onWindowFocusChanged(winHasFocus);
        // windowFocused tells onNewIntent whether a home press came while the launcher was already
        // in front.
        windowFocused = winHasFocus;
    }

    private void setHotseatActive(final boolean active) {
        // Called with true from onStart and false from onStop. Every workspace child is cast to
        // AppCellLayout, so each page must be one. The folder layouts are prepared or cleared to
        // match.
        hotseat.setActive(active);
        int childCount = workspace.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((AppCellLayout) workspace.getPageAt(i)).setActive(active);
        }
        if (active) {
            folderController.notifyLayoutsPrepare();
        } else {
            folderController.notifyLayoutsClear();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        destroyed = false;

        // When the guide is needed, the guide starts and this activity finishes with initialized
        // still false. The lifecycle methods then return early, and onDestroy only reports its
        // event.
        if (GuideState.isGuideNeeded(this)) {
            startActivity(new Intent(this, GuideActivity.class));
            StatsReporter.reportEvent(appContext, 1149);
            finish();
            return;
        }

        // Folder preferences are read before any folder view can be created by the load below.
        FolderController.initPreferences(this);

        loading = true;
        ModeManager modeManager = ModeManager.getInstance();
        modeManager.setLauncher(this);

        DeviceProfile profile = modeManager.getAppState().getDeviceProfile();

        layoutInflater = getLayoutInflater();

        dragController = new DragController(this);
        // paused is cleared before loading starts, so binds from startLoading apply at once
        // instead of being queued.
        paused = false;
        pendingBindTasks.clear();

        launcherOperator = modeManager.getLauncherOperator();
        // The listener is added before startLoading so the first callbacks reach this activity.
        launcherOperator.addListener(operatorListener);

        launcherOperator.startLoading();

        // The first call starts a background read and comes back here on the UI thread once the
        // cache is filled.
        loadConfigState();

        setContentView(R.layout.launcher);

        WallpaperView wallpaperView = (WallpaperView) findViewById(R.id.wallpaper);
        wallpaperController = new WallpaperController(this, wallpaperView);

        wallpaperActionView = (WallpaperActionView) findViewById(R.id.wallpaper_action_layout);
        wallpaperActionView.setLauncherActivity(this);

        // Views are bound after setContentView inflates the layout, and the device profile is set
        // up once they exist.
        bindViews();
        profile.setup(this);

        dragLayer.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(closeDialogsReceiver, filter);

        onReady();

        appWidgetManager = AppWidgetManager.getInstance(this);

        widgetHost = new LauncherAppWidgetHost(this, 1024);
        // startListening lets the hosted widgets receive updates until onDestroy calls
        // stopListening.
        widgetHost.startListening();

        preloadContext();

        loadingView.startAnimations();

        folderHelper = new FolderBadgeHelper(this);

        // One animator serves every fade; the fade methods reset its start and end values before
        // each run. On start it makes the three views visible and gives them hardware layers. On
        // end it hides them only if they faded below 0.1 and the last hideMode was 1, then drops
        // the layers.
        alphaAnimator = AnimatorHelper.ofFloat(workspace, new float[] { 0.0f, 1.0f });
        alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float alpha = (Float) animation.getAnimatedValue();
                if (workspace != null)
                    workspace.setAlpha(alpha);
                hotseat.setAlpha(alpha);
                pageIndicatorLayout.setAlpha(alpha);
            }
        });

        alphaAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                if (workspace != null) {
                    workspace.setVisibility(View.VISIBLE);
                    pageIndicatorLayout.setVisibility(View.VISIBLE);
                    hotseat.setVisibility(View.VISIBLE);
                    HardwareLayer.setHardwareLayer(workspace, true);
                    HardwareLayer.setHardwareLayer(pageIndicatorLayout, true);
                    HardwareLayer.setHardwareLayer(hotseat, true);
                }
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                if (workspace != null) {
                    if (workspace.getAlpha() < 0.1f && visibilityTarget == 1) {
                        workspace.setVisibility(View.INVISIBLE);
                        pageIndicatorLayout.setVisibility(View.INVISIBLE);
                        hotseat.setVisibility(View.INVISIBLE);
                    }
                    HardwareLayer.setHardwareLayer(workspace, false);
                    HardwareLayer.setHardwareLayer(pageIndicatorLayout, false);
                    HardwareLayer.setHardwareLayer(hotseat, false);
                }
            }
        });

        // Ask for the legacy menu key where the platform supports the flag
        try {
            // Reading the constant by reflection avoids a compile-time reference. When the field
            // is missing the exception is swallowed and no flag is added.
            getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
        } catch (Exception e) {
        }

        optionsMenu = new OptionsMenu(this);
        // Menu choices go to pickWidget and openWallpaperPicker, and both return through
        // onActivityResult.
        optionsMenu.setCallback(new OptionsMenu.Callback() {

            @Override
            public void onAddWidget() {
                pickWidget();
            }

            @Override
            public void onPickWallpaper() {
                openWallpaperPicker();
            }
        });

        initialized = true;
    }

    /**
     * Creates the host view for the widget id, tags it with its info and places it at the stored
     * cell and span. On API 18 and later it also registers the widget for auto-advance. With
     * animate, the view starts at alpha and scale 0 and grows in after delayMs.
     */
    public void addWidgetView(final WidgetInfo info, final boolean animate, final long delayMs) {
        final Workspace w = workspace;

        int appWidgetId = info.appWidgetId;
        // getAppWidgetInfo can return null for an id with no provider. registerAdvancing then
        // skips the widget.
        AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);

        info.hostView = widgetHost.createView(this, appWidgetId, appWidget);
        info.hostView.setTag(info);
        info.bind(this);
        w.addInScreen(info.hostView, info.container, info.screen, info.cellX, info.cellY, info.spanX, info.spanY, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            registerAdvancing(info.hostView, appWidget);
        }
        w.requestLayout();

        if (animate) {
            info.hostView.setAlpha(0f);
            info.hostView.setScaleX(0f);
            info.hostView.setScaleY(0f);
            createAppearAnimator(info.hostView, delayMs).start();
        }
    }

    @SuppressLint("NewApi")
    void registerAdvancing(final View hostView, final AppWidgetProviderInfo appWidget) {
        // Only providers that declare an auto-advance view id (not -1) and whose view implements
        // Advanceable are tracked. fyiWillBeAdvancedByHostKThx tells the view the host will
        // advance it. The timer update lets the first registered widget start the cycle.
        if (appWidget != null && appWidget.autoAdvanceViewId != -1) {
            final View v = hostView.findViewById(appWidget.autoAdvanceViewId);
            if (v instanceof Advanceable) {
                advancingWidgets.put(hostView, appWidget);
                ((Advanceable) v).fyiWillBeAdvancedByHostKThx();
                updateAdvanceTimer();
            }
        }
    }

    public void removeWidgetView(final WidgetInfo info) {
        // The widget leaves the advance map first, so the timer stops when the last one goes. Then
        // the host view is recycled and the reference dropped.
        unregisterAdvancing(info.hostView);
        if (info.hostView instanceof LauncherAppWidgetHostView) {
            ((LauncherAppWidgetHostView) info.hostView).recycle();
        }
        info.hostView = null;
    }

    private void reportWallpaperStats() {
        // The wallpaper size is copied to the default prefs only when both values are positive.
        final int width = WallpaperPrefs.getInt(appContext, "wallpaper.width", 0);
        final int height = WallpaperPrefs.getInt(appContext, "wallpaper.height", 0);
        if (width > 0 && height > 0) {
            DefaultPrefs.putInt(appContext, "wallpaper.width", width);
            DefaultPrefs.putInt(appContext, "wallpaper.height", height);
        }

        // Each counter is reported and cleared only when it is non-zero.
        reportStatCounter("statistics_1069", 1069);
        reportStatCounter("statistics_1070", 1070);
        reportStatCounter("statistics_1071", 1071);
        reportStatCounter("statistics_1072", 1072);
        reportStatCounter("statistics_1074", 1074);
        reportStatCounter("statistics_1068", 1068);
        reportStatCounter("statistics_1075", 1075);
        reportStatCounter("statistics_1082", 1082);
        reportStatCounter("statistics_1083", 1083);
        reportStatCounter("statistics_1084", 1084);
        reportStatCounter("statistics_1123", 1123);
        reportStatCounter("statistics_1124", 1124);
        reportStatCounter("statistics_1125", 1125);
        reportStatCounter("statistics_1126", 1126);
        reportStatCounter("statistics_1127", 1127);
        reportStatCounter("statistics_1128", 1128);
        reportStatCounter("statistics_1129", 1129);

        final int gobackCount = WallpaperPrefs.getInt(appContext, "statistics_1073", 0);

        // This flag is reported as a single event and then reset, so it is sent once per time it
        // is set.
        if (WallpaperPrefs.getBoolean(appContext, "statistics_1130", false)) {
            StatsReporter.onEventCount(appContext, 1130, 1);
            WallpaperPrefs.putBoolean(appContext, "statistics_1130", false);
        }

        // Unlike the other counters, this one is reported even when its count is 0, and it is
        // always removed afterwards.
        StatsReporter.onEventCount(appContext, 1073, gobackCount);
        WallpaperPrefs.remove(appContext, "statistics_1073");
    }

    private void reportStatCounter(final String key, final int event) {
        // The reported value is the wallpaper-side count plus the count stored under the event id
        // in the stat_pref preferences. For example, 2 plus a stored 5 reports 7. Only the
        // wallpaper-side key is removed; stat_pref is left unchanged.
        final int count = WallpaperPrefs.getInt(appContext, key, 0);
        if (count > 0) {
            int recorded = LauncherApplication.appContext.getSharedPreferences("stat_pref", 0).getInt(String.valueOf(event), 0);
            StatsReporter.onEventCount(appContext, event, count + recorded);
            WallpaperPrefs.remove(appContext, key);
        }
    }

    private void updateAdvanceTimer() {
        // Only on API 18 and later. Advancing should run while the window is attached, the screen
        // is on and at least one widget is tracked, and the method acts only when that state
        // changes. A start waits the saved remainder, or the full 20 s when none is saved. A stop
        // saves what is left: stopped 15 s after scheduling gives 20000 - 15000 = 5000 ms, and
        // after more than 20 s the max clamps it to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final boolean shouldAdvance = windowAttached && screenOn && !advancingWidgets.isEmpty();
            if (shouldAdvance != advanceScheduled) {
                advanceScheduled = shouldAdvance;
                if (shouldAdvance) {
                    scheduleAdvance(remainingAdvanceMs == -1 ? advanceIntervalMs : remainingAdvanceMs);
                } else {
                    if (!advancingWidgets.isEmpty()) {
                        remainingAdvanceMs = Math.max(0,
                                advanceIntervalMs - (System.currentTimeMillis() - lastAdvanceScheduleTime));
                    }
                    advanceHandler.removeMessages(ADVANCE_MSG);
                    advanceHandler.removeMessages(0);
                }
            }
        }
    }

    private void scheduleAdvance(final long time) {
        // Any earlier advance message is removed, so only one round is ever pending. The schedule
        // time is saved for the remainder calculation.
        advanceHandler.removeMessages(ADVANCE_MSG);
        final Message m = advanceHandler.obtainMessage(ADVANCE_MSG);
        advanceHandler.sendMessageDelayed(m, time);
        lastAdvanceScheduleTime = System.currentTimeMillis();
    }

    void unregisterAdvancing(View view) {
        // The timer is re-evaluated only when the view was actually tracked.
        if (advancingWidgets.containsKey(view)) {
            advancingWidgets.remove(view);
            updateAdvanceTimer();
        }
    }

    public LauncherAppWidgetHost getWidgetHost() {
        return widgetHost;
    }

    public void closeFolder(boolean animate) {
        // Both folder calls do nothing once onDestroy has released the folder controller.
        if (folderController != null) {
            folderController.animateClose(animate);
        }
    }

    public void openFolder(FolderIcon folderIcon) {
        if (folderController != null) {
            folderController.openFolder(folderIcon);
        }
    }

    boolean isFolderOpen() {
        return (folderController != null) && folderController.isOpenState();
    }

    @Override
    public void onBackPressed() {
        // A back lock blocks everything, and an interceptor takes the press next. Otherwise
        // overview mode is left, and on the same press an open folder either refreshes its visible
        // tab strip or closes. Without a folder, edit mode is left; failing that, the workspace
        // handles the press.
        if (!isBackLocked()) {
            if (backInterceptor != null) {
                backInterceptor.onBackPressed();
            } else {
                if (workspace.isInOverviewMode()) {
                    workspace.exitOverviewMode(true);
                }
                if (isFolderOpen()) {
                    if (folderController != null && folderController.isTabStripVisible()) {
                        folderController.refreshTabStrip();
                    } else {
                        closeFolder(true);
                    }
                } else if (editing) {
                    exitEditMode();
                } else {
                    workspace.cancelPendingActions();
                    workspace.onBackPressed();
                }
            }
        }
    }

    public void removeItems(final ArrayList<ItemInfo> items) {
        // Deferred while paused. The drag controller is told first so a drag in progress drops
        // removed items before the folder and workspace views go.
        if (!deferUntilResume(new Runnable() {

            @Override
            public void run() {
                removeItems(items);
            }
        })) {
            dragController.onItemsRemoved(items, this);
            if (folderController != null) {
                folderController.onAppsRemoved(items);
            }
            workspace.removeItems(items);
            workspace.refreshPages();
        }
    }

    public void addItems(final ArrayList<ItemInfo> items, final List<Long> screenIds) {
        // Deferred while paused. New screens are added first, and desktop items get their screen
        // if it is missing. App items inside a folder only trigger an installed-in-folder toast on
        // that folder's icon. The rest are bound with animation when the user has been idle.
        if (!deferUntilResume(new Runnable() {

            @Override
            public void run() {
                addItems(items, screenIds);
            }
        })) {
            addScreens(screenIds);
            for (int i = 0; i < items.size(); i++) {
                ItemInfo item = items.get(i);
                if (item.container == CONTAINER_DESKTOP && !workspace.getScreens().contains(item.screen)) {
                    workspace.insertScreen(item.screen);
                }
                // Apps outside the desktop and hotseat live in a folder. The folder's icon is
                // found through its container: the hotseat layout or its workspace screen, then
                // the view at its cell.
                if (item.container != CONTAINER_DESKTOP && item.container != CONTAINER_HOTSEAT
                        && item.itemType == ITEM_TYPE_APPLICATION) {
                    AppInfo info = (AppInfo) item;
                    FolderInfo folderInfo = launcherOperator.findFolderOf(info);
                    // The package named here never gets the installed-in-folder toast.
                    if (folderInfo != null && !info.packageName.equals("com.android.stk")) {
                        AppCellLayout layout;
                        if (folderInfo.container == CONTAINER_HOTSEAT) {
                            layout = getHotseat().getLayout();
                        } else {
                            layout = workspace.getScreenWithId(folderInfo.screen);
                        }
                        if (layout != null) {
                            View view = layout.getChildAtCell(folderInfo.cellX, folderInfo.cellY);
                            if (view != null && view instanceof FolderIcon) {
                                FolderIcon icon = (FolderIcon) view;
                                LauncherToast.showInstalledInFolder(workspace, this, info.getIcon(), icon,
                                        LauncherToast.formatHighlighted(this, R.string.installed_in_folder, 1,
                                                new String[] { info.getTitle().toString(), icon.getTitleStr() }));
                            }
                        }
                    }
                }
            }
            // addItemsRange skips apps that are inside folders, so those only get the toast above.
            if (!items.isEmpty()) {
                addItemsRange(items, 0, items.size(), true);
            }
            workspace.refreshScreens();
        }
    }

    public void updateItems(final ArrayList<ItemInfo> items) {
        // Deferred while paused. The workspace updates its item views, and an open folder gets the
        // change too.
        if (!deferUntilResume(new Runnable() {

            @Override
            public void run() {
                updateItems(items);
            }
        })) {
            if (workspace != null) {
                workspace.updateItems(items);
            }
            if (isFolderOpen() && folderController != null) {
                folderController.onFoldersChanged(items);
            }
        }
    }

    /**
     * Queues the runnable while the activity is paused; returns whether it was queued.
     */
    private boolean waitUntilResume(Runnable runnable, boolean deletePreviousRunnables) {
        // The queued runnable calls back into the original method, which runs normally because
        // onResume clears paused before replaying. Removal uses equals, so only the same runnable
        // instance is dropped; the fresh anonymous runnables used here never match one another.
        if (paused) {
            if (deletePreviousRunnables) {
                while (pendingBindTasks.remove(runnable)) {
                }
            }
            pendingBindTasks.add(runnable);
            return true;
        }
        return false;
    }

    private boolean deferUntilResume(Runnable runnable) {
        // Never removes earlier entries, so every deferred call replays in arrival order.
        return waitUntilResume(runnable, false);
    }

    private void loadConfigState() {
        // Two phases. With no cache, the file is read in the background and onPostExecute calls
        // this method again on the UI thread. With a cache, the current locale, mcc and mnc are
        // compared; any difference updates the cache, clears the icon cache and rewrites the file
        // on a new thread.
        if (cachedPreferences == null) {
            new AsyncTask<Void, Void, PreferencesState>() {

                @Override
                protected PreferencesState doInBackground(final Void... params) {
                    PreferencesState prefs = new PreferencesState();
                    readPreferences(JwanLauncherActivity.this, prefs);
                    return prefs;
                }

                @Override
                protected void onPostExecute(final PreferencesState result) {
                    cachedPreferences = result;
                    loadConfigState();
                }
            }.execute();
        } else {
            final Configuration config = getResources().getConfiguration();

            final String cachedLocale = cachedPreferences.locale;
            final String locale = config.locale.toString();
            final int cachedMcc = cachedPreferences.mcc;
            final int mcc = config.mcc;
            final int cachedMnc = cachedPreferences.mnc;
            final int mnc = config.mnc;
            // A missing file leaves locale null and mcc and mnc at -1. equals(null) is false, so
            // the first run always counts as a change and clears the icon cache.
            boolean needCacheReloaded = !locale.equals(cachedLocale) || mcc != cachedMcc || mnc != cachedMnc;

            if (needCacheReloaded) {
                cachedPreferences.locale = locale;
                cachedPreferences.mcc = mcc;
                cachedPreferences.mnc = mnc;
                ModeManager.getInstance().getLauncherOperator().clearIconCache();

                final PreferencesState prefs = cachedPreferences;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        writePreferences(JwanLauncherActivity.this, prefs);
                    }
                }).start();
            }
        }
    }

    /** An uninstall started from a folder keeps the folder open until it returns. */
    void onUninstallStarted() {
        if (folderController != null) {
            folderController.setDialogFlag(true);
        }
    }

    public DelDropTargetBar getDeleteDropBar() {
        return deleteDropBar;
    }

    boolean uninstallComponent(final ComponentName componentName, final boolean isSystemApp) {
        // System apps are refused with a toast and false. Otherwise up to three routes are tried:
        // ACTION_DELETE with a package URI whose fragment is the class name, then a plain package
        // URI, then the app's details screen. The method returns true once any of them has been
        // tried.
        if (isSystemApp) {
            Toast.makeText(this, R.string.system_app_cannot_be_uninstalled, Toast.LENGTH_SHORT).show();
            return false;
        }
        final String packageName = componentName.getPackageName();
        final String className = componentName.getClassName();
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, className));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                DeviceUtils.openAppDetailsSettings(appContext, packageName);
            }
        }
        return true;
    }

    public void addResumeTask(final Runnable runnable) {
        // The task runs once, at the next onResume, even if the activity is already resumed when
        // it is added.
        resumeTasks.add(runnable);
    }

    private void bindViews() {
        DragController dragController = this.dragController;
        dragLayer = (DragLayer) findViewById(R.id.drag_layer);
        rootLayout = (RootFrameLayout) findViewById(R.id.launcher);
        // The workspace is found inside the drag layer and later cast to the drag listener,
        // scroller, move target and drop target types, so it must implement all four.
        workspace = (Workspace) dragLayer.findViewById(R.id.workspace);

        shortcutChooser = (ShortCutChooserPageView) findViewById(R.id.shortcut_chooser);

        workspace.setPageSwitchListener(this);

        pageIndicatorLayout = dragLayer.findViewById(R.id.page_indicator_layout);

        // Setup the drag layer
        dragLayer.setup(this, dragController);

        hotseat = (Hotseat) findViewById(R.id.hotseat);
        // The hotseat is set up only if the layout has one. Binding code skips hotseat items when
        // it is missing.
        if (hotseat != null) {
            hotseat.setup(this);
            hotseat.setOnLongClickListener(this);
        }

        deleteDropBar = (DelDropTargetBar) dragLayer.findViewById(R.id.qsb_bar);
        dragController.setDeleteDropBar(deleteDropBar);

        // Setup the workspace
        workspace.setHapticFeedbackEnabled(false);
        workspace.setOnLongClickListener(this);
        // The drag controller is wired to the workspace and drag layer here, before the drop bar
        // attaches, because attachLauncher receives the same controller.
        workspace.setup(dragController);
        dragController.addDragListener((DragController.DragListener) workspace);
        dragController.setDragScroller((LauncherScrollable) workspace);
        dragController.setScrollView(dragLayer);
        dragController.setMoveTarget((View) workspace);
        dragController.addDropTarget((DropTarget) workspace);

        deleteDropBar.attachLauncher(this, dragController);
        // The folder controller is created only after the workspace and drag layer exist.
        folderController = new FolderController(this);
        loadingView = (LauncherLoadingView) findViewById(R.id.progress_view);
    }

    public WallpaperController getWallpaperController() {
        return wallpaperController;
    }

    boolean isHotseatLayout(View layout) {
        // True only for the hotseat's own cell layout.
        return hotseat != null && layout != null && layout instanceof AppCellLayout && layout == hotseat.getLayout();
    }

    public Hotseat getHotseat() {
        return hotseat;
    }

    public View getShortcutChooser() {
        return shortcutChooser;
    }

    protected void onPrepareUi() {
    }

    protected void onReleaseUi() {
    }

    public void onScreensLoaded(List<Long> ids) {
        // An empty list still produces one default screen, so the workspace always has a page.
        addScreens(ids);
        if (ids.size() == 0) {
            workspace.addDefaultScreen();
        }
    }

    public void addScreens(List<Long> ids) {
        // Inserts each id in list order.
        int count = ids.size();
        for (int i = 0; i < count; i++) {
            workspace.insertScreen(ids.get(i).longValue());
        }
    }

    public DragLayer getDragLayer() {
        return dragLayer;
    }

    public ViewGroup getRootLayout() {
        return rootLayout;
    }

    private void addWidgetsBatch(final List<WidgetInfo> widgets) {
        // Widgets from the load are placed without animation and without delay.
        final int count = widgets.size();
        for (int i = 0; i < count; i++) {
            addWidgetView(widgets.get(i), false, 0L);
        }
    }

    public <T extends ItemInfo> void addItemsRange(final List<T> items, int start, final int end, final boolean animate) {
        // Binds items[start, end). Animation happens only if requested and no drag happened in the
        // last 5 s. App and folder views are staggered by their absolute list index, so start = 2
        // gives delays of 170, 255 and 340 ms. target is the screen of the last animated item;
        // gadgets never animate.
        final AnimatorSet a = AnimatorHelper.createAnimatorSet();
        final ArrayList<Animator> animators = new ArrayList<Animator>();
        final boolean animating = animate && isIdleLongEnough();
        final Workspace w = workspace;
        long target = -1L;
        for (; start < end; start++) {
            final ItemInfo item = items.get(start);
            // Hotseat items are dropped when the layout has no hotseat.
            if (item.container == CONTAINER_HOTSEAT && hotseat == null) {
                continue;
            }
            switch (item.itemType) {
                case ITEM_TYPE_APPLICATION: {
                    final AppInfo info = (AppInfo) item;
                    // Apps whose container is a folder are not placed here; the folder manages
                    // them.
                    if (info.container != CONTAINER_HOTSEAT && info.container != CONTAINER_DESKTOP) {
                        break;
                    }
                    // The current page is passed only as the parent for inflation; the view is
                    // then placed by its own container, screen and cell.
                    final View view = createAppView((ViewGroup) workspace.getChildAt(workspace.getCurrentPage()), info);
                    w.addInScreenFromBind(view, item.container, item.screen, item.cellX, item.cellY, 1, 1);
                    if (animating) {
                        view.setAlpha(0f);
                        view.setScaleX(0f);
                        view.setScaleY(0f);
                        animators.add(createStaggeredAnimator(view, start));
                        target = item.screen;
                    }
                    break;
                }
                case ITEM_TYPE_FOLDER: {
                    final FolderIcon icon = FolderIcon.create(R.layout.folder_icon, this,
                            (ViewGroup) w.getChildAt(w.getCurrentPage()), (FolderInfo) item);
                    w.addInScreenFromBind(icon, item.container, item.screen, item.cellX, item.cellY, 1, 1);
                    if (animating) {
                        icon.setAlpha(0f);
                        icon.setScaleX(0f);
                        icon.setScaleY(0f);
                        animators.add(createStaggeredAnimator(icon, start));
                        target = item.screen;
                    }
                    // 加聚合图标
                    if (launcherOperator.getAggregateFolder() == item) {
                        getFolderHelper().setExtraTarget(icon);
                    }
                    break;
                }
                case ITEM_TYPE_GADGET: {
                    final DigitalClockInfo gadgetInfo = (DigitalClockInfo) item;
                    w.addInScreenFromBind(createItemView((ViewGroup) w.getChildAt(w.getCurrentPage()), gadgetInfo),
                            item.container, item.screen, item.cellX, item.cellY, item.spanX, item.spanY);
                    break;
                }
                default:
                    // An unknown type throws, so every item after it in the range is left unbound.
                    throw new RuntimeException("Invalid Item Type");
            }
        }
        if (animating && target > -1L) {
            // Compared with the page being scrolled to. If the target is elsewhere, the animation
            // waits 500 ms, scrolls there and plays 500 ms later; otherwise it plays after 500 ms.
            final long current = workspace.getScreenIdForPage(workspace.getNextPage());
            final int targetPage = workspace.getPageIndexForScreenId(target);
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    a.playTogether(animators);
                    a.start();
                }
            };
            if (target != current) {
                workspace.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (workspace != null) {
                            workspace.scrollToPage(targetPage);
                            workspace.postDelayed(r, reorderAnimDelay);
                        }
                    }
                }, pageScrollDelay);
            } else {
                workspace.postDelayed(r, reorderAnimDelay);
            }
        }
        w.requestLayout();
    }

    public void addItemsAnimated(final ArrayList<ItemInfo> items) {
        // With no workspace it only clears the locks. Otherwise every item is bound, and only
        // items on the current screen or in the hotseat animate. The last animator calls
        // onLoadFinished on end or cancel; with nothing to animate it is called at once.
        if (workspace == null) {
            onLoadFinished();
            return;
        }
        final AnimatorSet a = AnimatorHelper.createAnimatorSet();
        ArrayList<Animator> animators = new ArrayList<Animator>();
        final Workspace w = workspace;
        final long current = workspace.getScreenIdForPage(workspace.getCurrentPage());
        for (int i = 0; i < items.size(); i++) {
            final ItemInfo item = items.get(i);
            if (item.container == CONTAINER_HOTSEAT && hotseat == null) {
                continue;
            }
            switch (item.itemType) {
                case ITEM_TYPE_APPLICATION: {
                    final AppInfo info = (AppInfo) item;
                    if (info.container != CONTAINER_HOTSEAT && info.container != CONTAINER_DESKTOP) {
                        break;
                    }
                    final View view = createAppView((ViewGroup) workspace.getChildAt(workspace.getCurrentPage()), info);
                    w.addInScreenFromBind(view, item.container, item.screen, item.cellX, item.cellY, 1, 1);
                    // Apps on another screen are placed without animation, while hotseat apps
                    // always animate.
                    if (current != info.screen && item.container != CONTAINER_HOTSEAT) {
                        break;
                    }
                    view.setAlpha(0f);
                    view.setScaleX(0f);
                    view.setScaleY(0f);
                    animators.add(createStaggeredAnimator(view, 0));
                    break;
                }
                case ITEM_TYPE_FOLDER: {
                    final FolderIcon icon = FolderIcon.create(R.layout.folder_icon, this,
                            (ViewGroup) w.getChildAt(w.getCurrentPage()), (FolderInfo) item);
                    w.addInScreenFromBind(icon, item.container, item.screen, item.cellX, item.cellY, 1, 1);
                    if (current != item.screen && item.container != CONTAINER_HOTSEAT) {
                        break;
                    }
                    icon.setAlpha(0f);
                    icon.setScaleX(0f);
                    icon.setScaleY(0f);
                    animators.add(createStaggeredAnimator(icon, 0));
                    break;
                }
                case ITEM_TYPE_GADGET: {
                    final DigitalClockInfo gadgetInfo = (DigitalClockInfo) item;
                    w.addInScreenFromBind(createItemView((ViewGroup) w.getChildAt(w.getCurrentPage()), gadgetInfo),
                            item.container, item.screen, item.cellX, item.cellY, item.spanX, item.spanY);
                    break;
                }
                default:
                    throw new RuntimeException("Invalid Item Type");
            }
        }
        w.requestLayout();
        for (int i = 0; i < animators.size(); i++) {
            // Start delays are reset by position among the animated views: with three, they start
            // at 0, 85 and 170 ms, and the last ends at 170 + 450 = 620 ms.
            animators.get(i).setStartDelay(i * ENTER_ANIMATION_STAGGERING_OFFSET);
            if (i == animators.size() - 1) {
                animators.get(i).addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        onLoadFinished();
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                        onLoadFinished();
                    }
                });
            }
        }
        if (animators.isEmpty()) {
            onLoadFinished();
        } else {
            a.playTogether(animators);
            a.start();
        }
    }

    public View addItemView(final ItemInfo item, final long container, final long screenId, final int cellX, final int cellY,
            final boolean animate) {
        View view = null;
        final Workspace w = workspace;
        switch (item.itemType) {
            case ITEM_TYPE_APPLICATION: {
                final AppInfo info = (AppInfo) item;
                if (container != CONTAINER_HOTSEAT && container != CONTAINER_DESKTOP) {
                    break;
                }
                view = createAppView((ViewGroup) workspace.getChildAt(workspace.getCurrentPage()), info);
                w.addInScreenFromBind(view, container, screenId, cellX, cellY, 1, 1);
                if (animate) {
                    view.setAlpha(0f);
                    view.setScaleX(0f);
                    view.setScaleY(0f);
                    createStaggeredAnimator(view, 1).start();
                }
                break;
            }
            case ITEM_TYPE_FOLDER: {
                final FolderIcon icon = FolderIcon.create(R.layout.folder_icon, this,
                        (ViewGroup) w.getChildAt(w.getCurrentPage()), (FolderInfo) item);
                view = icon;
                w.addInScreenFromBind(view, container, screenId, cellX, cellY, 1, 1);
                if (animate) {
                    icon.setAlpha(0f);
                    icon.setScaleX(0f);
                    icon.setScaleY(0f);
                    createStaggeredAnimator(view, 1).start();
                }
                break;
            }
            default:
                throw new RuntimeException("Invalid Item Type");
        }
        return view;
    }

    private void resetLocks() {
        // Edit mode is left before the locks are added, because exitEditMode removes the click and
        // input locks and would undo them otherwise.
        if (editing) {
            exitEditMode();
        }
        addLock(LOCK_INPUT);
        addLock(LOCK_TOUCH);
        addLock(LOCK_CLICK);
        addLock(LOCK_GESTURE);
    }

    public void onLoadFinished() {
        // Clears every lock; addItemsAnimated calls it when its last animation ends or is
        // cancelled.
        clearLocks();
        if (workspace != null) {
            workspace.refreshPages();
        }
    }

    private View createItemView(final ViewGroup parent, final TypedItemInfo item) {
        // Inflates the item's layout without attaching it. An inflation failure becomes null and
        // then a RuntimeException naming the layout id, and a view that is not a LauncherItem also
        // throws. The item becomes the tag and clicks go to this activity.
        View ret = null;
        final int layout = item.getLayoutResource();
        try {
            ret = layoutInflater.inflate(layout, parent, false);
        } catch (Exception ignore) {
        }
        if (ret == null) {
            throw new RuntimeException("can not find view of item.layout =  " + layout);
        }
        if (!(ret instanceof LauncherItem)) {
            throw new RuntimeException("item.layoutName must be IGadGet item.layout=" + layout);
        }
        ret.setTag(item);
        if (ret instanceof TextVisibility) {
            ((TextVisibility) ret).setItemInfo(item);
        }
        ret.setOnClickListener(this);
        return ret;
    }

    private ValueAnimator createStaggeredAnimator(final View view, final int offsetRatio) {
        // The delay is offsetRatio * 85 ms; 4 gives 340 ms.
        return createAppearAnimator(view, (long) (offsetRatio * ENTER_ANIMATION_STAGGERING_OFFSET));
    }

    private ValueAnimator createAppearAnimator(final View view, final long delay) {
        // Animates alpha, scaleX and scaleY to 1 from their current values, so callers set them to
        // 0 first.
        ValueAnimator a = AnimatorHelper.ofPropertyValuesHolder(view, new PropertyValuesHolder[] {
                PropertyValuesHolder.ofFloat("alpha", 1f),
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f)
        });
        a.setDuration(ENTER_ANIMATION_DURATION);
        a.setStartDelay(delay);
        a.setInterpolator(new SmoothPagedView.ScrollInterpolator());
        return a;
    }

    public View createAppView(final ViewGroup parent, final AppInfo info) {
        return createAppViewReusing(parent, info, null);
    }

    public View createAppViewReusing(final ViewGroup parent, final AppInfo info, AbsTitleChessView view) {
        // New items always get a fresh item view and the passed view is ignored. Otherwise a
        // passed ChessView is returned as it is, and anything else is replaced by an inflated
        // application view.
        View ret = view;
        if (info.isNew()) {
            ret = createItemView(parent, info);
        } else if (view == null || !(view instanceof ChessView)) {
            view = inflateChessView(R.layout.application, parent, info);
            ret = view;
        }
        return ret;
    }

    FolderIcon createMergedFolder(final AppCellLayout parent, final AppInfo tag, final AppInfo item, final long container,
            final long screenId, final int cellX, final int cellY) {
        // The operator creates the FolderInfo for the two apps at the cell. The icon is measured
        // right away so it has a size before the next layout pass.
        final FolderIcon folder = FolderIcon.create(R.layout.folder_icon, this, parent,
                launcherOperator.createFolder(tag, item, cellX, cellY, screenId, container));
        workspace.addInScreen(folder, container, screenId, cellX, cellY, 1, 1, false);
        workspace.getParentCellLayout(folder).getShortcutsAndWidgets().measureChild(folder);
        return folder;
    }

    ChessView inflateChessView(int resId, ViewGroup parent, AppInfo appInfo) {
        // Each chess view carries its info and sends clicks to this activity.
        ChessView view = (ChessView) layoutInflater.inflate(resId, parent, false);
        view.setItemInfo(appInfo);
        view.setOnClickListener(this);
        // The update item (4101) is made the main badge target.
        if (appInfo.isActionShortcut() && view instanceof BadgeTarget) {
            folderHelper.setMainTarget(view);
        }
        return view;
    }

    public FolderBadgeHelper getFolderHelper() {
        return folderHelper;
    }

    private boolean isIdleLongEnough() {
        // True when more than idleThresholdSeconds * 1000 = 5000 ms have passed since the last
        // drag; a drag 3 s ago gives false and no animation.
        return System.currentTimeMillis() - dragController.getLastDragTime() > idleThresholdSeconds * 1000;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!initialized) {
            return;
        }

        final Context appContext = getApplicationContext();

        destroyed = false;
        // paused is cleared before the replay so the replayed methods run instead of queueing
        // themselves again.
        paused = false;

        if (pendingBindTasks.size() > 0) {
            // Deferred binds run before the resume tasks, and each list is cleared after its loop.
            for (int i = 0; i < pendingBindTasks.size(); ++i) {
                pendingBindTasks.get(i).run();
            }
            pendingBindTasks.clear();
        }

        if (resumeTasks.size() > 0) {
            for (int j = 0; j < resumeTasks.size(); ++j) {
                resumeTasks.get(j).run();
            }
            resumeTasks.clear();
        }

        workspace.onResume();
        workspace.refreshVisiblePages();
        workspace.setPaused(false);

        // A reload blocked earlier by a busy workspace runs now.
        if (pendingReset) {
            reloadWorkspace();
        }

        showPendingUpdate();

        // The outcome of the default-launcher request is reported on the first resume after it.
        if (pendingDefaultPrompt) {
            sendBroadcast(new Intent("com.lorritec.launcher.action.FORCE_HIDE"));
            pendingDefaultPrompt = false;
            if (WizardUtilsHolder.isDefaultLauncher(appContext)) {
                StatsReporter.reportEvent(this.appContext, 902);
            } else {
                StatsReporter.reportEvent(this.appContext, 904);
            }
        }

        // The default-launcher prompt is considered only after loading and only while exactly one
        // screen exists.
        if (!loading && workspace != null && workspace.getScreenCount() == 1) {
            checkDefaultLauncherPrompt();
        }

        PromoShownRecorder.getInstance(getApplicationContext()).commitIfExpired();
        wallpaperController.onResume();
    }

    private void showPendingUpdate() {
        // The update dialog opens only when an offer exists, no rate or update dialog is showing
        // and external storage is mounted.
        if (updateInfo != null && (rateDialog == null || !rateDialog.isShowing())
                && (updateDialog == null || !updateDialog.isShowing())
                && Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            updateDialog = createUpdateDialog();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // HOME key down and up events are consumed here and never reach the base class; every
        // other key passes through.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HOME:
                        return true;
                    default:
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HOME:
                        return true;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!initialized) {
            return;
        }

        // From here on deferUntilResume queues incoming binds.
        paused = true;

        // Open dialogs are closed on pause. The update offer is kept only when a forced update is
        // pending, so it returns on resume.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            if (!updateInfo.isForceUpdatePending()) {
                updateInfo = null;
            }
        }

        if (cleanDialog != null && cleanDialog.isShowing()) {
            cleanDialog.dismiss();
        }

        // A drag in progress is cancelled so nothing stays held while the activity is not in
        // front.
        dragController.cancelDrag();
        dragController.reset();
        DeviceUtils.dismissDialogSafely(optionsMenu);
        DeviceUtils.dismissDialogSafely(rateDialog);
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!initialized) {
            return;
        }

        StatsReporter.reportEvent(appContext, 10);

        // Reported when the activity starts on the first page.
        if (currentPageIndex == 0) {
            StatsReporter.reportEvent(appContext, 1005);
        }

        long now = System.currentTimeMillis();
        // Refreshes lastStatTime when the clock went backwards or more than 3600000 ms, one hour,
        // has passed; the first start after launch always qualifies because it starts at 0.
        if (now < lastStatTime || now - lastStatTime > 3600000L) {
            lastStatTime = now;
            Context context = appContext;
            String.valueOf(10);
        }

        Tracker.onActivityStart(this);
        // started is set before setHotseatActive, which receives it as the active flag.
        started = true;
        setHotseatActive(started);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!initialized) {
            return;
        }

        // The default-launcher request is still unresolved when the activity stops.
        if (pendingDefaultPrompt) {
            StatsReporter.reportEvent(appContext, 903);
        }

        if (workspace != null) {
            workspace.setPaused(true);
        }
        // The clean cooldown (lastStartTime) is reset when another package is on top.
        resetLaunchTimestamp();
        started = false;
        setHotseatActive(started);

        // A folder close requested by a launch is applied once the activity is no longer visible.
        if (folderController != null) {
            folderController.applyPendingClose();
        }
        PromoShownRecorder.getInstance(getApplicationContext()).mergeIntoStore();
    }

    void closeOptionsPanels() {
        getWindow().closeAllPanels();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Home intents close open panels. alreadyOnHome is true when the window has focus and the
        // intent lacks BROUGHT_TO_FRONT, for example pressing home while the launcher is already
        // in front. Only then can it scroll to the default screen.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            closeOptionsPanels();
            boolean alreadyOnHome = windowFocused
                    && ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            // With no workspace, or with home locked, the method returns here and skips the rest,
            // including the notification actions below.
            if (workspace == null || isHomeLocked()) {
                return;
            }

            workspace.cancelPendingActions();

            // One action per press, in priority order: close the folder, leave edit mode, fade a
            // hidden workspace in, or scroll to the default page.
            if (isFolderOpen()) {
                closeFolder(false);
            } else if (editing) {
                exitEditMode();
            } else if (!homeVisible) {
                animateWorkspaceIn(true);
            } else if (alreadyOnHome && !workspace.isPageMoving() && homePageIndex != workspace.getDefaultPage()) {
                workspace.moveToDefaultScreen(true);
            }

            View v = getWindow().peekDecorView();
            if (v != null && v.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        if (intent != null) {
            String action = intent.getAction();
            // The two notification actions are checked separately and each is reported before the
            // operator is told.
            if ("action_scatter_notify_click".equals(action)) {
                StatsReporter.reportEvent(appContext, 1060);
                ModeManager.getInstance().getLauncherOperator().onScatterNotifyClick();
            }
            if ("action_scatter_notify_del".equals(action)) {
                StatsReporter.reportEvent(appContext, 1061);
                ModeManager.getInstance().getLauncherOperator().onScatterNotifyDelete();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reported before the initialized check, so it is also sent when onCreate finished early
        // for the guide.
        StatsReporter.reportEvent(appContext, 1148);

        if (!initialized) {
            return;
        }

        wallpaperController.onDestroy();
        DeviceUtils.dismissDialogSafely(rateDialog);
        resumeTasks.clear();
        pendingBindTasks.clear();
        // removeCallbacksAndMessages(null) also drops the delayed per-widget advance runnables and
        // the pending wizard runnable, so none runs after teardown.
        advanceHandler.removeMessages(UNLOCK_INTERACTION);
        advanceHandler.removeMessages(ADVANCE_MSG);
        advanceHandler.removeMessages(0);
        advanceHandler.removeCallbacksAndMessages(null);

        workspace.onDestroy();
        TextKeyListener.getInstance().release();

        releaseItems();
        // Widget host cleanup errors of type NullPointerException are ignored so teardown
        // continues.
        try {
            widgetHost.stopListening();
            widgetHost.clearViews();
        } catch (NullPointerException ex) {
        }

        widgetHost = null;
        appWidgetManager = null;
        advancingWidgets.clear();

        // Paired with the registration in onCreate.
        unregisterReceiver(closeDialogsReceiver);

        launcherOperator.removeListener(operatorListener);

        DeviceUtils.dismissDialogSafely(optionsMenu);

        dragLayer.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        AnimatorHelper.clear();

        if (folderController != null) {
            folderController.release();
            folderController = null;
        }

        // The workspace's parent and the workspace are emptied; errors are ignored.
        try {
            ((ViewGroup) workspace.getParent()).removeAllViews();
            workspace.removeAllViews();
        } catch (Exception e) {
        }

        dragController.setScrollView((View) null);
        dragController.setMoveTarget((View) null);
        AbsTitleChessView.releaseSharedBitmap();

        workspace = null;
        dragController = null;
        // destroyed makes onClick and onLongClick ignore late events.
        destroyed = true;
        dragLayer = null;
        folderHelper.clearTargets();
        if (rootLayout != null) {
            if (rootLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
            }
            rootLayout.removeAllViews();
        }
        rootLayout = null;

        deleteDropBar = null;
        hotseat = null;
        shortcutChooser = null;
        loadingView = null;
        pageIndicatorLayout = null;
        wallpaperActionView.setLauncherActivity(null);
        wallpaperActionView = null;
        wallpaperController = null;
        folderHelper = null;
        optionsMenu = null;
        // The mode manager stops referring to this activity.
        ModeManager.getInstance().setLauncher(null);

        layoutInflater = null;

        alphaAnimator.removeAllUpdateListeners();
        alphaAnimator = null;
    }

    private void onReady() {
    }

    private void releaseItems() {
        // Each item is recycled; the list itself is not cleared.
        for (ItemInfo info : itemsToRelease) {
            info.recycle();
        }
    }

    public DragController getDragController() {
        return dragController;
    }

    public LauncherOperator getLauncherOperator() {
        return launcherOperator;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    void showOutOfSpaceToast(boolean isHotseat) {
        // The same toast is shown whether the hotseat or the workspace is full.
        Toast.makeText(this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(final View view) {
        // Clicks are ignored once destroyed, on views no longer attached, or while the workspace
        // refuses clicks.
        if (destroyed || view.getWindowToken() == null || !workspace.acceptsClicks()) {
            return;
        }

        if (view instanceof Workspace) {
            if (workspace.isInOverviewMode()) {
                workspace.exitOverviewMode(true);
            }
            return;
        }

        // Tapping a page in overview leaves overview on that page. This and the workspace case run
        // before the click-lock check, so overview can be left under a click lock.
        if (view instanceof AppCellLayout && workspace.isInOverviewMode()) {
            workspace.exitOverviewModeToPage(workspace.indexOfChild(view), true);
        }

        if (isClickLocked()) {
            return;
        }
        // Events and the 1-based hotseat position are collected during dispatch and reported
        // together at the end.
        final ArrayList<Integer> events = new ArrayList<Integer>();
        int hotseatPosition = -1;
        final Object tag = view.getTag();
        if (tag instanceof ItemInfo) {
            final ItemInfo item = (ItemInfo) tag;
            switch (item.itemType) {
                case ITEM_TYPE_APPLICATION: {
                    final AppInfo info = (AppInfo) tag;
                    final Intent intent = info.intent;

                    // Set the pressed icon as the start bounds for the open animation.
                    final int[] pos = new int[2];
                    view.getLocationOnScreen(pos);
                    // The bounds are set on the item's own intent object, so they stay on it for
                    // later launches.
                    intent.setSourceBounds(new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight()));

                    if (info.isBatteryIcon()) {
                        // The battery screen opens at most once per debounce window, which
                        // scheduleInteractionUnlock ends 1000 ms later.
                        if (clickAllowed) {
                            clickAllowed = false;
                            startActivity(new Intent(appContext, BatteryMainActivity.class));
                            scheduleInteractionUnlock();
                        }
                    } else if (info.isCleanIcon()) {
                        // The floating clean view replaces any earlier one. It scales and fades
                        // the folder container, or the drag layer for items outside folders,
                        // around its own centre. All seven locks hold until dismissCleanView
                        // clears them.
                        events.add(1045);
                        cleanIcon = (CleanIcon) view;
                        final Rect r = workspace.getRectInDragLayer(cleanIcon.getCleanView());
                        final View targetView;
                        if (item.isInContainer() && folderController != null) {
                            targetView = folderController.getContainer();
                        } else {
                            targetView = dragLayer;
                        }
                        targetView.setPivotX(r.centerX());
                        targetView.setPivotY(r.centerY());

                        if (cleanView != null && cleanView.getParent() != null) {
                            getRootLayout().removeView(cleanView);
                        }
                        cleanView = workspace.createCleanView((CleanIcon) view);
                        cleanIcon.setFloatCleanView(cleanView);

                        cleanView.setProgress(cleanIcon.getMemoryPercent());
                        cleanView.setCallBack(new CleanView.CleanCallback() {

                            @Override
                            public void onCancelled(final boolean resume) {
                                if (resume) {
                                    cleanView.startShrink();
                                } else {
                                    dismissCleanView();
                                }
                            }

                            @Override
                            public void onFinished() {
                                // Shifting right by 10 divides by 1024 and drops the remainder;
                                // 204800 gives 200, shown as 200MB, and 0 shows the no-free
                                // message.
                                long freeM = cleanIcon.getFreedMemory() >> 10;
                                LauncherToast.show(JwanLauncherActivity.this, freeM == 0L
                                        ? getString(R.string.clear_toast_no_free)
                                        : LauncherToast.formatColored(JwanLauncherActivity.this, R.string.clear_toast_free,
                                                R.color.purple, 1, new String[] { freeM + "MB" }));
                                cleanIcon.refreshProgress();

                                cleanView.setProgress(cleanIcon.getMemoryPercent());
                                dismissCleanView();
                                Tracker.logEvent(appContext, "clear");
                            }

                            @Override
                            public void onProgress(final float progress) {
                                // Progress drives scale and alpha together, so 0.5 shows the
                                // target at half size and half opacity.
                                targetView.setScaleX(progress);
                                targetView.setScaleY(progress);
                                targetView.setAlpha(progress);
                            }
                        });
                        cleanView.startAnimation(5000);
                        cleanIcon.setVisibility(View.INVISIBLE);
                        addLock(LOCK_INPUT);
                        addLock(LOCK_TOUCH);
                        addLock(LOCK_CLICK);
                        addLock(LOCK_GESTURE);
                        addLock(LOCK_MENU);
                        addLock(LOCK_HOME);
                        addLock(LOCK_BACK);
                        cleanIcon.restartClean();
                    } else if (info.isShortcut()) {
                        // The folder closes and the workspace fades out before the shortcut
                        // starts; its result fades the workspace back in.
                        if (clickAllowed) {
                            clickAllowed = false;
                            closeFolder(true);
                            hideWorkspace(true);
                            startActivityForResult(intent, REQUEST_CREATE_FOLDER_SHORTCUT);
                            StatsReporter.reportEvent(appContext, 1006);
                            scheduleInteractionUnlock();
                        }
                    } else if (info.isApplication()) {
                        if (clickAllowed) {
                            clickAllowed = false;
                            startActivity(intent);
                            StatsReporter.reportEvent(appContext, 1049);
                            scheduleInteractionUnlock();
                        }
                    } else if (info.isLiveFolder()) {
                        if (clickAllowed) {
                            clickAllowed = false;
                            startActivity(intent);
                            StatsReporter.reportEvent(appContext, 1057);
                            scheduleInteractionUnlock();
                        }
                    } else if (info.isFolder()) {
                        // These items start the shortcut action instead of opening anything
                        // directly.
                        ShortcutActions.launch(getApplicationContext());
                    } else {
                        // Clicks are ignored while an open folder is animating.
                        if (isFolderOpen() && folderController != null && folderController.isAnimatingState()) {
                            return;
                        }

                        // Supported items use the missing-storage error text, other items the
                        // plain not-found text. A successful launch records one event: in a
                        // folder, in the hotseat as position cellX + 1, or on the first screen.
                        if (info.isSupported()
                                ? launchIntentWithError(view, intent, tag, R.string.activity_not_found_no_sdcard)
                                : launchIntent(view, intent, tag)) {
                            if (info.isInContainer()) {
                                events.add(1011);
                            } else if (info.container == CONTAINER_HOTSEAT) {
                                hotseatPosition = info.cellX + 1;
                            } else if (launcherOperator.getScreenIndex(info.screen) == 0) {
                                events.add(1008);
                            }
                        }
                    }

                    // After any launch except the clean icon, the open folder is marked to close;
                    // onStop applies it.
                    if (!info.isCleanIcon() && isFolderOpen() && folderController != null) {
                        folderController.setPendingClose(true);
                    }
                    FolderInfo folderInfo = null;
                    // The enclosing folder is found on the UI thread. The launch statistics are
                    // then written on the background executor.
                    if (info.isInContainer()) {
                        FolderIcon icon = workspace.findFolderIconFor(info);
                        if (icon != null) {
                            folderInfo = icon.getFolderInfo();
                        }
                    }
                    final long itemId = info.itemId;
                    final FolderInfo launchedFolder = folderInfo;
                    BackgroundExecutor.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            LaunchStatistics.recordLaunch(getApplicationContext(), itemId);
                            if (launchedFolder != null) {
                                FolderStats.record(launchedFolder);
                            }
                        }
                    });
                    break;
                }
                case ITEM_TYPE_FOLDER:
                    if (view instanceof FolderIcon) {
                        // Folders open only when the controller exists and is not animating;
                        // otherwise the method returns without reporting. Category and other
                        // folders report different events, and hotseat folders record a 1-based
                        // position.
                        if (folderController != null && !(folderController.isAnimatingState() || folderController.isOpenAnimating())) {
                            FolderInfo folderInfo = (FolderInfo) view.getTag();
                            openFolder((FolderIcon) view);
                            if (!folderInfo.isCategoryFolder()) {
                                events.add(1113);
                            } else {
                                events.add(1003);
                            }
                            if (folderInfo.container == CONTAINER_HOTSEAT) {
                                hotseatPosition = folderInfo.cellX + 1;
                                break;
                            }
                            if (launcherOperator.getScreenIndex(folderInfo.screen) == 0) {
                                events.add(1008);
                            }
                            break;
                        }
                        return;
                    }
                    break;
                case ITEM_TYPE_GADGET:
                    // Gadgets that handle clicks themselves get the click forwarded, under the
                    // same debounce as launches.
                    if (view instanceof View.OnClickListener && clickAllowed) {
                        clickAllowed = false;
                        ((View.OnClickListener) view).onClick(view);
                        scheduleInteractionUnlock();
                    }
                    break;
                default:
                    break;
            }
        }

        // Every event is reported only after dispatch, so early returns send nothing.
        if (events.size() > 0 || hotseatPosition != -1) {
            final int count = events.size();
            for (int i = 0; i < count; i++) {
                StatsReporter.reportEvent(appContext, events.get(i));
            }
            if (hotseatPosition != -1) {
                StatsReporter.onHotseatClick(appContext, hotseatPosition);
            }
        }
    }

    public void dismissCleanView() {
        // Only acts while the clean view is attached. It removes the view, clears every lock,
        // shows the icon again and restores the drag layer's scale and alpha.
        if (cleanView != null && cleanView.getParent() != null) {
            getRootLayout().removeView(cleanView);
            clearLocks();
            cleanIcon.setVisibility(View.VISIBLE);
            cleanIcon.setFloatCleanView(null);
            dragLayer.setScaleX(1.0f);
            dragLayer.setScaleY(1.0f);
            dragLayer.setAlpha(1.0f);
        }
    }

    boolean launchIntent(final View v, final Intent intent, final Object tag) {
        // Uses the default not-found text.
        return launchIntentWithError(v, intent, tag, R.string.activity_not_found);
    }

    boolean launchIntentWithError(final View v, final Intent intent, final Object tag, final int error) {
        // Returns true only when the activity started.
        try {
            return startIntentSafely(v, intent, tag, error);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    boolean startIntentSafely(final View v, final Intent intent, final Object tag, final int error) {
        // Adds NEW_TASK to the caller's intent. Any exception from startActivity shows the given
        // error text and returns false.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private static void readPreferences(final Context context, final PreferencesState prefs) {
        // Reads locale, mcc and mnc in the order writePreferences writes them. A missing or short
        // file leaves the remaining fields at their defaults: null locale and -1 codes.
        DataInputStream input = null;
        try {
            input = new DataInputStream(context.openFileInput("launcher.preferences"));
            prefs.locale = input.readUTF();
            prefs.mcc = input.readInt();
            prefs.mnc = input.readInt();
        } catch (final FileNotFoundException e) {
        } catch (final IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    private static void writePreferences(final Context context, final PreferencesState prefs) {
        DataOutputStream output = null;
        try {
            // Writes in the same order readPreferences expects. An I/O error deletes the file so a
            // partial record is never read back.
            output = new DataOutputStream(context.openFileOutput("launcher.preferences", MODE_PRIVATE));
            output.writeUTF(prefs.locale);
            output.writeInt(prefs.mcc);
            output.writeInt(prefs.mnc);
            output.flush();
        } catch (final FileNotFoundException e) {
        } catch (final IOException e) {
            context.getFileStreamPath("launcher.preferences").delete();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    public void setHomePageIndex(int homePageIndex) {
        this.homePageIndex = homePageIndex;
    }

    private void resetTempItem() {
        // -1 in every position field means no cell is chosen.
        tempItemInfo.container = -1;
        tempItemInfo.screen = -1;
        tempItemInfo.cellX = tempItemInfo.cellY = -1;
        tempItemInfo.spanX = tempItemInfo.spanY = -1;
    }

    public void onWorkspaceGesture(MotionEvent event) {
        // The 500 ms debounce applies even when the gesture is ignored. The gesture toggles edit
        // mode only with no folder open, no back interceptor and gestures unlocked.
        if (clickAllowed) {
            clickAllowed = false;
            advanceHandler.sendEmptyMessageDelayed(UNLOCK_INTERACTION, 500L);
            if (!isFolderOpen() && backInterceptor == null && !isGestureLocked()) {
                if (!editing) {
                    enterEditMode();
                    StatsReporter.reportEvent(appContext, 1009);
                } else {
                    exitEditMode();
                }
            }
        }
    }

    public void enterEditMode() {
        // Locks click, menu and input, and remembers the home page. If the window is not
        // fullscreen, it goes fullscreen and pads the workspace top by the status bar height
        // measured in globalLayoutListener. The workspace then fades out while the wallpaper is
        // unblurred and its action bar appears.
        if (!editing) {
            editing = true;
            addLock(LOCK_CLICK);
            addLock(LOCK_MENU);
            addLock(LOCK_INPUT);
            pageBeforeEdit = homePageIndex;
            Window window = getWindow();
            // Fullscreen and padding are applied only when the window is not already fullscreen.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                editFullscreenApplied = true;
                int topPadding = ModeManager.getInstance().getAppState().getDeviceProfile().statusBarHeight;
                wallpaperController.setStatusbarRedraw(true);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Workspace workspace = getWorkspace();
                workspace.setPadding(workspace.getPaddingLeft(), topPadding, workspace.getPaddingRight(),
                        workspace.getPaddingBottom());
                onEditModePaddingChanged(true);
            }
            hideWorkspace(true);
            wallpaperController.unblurWallpaper();
            wallpaperActionView.show();
        }
    }

    public void exitEditMode() {
        // Removes the edit locks, fades the workspace in over 400 ms and blurs the wallpaper. When
        // the home index changed while editing, it also snaps to the remembered page in 400 ms.
        // Fullscreen and padding are undone only if enterEditMode applied them.
        if (editing) {
            editing = false;
            removeLock(LOCK_CLICK);
            removeLock(LOCK_MENU);
            removeLock(LOCK_INPUT);
            if (homePageIndex == pageBeforeEdit) {
                animateWorkspaceIn(true);
                wallpaperController.blurWallpaper();
            } else {
                animateWorkspaceIn(true);
                wallpaperController.blurWallpaper();
                workspace.snapToPage(pageBeforeEdit, 400);
            }
            wallpaperActionView.hide();
            if (editFullscreenApplied) {
                editFullscreenApplied = false;
                wallpaperController.setStatusbarRedraw(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Workspace workspace = getWorkspace();
                workspace.setPadding(workspace.getPaddingLeft(), 0, workspace.getPaddingRight(), workspace.getPaddingBottom());
                onEditModePaddingChanged(false);
            }
        }
    }

    public void animateWorkspaceIn(boolean animate) {
        // 400 ms with animation. Without it the duration is 0, which the 50 ms threshold turns
        // into an immediate change.
        animateWorkspaceAlpha(1f, animate ? 400 : 0);
    }

    public void animateWorkspaceAlpha(final float to, final int duration) {
        // Views are made visible before fading. Durations under 50 ms cancel any running fade and
        // set the alpha at once. Longer ones animate from the current alpha, so a fade reversed
        // midway does not jump.
        if (workspace != null) {
            workspace.setVisibility(View.VISIBLE);
            hotseat.setVisibility(View.VISIBLE);
            pageIndicatorLayout.setVisibility(View.VISIBLE);
            homeVisible = true;
            if (duration < 50) {
                if (alphaAnimator.isStarted()) {
                    alphaAnimator.cancel();
                }
                workspace.setAlpha(to);
                hotseat.setAlpha(to);
                pageIndicatorLayout.setAlpha(to);
            } else {
                homeVisible = true;
                alphaAnimator.setFloatValues(workspace.getAlpha(), to);
                alphaAnimator.setDuration(duration);
                alphaAnimator.start();
            }
        }
    }

    public void hideWorkspace(boolean animate) {
        // Mode 0 leaves the views VISIBLE at alpha 0, so they keep their layout.
        hideWorkspaceWithPage(animate, 0);
    }

    public void hideWorkspaceWithPage(boolean animate, int hideMode) {
        animateWorkspaceAlphaTo(0f, animate ? 400 : 0, hideMode);
    }

    /**
     * Fades the workspace to the given alpha; a hide mode of 1 also makes it invisible once faded out.
     */
    public void animateWorkspaceAlphaTo(final float to, final int duration, final int hideMode) {
        if (workspace != null) {
            // The immediate path hides the views at alpha <= 0.1 with mode 1. The animated path
            // leaves hiding to the animator's end listener, which requires alpha < 0.1. Hiding
            // with to = 0 qualifies on both paths.
            visibilityTarget = hideMode;
            homeVisible = false;
            if (duration < 50) {
                if (alphaAnimator.isStarted()) {
                    alphaAnimator.cancel();
                }
                workspace.setAlpha(to);
                hotseat.setAlpha(to);
                pageIndicatorLayout.setAlpha(to);
                if (to <= 0.1f && visibilityTarget == 1) {
                    workspace.setVisibility(View.INVISIBLE);
                    hotseat.setVisibility(View.INVISIBLE);
                    pageIndicatorLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                alphaAnimator.setFloatValues(workspace.getAlpha(), to);
                alphaAnimator.setDuration(duration);
                alphaAnimator.start();
                homeVisible = false;
            }
        }
    }

    private void showOptionsMenu() {
        // Haptic feedback and the event fire on every call; the menu itself shows only outside
        // edit mode.
        workspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        StatsReporter.reportEvent(appContext, 1004);
        if (optionsMenu != null && !editing) {
            DeviceUtils.showDialogSafely(optionsMenu);
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        // Checks run in order. A long press on an item outside an open folder is consumed. Input
        // lock or a showing menu declines it. The workspace itself tries overview mode. Otherwise
        // a locked LiveWidget opens the menu unless suppressed, another cell item starts a drag,
        // and an empty cell or layout opens the menu.
        if (destroyed) {
            return false;
        }

        // Return if the long click is from a folder.
        if (view.getTag() instanceof ItemInfo
                && !((ItemInfo) view.getTag()).isInContainer() && folderController != null && folderController.isOpenState()) {
            return true;
        }

        if (isInputLocked()) {
            return false;
        }

        // Return if the optionsMenu is showing
        if (optionsMenu != null && optionsMenu.isShowing()) {
            return false;
        }

        if (view instanceof Workspace) {
            if (workspace.tryEnterOverviewMode()) {
                workspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                return true;
            }
            return false;
        }

        resetTempItem();
        final AppCellLayout.CellInfo longClickCellInfo;
        if (!(view instanceof AppCellLayout)) {
            // Item views are expected two levels below the AppCellLayout whose tag holds the cell
            // info.
            longClickCellInfo = (AppCellLayout.CellInfo) ((View) view.getParent().getParent()).getTag();
        } else {
            longClickCellInfo = null;
        }

        if (workspace == null || dragController == null) {
            return false;
        }

        if (workspace.allowLongPress() && !dragController.isDragging()) {
            if (longClickCellInfo != null && longClickCellInfo.cell != null) {
                if (longClickCellInfo.cell instanceof LauncherItem && longClickCellInfo.cell instanceof LiveWidget
                        && ((LiveWidget) longClickCellInfo.cell).isLocked()) {
                    if (!workspace.isMenuSuppressed()) {
                        showOptionsMenu();
                    }
                } else {
                    getDeleteDropBar().setMode(0);
                    workspace.startDrag(longClickCellInfo);
                }
            } else {
                showOptionsMenu();
            }
        }
        // Returns true for every press that reached this point, even when no drag or menu started.
        return true;
    }

    public void openWallpaperPicker() {
        // The flag stops a second picker from opening; onActivityResult clears it.
        if (!wallpaperPickerOpen) {
            wallpaperPickerOpen = true;
            Intent intent = new Intent(this, WallpaperPickerActivity.class);
            intent.putExtra("key_intent_from", 1);
            startActivityForResult(intent, REQUEST_PICK_WALLPAPER);
        }
    }

    public void onEditModePaddingChanged(boolean fullscreen) {
        if (folderController != null) {
            folderController.setPaddingForStatusBar(fullscreen);
        }
    }

    private void preloadContext() {
        // getApplicationContext runs once on the background executor; exceptions are ignored.
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    getApplicationContext();
                } catch (Exception ignore) {
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_WALLPAPER:
                // Choosing a wallpaper leaves edit mode; cancelling keeps it.
                wallpaperPickerOpen = false;
                if (resultCode == RESULT_OK) {
                    exitEditMode();
                }
                break;
            case REQUEST_CREATE_FOLDER_SHORTCUT:
                animateWorkspaceIn(false);
                break;
            case REQUEST_PICK_WIDGET:
                // Results without data are ignored. Otherwise a non-OK result releases the
                // allocated id through deletePendingWidgetId.
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        onWidgetPicked(data);
                    } else {
                        deletePendingWidgetId(data);
                    }
                }
                break;
            case REQUEST_CREATE_WIDGET:
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        addConfiguredWidget(data);
                    } else {
                        deletePendingWidgetId(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void deletePendingWidgetId(final Intent data) {
        // -1 means the extra was absent and there is nothing to release.
        final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (appWidgetId != -1) {
            widgetHost.deleteAppWidgetId(appWidgetId);
        }
    }

    private void addConfiguredWidget(final Intent data) {
        // Sizes the widget from its minimum size and puts it on the current page. The operator
        // chooses the final position and may create a screen. While loading, no view is added
        // here. On another page the view appears after 850 ms and the scroll starts after 100 ms,
        // so the animation plays once the scroll is done.
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidget != null) {
            int[] cellSpan = getWidgetSpan(this, appWidget);
            final WidgetInfo widgetInfo = new WidgetInfo(appWidgetId, appWidget.provider);
            widgetInfo.spanX = cellSpan[0];
            widgetInfo.spanY = cellSpan[1];
            widgetInfo.setTitle("");
            widgetInfo.screen = workspace.getScreenIdForPage(workspace.getCurrentPage());

            ArrayList<Long> ids = new ArrayList<Long>();
            getLauncherOperator().addItemToWorkspace(widgetInfo, ids);
            if (!loading) {
                if (widgetInfo.container == CONTAINER_DESKTOP && !workspace.getScreens().contains(widgetInfo.screen)) {
                    workspace.insertScreen(widgetInfo.screen);
                }
                final int pageIndex = workspace.getPageIndexForScreenId(widgetInfo.screen);
                if (workspace.getCurrentPage() != pageIndex) {
                    addWidgetView(widgetInfo, true, 850L);
                    workspace.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            workspace.scrollToPage(pageIndex);
                        }
                    }, 100L);
                } else {
                    addWidgetView(widgetInfo, true, 0L);
                }
            }
        }
    }

    static int[] computeWidgetSpan(Context context, ComponentName componentName, int minWidth, int minHeight) {
        // Adds the provider's default padding around the minimum size, then converts the pixels to
        // cells. A 110x40 minimum with 8 px padding on each side passes 126x56 to rectToCell.
        final Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(context, componentName, null);
        int hSpace = padding.left + minWidth + padding.right;
        int vSpace = padding.top + minHeight + padding.bottom;
        return AppCellLayout.rectToCell(hSpace, vSpace, null);
    }

    static int[] getWidgetSpan(Context context, AppWidgetProviderInfo widgetInfo) {
        return computeWidgetSpan(context, widgetInfo.provider, widgetInfo.minWidth, widgetInfo.minHeight);
    }

    void onWidgetPicked(final Intent data) {
        final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        final AppWidgetProviderInfo appWidget = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidget != null) {
            // A provider with a configure activity goes through it first. Otherwise the create
            // step runs at once through onActivityResult with the same data.
            if (appWidget.configure != null) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidget.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResultSafe(intent, REQUEST_CREATE_WIDGET);
            } else {
                onActivityResult(REQUEST_CREATE_WIDGET, RESULT_OK, data);
            }
        }
    }

    void startActivityForResultSafe(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void showFolderEditor() {
        if (folderController != null) {
            folderController.toggleTabStrip();
        }
    }

    @Override
    public void onPageSwitched(View view, int whichPage) {
        // Returning to page 0 from another page may prompt for default launcher. Moving from page
        // 0 to page 1 reports an extra event. Pages are reported 1-based, so page 0 is shown as 1.
        if (currentPageIndex != 0 && whichPage == 0) {
            checkDefaultLauncherPrompt();
        }
        boolean tip = whichPage == 1 && currentPageIndex == 0;

        StatsReporter.onPageShown(appContext, whichPage + 1);
        if (tip) {
            StatsReporter.reportEvent(appContext, 1010);
        }

        currentPageIndex = whichPage;
    }

    private void checkDefaultLauncherPrompt() {
        // Prompts at most once: the pref is cleared after the first prompt, and it only prompts
        // while this launcher is not the default.
        if (!WizardUtilsHolder.isDefaultLauncher(this)
                && DefaultPrefs.getBoolean(this, "sp_key_set_default_launcher", true)) {
            showDefaultLauncherWizard();
            DefaultPrefs.putBoolean(this, "sp_key_set_default_launcher", false);
        }
    }

    private void showDefaultLauncherWizard() {
        if (!WizardUtilsHolder.isDefaultLauncher(this)) {
            // pendingDefaultPrompt lets onResume and onStop report the result of this request.
            pendingDefaultPrompt = true;
            WizardUtilsHolder.requestDefaultLauncher(this);
        }
    }

    private void pickWidget() {
        // The widget id is allocated before the picker opens, and the picker receives it in the
        // intent extras.
        int appWidgetId = widgetHost.allocateAppWidgetId();
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        try {
            startActivityForResult(pickIntent, REQUEST_PICK_WIDGET);
        } catch (ActivityNotFoundException ignore) {
            Toast.makeText(this, R.string.gadget_error_text, Toast.LENGTH_SHORT).show();
        }
    }

    private void scheduleInteractionUnlock() {
        // Re-enables clicks 1000 ms after a launch.
        advanceHandler.sendEmptyMessageDelayed(UNLOCK_INTERACTION, 1000L);
    }

    @Override
    public void onPageScrollStarted() {
    }

    @Override
    public void onPageScrollEnded() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single item is enough for the system menu key to reach onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Blocked while loading, while the menu is locked or while in overview. With a folder
        // open, it shows the tab strip if hidden; otherwise it toggles the options menu with fresh
        // state. Returning false keeps the system menu panel from showing.
        if ((loadingView == null || !loadingView.isShown()) && !isMenuLocked() && !workspace.isInOverviewMode()) {
            if (isFolderOpen()) {
                if (folderController != null && !folderController.isTabStripVisible()) {
                    folderController.toggleTabStrip();
                }
            } else if (optionsMenu != null) {
                optionsMenu.update(launcherOperator.getMenuState());
                if (optionsMenu.isShowing()) {
                    DeviceUtils.dismissDialogSafely(optionsMenu);
                } else {
                    DeviceUtils.showDialogSafely(optionsMenu);
                }
            }
        }
        return false;
    }

    private void showRateDialog() {
        // Created once and reused on later prompts.
        if (rateDialog == null) {
            rateDialog = new RateDialog(this);
        }
        DeviceUtils.showDialogSafely(rateDialog);
    }

    private void resetLaunchTimestamp() {
        // Reads the top task. If the lookup throws it does nothing; otherwise it resets only when
        // the top activity belongs to a package other than this launcher.
        ActivityManager manager = (ActivityManager) SystemServiceLocator.getSystemService(this, Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks;
        try {
            runningTasks = manager.getRunningTasks(1);
        } catch (Exception e) {
            return;
        }
        if (runningTasks != null && !runningTasks.isEmpty()) {
            ComponentName topActivity = runningTasks.get(0).topActivity;
            if (topActivity != null && !topActivity.getPackageName().equals("com.lorritec.launcher")) {
                LauncherApplication.lastStartTime = 0L;
            }
        }
    }

    public void setSayingViewVisible(boolean visible) {
        if (wallpaperActionView != null) {
            wallpaperActionView.setSayingViewVisibility(visible);
        }
    }

    /**
     * Closes the option panels whenever the system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS.
     */
    private class CloseSystemDialogsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            closeOptionsPanels();
        }
    }

    /**
     * Locale, mcc and mnc last stored in launcher.preferences. The -1 defaults mean nothing has
     * been read yet.
     */
    private static class PreferencesState {

        public String locale;
        public int mcc = -1;
        public int mnc = -1;
    }

    /**
     * Delegates to the setup wizard helpers of the wizard package.
     */
    private static final class WizardUtilsHolder {

        static boolean isDefaultLauncher(Context context) {
            return com.lorritec.launcher.wizard.WizardUtils.isDefaultLauncherSet(context);
        }

        static void requestDefaultLauncher(Context context) {
            com.lorritec.launcher.wizard.WizardUtils.launchResolver(context);
        }

        static boolean shouldShowWizard(Context context) {
            // True whenever this launcher is not the default home app.
            return !com.lorritec.launcher.wizard.WizardUtils.isDefaultLauncherSet(context);
        }

        static void showWizard(Context context) {
            com.lorritec.launcher.wizard.WizardUtils.startWizard(context);
        }
    }
}
