/*
 * Drives the battery screen: it shows the charge level, an estimated standby or time-to-full, and
 * a panel for process cleanup, an app rank, setting switches and a warning about one flagged app.
 * Battery broadcasts flow through onBatteryChanged into the charging or discharging UI, and the
 * estimator's times feed the time and date views. A local broadcast supplies a list of flagged
 * apps that fills the warning panel and the rank mark, while a background task uploads details of
 * running packages. The shown standby time is the sum of standBaseTime, standTime, processAddTime
 * and switcherAddTime, all derived from totalDuration. Those values are saved on destroy and
 * reused if the screen is reopened within five minutes of a cleanup. BatteryHandler runs the
 * delayed UI steps: showing the panel, time-change tips and the process countdown.
 */
package com.lorritec.launcher.battery;

import com.lorritec.launcher.R;
import com.lorritec.launcher.cloud.BatteryAppUploader;
import com.lorritec.launcher.cloud.model.BatteryAppInfo;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.processclear.ProcessCleaner;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.widget.Titlebar;
import com.pridevan.power.PowerEstimator;
import base.lib.common.util.AppSizeUtils;
import common.util.system.service.SystemServiceLocator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Activity that handles its own clicks and receives the process scan count from ProcessCleaner
 * through onScanResult.
 */
public class BatteryMainActivity extends BaseActivity implements
		View.OnClickListener, ProcessCleaner.ScanCallback {
	private TextView topSummary;
	private BatteryTipTextView bottomSummary;

	private TextView bottomButton;
	private TextView cancelWarningButton;
	private ImageView chargingIcon;

	private Context context;
	private SystemToggles batteryDataHelper;
	private PowerEstimator batteryEstimator;
	/**
	 * -1 until the first battery broadcast arrives; onBatteryChanged skips its animate-and-compare
	 * block while it is -1.
	 */
	private int lastLevel = -1;
	/**
	 * Last BatteryManager status seen; onBatteryChanged compares the new status with it before
	 * overwriting it.
	 */
	private int chargeStatus;
	/**
	 * Starts at LEVEL_NORMAL to match the green titlebar set in onCreate, so updateColorLevel only
	 * repaints once the level enters the warn or danger range.
	 */
	private int colorLevel = 1;

	private BatteryTextLayout batteryTextLayout = null;
	private BatteryTimeLayout batteryTimeLayout = null;

	private static final int LEVEL_NORMAL = 1;
	private static final int LEVEL_WARN = 2;
	private static final int LEVEL_DANGER = 3;

	private boolean animating = false;
	/**
	 * The first battery broadcast, and only that one, runs the entry animation and, when
	 * discharging, the first standby estimate.
	 */
	private boolean firstUpdate = true;
	/**
	 * onCreate already computed everything, so the first onResume returns early after restarting
	 * the charging animation.
	 */
	private boolean firstResume = true;
	private ProcessCleaner processClearManager;
	/**
	 * True when a cleanup happened in the last five minutes or a scan has finished; together with
	 * processCount <= 0 it decides whether processAddTime is added to the shown time.
	 */
	private boolean recentlyCleared;

	private ObjectAnimator chargingAnimator;

	/**
	 * chargeStartTime is the wall-clock time of the last charge estimate; chargeFullTime is the
	 * estimated duration from then until full, in milliseconds.
	 */
	private long chargeStartTime;
	private long chargeFullTime;

	private SimpleDateFormat dateFormat;
	private Calendar calendar = Calendar.getInstance();
	/**
	 * standBaseTime is the wall-clock time the estimate was made; standTime is (67 -
	 * randomPercent)% of totalDuration, the full estimate in milliseconds. For example, with
	 * totalDuration 36,000,000 and randomPercent 2.5, standTime is 23,220,000.
	 */
	private long standBaseTime;
	private long standTime;
	private long totalDuration;

	private int processCount = 0;
	/**
	 * Milliseconds between countdown steps, 1000 / processCount, so the countdown lasts about one
	 * second however many processes there are.
	 */
	private int processDelay = 0;

	/**
	 * optiPercent is the summed weight of the active settings (0 to 33) from refreshOptiPercent;
	 * lastOptiPercent is its value at the last onPause and lets onResume detect settings changed
	 * on another screen.
	 */
	private float optiPercent = 0.0F;
	private float lastOptiPercent = 0.0F;

	/**
	 * Screen brightness as a whole-number percentage of the brightness range; it is not a battery
	 * level.
	 */
	private int batteryPercent;

	/**
	 * Each flag below is filled in refreshOptiPercent from the getter it is assigned from there,
	 * and several are passed to PowerEstimator; read that method for the setting each one holds.
	 */
	private boolean lowPowerActive;
	private boolean screenTimeoutLong;
	private boolean bluetoothActive;
	private boolean autoSyncEnabled;
	private boolean hapticEnabled;
	private boolean wifiApActive;
	private boolean mobileDataActive;
	private boolean airplaneModeActive;
	private boolean wifiActive;
	private boolean brightnessHigh;
	private boolean nightModeActive;
	private boolean syncAdapterActive;
	private boolean wakeLockHeld;
	private boolean autoCleanEnabled;

	private LinearLayout optiItemLayout;
	private LinearLayout processItemLayout;
	private TextView processItemInfo;
	private ImageView processMarkIcon;
	private LinearLayout switcherItemLayout;
	/**
	 * The share of totalDuration credited to process cleanup, randomPercent% of it; for example,
	 * 2.5% of 36,000,000 is 900,000 (15 minutes).
	 */
	private double processAddTime = 0.0;
	/**
	 * The share credited to settings: (33 - optiPercent)% of totalDuration, plus any minutes
	 * returned by the switcher screen.
	 */
	private float switcherAddTime;
	/**
	 * Lies in [2, 3) from onCreate, or is restored from prefs; it splits totalDuration between
	 * standTime and processAddTime.
	 */
	private double randomPercent = 2.0;

	/**
	 * Minutes returned by the switcher settings screen; the sign chooses a gain or loss tip in
	 * onResume, and the handler resets it to 0 once the tip is shown.
	 */
	private int switcherAddMinutes = 0;
	/**
	 * Minute change in the estimate caused by optiPercent moving since the last pause; it is
	 * positive when the weight rose, which shortens the shown time.
	 */
	private int reduceMinutes = 0;

	private ImageView warningAppIcon;
	private TextView warningAppInfo;
	private TextView warningAppLabel;
	private LinearLayout warningAppLayout;

	private FrameLayout mainLayout;
	private Titlebar titlebar;
	private LinearLayout scanWaitLayout;

	private ImageView rankMarkIcon;
	private LinearLayout rankItemLayout;

	/**
	 * Once a flagged app has been chosen, later flagged-app broadcasts are ignored.
	 */
	private boolean warningHandled;

	/**
	 * While a warning package is shown, the bottom button finishes the screen only if this is
	 * true; it is false while the flagged app is still installed.
	 */
	private boolean canFinish = true;

	/**
	 * Set once the panel message has run; the flagged-app receiver swaps in the warning panel
	 * immediately only when it is true, and otherwise leaves that to the panel message.
	 */
	private boolean panelShown = false;
	private boolean rankOpened;
	private PackageManager packageManager;
	private ArrayList<BatteryAppInfo> warningApps;
	private boolean hasWarningApps;
	/**
	 * When true, the bottom button reads "enter rank" and opens the rank screen instead of
	 * finishing.
	 */
	private boolean pendingRankEnter;
	private BatteryHandler batteryHandler;
	/**
	 * what codes for BatteryHandler; onDestroy removes each of them.
	 */
	private static final int MSG_PANEL_ITEM_ANIM = 0;
	private static final int MSG_REDUCE_ANIM = 1;
	private static final int MSG_OPTI_ANIM = 2;
	private static final int MSG_ADD_ANIM = 3;
	private static final int MSG_REDUCE_ANIM2 = 4;
	private static final int MSG_UPDATE_SUMMARY = 5;
	private static final int MSG_DECREASE_PROCESS = 6;
	/**
	 * The state value of the flagged app; the bottom button uses it to choose between the
	 * uninstall screen (2) and app details (1 or 3).
	 */
	private byte warningType = 0;
	private String warningPackage;
	/**
	 * Handle to the running-apps upload task, cancelled with interruption in onDestroy.
	 */
	private Future<Object> scanFuture;

	/**
	 * Static with a weak reference, so delayed messages do not keep a destroyed activity alive;
	 * every case reads activity state through that reference.
	 */
	private static class BatteryHandler extends Handler {
		WeakReference<BatteryMainActivity> activityRef;

		BatteryHandler(BatteryMainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (activityRef != null) {
				BatteryMainActivity activity = activityRef.get();
				switch (message.what) {
				// Sent 3 s after onCreate. It replaces the scan-wait view with either the warning
				// panel, when a flagged app is set, or the optimization items with the process
				// count.
				case MSG_PANEL_ITEM_ANIM:
					if (activity != null && !activity.isFinishing()) {
						try {
							activity.scanWaitLayout.setVisibility(View.GONE);
							if (activity.warningPackage != null) {
								activity.bottomButton
										.setText(R.string.battery_warning_app_uninstall_btn);
								activity.bottomButton
										.setTextColor(activity.context
												.getResources()
												.getColor(
														R.color.battery_warning_app_label));
								activity.warningAppLayout
										.setVisibility(View.VISIBLE);
								activity.optiItemLayout
										.setVisibility(View.GONE);
								activity.cancelWarningButton
										.setVisibility(View.VISIBLE);
							} else {
								// With processes pending, the count replaces the item icon; with
								// none, the icon and the check mark return.
								if (activity.processCount > 0) {
									activity.bottomButton
											.setText(R.string.battery_tap_to_clear);
									activity.processItemInfo
											.setBackgroundResource(0);
									activity.processItemInfo
											.setText(String
													.valueOf(activity.processCount));
									activity.processMarkIcon
											.setVisibility(View.GONE);
								} else {
									activity.bottomButton
											.setText(R.string.battery_bottom_btn_finish);
									activity.processItemInfo
											.setBackgroundResource(R.drawable.battery_opti_item_icon_process);
									activity.processItemInfo.setText("");
									activity.processMarkIcon
											.setVisibility(View.VISIBLE);
								}
								activity.bottomButton
										.setTextColor(activity.context
												.getResources()
												.getColor(
														R.color.battery_bottom_btn_text));
								activity.optiItemLayout
										.setVisibility(View.VISIBLE);
								activity.warningAppLayout
										.setVisibility(View.GONE);
								activity.cancelWarningButton
										.setVisibility(View.GONE);
							}

							// The button stays unclickable from onCreate until this point, so it
							// cannot act before the panel exists.
							activity.bottomButton.setClickable(true);
							activity.panelShown = true;
						} catch (Exception e) {
							;
						}
					}
					break;
				// A negative switcher result: the minutes are negated for display, so -12 appears
				// as 12 in the reduce text. Hiding the tip posts MSG_UPDATE_SUMMARY to restore the
				// date line.
				case MSG_REDUCE_ANIM:
					if (activity != null && !activity.isFinishing()) {
						activity.bottomSummary
								.setCallBack(new BatteryTipTextView.TipHiddenListener() {

									@Override
									public void onTipHidden() {
										sendEmptyMessage(MSG_UPDATE_SUMMARY);
									}
								});
						activity.bottomSummary.clearAnimation();
						activity.bottomSummary
								.showTip(activity.context.getString(
										R.string.battery_reduce_time,
										-activity.switcherAddMinutes));
						activity.bottomSummary.setVisibility(View.VISIBLE);
						// Cleared so the next onResume does not repeat the same switcher change.
						activity.switcherAddMinutes = 0;
					}
					break;
				// reduceMinutes is negative here, meaning fewer active settings; it is negated and
				// shown with the gain text and is not cleared, because the next onResume
				// recomputes it only when the percent changed.
				case MSG_REDUCE_ANIM2:
					if (activity != null && !activity.isFinishing()) {
						activity.bottomSummary
								.setCallBack(new BatteryTipTextView.TipHiddenListener() {

									@Override
									public void onTipHidden() {
										sendEmptyMessage(MSG_UPDATE_SUMMARY);
									}
								});
						activity.bottomSummary.clearAnimation();
						activity.bottomSummary
								.showTip(activity.context.getString(
										R.string.battery_opti_time,
										-activity.reduceMinutes));
						activity.bottomSummary.setVisibility(View.VISIBLE);
					}
					break;
				// A positive switcher result, shown as a gain.
				case MSG_OPTI_ANIM:
					if (activity != null && !activity.isFinishing()) {
						activity.bottomSummary
								.setCallBack(new BatteryTipTextView.TipHiddenListener() {

									@Override
									public void onTipHidden() {
										sendEmptyMessage(MSG_UPDATE_SUMMARY);
									}
								});
						activity.bottomSummary.clearAnimation();
						activity.bottomSummary
								.showTip(activity.context.getString(
										R.string.battery_opti_time,
										activity.switcherAddMinutes));
						activity.bottomSummary.setVisibility(View.VISIBLE);
						activity.switcherAddMinutes = 0;
					}
					break;
				// reduceMinutes is positive here, meaning more active settings, so it is shown
				// with the reduce text.
				case MSG_ADD_ANIM:
					if (activity != null && !activity.isFinishing()) {
						activity.bottomSummary
								.setCallBack(new BatteryTipTextView.TipHiddenListener() {

									@Override
									public void onTipHidden() {
										sendEmptyMessage(MSG_UPDATE_SUMMARY);
									}
								});
						activity.bottomSummary.clearAnimation();
						activity.bottomSummary
								.showTip(activity.context.getString(
										R.string.battery_reduce_time,
										activity.reduceMinutes));
						activity.bottomSummary.setVisibility(View.VISIBLE);
					}
					break;
				// Rebuilds the date line after a tip hides. updateBottomDate adds standBaseTime
				// itself, so only the offsets are passed, and processAddTime is included only
				// after a finished cleanup.
				case MSG_UPDATE_SUMMARY:
					if (activity != null && !activity.isFinishing()
							&& activity.bottomSummary != null) {
						if (activity.recentlyCleared
								&& activity.processCount <= 0) {
							activity.updateBottomDate(activity.standTime
									+ (long) activity.processAddTime
									+ (long) activity.switcherAddTime, false);
						} else {
							activity.updateBottomDate(activity.standTime
									+ (long) activity.switcherAddTime, false);
						}
					}
					break;
				// Countdown of the cleared process count. arg1 is shown, then the message is
				// re-posted with arg1 - 1 after processDelay. With 4 processes and a delay of 250
				// ms it shows 3, 2, 1 and 0, then at -1 restores the icon and calls
				// updateOptiSummary.
				case MSG_DECREASE_PROCESS:
					// Drops any other queued countdown step, so only one chain runs at a time.
					removeMessages(MSG_DECREASE_PROCESS);
					int count = message.arg1;
					if (count < 0) {
						activity.processItemInfo
								.setBackgroundResource(R.drawable.battery_opti_item_icon_process);
						activity.processItemInfo.setText("");
						activity.processMarkIcon.setVisibility(View.VISIBLE);
						activity.updateOptiSummary();

					} else {
						activity.processItemInfo.setBackgroundResource(0);
						activity.processItemInfo.setText(String.valueOf(count));
						activity.processMarkIcon.setVisibility(View.GONE);
						count--;
						sendMessageDelayed(
								obtainMessage(MSG_DECREASE_PROCESS, count, 0),
								activity.processDelay);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Settings weights are computed before the battery receiver is registered because the sticky
	 * battery broadcast soon leads to updateStandTime, which reads optiPercent and the setting
	 * flags.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.battery_main_activity);

		this.context = getApplicationContext();
		// Reports a stats event with a numeric id.
		StatsReporter.reportEvent(context, 1110);
		this.packageManager = this.context.getPackageManager();
		// A value in [2, 3) used as the percentage of totalDuration credited to process cleanup.
		this.randomPercent = 2.0 + Math.random();
		this.batteryTextLayout = (BatteryTextLayout) this
				.findViewById(R.id.battery_text_view);
		this.batteryTimeLayout = (BatteryTimeLayout) this
				.findViewById(R.id.battery_time_layout);
		this.topSummary = (TextView) this
				.findViewById(R.id.battery_top_summary);
		this.bottomSummary = (BatteryTipTextView) this
				.findViewById(R.id.battery_bottom_summary);
		this.chargingIcon = (ImageView) this.findViewById(R.id.charging_icon);
		this.optiItemLayout = (LinearLayout) this
				.findViewById(R.id.battery_opti_item_layout);
		this.processItemLayout = (LinearLayout) this
				.findViewById(R.id.layout_opti_item_process);
		this.processItemLayout.setOnClickListener(this);
		this.processItemInfo = (TextView) this
				.findViewById(R.id.battery_item_process_info);
		this.processMarkIcon = (ImageView) this
				.findViewById(R.id.mark_icon_battery_process);
		this.rankItemLayout = (LinearLayout) this
				.findViewById(R.id.layout_opti_item_rank);
		this.rankItemLayout.setOnClickListener(this);
		this.rankMarkIcon = (ImageView) this
				.findViewById(R.id.mark_icon_battery_rank);
		this.switcherItemLayout = (LinearLayout) this
				.findViewById(R.id.layout_opti_item_switcher);
		this.switcherItemLayout.setOnClickListener(this);
		this.bottomButton = (TextView) this.findViewById(R.id.bottom_btn);
		this.cancelWarningButton = (TextView) this
				.findViewById(R.id.warning_app_cancel);
		this.cancelWarningButton.setOnClickListener(this);
		this.bottomButton.setOnClickListener(this);
		// Clicks are ignored until the panel message runs 3 s later.
		this.bottomButton.setClickable(false);
		this.mainLayout = (FrameLayout) this.findViewById(R.id.main_layout);
		this.titlebar = (Titlebar) findViewById(R.id.titlebar);
		this.titlebar.setBackgroundColor(this.context.getResources().getColor(
				R.color.battery_main_bg_green));
		this.scanWaitLayout = (LinearLayout) this
				.findViewById(R.id.scan_wait_layout);
		this.warningAppLayout = (LinearLayout) this
				.findViewById(R.id.warning_app_layout);
		this.warningAppLabel = (TextView) this
				.findViewById(R.id.warning_app_label);
		this.warningAppInfo = (TextView) this
				.findViewById(R.id.warning_app_info);
		this.warningAppIcon = (ImageView) this
				.findViewById(R.id.warning_app_icon);
		this.findViewById(R.id.back).setVisibility(View.GONE);
		this.dateFormat = new SimpleDateFormat(
				this.context.getString(R.string.clock_date_format));
		this.batteryDataHelper = SystemToggles.getInstance(this.context);
		this.batteryEstimator = new PowerEstimator(this.context);
		this.refreshOptiPercent();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.BATTERY_CHANGED");
		this.registerReceiver(this.batteryReceiver, filter);
		IntentFilter btcrFilter = new IntentFilter();
		btcrFilter.addAction("com.jwan.launcher.action.BTCR");
		LocalBroadcastManager.getInstance(this.context).registerReceiver(
				this.btcrReceiver, btcrFilter);
		// Collecting and uploading running packages involves package lookups and hashing, so it
		// runs on the shared background executor, not the UI thread.
		this.scanFuture = BackgroundExecutor.getInstance().submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				BatteryMainActivity.this.collectRunningApps();
				return null;
			}
		});
		this.processClearManager = new ProcessCleaner(this.context, this);
		long currentTime = System.currentTimeMillis();
		// Processes were cleaned within the last five minutes
		if (currentTime - LauncherApplication.lastStartTime >= 0L
				&& currentTime - LauncherApplication.lastStartTime <= 300000L) {
			this.recentlyCleared = true;
		} else if (this.processClearManager != null) {
			this.processClearManager.scanProcesses(false);
		}

		// Pulses the charging icon's alpha from 1 to 0.05 and back every 2.5 s, without end, until
		// onPause or a status change cancels it.
		chargingAnimator = ObjectAnimator.ofFloat(this.chargingIcon, "alpha",
				1f, 0.05f, 1f);
		this.chargingAnimator.setDuration(2500);
		this.chargingAnimator.setRepeatCount(ValueAnimator.INFINITE);

		this.chargingAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Rewinding to play time 0 leaves the next start beginning from full alpha.
				if (chargingAnimator != null) {
					chargingAnimator.setCurrentPlayTime(0);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (chargingAnimator != null) {
					chargingAnimator.setCurrentPlayTime(0);
				}
			}
		});
		this.batteryHandler = new BatteryHandler(this);
		// Gives the scan and the flagged-app broadcast time to arrive before the panel is shown.
		this.batteryHandler.sendEmptyMessageDelayed(MSG_PANEL_ITEM_ANIM, 3000);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Restarts the charging pulse, then, on every resume after the first, re-reads the settings
	 * and reacts to a changed switcher result or settings weight, to an uninstalled flagged app
	 * and to a visited rank screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (chargingAnimator != null
				&& chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
			chargingIcon.setVisibility(View.VISIBLE);
			chargingAnimator.start();
			animating = true;
		}
		if (firstResume) {
			firstResume = false;
			return;
		}
		this.refreshOptiPercent();
		// On returning from the uninstaller, a flagged app that is gone turns the warning into a
		// success state and lets the button finish the screen.
		if (!TextUtils.isEmpty(this.warningPackage)) {
			if (!AppSizeUtils.isInstalled(context, this.warningPackage)) {
				canFinish = true;
				this.bottomButton
						.setText(R.string.battery_bottom_btn_finish);
				this.bottomButton.setTextColor(this.context.getResources().getColor(
						R.color.battery_bottom_btn_text));
				this.warningAppLabel.setVisibility(View.GONE);
				this.cancelWarningButton.setVisibility(View.GONE);
				this.warningAppInfo
						.setText(R.string.battery_warning_app_has_uninstalled);
				this.warningAppIcon
						.setImageResource(R.drawable.battery_item_status_good);
			} else {
				canFinish = false;
			}
		}

		// onActivityResult sets switcherAddMinutes before this resume runs. While charging or full
		// the change is dropped, because the standby time is not shown then.
		if (switcherAddMinutes != 0) {
			if (this.chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
					|| this.chargeStatus == BatteryManager.BATTERY_STATUS_FULL) {
				switcherAddMinutes = 0;
			} else {
				if (switcherAddMinutes < 0) {
					// The new time is the base, plus standTime, plus processAddTime after a
					// finished cleanup, plus the settings share at the last pause, plus the
					// minutes. With totalDuration 36,000,000, lastOptiPercent 10 and -12 minutes,
					// the settings term is 8,280,000 - 720,000.
					this.batteryTimeLayout
							.setVisibility(View.VISIBLE);
					this.batteryTimeLayout.clearAnimation();
					if (this.recentlyCleared && processCount <= 0) {
						this.batteryTimeLayout
								.showTime(this.standBaseTime
										+ this.standTime
										+ (long) this.processAddTime
										+ (long) (this.totalDuration
												* (33 - lastOptiPercent)
												/ 100) + switcherAddMinutes * 60
										* 1000, false, true);
					} else {
						this.batteryTimeLayout
								.showTime(
										this.standBaseTime
												+ this.standTime
												+ (long) (this.totalDuration
														* (33 - lastOptiPercent) / 100)
												+ switcherAddMinutes * 60 * 1000,
										false, true);
					}
					// The tip comes 400 ms after the time view starts updating. The second
					// showTime flag is false on this loss branch and true on the gain branch
					// below.
					if (this.batteryHandler != null) {
						this.batteryHandler.sendEmptyMessageDelayed(
								MSG_REDUCE_ANIM, 400);
					}
				} else if (switcherAddMinutes > 0) {
					this.batteryTimeLayout
							.setVisibility(View.VISIBLE);
					this.batteryTimeLayout.clearAnimation();
					if (this.recentlyCleared && processCount <= 0) {
						this.batteryTimeLayout
								.showTime(this.standBaseTime
										+ this.standTime
										+ (long) this.processAddTime
										+ (long) (this.totalDuration
												* (33 - lastOptiPercent)
												/ 100) + switcherAddMinutes * 60
										* 1000, true, true);
					} else {
						this.batteryTimeLayout
								.showTime(
										this.standBaseTime
												+ this.standTime
												+ (long) (this.totalDuration
														* (33 - lastOptiPercent) / 100)
												+ switcherAddMinutes * 60 * 1000,
										true, true);
					}
					if (this.batteryHandler != null) {
						this.batteryHandler.sendEmptyMessageDelayed(
								MSG_OPTI_ANIM, 400);
					}
				}
			}
			// Stores the adjusted share so later summary updates and onDestroy use it; on the
			// charging path the minutes were already zeroed, so only the percentage term is
			// stored.
			this.switcherAddTime = totalDuration * (33 - lastOptiPercent)
					/ 100 + switcherAddMinutes * 60 * 1000;
		} else {
			// For example, optiPercent 12, lastOptiPercent 10 and totalDuration 36,000,000 give 2
			// × 36,000,000 / 100 / 60,000 = 12 minutes, truncated to an int.
			if (this.optiPercent != this.lastOptiPercent) {
				this.reduceMinutes = (int) ((this.optiPercent - this.lastOptiPercent)
						* this.totalDuration / 100 / 1000 / 60);
			}
			// While charging or full, or when the weight did not change, nothing is animated.
			if (this.chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
					|| this.chargeStatus == BatteryManager.BATTERY_STATUS_FULL
					|| this.optiPercent == this.lastOptiPercent) {
			} else if (this.reduceMinutes > 0) {
				if (this.batteryHandler != null) {
					this.batteryHandler.sendEmptyMessageDelayed(MSG_ADD_ANIM,
							400);
				}
				this.batteryTimeLayout
						.setVisibility(View.VISIBLE);
				this.batteryTimeLayout.clearAnimation();
				// Subtracts the share of the percent change from the share at the last pause,
				// which equals (33 - optiPercent)% of totalDuration.
				if (this.recentlyCleared && processCount <= 0) {
					this.batteryTimeLayout
							.showTime(
									this.standBaseTime
											+ this.standTime
											+ (long) this.processAddTime
											+ (long) (this.totalDuration
													* (33 - this.lastOptiPercent) / 100)
											- (long) (this.totalDuration
													* (this.optiPercent - this.lastOptiPercent) / 100),
									false, true);
				} else {
					this.batteryTimeLayout
							.showTime(
									this.standBaseTime
											+ this.standTime
											+ (long) (this.totalDuration
													* (33 - this.lastOptiPercent) / 100)
											- (long) (this.totalDuration
													* (this.optiPercent - this.lastOptiPercent) / 100),
									false, true);
				}
			} else if (this.reduceMinutes < 0) {
				if (this.batteryHandler != null) {
					this.batteryHandler.sendEmptyMessageDelayed(
							MSG_REDUCE_ANIM2, 400);
				}
				this.batteryTimeLayout
						.setVisibility(View.VISIBLE);
				this.batteryTimeLayout.clearAnimation();
				if (this.recentlyCleared && processCount <= 0) {
					this.batteryTimeLayout
							.showTime(
									this.standBaseTime
											+ this.standTime
											+ (long) this.processAddTime
											+ (long) (this.totalDuration
													* (33 - this.lastOptiPercent) / 100)
											- (long) (this.totalDuration
													* (this.optiPercent - this.lastOptiPercent) / 100),
									true, true);
				} else {
					this.batteryTimeLayout
							.showTime(
									this.standBaseTime
											+ this.standTime
											+ (long) (this.totalDuration
													* (33 - this.lastOptiPercent) / 100)
											- (long) (this.totalDuration
													* (this.optiPercent - this.lastOptiPercent) / 100),
									true, true);
				}
			}

			// Only recomputed when the weight changed, so an unchanged value restored from prefs
			// is kept.
			if (this.optiPercent != this.lastOptiPercent) {
				this.switcherAddTime = this.totalDuration
						* (33 - this.optiPercent) / 100;
			}
		}

		if (this.rankOpened && this.rankMarkIcon.getVisibility() == View.VISIBLE) {
			this.rankMarkIcon.setVisibility(View.GONE);
		}
		// After the rank screen is visited with no processes and no warning, the "enter rank"
		// label goes back to finish.
		if (this.hasWarningApps && this.rankOpened && this.processCount == 0
				&& this.warningPackage == null) {
			this.bottomButton
					.setText(R.string.battery_bottom_btn_finish);
		}

	}

	/**
	 * Stops the pulse and records the settings weight, so the next onResume can tell whether
	 * settings changed while the screen was hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (chargingAnimator != null && animating) {
			chargingIcon.setVisibility(View.INVISIBLE);
			chargingAnimator.cancel();
			animating = false;
		}
		this.lastOptiPercent = this.optiPercent;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Saves every part of the estimate. A reopen within five minutes of a cleanup with the same
	 * weight then reuses them in updateStandTime. It also stops pending handler work, the upload
	 * task and both receivers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DefaultPrefs.putLong(this.context,
				"sp_key_battery_stand_base_time", this.standBaseTime);
		DefaultPrefs.putLong(this.context, "sp_key_battery_stand_time",
				this.standTime);
		DefaultPrefs.putLong(this.context,
				"sp_key_battery_process_add_time", (long) this.processAddTime);
		DefaultPrefs.putLong(this.context,
				"sp_key_battery_switcher_add_time", (long) this.switcherAddTime);
		DefaultPrefs.putString(
				this.context,
				"sp_key_battery_switcher_opti_percent",
				String.valueOf(this.optiPercent));
		DefaultPrefs.putString(
				this.context,
				"sp_key_battery_process_radom_percent",
				String.valueOf(this.randomPercent));
		if (this.batteryHandler != null) {
			this.batteryHandler.removeMessages(MSG_PANEL_ITEM_ANIM);
			this.batteryHandler.removeMessages(MSG_REDUCE_ANIM);
			this.batteryHandler.removeMessages(MSG_REDUCE_ANIM2);
			this.batteryHandler.removeMessages(MSG_ADD_ANIM);
			this.batteryHandler.removeMessages(MSG_DECREASE_PROCESS);
			this.batteryHandler.removeMessages(MSG_OPTI_ANIM);
			this.batteryHandler.removeMessages(MSG_UPDATE_SUMMARY);
		}
		if (this.batteryTimeLayout != null) {
			this.batteryTimeLayout.cancelScheduledUpdate();
		}
		if (this.scanFuture != null) {
			this.scanFuture.cancel(true);
		}
		try {
			this.unregisterReceiver(this.batteryReceiver);
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					this.btcrReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * requestCode 0 is the switcher settings screen started from onClick; the returned minutes are
	 * applied in the following onResume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			this.switcherAddMinutes = data.getIntExtra("switcher_add_time", 0);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Kills the pending processes, starts the five-minute cleanup window and begins the
			// countdown from processCount - 1. processDelay must be computed before processCount
			// is zeroed; for 5 processes it is 200 ms.
			case R.id.layout_opti_item_process:
				if (this.processCount > 0) {
					if (this.processClearManager != null) {
						this.processClearManager.killPendingProcesses();
					}
					this.checkProcessClear();
					LauncherApplication.lastStartTime = System
							.currentTimeMillis();
					if (this.processCount != 0) {
						this.processDelay = 1000 / this.processCount;
					}
					if (this.batteryHandler != null) {
						this.batteryHandler
								.sendMessageDelayed(
										this.batteryHandler.obtainMessage(
												MSG_DECREASE_PROCESS,
												this.processCount - 1, 0),
										this.processDelay);
					}
					// Zeroed so the panel and summary treat the cleanup as finished; the button
					// stays locked until updateOptiSummary ends the countdown.
					this.processCount = 0;
					this.bottomButton.setClickable(false);
					this.bottomButton
							.setText(R.string.battery_scaning_wait);
					this.bottomButton.setTextColor(this.context.getResources()
							.getColor(R.color.battery_listview_item_summary));
					break;
				} else {
					ToastUtils.showToast(this.context,
							R.string.battery_no_process_opti);
					break;
				}
			case R.id.layout_opti_item_rank:
				// Marks the rank as seen, so the receiver and onResume hide its mark and the
				// bottom button stops offering it.
				this.rankOpened = true;
				this.pendingRankEnter = false;
				Intent intent = new Intent(this.context,
						BatteryRankActivity.class);
				if (this.warningApps != null && !this.warningApps.isEmpty()) {
					intent.putExtra("extra_warning_app_list", this.warningApps);
				}
				this.startActivity(intent);
				StatsReporter.reportEvent(this.context, 1145);
				break;
			// Passes the total estimate in minutes; for example, 36,000,000 ms is passed as 600.
			case R.id.layout_opti_item_switcher:
				Intent switcherIntent = new Intent(this.context,
						BatterySwitcherSettingsActivity.class);
				switcherIntent.putExtra("total_time",
						this.totalDuration / 1000 / 60);
				this.startActivityForResult(switcherIntent, 0);
				break;
			// Dismisses the warning and returns the panel to the cleanup view. warningPackage is
			// cleared so the bottom button falls back to cleanup or finish, while warningHandled
			// stays set so no new warning appears.
			case R.id.warning_app_cancel:
				if (this.processCount > 0) {
					this.bottomButton
							.setText(R.string.battery_tap_to_clear);
					this.processItemInfo.setBackgroundResource(0);
					this.processItemInfo.setText(String
							.valueOf(this.processCount));
					this.processMarkIcon.setVisibility(View.GONE);
				} else {
					this.bottomButton
							.setText(R.string.battery_bottom_btn_finish);
					this.processItemInfo
							.setBackgroundResource(R.drawable.battery_opti_item_icon_process);
					this.processItemInfo.setText("");
					this.processMarkIcon.setVisibility(View.VISIBLE);
				}
				this.bottomButton.setTextColor(this.context.getResources()
						.getColor(R.color.battery_bottom_btn_text));
				this.optiItemLayout.setVisibility(View.VISIBLE);
				this.warningAppLayout.setVisibility(View.GONE);
				this.cancelWarningButton.setVisibility(View.GONE);
				this.warningPackage = null;
				break;
			// The button has three roles: act on the flagged app, clear processes, or else open
			// the rank screen or finish.
			case R.id.bottom_btn:
				if (this.warningPackage != null) {
					if (this.canFinish) {
						this.finish();
						break;
					} else {
						// State 2 opens the uninstall screen and falls back to app details if
						// starting it throws; states 1 and 3 open app details directly.
						switch (warningType) {
						case 2:
							try {
								Uri packageUri = Uri.parse("package:"
										+ this.warningPackage);
								Intent uninstallIntent = new Intent(
										Intent.ACTION_DELETE, packageUri);
								// ACTION_DELETE on a package: URI asks the system to uninstall
								// that package; NEW_TASK lets it be started from the application
								// context.
								uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								this.startActivity(uninstallIntent);
							} catch (Exception e) {
								DeviceUtils
										.openAppDetailsSettings(this.context, this.warningPackage);
							}
							break;
						case 1:
							DeviceUtils.openAppDetailsSettings(this.context, this.warningPackage);
							break;
						case 3:
							DeviceUtils.openAppDetailsSettings(this.context, this.warningPackage);
							break;
						default:
							break;
						}
					}
				} else {
					// The same cleanup as the process item, plus a stats event.
					if (this.processCount > 0) {
						if (this.processClearManager != null) {
							this.processClearManager.killPendingProcesses();
						}
						this.checkProcessClear();
						LauncherApplication.lastStartTime = System
								.currentTimeMillis();
						if (this.processCount != 0) {
							this.processDelay = 1000 / this.processCount;
						}
						if (this.batteryHandler != null) {
							this.batteryHandler
									.sendMessageDelayed(
											this.batteryHandler.obtainMessage(
													MSG_DECREASE_PROCESS,
													this.processCount - 1, 0),
											this.processDelay);
						}
						this.processCount = 0;
						this.bottomButton.setClickable(false);
						this.bottomButton
								.setText(R.string.battery_scaning_wait);
						this.bottomButton.setTextColor(this.context
								.getResources().getColor(
										R.color.battery_listview_item_summary));
						StatsReporter.reportEvent(this.context, 1111);
					} else {
						if (this.pendingRankEnter) {
							this.pendingRankEnter = false;
							this.rankOpened = true;
							Intent rankIntent = new Intent(this.context,
									BatteryRankActivity.class);
							if (this.warningApps != null
									&& !this.warningApps.isEmpty()) {
								rankIntent.putExtra("extra_warning_app_list",
										this.warningApps);
							}
							this.startActivity(rankIntent);
						} else {
							this.finish();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs when the scan finishes. recentlyCleared becomes true at once, but a positive count
	 * still keeps processAddTime out of the shown time until the user clears it.
	 */
	@Override
	public void onScanResult(long totalMemory, int count) {
		this.recentlyCleared = true;
		this.processCount = count;
	}

	/**
	 * Missing extras fall back to level 45, not charging and AC power.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra("level", 45);
				int status = intent.getIntExtra("status",
						BatteryManager.BATTERY_STATUS_NOT_CHARGING);
				int plugType = intent.getIntExtra("plugged",
						BatteryManager.BATTERY_PLUGGED_AC);
				BatteryMainActivity.this.onBatteryChanged(level, status,
						plugType);
			}
		}
	};

	/**
	 * Reads a list of app records. The first loop picks the first installed entry with a non-zero
	 * state, flags of 1 or 3 and at least one permission line as the flagged app. The second loop
	 * keeps installed entries with flags of 2 or 3 for the rank screen.
	 */
	private BroadcastReceiver btcrReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& "com.jwan.launcher.action.BTCR".equals(intent
							.getAction())
					&& !BatteryMainActivity.this.warningHandled) {
				ArrayList<BatteryAppInfo> appList = intent
						.getParcelableArrayListExtra("ex_rt");
				if (appList != null && !appList.isEmpty()) {
					boolean rogueFound = false;
					String roguePackage = null;
					String[] rogueDetails = null;
					int size = appList.size();
					for (int i = 0; i < size; i++) {
						BatteryAppInfo info = appList.get(i);
						if (info != null
								&& !TextUtils.isEmpty(info.packageName)
								&& info.state != 0
								&& (info.flags == 1 || info.flags == 3)
								&& info.permissions != null
								&& info.permissions.length > 0
								&& AppSizeUtils.isInstalled(BatteryMainActivity.this.context,
										info.packageName)) {
							roguePackage = info.packageName;
							BatteryMainActivity.this.warningType = info.state;
							rogueDetails = info.permissions;
							rogueFound = true;
							break;
						}
					}
					BatteryMainActivity.this.warningApps = new ArrayList<BatteryAppInfo>();
					for (int i = 0; i < size; i++) {
						BatteryAppInfo info = appList.get(i);
						if (info != null
								&& !TextUtils.isEmpty(info.packageName)
								&& (info.flags == 2 || info.flags == 3)
								&& AppSizeUtils.isInstalled(BatteryMainActivity.this.context,
										info.packageName)) {
							BatteryMainActivity.this.warningApps.add(info);
						}
					}
					// The mark shows only when there are rank apps and the rank has not been
					// opened.
					if (BatteryMainActivity.this.warningApps.size() <= 0
							|| BatteryMainActivity.this.rankOpened) {
						BatteryMainActivity.this.hasWarningApps = false;
						BatteryMainActivity.this.rankMarkIcon.setVisibility(View.GONE);
					} else {
						BatteryMainActivity.this.hasWarningApps = true;
						BatteryMainActivity.this.rankMarkIcon.setVisibility(View.VISIBLE);
					}

					if (rogueFound) {
						BatteryMainActivity.this.canFinish = false;
						BatteryMainActivity.this.warningPackage = roguePackage;
						BatteryMainActivity.this.warningHandled = true;
						if (!BatteryMainActivity.this.isFinishing()) {
							try {
								// Joins the permission lines with newlines; for example, two lines
								// "a" and "b" become "a\nb".
								int length = rogueDetails.length;
								String reason = "";
								for (int i = 0; i < length; i++) {
									reason = reason + rogueDetails[i];
									if (i < length - 1) {
										reason = reason + "\n";
									}
								}
								ApplicationInfo info = null;
								CharSequence appName = null;
								// Lookup or label failures fall back to showing the package name.
								try {
									info = BatteryMainActivity.this.packageManager
											.getApplicationInfo(
													roguePackage, 0);
								} catch (Exception e) {
									;
								}
								if (info != null) {
									try {
										appName = info
												.loadLabel(BatteryMainActivity.this.packageManager);
									} catch (Exception e) {
										;
									}
								}
								if (TextUtils.isEmpty(appName)) {
									appName = roguePackage;
								}
								BatteryMainActivity.this.warningAppLabel.setText(BatteryMainActivity.this.context
										.getString(R.string.battery_warning_app_reason)
										+ appName);
								BatteryMainActivity.this.warningAppInfo.setText(reason);
								// Before the panel is shown, only the texts are set; the panel
								// message later chooses the warning layout because warningPackage
								// is now set.
								if (BatteryMainActivity.this.panelShown) {
									BatteryMainActivity.this.warningAppLayout.setVisibility(View.VISIBLE);
									BatteryMainActivity.this.optiItemLayout.setVisibility(View.GONE);
									BatteryMainActivity.this
											.bottomButton
											.setText(R.string.battery_warning_app_uninstall_btn);
									BatteryMainActivity.this.bottomButton
											.setTextColor(BatteryMainActivity.this.context
													.getResources()
													.getColor(
															R.color.battery_warning_app_label));
									BatteryMainActivity.this.bottomButton.setVisibility(View.VISIBLE);
									BatteryMainActivity.this.cancelWarningButton.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Repaints the colors, updates the charging or discharging view, then acts on a status change.
	 * chargeStatus is overwritten last because the comparison needs the old value. On the first
	 * broadcast the entry animation in the view methods takes the place of the compare block.
	 */
	private void onBatteryChanged(int level, int status, int plugType) {
		this.updateColorLevel(level);
		if (status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL) {
			this.updateChargingUi(level, status, plugType);
		} else {
			this.updateDischargingUi(level, status, plugType);
		}

		if (this.lastLevel != -1) {
			if (this.batteryTextLayout != null) {
				this.batteryTextLayout.clearAnimation();
				this.batteryTextLayout.animateTo(level / 100f, 0);
			}
			if (this.chargeStatus != status) {
				// Switching to charging starts the pulse and the time-to-full; switching to any
				// status other than full stops the pulse and recomputes standby; switching to full
				// changes nothing here.
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					if (this.chargingAnimator != null) {
						chargingIcon.setVisibility(View.VISIBLE);
						chargingAnimator.start();
						animating = true;
					}
					if (this.batteryEstimator != null) {
						this.updateChargeTime(level, plugType);
					}
				} else if (status != BatteryManager.BATTERY_STATUS_FULL) {
					if (this.chargingAnimator != null) {
						chargingIcon.setVisibility(View.INVISIBLE);
						chargingAnimator.cancel();
						animating = false;
					}
					if (this.batteryEstimator != null) {
						this.updateStandTime(level);
					}
				}
			}
		}
		this.chargeStatus = status;
		this.lastLevel = level;
	}

	/**
	 * Sums a weight for each active setting into optiPercent. The weights add up to 33 when every
	 * one is active, which is why the estimate uses 33 - optiPercent as the reclaimable share.
	 * Airplane mode is read but not weighted and only passed to the estimator.
	 */
	private void refreshOptiPercent() {
		if (this.batteryDataHelper != null) {
			this.optiPercent = 0;
			boolean autoMode = this.batteryDataHelper
					.isAutoBrightnessEnabled(this.context);
			// Integer math; for example, brightness 128 with range 255 gives 50.
			this.batteryPercent = this.batteryDataHelper
					.getBrightness(this.context)
					* 100
					/ this.batteryDataHelper
							.getBrightnessRange();
			// Auto brightness always counts; manual brightness counts only above 15%.
			if (autoMode) {
				this.lowPowerActive = true;
			} else {
				this.lowPowerActive = this.batteryPercent > 15;
			}

			if (this.lowPowerActive) {
				this.optiPercent += 2;
			}

			// The timeout is in milliseconds and the default is -1, so a missing value gives 0 and
			// is not counted; 30,000 gives 30 and is counted.
			this.screenTimeoutLong = Settings.System.getInt(
					this.context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1) / 1000 > 15;
			if (this.screenTimeoutLong) {
				this.optiPercent += 0.2F;
			}

			this.wifiActive = this.batteryDataHelper
					.isAutoRotateEnabled(this.context);
			if (this.wifiActive) {
				this.optiPercent += 0.3F;
			}

			this.autoSyncEnabled = ContentResolver.getMasterSyncAutomatically();
			if (this.autoSyncEnabled) {
				this.optiPercent += 1;
			}

			this.bluetoothActive = this.batteryDataHelper.isBluetoothEnabled();
			if (this.bluetoothActive) {
				this.optiPercent += 2;
			}

			// If the setting is missing, the exception leaves the value at 0, so haptics count as
			// off.
			int hapticCode = 0;
			try {
				hapticCode = Settings.System.getInt(this.context.getContentResolver(),
						Settings.System.HAPTIC_FEEDBACK_ENABLED);
			} catch (Exception e) {
				;
			}
			this.hapticEnabled = hapticCode == 1;
			if (this.hapticEnabled) {
				this.optiPercent += 0.1F;
			}

			this.wifiApActive = this.batteryDataHelper.isWifiApEnabled();
			if (this.wifiApActive) {
				this.optiPercent += 6;
			}

			this.mobileDataActive = this.batteryDataHelper
					.isWifiEnabled();
			if (this.mobileDataActive) {
				this.optiPercent += 5;
			}

			this.brightnessHigh = this.batteryDataHelper
					.isMobileDataEnabled(this.context);
			if (this.brightnessHigh) {
				this.optiPercent += 8;
			}

			this.nightModeActive = this.batteryDataHelper
					.isGpsEnabled(this.context);
			if (this.nightModeActive) {
				this.optiPercent += 5;
			}

			this.syncAdapterActive = this.batteryDataHelper
					.isSilentMode(this.context);
			if (this.syncAdapterActive) {
				this.optiPercent += 0.2F;
			}

			this.wakeLockHeld = this.batteryDataHelper
					.isVibrateOn(this.context);
			if (this.wakeLockHeld) {
				this.optiPercent += 0.2F;
			}

			// True when auto-clean is off or unset, adding 3 until the user enables it.
			this.autoCleanEnabled = !DefaultPrefs.getBoolean(
					this.context, "sp_key_batt_sav_autoclean_enabled", false);
			if (this.autoCleanEnabled) {
				this.optiPercent += 3;
			}

			this.airplaneModeActive = this.batteryDataHelper
					.isAirplaneModeOn(this.context);
		}
	}

	/**
	 * Either restores the saved estimate or asks PowerEstimator for a new one, then shows the end
	 * time and the date line.
	 */
	private void updateStandTime(int level) {
		boolean needCalc = false;
		String prevPercentStr = DefaultPrefs.getString(this.context,
				"sp_key_battery_switcher_opti_percent", "");
		float prevPercent = TextUtils.isEmpty(prevPercentStr) ? -1F
				: DeviceUtils.parseFloatOrDefault(prevPercentStr, -1F);
		long currentTime = System.currentTimeMillis();
		// Reuse the saved estimate if nothing changed and processes were cleaned within five minutes
		if (prevPercent == this.optiPercent
				&& currentTime - LauncherApplication.lastStartTime >= 0L
				&& currentTime - LauncherApplication.lastStartTime <= 300000L) {
			this.standBaseTime = DefaultPrefs.getLong(this.context,
					"sp_key_battery_stand_base_time", -1L);
			this.standTime = DefaultPrefs.getLong(this.context,
					"sp_key_battery_stand_time", -1L);
			this.processAddTime = DefaultPrefs.getLong(this.context,
					"sp_key_battery_process_add_time", -1L);
			this.switcherAddTime = DefaultPrefs.getLong(this.context,
					"sp_key_battery_switcher_add_time", -1L);
			String radomPercentStr = DefaultPrefs.getString(this.context,
					"sp_key_battery_process_radom_percent", "");
			double mRandomPercent = TextUtils.isEmpty(radomPercentStr) ? -1.0D
					: DeviceUtils.parseDoubleOrDefault(radomPercentStr, -1.0D);
			// Any missing part, or a random percent of 0 that would divide by zero below, forces a
			// fresh estimate.
			if (this.standBaseTime == -1 || this.standTime == -1
					|| this.processAddTime == -1 || this.switcherAddTime == -1
					|| mRandomPercent == -1 || mRandomPercent == 0) {
				needCalc = true;
			} else {
				this.randomPercent = mRandomPercent;
				// Recovers the total from the cleanup share; for example, 900,000 × 100 / 2.5 =
				// 36,000,000.
				this.totalDuration = (long) (this.processAddTime * 100 / mRandomPercent);
			}
			// Clearing the saved weight means a saved estimate is reused only once.
			DefaultPrefs.putString(this.context,
					"sp_key_battery_switcher_opti_percent", "");
		} else {
			needCalc = true;
		}

		if (needCalc) {
			this.standBaseTime = currentTime;
			this.totalDuration = batteryEstimator.estimateMillisFromFlags(level,
					this.mobileDataActive, this.brightnessHigh,
					this.nightModeActive, this.bluetoothActive,
					this.autoSyncEnabled, this.batteryPercent,
					this.airplaneModeActive, this.hapticEnabled);

			// The three parts add up to (100 - optiPercent)% of the total; with 36,000,000 ms,
			// randomPercent 2.5 and optiPercent 10 they are 23,220,000 + 8,280,000 + 900,000 =
			// 32,400,000 (9 h).
			this.standTime = (long) (this.totalDuration
					* (67 - this.randomPercent) / 100);
			this.switcherAddTime = this.totalDuration
					* (33 - this.optiPercent) / 100;
			this.processAddTime = this.totalDuration * this.randomPercent / 100;

		}

		if (this.batteryTimeLayout != null) {
			this.batteryTimeLayout.setVisibility(View.VISIBLE);
			if (this.recentlyCleared && this.processCount <= 0) {
				this.batteryTimeLayout.showTime(this.standBaseTime
						+ this.standTime + (long) this.processAddTime
						+ (long) this.switcherAddTime, true, false);
			} else {
				this.batteryTimeLayout.showTime(this.standBaseTime
						+ this.standTime + (long) this.switcherAddTime, true,
						false);
			}
		}
		if (this.bottomSummary != null) {
			if (this.recentlyCleared && this.processCount <= 0) {
				this.updateBottomDate(
						this.standTime + (long) this.processAddTime
								+ (long) this.switcherAddTime, false);
			} else {
				this.updateBottomDate(
						this.standTime + (long) this.switcherAddTime, false);
			}
		}

		if (this.topSummary != null) {
			this.topSummary.setText(R.string.battery_stand_time);
		}
	}

	/**
	 * The shown time-to-full is chargeStartTime plus this duration.
	 */
	private void updateChargeTime(int level, int plugType) {
		this.chargeStartTime = System.currentTimeMillis();
		this.chargeFullTime = this.batteryEstimator.estimateMillis(level,
				plugType);
	}

	private void checkProcessClear() {
		if (!this.isFinishing() && this.processCount > 0) {
			int oldStandTime = (int) (this.processAddTime / 1000 / 60);
			if (oldStandTime < 1) {
			}
		}
	}

	/**
	 * Above 40% or unknown (-1) is green, 21 to 40% yellow and 20% or below red; for example, 35
	 * gives LEVEL_WARN.
	 */
	private void updateColorLevel(int level) {
		int currentLevel = LEVEL_NORMAL;
		if (level != -1 && level <= 40) {
			if (level > 20) {
				currentLevel = LEVEL_WARN;
			} else {
				currentLevel = LEVEL_DANGER;
			}
		}
		if (this.colorLevel != currentLevel && !this.isFinishing()) {
			this.colorLevel = currentLevel;
			int color = this.context.getResources().getColor(
					R.color.battery_main_bg_green);
			switch (this.colorLevel) {
			case LEVEL_NORMAL:
				color = this.context.getResources().getColor(
						R.color.battery_main_bg_green);
				break;
			case LEVEL_WARN:
				color = this.context.getResources().getColor(
						R.color.battery_main_bg_yellow);
				break;
			case LEVEL_DANGER:
				color = this.context.getResources().getColor(
						R.color.battery_main_bg_red);
				break;
			}
			if (this.mainLayout != null) {
				this.mainLayout.setBackgroundColor(color);
			}
			if (this.titlebar != null) {
				this.titlebar.setBackgroundColor(color);
			}
		}
	}

	/**
	 * Shows time-to-full while charging, or a full state once the status is FULL or the level
	 * reaches 100.
	 */
	private void updateChargingUi(int level, int status, int plugType) {
		if (!this.isFinishing()) {
			if (this.firstUpdate) {
				this.firstUpdate = false;
				if (this.batteryTextLayout != null) {
					int start = 0;
					// The fill animation lasts 25 ms per percent with a minimum of 1000 ms; 60%
					// gives 1500 ms and 30% gives 750, raised to 1000.
					int dStart = level * 2500 / 100;
					if (dStart < 1000) {
						start = 1000;
					} else {
						start = dStart;
					}
					this.batteryTextLayout.clearAnimation();
					this.batteryTextLayout.animateBetween(0, level / 100f,
							start);
				}
				if (this.chargingAnimator != null) {
					chargingIcon.setVisibility(View.VISIBLE);
					this.chargingAnimator.start();
					animating = true;
				}
				// Builds the standby figures while charging too, so later summaries and the values
				// saved on destroy are not left at zero.
				if (this.batteryEstimator != null && this.standTime <= 0) {
					updateStandTime(level);
				}
			}

			if (this.batteryEstimator != null) {
				this.updateChargeTime(level, plugType);
			}

			if (status != BatteryManager.BATTERY_STATUS_FULL && level < 100) {
				if (this.topSummary != null) {
					this.topSummary
							.setText(R.string.battery_charge_full_date);
				}
				if (this.bottomSummary != null) {
					this.updateBottomDate(this.chargeFullTime, true);
				}
				if (this.batteryTimeLayout != null) {
					this.batteryTimeLayout
							.setVisibility(View.VISIBLE);
					this.batteryTimeLayout.showTime(this.chargeStartTime
							+ this.chargeFullTime, true, false);
				}
				if (this.titlebar != null) {
					switch (plugType) {
					case BatteryManager.BATTERY_PLUGGED_AC:
						this.titlebar.setTitle(this.context
								.getString(R.string.battery_charge_ac));
						break;
					case BatteryManager.BATTERY_PLUGGED_USB:
						this.titlebar.setTitle(this.context
								.getString(R.string.battery_charge_usb));
						break;
					default:
						// The wireless plug constant exists from API 17, so older releases show no
						// charging title for it.
						if (Build.VERSION.SDK_INT >= 17
								&& plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
							this.titlebar.setTitle(this.context
									.getString(R.string.battery_charge_wiless));
						}
						break;
					}
				}
			} else {
				if (this.titlebar != null) {
					this.titlebar.setTitle(this.context
							.getString(R.string.battery_charging_full));
				}
				if (this.topSummary != null) {
					this.topSummary.setText(R.string.battery_status_full);
				}
				if (this.batteryTimeLayout != null) {
					this.batteryTimeLayout
							.setVisibility(View.INVISIBLE);
				}
				if (this.bottomSummary != null) {
					this.bottomSummary.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Sets the title by level and, on the first broadcast only, animates down from full and
	 * computes the first standby estimate.
	 */
	private void updateDischargingUi(int level, int status, int plugType) {
		if (!this.isFinishing()) {
			if (this.titlebar != null) {
				if (level > 20) {
					this.titlebar.setTitle(this.context
							.getString(R.string.battery_title));
				} else {
					this.titlebar.setTitle(this.context
							.getString(R.string.battery_level_low_title));
				}
			}
			if (this.firstUpdate) {
				this.firstUpdate = false;
				if (this.batteryTextLayout != null) {
					// Duration grows with the drop from full; 20% gives 80 × 25 = 2000 ms.
					int dStart = (100 - level) * 2500 / 100;
					int start = 0;
					if (dStart < 1000) {
						start = 1000;
					} else {
						start = dStart;
					}
					this.batteryTextLayout.clearAnimation();
					this.batteryTextLayout.animateBetween(1, level / 100f,
							start);
				}
				if (this.batteryEstimator != null) {
					this.updateStandTime(level);
				}
			}
		}
	}

	/**
	 * Runs on the background executor. For every package of every running process, or the process
	 * name when no package list exists, it records the version, application flags and an MD5 of
	 * the signatures, then uploads the list if any are left. Lookup failures skip that package,
	 * and a package listed by several processes is added once for each.
	 */
	private void collectRunningApps() {
		ActivityManager activityManager = (ActivityManager) SystemServiceLocator
				.getSystemService(this, Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processList = activityManager
				.getRunningAppProcesses();
		if (processList != null && processList.size() > 0) {
			ArrayList<BatteryAppInfo> list = new ArrayList<BatteryAppInfo>();
			int size = processList.size();
			for (int i = 0; i < size; i++) {
				RunningAppProcessInfo info = processList.get(i);
				if (info != null
						&& !TextUtils.isEmpty(info.processName)) {
					String[] uids;
					if (info.pkgList == null) {
						uids = new String[] { info.processName };
					} else {
						uids = info.pkgList;
					}
					int len = uids.length;
					if (len > 0) {
						for (int j = 0; j < len; j++) {
							String roguePackage = uids[j];
							BatteryAppInfo baInfo = new BatteryAppInfo();
							baInfo.packageName = roguePackage;
							try {
								int flags = PackageManager.GET_SIGNATURES;
								PackageInfo pInfo = this.packageManager
										.getPackageInfo(roguePackage, flags);
								baInfo.versionCode = pInfo.versionCode;
								baInfo.iconData = this.computeSignatureMd5(pInfo.signatures);
								baInfo.flags = pInfo.applicationInfo.flags;
								baInfo.status = 0;
							} catch (Exception e) {
								continue;
							}
							list.add(baInfo);
						}
					}
				}
			}
			if (list.size() > 0) {
				BatteryAppUploader.upload(this.context, list, 0);
			}
		}
	}

	/**
	 * Hashes the bytes of every signature in order into one MD5 digest; any exception, including a
	 * null array, returns null.
	 */
	private byte[] computeSignatureMd5(Signature[] signatures) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			int len = signatures.length;
			for (int i = 0; i < len; i++) {
				Signature sig = signatures[i];
				md.update(sig.toByteArray());
			}
			return md.digest();
		} catch (Exception e) {
			;
		}
		return null;
	}

	/**
	 * long1 is an offset from chargeStartTime when flag is true, or from standBaseTime otherwise.
	 * A target today hides the line, tomorrow shows "tomorrow", and anything else shows the
	 * formatted date, so a target two days ahead shows that date.
	 */
	private void updateBottomDate(long long1, boolean flag) {
		long current = System.currentTimeMillis();
		long target = 0L;
		if (flag) {
			target = this.chargeStartTime + long1;
		} else {
			target = this.standBaseTime + long1;
		}
		Date date1 = new Date();
		date1.setTime(current);
		Date date2 = new Date();
		date2.setTime(target);
		int days = DeviceUtils.daysBetween(date1, date2);
		if (!this.isFinishing()) {
			if (days == 0) {
				this.bottomSummary.setText("");
				this.bottomSummary.setVisibility(View.INVISIBLE);
			} else if (days == 1) {
				this.bottomSummary.setText(R.string.battery_date_tomorrow);
				this.bottomSummary.setVisibility(View.VISIBLE);
			} else {
				this.calendar.setTimeInMillis(target);
				this.bottomSummary.setText(this.dateFormat.format(this.calendar
						.getTime()));
				this.bottomSummary.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Ends the cleanup countdown. When discharging, not charging or unknown, it shows the new end
	 * time and a tip with the cleanup gain in minutes (900,000 ms shows 15). It then unlocks the
	 * button and labels it "enter rank" or finish.
	 */
	private void updateOptiSummary() {
		if (!this.isFinishing()) {
			if (this.processAddTime > 0) {
				int oldStandTime = (int) (this.processAddTime / 1000 / 60);
				// The first test adds nothing beyond the list that follows; together they exclude
				// charging and full.
				if (this.chargeStatus != BatteryManager.BATTERY_STATUS_CHARGING
						&& (this.chargeStatus == BatteryManager.BATTERY_STATUS_DISCHARGING
								|| this.chargeStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING || this.chargeStatus == BatteryManager.BATTERY_STATUS_UNKNOWN)) {
					if (this.batteryTimeLayout != null) {
						this.batteryTimeLayout
								.setVisibility(View.VISIBLE);
						if (this.recentlyCleared && this.processCount <= 0) {
							this.batteryTimeLayout.showTime(this.standBaseTime
									+ this.standTime + (long) this.processAddTime
									+ (long) this.switcherAddTime, true, true);
						} else {
							this.batteryTimeLayout.showTime(this.standBaseTime
									+ this.standTime + (long) this.switcherAddTime, true, true);
						}
					}
					this.bottomSummary.clearAnimation();
					this.bottomSummary
							.setCallBack(new BatteryTipTextView.TipHiddenListener() {
								@Override
								public void onTipHidden() {
									if (BatteryMainActivity.this.batteryHandler != null) {
										BatteryMainActivity.this.batteryHandler
												.sendEmptyMessage(MSG_UPDATE_SUMMARY);
									}
								}
							});
					this.bottomSummary.showTip(this.context.getString(
							R.string.battery_opti_time, oldStandTime));
					this.bottomSummary.setVisibility(View.VISIBLE);
				}
			}
			this.bottomButton.setClickable(true);
			this.bottomButton.setTextColor(this.context.getResources()
					.getColor(R.color.battery_bottom_btn_text));
			if (this.hasWarningApps && !this.rankOpened) {
				this.bottomButton
						.setText(R.string.battery_bottom_btn_enter_rank);
				// Makes the next bottom-button click open the rank screen instead of finishing.
				this.pendingRankEnter = true;
			} else {
				this.bottomButton.setText(R.string.battery_bottom_btn_finish);
			}
		}
	}
}
