/*
 * A quick-settings screen of toggle tiles. onCreate binds each SwitcherView to this activity for
 * clicks and long clicks. Between onStart and onStop the activity listens to SystemToggles and
 * refreshes every tile, so changes made while it was stopped are picked up. A click flips one
 * setting through SystemToggles and redraws its tile, in several cases only if the setter reports
 * success. A long click opens the matching system settings page. The manual-brightness tile opens
 * a BrightnessPanel, whose callbacks update the percentage label. The screen finishes on a locale
 * change or on a tap outside the tiles.
 */
package com.lorritec.launcher.tools.switcher;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.TransparentActivity;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.tools.torch.FlashlightController;
import common.util.system.service.SystemServiceLocator;

public class SwitcherActivity extends TransparentActivity
		implements View.OnClickListener, View.OnLongClickListener, SystemToggles.StateListener,
				BrightnessPanel.BrightnessListener
{
	/** reads and changes the system settings behind the switchers */
	private SystemToggles settingsManager;
	private Context context;

	private SwitcherView airplaneSwitch;
	private SwitcherView mobileDataSwitch;
	private SwitcherView wifiSwitch;
	private SwitcherView rotateSwitch;
	private SwitcherView ringSwitch;
	private SwitcherView vibrateSwitch;
	private SwitcherView bluetoothSwitch;
	private SwitcherView gpsSwitch;
	private SwitcherView flashSwitch;
	private SwitcherView hotspotSwitch;
	private SwitcherView brightnessAutoSwitch;
	private SwitcherView brightnessSwitch;

	private Vibrator vibrator;
	private BrightnessPanel brightnessPanel;
	private FlashlightController torch;

	/**
	 * Set from the boolean "extra" intent extra; when true, onPause tells ModeManager once the
	 * activity is really finishing.
	 */
	private boolean stopModeOnFinish = false;

	@Override
	protected void
			onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switcher_activity);
		// TransparentActivity.onCreate has already given the window its style (no title, see-through).
		Intent intent = getIntent();
		if (intent != null) {
			boolean extra = intent.getBooleanExtra("extra", false);
			if (extra) {
				stopModeOnFinish = true;
			}
		}
		context = getApplicationContext();
		settingsManager = SystemToggles.getInstance(context);
		airplaneSwitch = (SwitcherView) findViewById(R.id.switcher_airplane);
		airplaneSwitch.setClickListeners(this, this);
		mobileDataSwitch = (SwitcherView) findViewById(R.id.switcher_mobile_data);
		mobileDataSwitch.setClickListeners(this, this);
		wifiSwitch = (SwitcherView) findViewById(R.id.switcher_wifi);
		wifiSwitch.setClickListeners(this, this);
		rotateSwitch = (SwitcherView) findViewById(R.id.switcher_screen_rotate);
		rotateSwitch.setClickListeners(this, this);
		ringSwitch = (SwitcherView) findViewById(R.id.switcher_ring_mode);
		ringSwitch.setClickListeners(this, this);
		vibrateSwitch = (SwitcherView) findViewById(R.id.switcher_vibrate_mode);
		vibrateSwitch.setClickListeners(this, this);
		bluetoothSwitch = (SwitcherView) findViewById(R.id.switcher_bluetooth);
		bluetoothSwitch.setClickListeners(this, this);
		gpsSwitch = (SwitcherView) findViewById(R.id.switcher_gps_mode);
		gpsSwitch.setClickListeners(this, this);
		flashSwitch = (SwitcherView) findViewById(R.id.switcher_flash_light);
		flashSwitch.setClickListeners(this, this);
		torch = FlashlightController.getInstance(this);
		brightnessAutoSwitch = (SwitcherView) findViewById(R.id.switcher_brightness_auto);
		brightnessAutoSwitch.setClickListeners(this, this);
		hotspotSwitch = (SwitcherView) findViewById(R.id.switcher_wifiap);
		hotspotSwitch.setClickListeners(this, this);
		brightnessSwitch = (SwitcherView) findViewById(R.id.switcher_brightness_manu);
		brightnessSwitch.setClickListeners(this, this);
		findViewById(R.id.switcher_setting).setOnClickListener(this);
		findViewById(R.id.switcher_layout).setOnClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(localeReceiver, filter);
	}

	@Override
	public void
			onResume()
	{
		super.onResume();
	}

	@Override
	protected void
			onPause()
	{
		super.onPause();
		// isFinishing separates a real close from the activity just going to the background.
		if (isFinishing()) {
			if (stopModeOnFinish) {
				ModeManager.getInstance().onSwitcherFinished();
			}
		}
	}

	@Override
	public void
			onStart()
	{
		super.onStart();
		// Callbacks reach the tiles only while started; refreshSwitches then covers any change
		// missed while stopped.
		settingsManager.addListener(this);
		refreshSwitches();
	}

	@Override
	public void
			onStop()
	{
		super.onStop();
		settingsManager.removeListener(this);
	}

	@Override
	public void
			onDestroy()
	{
		super.onDestroy();
		if (torch != null) {
			// The torch obtained in onCreate is released when the activity is destroyed.
			torch.release();
		}
		unregisterReceiver(localeReceiver);
	}

	@Override
	public void
			finish()
	{
		setResult(RESULT_OK);
		super.finish();
	}

	private void
			vibrate()
	{
		if (vibrator == null) {
			vibrator = (Vibrator) SystemServiceLocator.getSystemService(this, Context.VIBRATOR_SERVICE);
		}
		if (vibrator != null) {
			// The pattern waits 100 ms, then vibrates 300 ms; -1 means it plays once.
			long[] pattern = { 100, 300 };
			vibrator.vibrate(pattern, -1);
		}
	}

	private void
			refreshSwitches()
	{
		boolean enable = settingsManager.isAirplaneModeOn(context);
		// Airplane uses one icon for both states; only the alpha and label colour set by setState
		// differ.
		airplaneSwitch.setState(enable, R.drawable.tool_airmode_on);
		enable = settingsManager.isMobileDataEnabled(context);
		mobileDataSwitch.setState(enable, enable ? R.drawable.tool_cellular_on : R.drawable.tool_cellular_off);
		enable = settingsManager.isWifiEnabled();
		String ssid = settingsManager.getWifiSsid();
		wifiSwitch.setState(enable, enable ? R.drawable.tool_wifi_on : R.drawable.tool_wifi_off);
		// The label shows the connected SSID, or the generic Wi-Fi name when the SSID is empty or
		// null.
		wifiSwitch.label.setText(TextUtils.isEmpty(ssid) ? getString(R.string.switcher_wifi) : ssid);
		enable = settingsManager.isAutoRotateEnabled(context);
		rotateSwitch.setState(enable, enable ? R.drawable.tool_rotate_on : R.drawable.tool_rotate_off);
		boolean isSilent = settingsManager.isSilentMode(context);
		// The ring tile only swaps its icon; its alpha and label colour are not changed.
		ringSwitch.setIcon(isSilent ? R.drawable.tool_ringtone_on : R.drawable.tool_ringtone_off);
		boolean isVibrate = settingsManager.isVibrateOn(context);
		vibrateSwitch.setState(isVibrate, isVibrate ? R.drawable.tool_vibrate_on : R.drawable.tool_vibrate_off);
		enable = settingsManager.isBluetoothEnabled();
		bluetoothSwitch.setState(enable, enable ? R.drawable.tool_bluetooth_on : R.drawable.tool_bluetooth_off);
		enable = settingsManager.isGpsEnabled(context);
		gpsSwitch.setState(enable, enable ? R.drawable.tool_locate_on : R.drawable.tool_locate_off);
		enable = torch.isActive();
		flashSwitch.setState(enable, enable ? R.drawable.tool_torch_on : R.drawable.tool_torch_off);
		enable = settingsManager.isWifiApEnabled();
		hotspotSwitch.setState(enable, enable ? R.drawable.tool_wifiap_on : R.drawable.tool_wifiap_off);
		enable = settingsManager.isAutoBrightnessEnabled(context);
		// Auto and manual brightness tiles always show opposite states; applyState changes colour
		// and icon but leaves alpha alone.
		brightnessAutoSwitch.applyState(enable, enable ? R.drawable.tool_brightness_auto : R.drawable.tool_brightness_auto_off);
		brightnessSwitch.applyState(!enable, !enable ? R.drawable.tool_brightness_on : R.drawable.tool_brightness_off);
		int brightness = settingsManager.getBrightness(context);
		// Converts to a percentage with integer division, e.g. 128 of range 255 gives 12800 / 255
		// = 50.
		brightness = brightness * 100 / settingsManager.getBrightnessRange();
		brightnessSwitch.label.setText(getString(R.string.switcher_brightness, brightness));
	}

	private BroadcastReceiver localeReceiver = new BroadcastReceiver()
	{
		@Override
		public void
				onReceive(Context context,
						Intent intent)
		{
			// A locale change closes the screen rather than relabelling the tiles.
			if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
				SwitcherActivity.this.finish();
			}
		}
	};

	@Override
	public void onPanelHidden() { }

	@Override
	public void
			onBrightnessChanged(int brightness)
	{
		// Same percentage conversion as refreshSwitches, applied to live slider progress.
		brightness = brightness * 100 / settingsManager.getBrightnessRange();
		brightnessSwitch.label.setText(getString(R.string.switcher_brightness, brightness));
	}

	@Override
	public void
			onClick(View v)
	{
		boolean enable;
		switch (v.getId()) {
		case R.id.switcher_airplane:
			StatsReporter.reportEvent(context, 1032);
			enable = settingsManager.isAirplaneModeOn(context);
			// The tile flips only if the setter returns true. Then any pending refresh is dropped
			// and a new one is queued 500 ms later, so quick repeated taps lead to one Wi-Fi and
			// Bluetooth redraw.
			if (settingsManager.setAirplaneMode(context, !enable)) {
				airplaneSwitch.setState(!enable, R.drawable.tool_airmode_on);
				uiHandler.removeMessages(0);
				uiHandler.sendEmptyMessageDelayed(0, 500);
			}
			break;
		case R.id.switcher_mobile_data:
			StatsReporter.reportEvent(context, 1033);
			enable = settingsManager.isMobileDataEnabled(context);
			if (settingsManager.setMobileDataEnabled(context, !enable)) {
				mobileDataSwitch.setState(!enable,
						enable ? R.drawable.tool_cellular_off : R.drawable.tool_cellular_on);
			}
			break;
		case R.id.switcher_wifi:
			StatsReporter.reportEvent(context, 1034);
			enable = settingsManager.isWifiEnabled();
			if (settingsManager.setWifiEnabled (!enable)) {
				wifiSwitch.setState(!enable, enable ? R.drawable.tool_wifi_off : R.drawable.tool_wifi_on);
				// The label goes back to the generic name; onWifiSsidChanged fills in an SSID
				// later.
				wifiSwitch.label.setText(R.string.switcher_wifi);
				if (!enable) {
					// Turning Wi-Fi on draws the hotspot tile off without asking SystemToggles.
					hotspotSwitch.setState(false, R.drawable.tool_wifiap_off);
				}
			}
			break;
		case R.id.switcher_ring_mode:
			StatsReporter.reportEvent(context, 1036);
			enable = settingsManager.isSilentMode(context);
			boolean isVibrate = settingsManager.isVibrateOn(context);
			// Ring toggles silent mode and keeps the vibrate flag. Its icon is updated without
			// checking any result.
			settingsManager.setSoundMode(context, !enable, isVibrate);
			ringSwitch.setIcon(enable ? R.drawable.tool_ringtone_off : R.drawable.tool_ringtone_on);
			break;
		case R.id.switcher_vibrate_mode:
			StatsReporter.reportEvent(context, 1037);
			enable = settingsManager.isSilentMode(context);
			isVibrate = settingsManager.isVibrateOn(context);
			// Vibrate toggles the vibrate flag and keeps the silent flag. Turning it on gives a
			// short buzz as feedback.
			settingsManager.setSoundMode(context, enable, !isVibrate);
			if (!isVibrate) {
				vibrate();
			}
			vibrateSwitch.setState(!isVibrate,
					isVibrate ? R.drawable.tool_vibrate_off : R.drawable.tool_vibrate_on);
			break;
		case R.id.switcher_wifiap:
			StatsReporter.reportEvent(context, 1040);
			enable = settingsManager.isWifiApEnabled();
			if (settingsManager.setWifiApEnabled(context, !enable)) {
				hotspotSwitch.setState(!enable,
						enable ? R.drawable.tool_wifiap_off : R.drawable.tool_wifiap_on);
				// Turning the hotspot on draws the Wi-Fi tile off and resets its label.
				if (!enable) {
					wifiSwitch.setState(false, R.drawable.tool_wifi_off);
					wifiSwitch.label.setText(getString(R.string.switcher_wifi));
				}
			}
			break;
		case R.id.switcher_screen_rotate:
			StatsReporter.reportEvent(context, 1035);
			enable = settingsManager.isAutoRotateEnabled(context);
			settingsManager.setAutoRotate(context, !enable);
			rotateSwitch.setState(!enable, enable ? R.drawable.tool_rotate_off : R.drawable.tool_rotate_on);
			break;
		case R.id.switcher_bluetooth:
			StatsReporter.reportEvent(context, 1038);
			enable = settingsManager.isBluetoothEnabled();
			if (settingsManager.setBluetoothEnabled(!enable)) {
				bluetoothSwitch.setState(!enable,
						enable ? R.drawable.tool_bluetooth_off : R.drawable.tool_bluetooth_on);
			}
			break;
		case R.id.switcher_gps_mode:
			StatsReporter.reportEvent(context, 1039);
			// The location tile opens settings instead of toggling anything.
			settingsManager.openLocationSettings(context);
			break;
		case R.id.switcher_brightness_auto:
			StatsReporter.reportEvent(context, 1042);
			enable = settingsManager.isAutoBrightnessEnabled(context);
			settingsManager.setAutoBrightness(this, !enable);
			brightnessAutoSwitch.applyState(!enable, !enable ? R.drawable.tool_brightness_auto : R.drawable.tool_brightness_auto_off);
			brightnessSwitch.applyState(enable, enable ? R.drawable.tool_brightness_on : R.drawable.tool_brightness_off);
			break;
		case R.id.switcher_brightness_manu:
			StatsReporter.reportEvent(context, 1043);
			// The panel spans from the auto-brightness tile's left edge to the flash tile's right
			// edge.
			final int[] leftLeaving = new int[2];
			final int[] rightLeaving = new int[2];
			brightnessAutoSwitch.getLocationInWindow(leftLeaving);
			flashSwitch.getLocationInWindow(rightLeaving);
			brightnessSwitch.applyState(true, R.drawable.tool_brightness_on);
			brightnessAutoSwitch.applyState(false, R.drawable.tool_brightness_auto_off);
			// Choosing manual brightness turns auto brightness off before the slider appears.
			settingsManager.setAutoBrightness(this, false);
			// The panel is built once and reused, so its position comes from the tile positions at
			// the first open.
			if (brightnessPanel == null) {
				brightnessPanel = new BrightnessPanel(this, leftLeaving, rightLeaving, flashSwitch.getWidth(), this);
			}
			brightnessPanel.show();
			break;
		case R.id.switcher_flash_light:
			StatsReporter.reportEvent(context, 1041);
			if (torch == null) {
				torch = FlashlightController.getInstance(this);
			}
			enable = torch.isActive();
			// isActive is read again after setTorch, so the tile shows the torch's actual state
			// rather than the requested one.
			torch.setTorch(!enable);
			enable = torch.isActive();
			flashSwitch.setState(enable, enable ? R.drawable.tool_torch_on : R.drawable.tool_torch_off);
			// Starts this package's service for the tools-notification action, passing operation
			// code 6.
			startService(new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION").
					setPackage("com.lorritec.launcher").putExtra("extra_tools_notify_operation", 6));
			break;
		case R.id.switcher_setting:
			StatsReporter.reportEvent(context, 1044);
			// Any failure to start the settings screen is swallowed, so the click does nothing in
			// that case.
			try {
				Intent intent=new Intent(android.provider.Settings.ACTION_SETTINGS);
				startActivity(intent);
			} catch (Exception ex) { }
			break;
		default:
			// Covers the background layout and any other id, so tapping outside a tile closes the
			// screen.
			finish();
			break;
		}
	}

	@Override
	public boolean
			onLongClick(View v)
	{
		switch (v.getId()) {
		case R.id.switcher_airplane:
			settingsManager.openWirelessSettings(context);
			break;
		case R.id.switcher_mobile_data:
			settingsManager.openRoamingSettings(context);
			break;
		case R.id.switcher_wifi:
			settingsManager.openWifiSettings(context);
			break;
		case R.id.switcher_ring_mode:
			settingsManager.openSoundSettings(context);
			break;
		case R.id.switcher_vibrate_mode:
			settingsManager.openSoundSettings(context);
			break;
		case R.id.switcher_wifiap:
			settingsManager.openTetheringSettings(context);
			break;
		case R.id.switcher_screen_rotate:
			settingsManager.openDisplaySettings(context);
			break;
		case R.id.switcher_bluetooth:
			settingsManager.openBluetoothSettings(context);
			break;
		case R.id.switcher_gps_mode:
			settingsManager.openLocationSourceSettings(context);
			break;
		case R.id.switcher_brightness_auto:
			settingsManager.openDisplaySettings(context);
			break;
		case R.id.switcher_brightness_manu:
			settingsManager.openDisplaySettings(context);
			break;
		default:
			// Ids with no settings page are not consumed, so normal click handling still applies.
			return false;
		}
		// Returning true consumes the long press so the click is not handled after it.
		return true;
	}

	@SuppressLint ("HandlerLeak")
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean wifiEnabled = settingsManager.isWifiEnabled();
			wifiSwitch.setState(wifiEnabled, wifiEnabled ? R.drawable.tool_wifi_on : R.drawable.tool_wifi_off);
			boolean bluetoothEnabled = settingsManager.isBluetoothEnabled();
			bluetoothSwitch.setState(bluetoothEnabled, bluetoothEnabled ? R.drawable.tool_bluetooth_on : R.drawable.tool_bluetooth_off);
		}
	};

	@Override
	public void
			onWifiSsidChanged(String ssid)
	{
		// A new SSID is taken to mean Wi-Fi is on.
		wifiSwitch.setState(true, R.drawable.tool_wifi_on);
		wifiSwitch.label.setText(ssid);
	}

	@Override
	public void
			onWifiStateChanged(int wifiState,
					int previousState)
	{
		boolean wifiEnabled = settingsManager.isWifiEnabled();
		wifiSwitch.setState(wifiEnabled, wifiEnabled ? R.drawable.tool_wifi_on : R.drawable.tool_wifi_off);
		// Any Wi-Fi state change resets the label to the generic name until a new SSID arrives.
		wifiSwitch.label.setText(R.string.switcher_wifi);
	}

	@Override
	public void
			onWifiApStateChanged(int ipAddress)
	{ }

	private Runnable updateMobileDataTask = new Runnable()
	{
		public void
				run()
		{
			boolean mobileDataEnabled = settingsManager.isMobileDataEnabled(context);
			mobileDataSwitch.setState(mobileDataEnabled, mobileDataEnabled ? R.drawable.tool_cellular_on : R.drawable.tool_cellular_off);
			}
	};

	@Override
	public void
			onMobileDataChanged()
	{
		// Posting through the tile's queue runs the update on the UI thread, whichever thread
		// calls this.
		mobileDataSwitch.post(updateMobileDataTask);
	}
}
