/*
 * A process-wide singleton that reads and changes device settings: airplane mode, mobile data,
 * Wi-Fi, hotspot, Bluetooth, GPS, ringer and vibration, rotation and screen brightness. It also
 * opens the matching system settings screen when a direct change fails or cannot be made. Several
 * operations first look up a hidden platform method by reflection and cache the Method object,
 * then fall back to the settings providers or to starting a settings activity. Adding the first
 * StateListener registers a broadcast receiver for Wi-Fi, SSID and hotspot changes and a content
 * observer on the mobile_data setting, and removing the last listener unregisters both. Brightness
 * values are passed in and out relative to the minBrightness and maxBrightness computed once in
 * the constructor. Most methods act through the stored application context rather than the ctx
 * argument.
 */
package com.lorritec.launcher.compat.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.lorritec.launcher.util.DeviceInfo;
import common.util.system.service.SystemServiceLocator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * Inherits sdkVersion and the reflective getIntMethod and putIntMethod handles, which the
 * airplane-mode methods use for the global settings table.
 */
public class SystemToggles extends GlobalSettingsReflect {

    /**
     * Created lazily by getInstance under the class lock and kept for the life of the process.
     */
    private static SystemToggles instance;

    /**
     * Application context taken in the constructor, so the long-lived singleton does not hold on
     * to an Activity.
     */
    private Context appContext;

    /**
     * Guarded by this object's monitor in addListener, removeListener and snapshotListeners; its
     * size decides when the receiver and observer are registered.
     */
    private List<StateListener> listeners;

    /**
     * Built once in the constructor with the three actions that wifiReceiver handles.
     */
    private IntentFilter stateFilter;

    /**
     * Tracks whether wifiReceiver and dataObserver are registered, so they are registered once on
     * the first listener and unregistered once when the list empties.
     */
    private boolean registered;

    /**
     * Turns three system broadcasts into StateListener callbacks, filtering out repeats for SSID
     * and Wi-Fi state.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        // Last SSID reported, kept across broadcasts to suppress repeats; it is not reset on
        // unregister, so after re-registering, a connection to the same network produces no
        // callback.
        private String lastSsid;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defensive exit for a null intent.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) { // SSID更改
                WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // A network id of -1 means Wi-Fi is not associated with a network, so such
                // broadcasts report nothing.
                if (info == null || info.getNetworkId() == -1) {
                    return;
                }

                // Quotes are removed before comparing, so "\"Home\"" and Home count as the same
                // network.
                String ssid = stripQuotes(info.getSSID());
                // Example: two broadcasts in a row for Home notify listeners once, on the first;
                // an empty SSID never notifies.
                if (TextUtils.isEmpty(ssid) || ssid.equals(lastSsid)) {
                    return;
                }
                lastSsid = ssid;

                // Iterates a copy taken under the lock, so a listener can add or remove listeners
                // from inside its callback.
                for (StateListener l : snapshotListeners()) {
                    l.onWifiSsidChanged(ssid); // 确定是新的SSID
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) { // Wi-Fi状态改变
                // Both extras default to DISABLED, so a broadcast missing both is treated as
                // unchanged and dropped by the next check.
                int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                int preState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

                // Only real transitions are reported, for example DISABLED to ENABLING or ENABLING
                // to ENABLED.
                if (preState == newState) { // 未改变
                    return;
                }

                for (StateListener l : listeners) {
                    l.onWifiStateChanged(newState, preState); // 确定是新的状态
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // 热点状态改变(Deprecated)
                int newState = intent.getIntExtra("wifi_state", 14);
                // Unlike the other branches, there is no previous-state comparison here: every
                // hotspot broadcast reaches listeners with the extra's value, or 14 when the extra
                // is absent.
                for (StateListener l : listeners) {
                    l.onWifiApStateChanged(newState); // 确定是新的状态
                }
            }
        }
    };

    /**
     * Static cache for the hidden setWifiApEnabled method; it stays null if lookup fails, and
     * lookup is then retried on each call.
     */
    private static Method setWifiApMethod;

    /**
     * Static cache for the hidden getWifiApState method, filled on first use by isWifiApEnabled.
     */
    private static Method getWifiApStateMethod;

    /**
     * Reflective getter cached by isMobileDataEnabled; only used when reading the settings value
     * throws.
     */
    private Method getMobileDataMethod = null;

    /**
     * Reflective setter cached by setMobileDataEnabled after its first successful lookup.
     */
    private Method setMobileDataMethod = null;

    /**
     * Observer registered on mobileDataUri while at least one listener is present; it fires
     * onMobileDataChanged.
     */
    private ContentObserver dataObserver;
    /**
     * Points at the global table on SDK 17 and above and the secure table below, matching the
     * reads in isMobileDataEnabled.
     */
    private Uri mobileDataUri;

    /**
     * Lines of the form package,class read from the assets; null until the first openAlarmSettings
     * call.
     */
    private List<String> alarmActivities = null;

    /**
     * Set from hasLightSensor in the constructor; when false, isAutoBrightnessEnabled returns
     * false whatever the setting says.
     */
    private boolean autoBrightnessSupported = false;
    /**
     * Absolute lower bound of system brightness; the public brightness methods take and return
     * values relative to it.
     */
    private int minBrightness = 0;
    /**
     * Absolute upper bound; setBrightness and setWindowBrightness clamp to it, and window
     * brightness is scaled by it.
     */
    private int maxBrightness = 0;

    /**
     * Called only from getInstance, so one instance exists per process.
     */
    private SystemToggles(Context ctx) {
        appContext = ctx.getApplicationContext();
        listeners = new ArrayList<StateListener>(2);
        stateFilter = new IntentFilter();

        stateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        stateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        stateFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // Must run after appContext is set, because hasLightSensor and the brightness lookups use
        // appContext.
        initBrightnessRange(appContext); // 初始化亮度范围

        // Nothing is registered until the first addListener call.
        registered = false;

        // 移动网络状态监听
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            mobileDataUri = Uri.parse("content://settings/global/mobile_data");
        } else {
            mobileDataUri = Uri.parse("content://settings/secure/mobile_data");
        }
        // Created without a Handler, so onChange runs on the thread that delivers the notification
        // instead of being posted to the main thread.
        dataObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // On SDK 16 and above the platform calls the two-argument onChange, whose super
                // call invokes this one; the SDK check here stops listeners from being notified
                // twice.
                super.onChange(selfChange);
                // SDK Level 16以下没有带Uri的回调
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    for (StateListener l : snapshotListeners()) {
                        l.onMobileDataChanged();
                    }
                }
            }

            @TargetApi(16)
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // Only SDK 16 and above notify from here, which pairs with the guard in the
                // one-argument overload.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    for (StateListener l : snapshotListeners()) {
                        l.onMobileDataChanged();
                    }
                }
            }
        };
    }

    /**
     * The ctx of the first call decides the instance; contexts passed later are ignored.
     */
    public static synchronized SystemToggles getInstance(Context ctx) {
        if (instance == null) {
            instance = new SystemToggles(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Copies the list under the lock so callers can iterate it without holding the lock.
     */
    private synchronized List<StateListener> snapshotListeners() {
        return new ArrayList<StateListener>(listeners);
    }

    /**
     * <p>Adds a listener to listener list.</p>
     *
     * @param l The listener.
     */
    public synchronized void addListener(StateListener l) {
        // A listener already in the list is not added twice.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }

        // Registration happens only on the transition to one listener; adding the sole listener
        // again does not register twice, because registered is already true.
        if (listeners.size() == 1 && !registered) {
            registered = true;
            appContext.registerReceiver(wifiReceiver, stateFilter);
            try {
                // A failed observer registration is swallowed; the receiver stays registered and
                // registered stays true.
                appContext.getContentResolver().registerContentObserver(mobileDataUri, false, dataObserver);
            } catch (Exception ignored) {}
        }
    }

    /**
     * <p>Removes a listener from listener list.</p>
     *
     * @param l The listener.
     */
    public synchronized void removeListener(StateListener l) {
        // Removing a listener that is not in the list changes nothing and unregisters nothing
        // unless the list is already empty.
        listeners.remove(l);

        if (listeners.isEmpty() && registered) {
            // The flag is cleared first, so a failed unregister below still leaves the object in
            // the unregistered state, ready for the next addListener.
            registered = false;

            try {
                appContext.unregisterReceiver(wifiReceiver);
            } catch (Exception ignored) {
            }

            try {
                appContext.getContentResolver().unregisterContentObserver(dataObserver);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * <p>查询飞行模式状态</p>
     *
     * @param ctx App context。
     * @return 飞行模式都打开返回true，否则返回false。
     */
    public boolean isAirplaneModeOn(Context ctx) {
        // On SDK 17 and above, the inherited getIntMethod reads the global airplane setting with
        // default 0; any reflective failure falls through to the System table below. The ctx
        // argument is not used.
        if (sdkVersion >= 17 && getIntMethod != null) {
            try {
                int i = (Integer) getIntMethod.invoke(null, appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                return i != 0;
            } catch (Exception e) {}
        }

        // Fallback read from the System table; 0 or a missing value means off.
        return Settings.System.getInt(appContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * <p>打开/关闭飞行模式。</p>
     *
     * @param ctx     App context。
     * @param enabled true - 打开，false - 关闭。
     * @return 已处于或切换到指定状态返回true；否则打开无线设置并返回false。
     */
    public boolean setAirplaneMode(Context ctx, boolean enabled) {
        // Returns true at once when the device is already in the requested state, without writing
        // or broadcasting.
        boolean stateMatch = enabled == isAirplaneModeOn(ctx);

        if (stateMatch) {
            return true;
        }

        boolean success = false;

        // The reflective global put returns a Boolean; false or an exception leads to the
        // System-table write below.
        if (sdkVersion >= 17 && putIntMethod != null) {
            try {
                success = (Boolean) putIntMethod.invoke(null, appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
            } catch (Exception ignored) {
            }
        }

        if (!success) {
            try {
                // The write result is not trusted; success is decided by reading the setting back
                // below.
                Settings.System.putInt(appContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);
            } catch (Exception ignored) {}
        }

        // Reads back so that a write that was silently refused is caught.
        stateMatch = enabled == isAirplaneModeOn(ctx);

        if (stateMatch) { // 状态匹配，直接发送广播
            // When the setting took, a change broadcast with the new state in "state" is sent; a
            // failed send still returns true.
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", enabled);
            try {
                appContext.sendBroadcast(intent);
            } catch (Exception ignored) {}
        } else {
            // When the setting did not take, the user is sent to a settings screen and false is
            // returned, whether or not the screen opened.
            openWirelessSettings(ctx);
            return false;
        }

        return true;
    }

    /**
     * <p>打开系统无线设置。</p>
     * @param ctx App context。
     */
    public boolean openWirelessSettings(Context ctx) {
        Intent intent = null;

        // When DeviceInfo.isLegacyDevice() holds, or on SDK 18+ with DeviceInfo.isNewDevice(), the
        // top-level settings screen is tried first, and success returns at once.
        if (DeviceInfo.isLegacyDevice() || (android.os.Build.VERSION.SDK_INT >= 18 && DeviceInfo.isNewDevice())) {
            intent = new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                appContext.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
        }

        // If the first branch ran and failed, intent already holds ACTION_SETTINGS; it is replaced
        // only when wireless settings exist, otherwise the same screen is tried again.
        if (DeviceInfo.hasWirelessSettings()) {
            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The airplane-mode screen is used only when the first branch was skipped and no wireless
        // settings screen exists.
        if (intent == null) {
            intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception e) {
        }

        // True only when startActivity did not throw.
        return success;
    }

    /**
     * <p>判断移动数据是否已打开。</p>
     */
    public boolean isMobileDataEnabled(Context ctx) {

        // Settings getInt without a default throws when the key is missing, which sends control to
        // the reflective path; a present value other than 1 returns false without reflection.
        try {
            int state = 0;
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                state = Settings.Global.getInt(appContext.getContentResolver(), "mobile_data");
            } else {
                state = Settings.Secure.getInt(appContext.getContentResolver(), "mobile_data");
            }

            return state == 1;
        } catch (Exception e) {}

        // 反射机制
        if (getMobileDataMethod == null) {
            // Looked up once and cached; if the method does not exist the field stays null and
            // lookup is repeated on the next call.
            try {
                getMobileDataMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled", (Class<?>[]) null);
                getMobileDataMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {}
        }

        if (getMobileDataMethod != null) {
            // Uses the caller's ctx to find the service, unlike most other methods.
            ConnectivityManager manager = (ConnectivityManager) SystemServiceLocator.getSystemService(ctx, Context.CONNECTIVITY_SERVICE);
            try {
                return (Boolean) getMobileDataMethod.invoke(manager, (Object[]) null);
            } catch (Exception e) {}
        }

        // False when both the settings read and the reflective call fail.
        return false;
    }

    /**
     * <p>设置移动数据状态。</p>
     *
     * @param ctx     App Context。
     * @param enabled 移动数据联接状态, 打开 - true, 关闭 - false。
     * @return 在飞行模式下返回false；若操作成功应当使用广播或者监听回调的方式以取得实际移动数据状态，否则该方法将返回false。
     */
    public boolean setMobileDataEnabled(Context ctx, final boolean enabled) {
        // 如果手机进入飞行模式，则不允许操作
        if (isAirplaneModeOn(ctx)) {
            // Refuses any change while airplane mode is on and returns false, whichever way
            // enabled points.
            return false;
        }

        if (enabled == isMobileDataEnabled(ctx)) {
            // Already in the requested state: nothing is invoked.
            return true;
        }

        // 反射机制
        if (setMobileDataMethod == null) {
            try {
                setMobileDataMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {}
        }

        if (setMobileDataMethod != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) SystemServiceLocator.getSystemService(appContext, Context.CONNECTIVITY_SERVICE);
                // Returns true as soon as the hidden setter is invoked without an exception; the
                // real state should be read later through the listener callback.
                setMobileDataMethod.invoke(manager, enabled);

                return true;
            } catch (Exception e) {
                // An invocation failure sends the user to the roaming settings screen, and the
                // method still returns false.
                openRoamingSettings(ctx);
            }
        }

        // Also reached when the setter cannot be found, in which case no screen is opened.
        return false;
    }

    /**
     * Tries three screens in turn: the data-roaming action, the same action aimed at an explicit
     * phone-settings activity, then wireless settings. Returns true once one starts.
     */
    public boolean openRoamingSettings(Context ctx) {
        boolean success = false;
        Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception e) {
            try {
                // Keeps the roaming action and adds an explicit component for the second attempt.
                intent.setClassName("com.android.phone", "com.android.phone.Settings");
                appContext.startActivity(intent);
                success = true;
            } catch (Exception e2) {
                try {
                    intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    success = true;
                } catch (Exception e3) {
                }
            }
        }

        return success;
    }

    /**
     * <p>判断Wi-Fi功能是否启用。</p>
     *
     * @return true - 状态为启用/启用中，false - 其他状态。
     */
    public boolean isWifiEnabled() {
        // ENABLED and ENABLING count as on; DISABLED, DISABLING and UNKNOWN count as off, as does
        // a missing WifiManager.
        WifiManager wm = (WifiManager) SystemServiceLocator.getSystemService(appContext, Context.WIFI_SERVICE);

        if (wm == null) {
            return false;
        }

        switch (wm.getWifiState()) {
            case WifiManager.WIFI_STATE_ENABLED:
            case WifiManager.WIFI_STATE_ENABLING:
                return true;
            default:
                return false;
        }
    }

    /**
     * <p>设置无线网卡的开关。</p>
     *
     * @param enabled true打开，false关闭。
     * @return 当Wi-Fi功能打开/关闭操作成功，或者设备已经处于或正在进入指定状态，返回true。
     */
    public boolean setWifiEnabled(boolean enabled) {
        WifiManager wm = (WifiManager) SystemServiceLocator.getSystemService(appContext, Context.WIFI_SERVICE);
        if (wm == null) {
            return false;
        }

        // Wi-Fi is only turned on after the hotspot is switched off; the result of that step is
        // ignored.
        if (enabled && isWifiApEnabled()) { // 打开Wi-Fi前先关闭热点
            setWifiApEnabled(appContext, false);
        }

        boolean success = false;
        // Outcomes: DISABLED+on and ENABLED+off call the platform; matching states return true;
        // ENABLING+on falls through to ENABLED and returns true; ENABLING+off, DISABLING+on and
        // UNKNOWN return false without a call.
        switch (wm.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLING: // 关闭中
                if (!enabled) {
                    success = true;
                }
                break;
            case WifiManager.WIFI_STATE_DISABLED: // 已经是关闭状态，看是否要打开
                if (enabled) { // 启动
                    success = wm.setWifiEnabled(true);
                } else {
                    success = true;
                }
                break;
            case WifiManager.WIFI_STATE_ENABLING: // 打开中，看是否要关闭
                if (!enabled) {
                    // Without this break, an ENABLING state with enabled true falls through on
                    // purpose into the ENABLED case.
                    break;
                }
            case WifiManager.WIFI_STATE_ENABLED: // 已经是打开状态，看是否要关闭
                if (enabled) {
                    success = true;
                } else { // 关闭
                    success = wm.setWifiEnabled(false);
                }
                break;
        }

        return success;
    }


    /**
     * 查询WiFi热点状态，是否可用。
     *
     * @return 查询结果。
     */
    public boolean isWifiApEnabled() {
        WifiManager wm = (WifiManager) SystemServiceLocator.getSystemService(appContext, Context.WIFI_SERVICE);
        if (wm == null) {
            return false;
        }

        if (getWifiApStateMethod == null) {
            try {
                // Public lookup on WifiManager, cached in the static field; a failure leaves it
                // null so later calls retry.
                getWifiApStateMethod = WifiManager.class.getMethod("getWifiApState", (Class<?>[]) null);
                getWifiApStateMethod.setAccessible(true);
            } catch (Exception e) {}
        }

        if (getWifiApStateMethod != null) {
            Integer state = null;
            try {
                state = (Integer) getWifiApStateMethod.invoke(wm, (Object[]) null);
                // State values 12 and 13 count as enabled; a null return fails to unbox, is
                // caught, and gives false like any other failure.
                return state == 12 || state == 13;
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * <p>设置便携式Wi-Fi热点的开关。</p>
     *
     * @param ctx     App context。
     * @param enabled true打开AP，false关闭AP。
     * @return true操作成功，false操作失败。
     */
    @TargetApi(17)
    public boolean setWifiApEnabled(Context ctx, boolean enabled) {
        // Settings are read and written through the caller's application context, while the
        // WifiManager comes from appContext.
        ContentResolver resolver = ctx.getApplicationContext().getContentResolver();
        WifiManager wm = (WifiManager) SystemServiceLocator.getSystemService(appContext, Context.WIFI_SERVICE);
        if (wm == null) {
            return false;
        }

        // 已处于目标状态
        if (enabled == isWifiApEnabled()) {
            return true;
        }

        int state = wm.getWifiState();

        // 如果处于wifi处于打开的状态，需要关闭这个WIFI
        if (enabled && (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED)) {
            wm.setWifiEnabled(false);
            try {
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    // A failed write of the flag is swallowed, so the restore step later finds no
                    // flag and leaves Wi-Fi off.
                    Settings.Global.putInt(resolver, "wifi_saved_state", 1);
                } else {
                    Settings.Secure.putInt(resolver, "wifi_saved_state", 1);
                }
            } catch (Exception ignored) {
            }
        }

        if (setWifiApMethod == null) {
            try {
                // Looked up once with the signature (WifiConfiguration, boolean) and cached
                // statically.
                setWifiApMethod = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
                setWifiApMethod.setAccessible(true);
            } catch (Exception e) {
            }
        }

        boolean success = false;

        if (setWifiApMethod != null) {
            try {
                // Passes a null configuration; an exception or missing method leaves success
                // false.
                success = (Boolean) setWifiApMethod.invoke(wm, null, enabled);
            } catch (Exception e) {}
        }

        // Runs even if the hotspot call failed: when disabling and the flag is 1, Wi-Fi is turned
        // back on and the flag reset to 0 so a later disable does not turn it on again; a missing
        // flag throws and skips the restore.
        try {
            int savedState = 0;
            if (!enabled) {
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    savedState = Settings.Global.getInt(resolver, "wifi_saved_state");
                } else {
                    savedState = Settings.Secure.getInt(resolver, "wifi_saved_state");
                }

                if (savedState == 1) {
                    wm.setWifiEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT >= 17) {
                        Settings.Global.putInt(resolver, "wifi_saved_state", 0);
                    } else {
                        Settings.Secure.putInt(resolver, "wifi_saved_state", 0);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (!success) {
            // On failure the tethering screen is opened, but false is still returned.
            openTetheringSettings(appContext);
        }

        return success;
    }
    
    /**
     * 打开便携式WiFi热点开关页面。
     * @param ctx App context。
     * @return false
     */
    public boolean openTetheringSettings(Context ctx) {

        Intent intent = new Intent();
        // Targets an explicit activity in the settings package; returns false even when the screen
        // opens.
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.getApplicationContext().startActivity(intent);
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * 查询蓝牙状态。
     *
     * @return true - 状态为启用/启用中，false - 其他状态或失败。
     */
    public boolean isBluetoothEnabled() {
        // STATE_ON and STATE_TURNING_ON count as enabled; a missing adapter, an exception, or an
        // Error thrown while reading the state gives false.
        boolean enabled = false;
        try {
            BluetoothAdapter adapter;
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
            switch (adapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_TURNING_ON:
                    enabled = true;
                    break;
                default:
                    break;
            }
        } catch (Error eg) {
        }
        return enabled;
    }

    /**
     * <p>设置蓝牙功能的开关。</p>
     *
     * @param b true - 开启；false - 关闭。
     * @return 当蓝牙打开/关闭操作成功，或者设备已经处于或正在进入指定状态，返回true。
     */
    public boolean setBluetoothEnabled(boolean b) {
        BluetoothAdapter adapter;

        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        boolean result = false;

        // Mirrors setWifiEnabled: ON+off calls disable(), OFF+on calls enable(), matching or
        // transitional states in the same direction return true, and TURNING_ON+off or
        // TURNING_OFF+on return false without acting.
        switch (adapter.getState()) {
            case BluetoothAdapter.STATE_ON: // 已经打开
                if (b) {
                    result = true;
                } else {
                    // Result is whether the platform accepted the request, not whether the radio
                    // is already off.
                    result = adapter.disable();
                }
                break;
            case BluetoothAdapter.STATE_OFF: // 已经关闭
                if (b) {
                    result = adapter.enable();
                } else {
                    result = true;
                }
                break;
            case BluetoothAdapter.STATE_TURNING_ON: // 打开中，看是否要关闭
                if (b) {
                    result = true;
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF: // 关闭中
                if (b) {
                    result = false;
                } else {
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * <p>查询GPS功能是否打开。</p>
     *
     * @param ctx App Context.
     * @return true打开，false关闭。
     */
    public boolean isGpsEnabled(Context ctx) {
        // The setting is a list of allowed provider names; a null value gives false, and the check
        // is a substring match on "gps". The ctx argument is not used.
        String enabled = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        return enabled != null && enabled.contains("gps");
    }

    public boolean openLocationSettings(Context ctx) {
        // Same screen as openLocationSourceSettings.
        return openLocationSourceSettings(ctx);
    }

    /**
     * <p>设置系统声音模式。</p>
     * <p>此模式切换主要由两个状态组成：声音、震动。</p>
     *
     * <dl>
     *     <dt>声音/震动</dt>
     *     <dd>声音状态 true|震动状态 true：声音，震动 - AudioManager.RINGER_MODE_NORMAL + 震动模式 true</dd>
     *     <dd>声音状态 true|震动状态 false：声音 - AudioManager.RINGER_MODE_NORMAL + 震动模式 false</dd>
     *     <dd>声音状态 false|震动状态 true：震动 - AudioManager.RINGER_MODE_VIBRATE</dd>
     *     <dd>声音状态 false|震动状态 false：静音 - AudioManager.RINGER_MODE_SILENT</dd>
     * </dl>
     *
     * @param ctx   App context.
     * @param sound true声音，false静音。
     * @param v     true震动，false无震动。
     */
    public void setSoundMode(Context ctx, boolean sound, boolean v) {
        // Vibration is written only in the two sound-on cases; the VIBRATE and SILENT ringer modes
        // leave the vibrate-when-ringing setting untouched.
        AudioManager am = (AudioManager)SystemServiceLocator.getSystemService(appContext, Context.AUDIO_SERVICE);

        if (sound && v) {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            setVibrateMode(ctx, true);
        } else if (sound && !v) {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            setVibrateMode(ctx, false);
        } else if (!sound && v) {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } else {
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    /**
     * <p>查询当前声音模式是否为响铃(铃声不一定有声)。</p>
     *
     * @param ctx App Context.
     * @return false静音, true响铃。
     */
    public boolean isSilentMode(Context ctx) {
        // Returns true only for RINGER_MODE_NORMAL; both vibrate and silent ringer modes give
        // false.
        AudioManager am = (AudioManager)SystemServiceLocator.getSystemService(appContext, Context.AUDIO_SERVICE);
        return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * <p>位于震动或者声音模式下有震动状态返回true。</p>
     *
     * @param ctx App Context.
     * @return true - 有震动，false - 无震动。
     */
    public boolean isVibrateOn(Context ctx) {
        // Defaults to true so RINGER_MODE_VIBRATE returns true through its bare break; SILENT and
        // any other mode set it false.
        boolean vibrate = true;
        AudioManager am = (AudioManager)SystemServiceLocator.getSystemService(appContext, Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (sdkVersion >= 16) {
                    // On SDK 16 and above a missing vibrate_when_ringing value reads as 0, meaning
                    // no vibration.
                    vibrate = Settings.System.getInt(appContext.getContentResolver(), "vibrate_when_ringing", 0) != 0;
                } else {
                    am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                    // Below SDK 16, only VIBRATE_SETTING_ON for the ringer counts; ONLY_SILENT or
                    // OFF gives false.
                    vibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            default:
                vibrate = false;
                break;
        }

        return vibrate;
    }

    /**
     * <p>设置震动模式。</p>
     *
     * @param ctx   app context。
     * @param vibrate true震动，false仅在静音时震动。
     */
    public void setVibrateMode(Context ctx, boolean vibrate) {
        AudioManager am = (AudioManager)SystemServiceLocator.getSystemService(appContext, Context.AUDIO_SERVICE);
        // SDK 16 and above store one system flag; older releases set both ringer and notification
        // types, and false maps to ONLY_SILENT rather than OFF.
        if (sdkVersion >= 16) {
            Settings.System.putInt(appContext.getContentResolver(), "vibrate_when_ringing", vibrate ? 1 : 0);
        } else {
            if (vibrate) {
                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
            } else {
                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ONLY_SILENT);
                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ONLY_SILENT);
            }
        }
    }

    /**
     * <p>查询屏幕旋转是否打开。</p>
     *
     * @param ctx App context.
     * @return true打开，false关闭。
     */
    public boolean isAutoRotateEnabled(Context ctx) {
        // A missing value reads as 0, so rotation is reported as off.
        return Settings.System.getInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
    }

    /**
     * <p>设置自动旋转。</p>
     *
     * @param ctx     App context。
     * @param enabled true开启，false关闭。
     */
    public void setAutoRotate(Context ctx, boolean enabled) {
        Settings.System.putInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    /**
     * <p>判断是否存在光线传感器。</p>
     *
     * @param ctx App context。
     * @return true存在，false不存在。
     */
    private boolean hasLightSensor(Context ctx) {
        // True when at least one TYPE_LIGHT sensor is listed; called from the constructor through
        // initBrightnessRange.
        SensorManager sm = (SensorManager)SystemServiceLocator.getSystemService(appContext, Context.SENSOR_SERVICE);
        List<Sensor> sList = sm.getSensorList(Sensor.TYPE_LIGHT);

        return sList != null && sList.size() > 0;
    }

    /**
     * <p>查询自动亮度是否打开。</p>
     *
     * @param ctx App context.
     * @return true打开，false关闭。
     */
    public boolean isAutoBrightnessEnabled(Context ctx) {
        // Mode value 1 is automatic; a missing value reads as 0, meaning manual.
        return autoBrightnessSupported ? Settings.System.getInt(appContext.getContentResolver(), "screen_brightness_mode", 0) == 1 : false;
    }

    /**
     * 设置自动亮度的值。
     *
     * @param activity 当前Activity。
     * @param enabled  true开启，false关闭。
     */
    public void setAutoBrightness(Activity activity, boolean enabled) {
        // Writes the mode through the Activity's resolver, then also sets this window's brightness
        // so the change shows at once.
        Settings.System.putInt(activity.getContentResolver(), "screen_brightness_mode", enabled ? 1 : 0);

        final Window win = activity.getWindow();
        // Example with min 10 and max 255: enabling gives relative 82, absolute 92, window
        // brightness 92/255, about 0.36; disabling reapplies the current relative system
        // brightness.
        int brightness = enabled ? 82 : getBrightness(activity);
        setWindowBrightness(win, brightness);
    }

    private void initBrightnessRange(Context context) {
        autoBrightnessSupported = hasLightSensor(context);
        // Below SDK 17 the range comes from an internal resource and then from fields of
        // android.os.Power; on 17 and above it comes from hidden PowerManager getters.
        if (sdkVersion < 17) { // project not expose getMinimumScreenBrightnessSetting() getMaximumScreenBrightnessSetting()
            String conf = "config_screenBrightnessDim";
            Class<?> c;
            Field settingsID;
            try {
                c = Class.forName("com.android.internal.R$integer");
                settingsID = c.getDeclaredField(conf);
                settingsID.setAccessible(true);

                final String ANDROID_SETTINGS = "com.android.settings";
                Context settingsContext = appContext.createPackageContext(ANDROID_SETTINGS, 0);
                // The resource id is read from the static field, and its integer value is looked
                // up in the settings package's resources.
                minBrightness = settingsContext.getResources().getInteger(settingsID.getInt(null));
            } catch (Exception e) {}

            try {
                c = Class.forName("android.os.Power");
                try {
                    // The Power class is consulted only when the resource step left the minimum at
                    // 0 or below.
                    if (minBrightness <= 0) {
                        settingsID = c.getDeclaredField("BRIGHTNESS_DIM");
                        minBrightness = settingsID.getInt(null);
                    }
                } catch (Exception e) {
                    // Fallback minimum when the field is missing; the Power class being absent
                    // also gives 35 and 255 in the outer catch.
                    minBrightness = 35;
                }

                try {
                    settingsID = c.getDeclaredField("BRIGHTNESS_ON");
                    maxBrightness = settingsID.getInt(null);
                } catch (Exception e) {
                    maxBrightness = 255;
                }
            } catch (ClassNotFoundException e) {
                minBrightness = 35;
                maxBrightness = 255;
            }

            // Whatever the steps above found, this branch ends with maxBrightness set to 255.
            maxBrightness = 255;

        } else {
            PowerManager pm = (PowerManager)SystemServiceLocator.getSystemService(appContext, Context.POWER_SERVICE);
            Method method;
            try {
                method = PowerManager.class.getDeclaredMethod("getMinimumScreenBrightnessSetting", (Class<?>[]) null);
                method.setAccessible(true);
                // Hidden getter found with getDeclaredMethod and invoked on the PowerManager; any
                // failure falls back to 35.
                minBrightness = (Integer) method.invoke(pm, (Object[]) null);
            } catch (Exception e) {
                minBrightness = 35;
            }

            try {
                method = PowerManager.class.getDeclaredMethod("getMaximumScreenBrightnessSetting", (Class<?>[]) null);
                method.setAccessible(true);
                // Same pattern for the maximum, falling back to 255.
                maxBrightness = (Integer) method.invoke(pm, (Object[]) null);
            } catch (Exception e) {
                maxBrightness = 255;
            }
        }
    }

    /**
     * <p>获取屏幕亮度。</p>
     *
     * @param context App ctx.
     * @return 返回屏幕亮度。
     */
    public int getBrightness(Context context) {
        // Example: system brightness 100 and min 10 return 90; a missing value reads as 40, and a
        // value below the minimum gives a negative result.
        return Settings.System.getInt(appContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40) - minBrightness;
    }

    /**
     * <p>获取亮度变化范围。</p>
     *
     * @return 变化范围
     */
    public int getBrightnessRange() {
        // With the fallback bounds this is 255 - 35 = 220, the valid span of relative values.
        return maxBrightness - minBrightness;
    }

    /**
     * <p>设置屏幕亮度。</p>
     *
     * @param ctx        App context.
     * @param brightness 亮度值(相对最小亮度)。
     */
    public void setBrightness(Context ctx, int brightness) {
        // Clamps min + brightness into [min, max]: with min 10 and max 255, 300 becomes 255 and -5
        // becomes 10.
        int value = minBrightness + brightness;

        if (value < minBrightness) {
            value = minBrightness;
        }
        if (value > maxBrightness) {
            value = maxBrightness;
        }

        // Stores the absolute value, unlike the relative values the public methods take and
        // return.
        Settings.System.putInt(ctx.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    /**
     * 设置屏幕亮度(window)。
     *
     * @param window     Activity window。
     * @param brightness 亮度值(相对最小亮度)。
     */
    public void setWindowBrightness(Window window, int brightness) {
        // Same clamp as setBrightness, applied to this window only instead of the system setting.
        int value = minBrightness + brightness;

        if (value < minBrightness) {
            value = minBrightness;
        }
        if (value > maxBrightness) {
            value = maxBrightness;
        }

        // Divides by the maximum, not by the range: with min 10, max 255 and brightness 0 the
        // window gets 10/255, about 0.04.
        float percent = (float) value / maxBrightness;

        // A failure to update the window attributes is ignored.
        try {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = percent;
            window.setAttributes(params);
        } catch (Exception ignored) {
        }
    }

    /**
     * <p>获取当前Wi-Fi信号的SSID信息。</p>
     *
     * @return 当Wi-Fi未连接任何AP时，该方法返回null。
     */
    public String getWifiSsid() {
        WifiManager wm = (WifiManager) SystemServiceLocator.getSystemService(appContext, Context.WIFI_SERVICE);
        // Null when there is no connection info or the network id is -1; otherwise the SSID with
        // surrounding quotes removed.
        WifiInfo info = wm.getConnectionInfo();

        return info == null ? null : info.getNetworkId() == -1 ? null : stripQuotes(info.getSSID());
    }

    /**
     * Removes one pair of surrounding double quotes only when the string is at least two
     * characters long: "\"a\"" gives a, "\"\"" gives an empty string, "\"a" is unchanged, and null
     * passes through.
     */
    private String stripQuotes(String ssid) {
        String result = ssid;

        if (result == null) {
            result = null;
        } else {
            int length = result.length();
            if (length > 1 && result.charAt(0) == '"' && result.charAt(length - 1) == '"') {
                result = result.substring(1, length - 1);
            }
        }

        return result;
    }

    /**
     * <p>打开WIFI设置。</p>
     *
     * @param ctx App context.
     */
    public boolean openWifiSettings(Context ctx) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an Activity; true means startActivity did not throw.
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * <p>打开显示设置。</p>
     *
     * @param ctx App context.
     * @return true 打开成功，false 打开失败。
     */
    public boolean openDisplaySettings(Context ctx) {
        // Same pattern as openWifiSettings, for the display screen.
        Intent intent = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * <p>打开蓝牙设置。</p>
     *
     * @param ctx App context.
     * @return true 打开成功，false 打开失败。
     */
    public boolean openBluetoothSettings(Context ctx) {
        // Same pattern, for the Bluetooth screen.
        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * <p>打开位置来源设置(GPS)。</p>
     *
     * @param ctx App context.
     * @return true 打开成功，false 打开失败。
     */
    public boolean openLocationSourceSettings(Context ctx) {
        // Same pattern, for the location source screen; openLocationSettings delegates here.
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * <p>打开声音设置。</p>
     *
     * @param ctx App context.
     * @return true 打开成功，false 打开失败。
     */
    public boolean openSoundSettings(Context ctx) {
        // Same pattern, for the sound screen.
        Intent intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * 打开日期时间设置。
     */
    public boolean openDateSettings(Context ctx) {
        // Same pattern, for the date and time screen.
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * <p>打开系统闹钟。</p>
     * <p>若无法打开将跳转至默认设置。</p>
     * <p>默认设置的Flag为：ACTION_SET_ALARM</p>
     *
     * @param ctx    App context.
     * @return 打开成功返回true，否则返回false。
     */
    public boolean openAlarmSettings(Context ctx) {
        // On the device whose Build.MODEL is "NX501", an explicit clock activity is tried first;
        // if it fails, the general lookup below runs.
        if ("NX501".equals(Build.MODEL)) {
            try {
                Intent intent =new Intent();
                intent.setClassName("com.android.timemanager", "com.android.timemanager.TimeManager");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                return true;
            } catch (Exception ignored) {

            }
        }

        boolean found = false;

        if (alarmActivities == null) {
            // Loaded once and cached; a failed load caches an empty or partial list, so it is not
            // read again.
            alarmActivities = loadAlarmActivities(ctx);
        }

        PackageManager pm = appContext.getPackageManager();
        // Launcher intent whose component is set from the first entry that is installed.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 每行格式：包名,Activity类名
        for (String p : alarmActivities) {
            if (TextUtils.isEmpty(p)) {
                continue;
            }

            String[] array = p.split(",");
            // Each line must split into exactly two parts: "pkg,cls" is used, while a line with
            // extra commas or no comma is skipped.
            if (array != null && array.length == 2) {
                final String componentStr = array[0];
                final String componentCls = array[1];
                ComponentName componentName;
                try {
                    componentName = new ComponentName(componentStr, componentCls);
                    // getActivityInfo throws when the component is not installed; the exception is
                    // caught and the next line is tried.
                    pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
                    intent.setComponent(componentName);
                    found = true;
                    // The first installed entry wins, so line order in the asset sets the
                    // priority.
                    break;
                } catch (Exception ignored) {
                }
            }
        }

        if (!found) {
            // No listed clock is installed: fall back to the standard set-alarm action.
            intent = new Intent(AlarmClock.ACTION_SET_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        boolean success = false;
        try {
            appContext.startActivity(intent);
            success = true;
        }catch (Exception e){
        }

        if (!success) {
            // On a second attempt, an unmatched lookup switches to an alternative clock action,
            // while a matched component is simply started again.
            if (!found) {
                intent = new Intent("com.lge.alarm.alarmclocknew.deskclock").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            try {
                appContext.startActivity(intent);
                success = true;
            } catch (Exception ignored) {
            }
        }

        return success;
    }

    /**
     * Reads a deflate-compressed asset line by line using the platform default charset; any
     * failure returns the lines read so far, possibly none.
     */
    private List<String> loadAlarmActivities(Context ctx) {
        InputStream in = null;
        BufferedReader br = null;
        List<String> list = new ArrayList<String>();
        try {
            in = appContext.getAssets().open("c_a.dat");
            br = new BufferedReader(new InputStreamReader(new InflaterInputStream(in)));
            String s;
            while ((s = br.readLine()) != null) {
                list.add(s);
            }
        } catch (Exception e) {
        } finally {
            // Closing the reader also closes the wrapped streams; the separate close of in covers
            // a failure before the reader was built.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }

        return list;
    }

    /**
     * Callbacks come from wifiReceiver, registered without a Handler so it runs on the main
     * thread, and from dataObserver on the notifying thread, so implementations may be called on
     * different threads.
     */
    public abstract static interface StateListener {
        /**
         * <p>当Wi-Fi状态信息发生改变时调用。</p>
         *
         * @param newState 状态可能值：<code>WifiManager.WIFI_STATE_*</code>
         * @param preState 状态可能值：<code>WifiManager.WIFI_STATE_*</code>
         */
        public abstract void onWifiStateChanged(int newState, int preState);

        /**
         * <p>当热点状态信息发生改变时调用。</p>
         *
         * @param state 热点状态值。
         */
        @Deprecated
        public abstract void onWifiApStateChanged(int state);

        /**
         * <p>当Wi-Fi SSID信息发生改变时调用。</p>
         *
         * @param ssid SSID信息。
         */
        public abstract void onWifiSsidChanged(String ssid);

        /**
         * <p>移动数据状态发送变化触发。</p>
         */
        public abstract void onMobileDataChanged();
    }
}
