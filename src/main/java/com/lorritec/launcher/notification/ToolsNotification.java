/*
 * Keeps an ongoing status-bar notification with quick tools: a drawn battery gauge, mobile-data,
 * Wi-Fi and torch toggles, a memory-clean button and a button that opens a switcher screen.
 * Battery updates, toggle changes and button taps all call requestUpdate, which queues a message
 * on a worker-thread handler that rebuilds the RemoteViews and reposts the notification. Taps come
 * back through service PendingIntents whose integer extra is later passed to handleAction. A
 * finished memory scan shows the amount freed and, at most once per 24 hours, may send the user to
 * the home screen.
 */
package com.lorritec.launcher.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.battery.BatteryMainActivity;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.processclear.ProcessCleaner;
import com.lorritec.launcher.tools.torch.FlashlightController;
import com.lorritec.launcher.tools.switcher.SwitcherActivity;
import com.lorritec.launcher.util.DensityUtils;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wizard.WizardUtils;
import base.common.android.util.PackageHelper;
import common.util.system.service.SystemServiceLocator;

/**
 * Listens to SystemToggles for Wi-Fi and mobile-data changes, and serves as the ProcessCleaner
 * callback for the clean button.
 */
public class ToolsNotification implements SystemToggles.StateListener, ProcessCleaner.ScanCallback {
    private Context appContext;
    private NotificationManager notificationManager;
    private Notification notification;
    private int batteryPercent;
    private int batteryStatus;
    /**
     * Decoded once on the first battery draw and reused; release recycles it and sets it to null,
     * so the next draw decodes it again.
     */
    private Bitmap maskBitmap = null;
    /**
     * Drawing target with the same size as the mask, reused on every update so each post does not
     * allocate a new bitmap.
     */
    private Bitmap batteryBitmap;
    private Drawable chargingIcon = null; // 充电图标
    /**
     * One Canvas and Paint are shared by all updates; they are only touched from the update
     * handler's thread.
     */
    private Canvas canvas = new Canvas();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set to true after the first post; until then getNotification returns null.
     */
    private boolean visible = false;
    private SystemToggles systemToggles;
    private FlashlightController flashlight;
    private ProcessCleaner processCleaner;
    /**
     * SRC_IN keeps the mask's alpha and swaps in the filter colour, so one mask gives the gray
     * empty shell and each of the three charge-level fills.
     */
    private PorterDuffColorFilter grayFilter = new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_IN);
    private PorterDuffColorFilter lowFilter = new PorterDuffColorFilter(0xFAF7432B, PorterDuff.Mode.SRC_IN);
    private PorterDuffColorFilter midFilter = new PorterDuffColorFilter(0xFAFFB400, PorterDuff.Mode.SRC_IN);
    private PorterDuffColorFilter highFilter = new PorterDuffColorFilter(0xFA6DE615, PorterDuff.Mode.SRC_IN);
    /**
     * Time of the last jump to the home screen after a clean, kept in preferences so the 24-hour
     * limit in onScanResult holds across restarts.
     */
    private long lastLaunchTime;
    private int iconSize = 0;
    /**
     * Created without a looper argument, so it runs on the looper of the thread that builds this
     * object; that thread must have a looper.
     */
    private Handler handler = new Handler();
    // Releases the flashlight once it has been switched off
    private final Runnable stopTorchTask = new Runnable() {
        @Override
        public void run() {
            // Checked when the task runs, not when it is posted: if the torch was turned back on
            // within the delay, the flashlight is kept.
            if (flashlight != null && !flashlight.isActive()) {
                flashlight.release();
            }
        }
    };

    /**
     * Sets the notification up as ongoing and not clearable, with the small clean logo as its
     * icon.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ToolsNotification(Context context) {
        appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) SystemServiceLocator.getSystemService(context, Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.notify_clean_logo_small;
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The priority field exists from API 16, hence the SDK_INT > 15 check.
        if (Build.VERSION.SDK_INT > 15) {
            notification.priority = Notification.PRIORITY_MAX;
        }

        systemToggles = SystemToggles.getInstance(appContext);
        flashlight = FlashlightController.getInstance(appContext);
        // Shows a full battery until the first setBattery call.
        batteryPercent = 100;
        lastLaunchTime = DefaultPrefs.getLong(appContext, "sp_key_tools_notification_last_time_launch_self", 0L);
        chargingIcon = context.getResources().getDrawable(R.drawable.battery_charging_symble);
        iconSize = DensityUtils.dpToPx(context, 15f);
        // Rebuilds run on the mode worker's looper, not on the caller's thread; if that looper is
        // null no handler is made and every requestUpdate does nothing.
        Looper thread = ModeManager.getWorkerThread().getLooper();
        if (thread != null)
            updateHandler = new Handler(thread) {
                @Override
                public void handleMessage(Message msg) {
                    postNotification();
                }
            };
    }

    /**
     * Once registered, every Wi-Fi or mobile-data callback from SystemToggles leads to a repost.
     */
    public void register() {
        systemToggles.addListener(this);
    }

    public void unregister() {
        systemToggles.removeListener(this);
    }

    /**
     * Null until postNotification has run at least once.
     */
    public Notification getNotification() {
        return visible ? notification : null;
    }

    /**
     * Drops queued rebuilds (message 0), frees both bitmaps and cancels notification 100011; a
     * later requestUpdate would post it again.
     */
    public void release() {
        if (updateHandler != null) {
            updateHandler.removeMessages(0);
        }
        if (batteryBitmap != null && !batteryBitmap.isRecycled()) {
            batteryBitmap.recycle();
            batteryBitmap = null;
        }
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        try {
            notificationManager.cancel(100011);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the level and a BatteryManager status, then queues a rebuild; only
     * BATTERY_STATUS_CHARGING changes the drawing.
     */
    public void setBattery(int percent, int status) {
        batteryPercent = percent;
        batteryStatus = status;
        requestUpdate();
    }

    private Handler updateHandler;

    /**
     * Each call queues one message with what = 0, which is the value release removes.
     */
    private void requestUpdate() {
        if (updateHandler != null) {
            updateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Runs on the worker thread and builds a fresh RemoteViews on every call, so nothing from the
     * previous post carries over.
     */
    private void postNotification() {
        // A fixed value, so reposts keep the same time instead of taking the current one.
        notification.when = Integer.MAX_VALUE;
        RemoteViews views = new RemoteViews(appContext.getPackageName(),
                R.layout.notify_tools);
        // The intents differ only in their extra, and extras don't count in PendingIntent
        // matching, so each button gets its own request code (1 to 5, 8). FLAG_CANCEL_CURRENT
        // replaces any earlier intent with that code.
        views.setOnClickPendingIntent(R.id.tools_notify_batt_parent,
                PendingIntent.getService(appContext, 1,
                        new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                                .setPackage("com.lorritec.launcher")
                                .putExtra("extra_tools_notify_operation", 1)
                        , PendingIntent.FLAG_CANCEL_CURRENT));
        views.setOnClickPendingIntent(R.id.tools_notify_mobiledata_parent,
                PendingIntent.getService(appContext, 2,
                        new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                                .setPackage("com.lorritec.launcher")
                                .putExtra("extra_tools_notify_operation", 2)
                        , PendingIntent.FLAG_CANCEL_CURRENT));
        views.setOnClickPendingIntent(R.id.tools_notify_wifi_parent,
                PendingIntent.getService(appContext, 3,
                        new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                                .setPackage("com.lorritec.launcher")
                                .putExtra("extra_tools_notify_operation", 3)
                        , PendingIntent.FLAG_CANCEL_CURRENT));
        views.setOnClickPendingIntent(R.id.tools_notify_torch_parent,
                PendingIntent.getService(appContext, 4,
                        new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                                .setPackage("com.lorritec.launcher")
                                .putExtra("extra_tools_notify_operation", 4)
                        , PendingIntent.FLAG_CANCEL_CURRENT));
        views.setOnClickPendingIntent(
                R.id.tools_notify_clean,
                PendingIntent.getService(appContext, 5,
                        new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                                .setPackage("com.lorritec.launcher")
                                .putExtra("extra_tools_notify_operation", 5)
                        , PendingIntent.FLAG_CANCEL_CURRENT));

        views.setOnClickPendingIntent(
                R.id.tools_notify_more,
                PendingIntent.getService(appContext, 8,
                        new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                                .setPackage("com.lorritec.launcher")
                                .putExtra("extra_tools_notify_operation", 8)
                        , PendingIntent.FLAG_CANCEL_CURRENT));

        updateViews(views);
        notification.contentView = views;
        // The body tap sends operation 8, as the more button does, but with request code 19 so the
        // two PendingIntents stay separate.
        notification.contentIntent = PendingIntent.getService(appContext, 19,
                new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                        .setPackage("com.lorritec.launcher")
                        .putExtra("extra_tools_notify_operation", 8)
                , PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            // A failed notify is ignored and visible is still set to true.
            notificationManager.notify(100011, notification);
        } catch (Exception e) {
        }
        visible = true;
    }

    /**
     * Fills the battery gauge and label, the data and Wi-Fi icons, the Wi-Fi label and the torch
     * icon from the current state.
     */
    private void updateViews(RemoteViews views) {
        // battery
        views.setTextViewText(R.id.tools_notify_batt_label, batteryPercent
                + " %");
        // Any exception in the battery drawing leaves the gauge image unset for this update; the
        // toggle views below are still filled in.
        try {
            if (maskBitmap == null)
                maskBitmap = BitmapFactory.decodeResource(
                        appContext.getResources(),
                        R.drawable.notification_battery_mask);
            if (batteryBitmap == null) {
                int width = maskBitmap.getWidth();
                int height = maskBitmap.getHeight();
                // A mask that decodes with no size cannot back a bitmap: createBitmap throws, the
                // battery image is left unset for this update and the other views are still filled
                // in below.
                batteryBitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
            }
            // The mask is drawn twice: first whole in gray as the empty shell, then clipped and
            // tinted as the charge level.
            canvas.setBitmap(batteryBitmap);
            paint.setColorFilter(grayFilter);
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            // Clamped to 5..100 for drawing only, so a near-empty battery still shows a sliver; a
            // reading of 3 draws as 5 while the label still says 3 %.
            int percent = batteryPercent;
            if (percent > 100) {
                percent = 100;
            } else if (percent <= 5) {
                percent = 5;
            }
            // 5 to 20 draws with lowFilter, 21 to 40 with midFilter, and anything above 40 with
            // highFilter.
            if (percent <= 20) {
                paint.setColorFilter(lowFilter);
            } else if (percent <= 40) {
                paint.setColorFilter(midFilter);
            } else {
                paint.setColorFilter(highFilter);
            }
            // clip to the charge level
            canvas.save();
            // Keeps only the bottom part of the bitmap: with height 40 and percent 75 the top edge
            // is 40*25/100 = 10, so rows 10 to 40 are filled. Integer division rounds the top edge
            // down.
            canvas.clipRect(0, batteryBitmap.getHeight() * (100 - percent) / 100,
                    batteryBitmap.getWidth(), batteryBitmap.getHeight());
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            // Restores the clip so the charging icon below can draw anywhere on the bitmap.
            canvas.restore();

            // 充电图标
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                // Centres a square of iconSize pixels; for an odd size the halving truncates, so
                // the bounds are one pixel narrower.
                chargingIcon.setBounds(batteryBitmap.getWidth() / 2 - iconSize / 2,
                        batteryBitmap.getHeight() / 2 - iconSize / 2,
                        batteryBitmap.getWidth() / 2 + iconSize / 2, batteryBitmap.getHeight() / 2 + iconSize / 2);
                chargingIcon.draw(canvas);
            }
            views.setImageViewBitmap(R.id.tools_notify_batt, batteryBitmap);
        } catch (Exception e) {
        }
        views.setImageViewResource(R.id.tools_notify_mobiledata_img,
                systemToggles.isMobileDataEnabled(appContext) ? R.drawable.tool_cellular_on
                        : R.drawable.tool_cellular_off);
        boolean hasWifi = systemToggles.isWifiEnabled();
        String ssid = systemToggles.getWifiSsid();
        views.setImageViewResource(R.id.tools_notify_wifi_img,
                hasWifi ? R.drawable.tool_wifi_on : R.drawable.tool_wifi_off);
        // Uses the Wi-Fi string resource when the SSID is null or empty.
        views.setTextViewText(R.id.tools_notify_wifi_label,
                TextUtils.isEmpty(ssid) ? appContext.getString(R.string.switcher_wifi)
                        : ssid);
        views.setImageViewResource(R.id.tools_notify_torch,
                flashlight.isActive() ? R.drawable.tool_torch_on : R.drawable.tool_torch_off);
    }

    /**
     * op is the extra_tools_notify_operation value from the PendingIntents built in
     * postNotification; unknown values do nothing.
     */
    public void handleAction(int op) {
        boolean cur;
        switch (op) {
            case 1:
                DeviceUtils.collapseStatusBar(appContext);
                StatsReporter.reportEvent(appContext, 1029);

                appContext.startActivity(new Intent(appContext,
                        BatteryMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 2:
                cur = systemToggles.isMobileDataEnabled(appContext);
                systemToggles.setMobileDataEnabled(appContext, !cur);
                // Repaints right away from the new state; a SystemToggles callback may queue
                // another repaint later.
                requestUpdate();
                StatsReporter.reportEvent(appContext, 1048);
                break;
            case 3:
                cur = systemToggles.isWifiEnabled();
                systemToggles.setWifiEnabled(!cur);
                requestUpdate();
                StatsReporter.reportEvent(appContext, 1047);
                break;
            case 4:
                cur = flashlight.isActive();
                flashlight.setTorch(!cur);
                // Any pending release is cancelled first; only turning the torch off (cur was
                // true) schedules a release 2 seconds later, so a lit torch is never released.
                handler.removeCallbacks(stopTorchTask);
                if (cur) {
                    handler.postDelayed(stopTorchTask, 2000L);
                }
                requestUpdate();
                StatsReporter.reportEvent(appContext, 1026);
                break;
            case 5:
                // 内存一键清理
                StatsReporter.reportEvent(appContext, 1025);
                // Cleans are at most 20 seconds apart, using a timestamp shared through
                // LauncherApplication. For example, start 10,000 and now 25,000 is 15 s, so only
                // the no-free toast shows. A clock set back (now earlier) allows a new clean.
                long currtime = System.currentTimeMillis();
                if (currtime > LauncherApplication.lastStartTime
                        && currtime - LauncherApplication.lastStartTime < 20 * 1000L) {
                    ToastUtils.showToast(appContext, appContext.getString(R.string.clear_toast_no_free));
                    DeviceUtils.collapseStatusBar(appContext);
                } else {
                    // Created on first use with this object as callback, so the scan result comes
                    // back to onScanResult.
                    if (processCleaner == null) {
                        processCleaner = new ProcessCleaner(appContext, this);
                    }
                    DeviceUtils.collapseStatusBar(appContext);
                    // Stamped before the scan starts, so quick repeat taps during a scan hit the
                    // cooldown.
                    LauncherApplication.lastStartTime = currtime;
                    processCleaner.scanProcesses(true);
                }
                break;
            // Only a repaint, with no toggle or report.
            case 6:
                requestUpdate();
                break;
            // Exceptions from opening the switcher are ignored, so a failed start changes nothing.
            case 8:
                try {
                    StatsReporter.reportEvent(appContext, 1031);
                    DeviceUtils.collapseStatusBar(appContext);
                    ModeManager.getInstance().onOpenSwitcher();
                    appContext.startActivity(new Intent(appContext,
                            SwitcherActivity.class).addFlags(0x10400000)
                            .putExtra("extra", true));
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hotspot state is not shown, so no repaint is queued.
     */
    @Override
    public void onWifiApStateChanged(int state) {
    }

    @Override
    public void onWifiStateChanged(int state, int ssidres) {
        requestUpdate();
    }

    @Override
    public void onWifiSsidChanged(String ssid) {
        requestUpdate();
    }

    @Override
    public void onMobileDataChanged() {
        requestUpdate();
    }

    @Override
    public void onScanResult(long freeMem, int numOfPackage) {
        // Shifting by 10 divides by 1024 before the MB label; 204800 gives 200, while anything
        // under 1024 gives 0 and the no-free toast.
        long mb = freeMem >> 10;
        if (mb > 0) {
            ToastUtils.showToast(
                    appContext,
                    ToastUtils.formatHighlighted(appContext, R.string.clear_toast_free,
                            R.color.purple, 1, new String[]{mb + "MB"}));
        } else {
            ToastUtils.showToast(appContext,
                    appContext.getString(R.string.clear_toast_no_free));
        }
        // Pending processes are killed after the toast has been shown.
        if (processCleaner != null)
            processCleaner.killPendingProcesses();

        long currtime = System.currentTimeMillis();
        // At most once every 24 hours, measured from the stored lastLaunchTime; a clock earlier
        // than that time also passes.
        if (currtime < lastLaunchTime || currtime - lastLaunchTime >= 24 * 60 * 60 * 1000L) {
            String currrunningpkg = DeviceUtils.getForegroundPackageName(appContext);
            String currdefaultLauncher = PackageHelper.getHomePackageName(appContext);
            // Goes on only when the foreground app is not a launcher and the default home app is
            // another, non-empty package.
            if (!WizardUtils.isLauncherPackage(currrunningpkg)) {
                if (!"com.lorritec.launcher".equals(currdefaultLauncher)
                        && !TextUtils.isEmpty(currdefaultLauncher)) {
                    PackageManager pm = appContext.getPackageManager();
                    final Intent it = new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .setPackage(currdefaultLauncher);
                    ResolveInfo info = pm.resolveActivity(it, 0);
                    // When that package has no home activity, returns without stamping the time,
                    // so the next scan checks again.
                    if (info == null) {
                        return;
                    } else {
                        // The wizard is started only when the foreground package is not a system
                        // package; the home launch below happens in both cases.
                        if (WizardUtils.isNotSystemPackage(currrunningpkg)) {
                            WizardUtils.startWizard(appContext);
                        }
                        ModeManager.getInstance().getCleanController().onMemoryFreed(mb);
                        // The time is stored in memory and in preferences before the home screen
                        // is started.
                        lastLaunchTime = currtime;
                        DefaultPrefs.putLong(appContext, "sp_key_tools_notification_last_time_launch_self", ToolsNotification.this.lastLaunchTime);
                        DeviceUtils.startHomeLauncher(appContext);
                    }
                }
            }
        }
    }
}
