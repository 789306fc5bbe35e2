/*
 * Shows a list of device toggles, each with the part of a total charge time it is estimated to
 * cost, and lets the user flip them from the list. On leaving, it reports how much extra time the
 * changes gained. onCreate builds one row per toggle from the total_time extra, reads the current
 * system states through refreshStates, and sorts the rows once. A tap goes to toggleItem, which
 * writes the system setting and flips the row. The first refresh records which toggles were off at
 * the start, and finish compares that with the rows that are off at the end and returns the
 * difference as switcher_add_time.
 */
package com.lorritec.launcher.battery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.prefs.DefaultPrefs;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BatterySwitcherSettingsActivity extends BaseActivity implements SystemToggles.StateListener, AdapterView.OnItemClickListener {
    /**
     * Application context, used for every settings read and write and for the row strings.
     */
    private Context context;
    private ListView listView;
    private SwitcherAdapter adapter;
    private SystemToggles switcherManager;

    /**
     * True until the first refreshStates pass. Only that pass sets each row's plugged flag and
     * adds to initialSavedTime. The refresh in onResume also runs right after onCreate, so without
     * this flag the starting state would be counted twice.
     */
    private boolean firstLoad = true;
    private int initialSavedTime;//插件优化前 一键优化应该节省的时间
    private int savedTime;//插件优化后 一键优化应该节省的时间 savedTime - initialSavedTime差值为插件优化过程做出的贡献
    private long totalTime;//电池充满总时间
    /**
     * Rows in display order after sortItems. A ListView position is used directly as an index into
     * this list.
     */
    private List<BatteryInfo2> items;

    private LayoutInflater inflater;

    public BatterySwitcherSettingsActivity() {
        initialSavedTime = 0;
        savedTime = 0;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_switcher_settings_activity);
        context = getApplicationContext();
        inflater = LayoutInflater.from(context);
        switcherManager = SystemToggles.getInstance(context);
        // Removed again in onDestroy. The StateListener callbacks below are empty, so the list is
        // brought up to date by the refreshStates call in onResume instead.
        switcherManager.addListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 1, and with no intent at all totalTime stays 0. In both cases
            // every row's time is raised to 1 in initItems.
            totalTime = intent.getLongExtra("total_time", 1L);
        }
        // Order matters here. The rows must exist before refreshStates sets their flags, and
        // sortItems needs the present flags because rows that are on are listed first.
        initItems();
        refreshStates();
        sortItems(items);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new SwitcherAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Goes through the overridden finish, so leaving by the back button also returns the
        // gained time.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up changes made elsewhere while the screen was hidden, such as location switched
        // in the settings screen that toggleItem opens. Rows are not sorted again here, so
        // positions stay stable.
        refreshStates();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addListener call made in onCreate.
        switcherManager.removeListener(this);
    }

    @Override
    public void onWifiStateChanged(int newState, int oldState) {
    }

    @Override
    public void onWifiSsidChanged(String ssid) {
    }

    @Override
    public void onWifiApStateChanged(int newState) {
    }

    @Override
    public void onMobileDataChanged() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        toggleItem(position);
    }

    /**
     * Adds up the time of every row that is off now and compares it with the total recorded at
     * first load. Example: with totalTime 600 the Wi-Fi row (temperature 5) is worth 30, so
     * turning Wi-Fi off on this screen makes savedTime exceed initialSavedTime by 30, and 30 is
     * returned. Turning a row on yields a negative value. The (int) cast truncates, so a 1.2 row
     * counts as 1.
     */
    @Override
    public void finish() {
        if (null != items) {
            final int size = items.size();
            for (int i = 0; i < size; i++) {
                BatteryInfo2 item = items.get(i);
                if (!item.present) {
                    savedTime += (int) item.voltage;
                }
            }
        }
        // Equal totals mean nothing changed or the changes cancelled out. In that case no result
        // is set and the caller gets the default cancelled result. setResult runs before
        // super.finish so that the result is delivered.
        if (initialSavedTime != savedTime ) {
            Intent data = new Intent();
            data.putExtra("switcher_add_time", savedTime - initialSavedTime);
            setResult(RESULT_OK, data);
        }

        super.finish();
    }

    /**
     * Builds thirteen rows. In each row, level (2 to 14) picks the toggle that refreshStates and
     * toggleItem act on, scale is the icon resource and technology is the label. temperature is a
     * percentage of totalTime, voltage is the resulting time, and health is the sort rank; no two
     * rows share a rank. Example: totalTime 600 gives mobile data 600 × 8 / 100 = 48 and ring mode
     * 1.2, while totalTime 1 gives 0.08, which is raised to 1.
     */
    private void initItems() {
        //具体Item细数
        items = new ArrayList<BatteryInfo2>();
        //G_Data
        BatteryInfo2 m_data = new BatteryInfo2();
        m_data.level = 2;
        m_data.scale = R.drawable.tool_cellular_off;
        m_data.technology = context.getString(R.string.switcher_mobile_data);
        m_data.temperature = 8.0f;
        m_data.voltage = totalTime * m_data.temperature / 100.0f;
        if (m_data.voltage < 1.0f) {
            m_data.voltage = 1.0f;
        }
        m_data.charging = false;
        m_data.health = 2;
        items.add(m_data);
        //WIFI
        BatteryInfo2 wifi = new BatteryInfo2();
        wifi.level = 3;
        wifi.scale = R.drawable.tool_wifi_off;
        wifi.technology = context.getString(R.string.switcher_wifi);
        wifi.temperature = 5.0f;
        wifi.voltage = totalTime * wifi.temperature / 100.0f;
        if (wifi.voltage < 1.0f) {
            wifi.voltage = 1.0f;
        }
        wifi.charging = false;
        wifi.health = 4;
        items.add(wifi);
        //wifiAp
        BatteryInfo2 wifiAp = new BatteryInfo2();
        wifiAp.level = 4;
        wifiAp.scale = R.drawable.tool_wifiap_off;
        wifiAp.technology = context.getString(R.string.switcher_wifiap);
        wifiAp.temperature = 6.0f;
        wifiAp.voltage = totalTime * wifiAp.temperature / 100.0f;
        wifiAp.charging = false;
        if (wifiAp.voltage < 1.0f) {
            wifiAp.voltage = 1.0f;
        }
        wifiAp.health = 3;
        items.add(wifiAp);
        //铃声模式
        BatteryInfo2 ringMode = new BatteryInfo2();
        ringMode.level = 5;
        ringMode.scale = R.drawable.battery_switcher_ringtone;
        ringMode.technology = context.getString(R.string.switcher_ring_mode);
        ringMode.temperature = 0.2f;
        ringMode.voltage = totalTime * ringMode.temperature / 100.0f;
        if (ringMode.voltage < 1.0f) {
            ringMode.voltage = 1.0f;
        }
        ringMode.charging = false;
        ringMode.health = 12;
        items.add(ringMode);
        //震动模式
        BatteryInfo2 vibMode = new BatteryInfo2();
        vibMode.level = 6;
        vibMode.scale = R.drawable.tool_vibrate_off;
        vibMode.technology = context.getString(R.string.switcher_vibrate_mode);
        vibMode.temperature = 0.2f;
        vibMode.voltage = totalTime * vibMode.temperature / 100.0f;
        if (vibMode.voltage < 1.0f) {
            vibMode.voltage = 1.0f;
        }
        vibMode.charging = false;
        vibMode.health = 13;
        items.add(vibMode);
        //横竖屏切换
        BatteryInfo2 erotate = new BatteryInfo2();
        erotate.level = 7;
        erotate.scale = R.drawable.tool_rotate_off;
        erotate.technology = context.getString(R.string.switcher_screen_rotate);
        erotate.temperature = 0.3f;
        erotate.voltage = totalTime * erotate.temperature / 100.0f;
        if (erotate.voltage < 1.0f) {
            erotate.voltage = 1.0f;
        }
        erotate.charging = false;
        erotate.health = 10;
        items.add(erotate);
        //Bluetooth
        BatteryInfo2 bluetooth = new BatteryInfo2();
        bluetooth.level = 8;
        bluetooth.scale = R.drawable.tool_bluetooth_off;
        bluetooth.technology = context.getString(R.string.switcher_bluetooth);
        bluetooth.temperature = 2f;
        bluetooth.voltage = totalTime * bluetooth.temperature / 100.0f;
        if (bluetooth.voltage < 1.0f) {
            bluetooth.voltage = 1.0f;
        }
        bluetooth.charging = false;
        bluetooth.health = 7;
        items.add(bluetooth);
        //GPS
        BatteryInfo2 mGPS = new BatteryInfo2();
        mGPS.level = 9;
        mGPS.scale = R.drawable.tool_locate_off;
        mGPS.technology = context.getString(R.string.switcher_gps_mode);
        mGPS.temperature = 5.0f;
        mGPS.voltage = totalTime * mGPS.temperature / 100.0f;
        if (mGPS.voltage < 1.0f) {
            mGPS.voltage = 1.0f;
        }
        mGPS.charging = false;
        mGPS.health = 5;
        items.add(mGPS);
        //亮度
        BatteryInfo2 brighness = new BatteryInfo2();
        brighness.level = 10;
        brighness.scale = R.drawable.tool_brightness_on;
        brighness.technology = context.getString(R.string.battery_switcher_brightness);
        brighness.temperature = 2.0f;
        brighness.voltage = totalTime * brighness.temperature / 100.0f;
        if (brighness.voltage < 1.0f) {
            brighness.voltage = 1.0f;
        }
        brighness.charging = false;
        brighness.health = 9;
        items.add(brighness);
        //休眠时间
        BatteryInfo2 sleepTime = new BatteryInfo2();
        sleepTime.level = 11;
        sleepTime.scale = R.drawable.tool_sleep_time_off;
        sleepTime.technology = context.getString(R.string.battery_switcher_screen_sleep);
        sleepTime.temperature = 0.2f;
        sleepTime.voltage = totalTime * sleepTime.temperature / 100.0f;
        if (sleepTime.voltage < 1.0f) {
            sleepTime.voltage = 1.0f;
        }
        sleepTime.charging = false;
        sleepTime.health = 11;
        items.add(sleepTime);
        //同步
        BatteryInfo2 autosync = new BatteryInfo2();
        autosync.level = 12;
        autosync.scale = R.drawable.tool_auto_sync_off;
        autosync.technology = context.getString(R.string.battery_switcher_auto_sync);
        autosync.temperature = 1.0f;
        autosync.voltage = totalTime * autosync.temperature / 100.0f;
        if (autosync.voltage < 1.0f) {
            autosync.voltage = 1.0f;
        }
        autosync.charging = false;
        autosync.health = 8;
        items.add(autosync);
        //反馈
        BatteryInfo2 feedback = new BatteryInfo2();
        feedback.level = 13;
        feedback.scale = R.drawable.tool_feedback_off;
        feedback.technology = context.getString(R.string.battery_switcher_feedback);
        feedback.temperature = 0.1f;
        feedback.voltage = totalTime * feedback.temperature / 100.0f;
        if (feedback.voltage < 1.0f) {
            feedback.voltage = 1.0f;
        }
        feedback.charging = false;
        feedback.health = 14;
        items.add(feedback);
        //自动清理
        BatteryInfo2 autoBoost = new BatteryInfo2();
        autoBoost.level = 14;
        autoBoost.scale = R.drawable.battery_auto_boost_icon;
        autoBoost.technology = context.getString(R.string.battery_switcher_autoboost);
        autoBoost.temperature = 3f;
        autoBoost.voltage = totalTime * autoBoost.temperature / 100.0f;
        if (autoBoost.voltage < 1.0f) {
            autoBoost.voltage = 1.0f;
        }
        autoBoost.charging = false;
        autoBoost.health = 1;
        items.add(autoBoost);
    }

    /**
     * Reads each toggle's current state and, on the first call only, stores the brightness and
     * timeout values that toggleItem later restores. It then sets each row's present flag from the
     * reading that matches its level.
     */
    private void refreshStates() {
        final boolean mobileDataEnabled = switcherManager.isMobileDataEnabled(context);
        final boolean wifiEnabled = switcherManager.isWifiEnabled();
        final boolean wifapEnabled = switcherManager.isWifiApEnabled();
        final boolean silentEnabled = switcherManager.isSilentMode(context);
        final boolean vibrateOn = switcherManager.isVibrateOn(context);
        final boolean rotate = switcherManager.isAutoRotateEnabled(context);
        final boolean bluetoothEnabled = switcherManager.isBluetoothEnabled();
        final boolean gpsEnabled = switcherManager.isGpsEnabled(context);
        final boolean autoBrightnessEnabled = switcherManager.isAutoBrightnessEnabled(context);
        final int brightness = switcherManager.getBrightness(context);
        final int brightnessRange = switcherManager.getBrightnessRange();
        // Brightness as a whole percentage of the range. For example, 51 of 255 is 20, and 38 of
        // 255 truncates to 14.
        final int percent = (brightness * 100) / brightnessRange;
        // Written only while the pref is unset, so later calls keep the first value. A reading at
        // or below 15% is stored as 25, so 14% becomes 25 while 20% stays 20. Either way the
        // stored value is above 15, which toggleItem requires before restoring it.
        if (DefaultPrefs.getInt(context, "sp_key_battery_custom_screen_brightness", -1) == -1) {
            // 首次判断
            if (percent <= 15) {
                DefaultPrefs.putInt(context, "sp_key_battery_custom_screen_brightness", 25);
            } else {
                DefaultPrefs.putInt(context, "sp_key_battery_custom_screen_brightness", percent);
            }
        }

        // Records once whether automatic brightness was on, so switching the row back on can bring
        // automatic mode back.
        if (DefaultPrefs.getInt(context, "sp_key_battery_custom_auto_screen_brightness", -1) == -1) {
            // 首次判断
            DefaultPrefs.putInt(context, "sp_key_battery_custom_auto_screen_brightness", autoBrightnessEnabled ? 1 : 0);
        }

        // The row counts as on when automatic brightness is on or the level is above 15%. This is
        // the same threshold toggleItem dims to when it switches the row off.
        final boolean brightnessOpen = autoBrightnessEnabled ? true : (percent > 15 ? true :false);
        //获取休眠时间系统设置值
        final int sleepTime = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1) / 1000;
        // The timeout is stored in milliseconds and divided down to seconds. A missing setting
        // reads -1, which becomes 0 and so counts as short. A timeout of 15 seconds or less is
        // remembered as 30, while 60 000 ms is remembered as 60.
        if (DefaultPrefs.getInt(context, "sp_key_battery_custom_screen_timeout_time", -1) == -1) {
            // 首次判断
            if (sleepTime <= 15) {
                DefaultPrefs.putInt(context, "sp_key_battery_custom_screen_timeout_time", 30);
            } else {
                DefaultPrefs.putInt(context, "sp_key_battery_custom_screen_timeout_time", sleepTime);
            }
        }

        // On means longer than 15 seconds. 15 seconds is exactly what toggleItem writes when it
        // switches the row off, so that row reads back as off.
        final boolean sleepTimeOpen = sleepTime > 15 ? true : false;
        final boolean masterSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
        //震动反馈：0禁用 1启用 且 系统默认为0所以捕获一下因为这儿开系统出场默认值就给成0了
        int hapticFeedback = 0;
        // getInt without a default throws when the setting is absent. hapticFeedback then stays 0
        // and the row reads as off.
        try {
            hapticFeedback = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
        } catch (Exception e) {

        }
        final boolean isHapticFeedbackEnabled = hapticFeedback == 1;

        // 清理关闭时一键手动时则开启
        final boolean isAutoCleanEnabled = DefaultPrefs.getBoolean(context, "sp_key_batt_sav_autoclean_enabled", false);

        // Each case links one level to one reading. On the first pass, plugged keeps the starting
        // state for getView, and every row that starts off adds its time to initialSavedTime. For
        // example, with totalTime 600, Wi-Fi and Bluetooth both off add 30 + 12. Levels outside 2
        // to 14 match no case and are left as they are.
        if (items != null) {
            final int size = items.size();
            for (int i = 0; i < size; i++) {
                BatteryInfo2 item = items.get(i);
                switch (item.level) {
                    //对应的状态存在就不能够被优化掉
                    case 2:
                        item.present = mobileDataEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 3:
                        item.present = wifiEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 4:
                        item.present = wifapEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 5:
                        item.present = silentEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 6:
                        item.present = vibrateOn;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }

                        break;
                    case 7:
                        item.present = rotate;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 8:
                        item.present = bluetoothEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }

                        break;
                    case 9:
                        item.present = gpsEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 10:
                        item.present = brightnessOpen;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 11:
                        item.present = sleepTimeOpen;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 12:
                        item.present = masterSyncAutomatically;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 13:
                        item.present = isHapticFeedbackEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                    case 14:
                        // Inverted: this row is on while the auto-clean pref is false.
                        item.present = !isAutoCleanEnabled;
                        if (firstLoad) {
                            item.plugged = item.present;
                            if (!item.present) {
                                initialSavedTime += (int) item.voltage;
                            }
                        }
                        break;
                }
            }
            // Cleared only when the list exists, so the starting totals are taken on the first
            // call that has rows.
            firstLoad = false;
        }
    }

    /**
     * Puts rows that are on before rows that are off, then sorts by ascending health, and only
     * after that by the locale Collator on the label. initItems gives every row a distinct health,
     * so the label comparison is never reached for its rows. The sort runs only from onCreate, so
     * a row that is toggled later does not move.
     */
    private void sortItems(List<BatteryInfo2> items) {
        Collections.sort(items, new Comparator<BatteryInfo2>() {
            @Override
            public int compare(BatteryInfo2 lhs, BatteryInfo2 rhs) {

                Collator collator = Collator.getInstance();
                if (lhs.present && !rhs.present) {
                    return -1;
                } else if (!lhs.present && rhs.present) {
                    return 1;
                } else if (lhs.health < rhs.health) {
                    return -1;
                } else if (lhs.health > rhs.health) {
                    return 1;
                } else {
                    return collator.compare(lhs.technology, rhs.technology);
                }
            }
        });
    }

    /**
     * 点击ListView的Item 控制状态切换
     *
     * @param position
     */
    private void toggleItem(final int position) {
        // Ignores positions outside the list. Most cases write the new setting, then flip present
        // and redraw, so the row shows what was requested rather than a fresh reading. The next
        // refreshStates, in onResume, reads the real state again.
        if (null == items || null == switcherManager || position < 0 || position > items.size() - 1) {
            return;
        }
        BatteryInfo2 item = items.get(position);
        switch (item.level) {
            case 2:
                switcherManager.setMobileDataEnabled(context, item.present ? false : true);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 3:
                switcherManager.setWifiEnabled(item.present ? false : true);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 4:
                switcherManager.setWifiApEnabled(context, item.present ? false : true);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 5:
                // Only the silent part changes: the current vibrate state is read and passed back
                // unchanged. Case 6 does the opposite, keeping silent and changing vibrate.
                boolean vibrate = switcherManager.isVibrateOn(context);
                switcherManager.setSoundMode(context, item.present ? false : true, vibrate);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 6:
                final boolean silent = switcherManager.isSilentMode(context);
                switcherManager.setSoundMode(context, silent, item.present ? false : true);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 7:
                switcherManager.setAutoRotate(context, item.present ? false : true);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 8:
                switcherManager.setBluetoothEnabled(item.present ? false : true);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 9:
                // Location is not switched from here. The settings screen opens and present stays
                // as it is until onResume calls refreshStates.
                switcherManager.openLocationSettings(context);
                break;
            case 10:
                try {
                    boolean brightChange =
                            DefaultPrefs.getInt(context, "sp_key_battery_custom_auto_screen_brightness", 0) == 1;

                    int customBright =
                            DefaultPrefs.getInt(context, "sp_key_battery_custom_screen_brightness", -1);
                    int prob = (switcherManager.getBrightnessRange() * 15) / 100;
                    // Switching off forces manual mode if automatic mode was on, then sets both
                    // the window and the system brightness to 15% of the range. With a range of
                    // 255 that is 38, which reads back as 14% and keeps the row off.
                    if (item.present) {
                        if (switcherManager.isAutoBrightnessEnabled(context)) {
                            Settings.System.putInt(context.getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }
                        int brightness = (switcherManager.getBrightnessRange() * 15) / 100;
                        switcherManager.setWindowBrightness(getWindow(), brightness);
                        switcherManager.setBrightness(context, brightness);
                    } else {
                        // Switching on brings automatic mode back only if it was on at the first
                        // check. The remembered percentage is applied only when it is above 15;
                        // for example, 20 with a range of 255 gives 51.
                        if (brightChange) {
                            Settings.System.putInt(context.getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        }
                        if (customBright > 15) {
                            int brightness = (switcherManager.getBrightnessRange() * customBright) / 100;
                            switcherManager.setWindowBrightness(getWindow(), brightness);
                            switcherManager.setBrightness(context, brightness);
                        }
                    }
                } catch (Exception e) {
                    break;
                }
                // The flag flips only after the settings were written. If writing threw, the row
                // keeps its state.
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 11:
                final int customSleepTime =
                        DefaultPrefs.getInt(context, "sp_key_battery_custom_screen_timeout_time", -1);
                // Switching off writes 15 seconds, which refreshStates reads as off. Switching on
                // restores the remembered seconds, so 30 is written as 30 000 ms.
                if (item.present) {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, 15 * 1000);
                } else {
                    if (customSleepTime > 15) {
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_OFF_TIMEOUT, customSleepTime * 1000);
                    }
                }
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 12:
                // Flips the global auto-sync flag, which refreshStates reads back through
                // getMasterSyncAutomatically.
                ContentResolver.setMasterSyncAutomatically(item.present ? false : true);
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 13:
                try {
                    // Writing 0 disables haptic feedback and 1 enables it. If the write throws,
                    // the flag keeps its value.
                    Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, item.present ? 0 : 1);
                } catch (Exception e){
                    break;
                }
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
            case 14:
                // Writes the opposite of the stored pref. present is the inverse of that pref, so
                // flipping both keeps them opposite, as refreshStates expects.
                DefaultPrefs.putBoolean(context, "sp_key_batt_sav_autoclean_enabled",
                        !DefaultPrefs.getBoolean(context, "sp_key_batt_sav_autoclean_enabled", false));
                item.present = item.present ? false : true;
                adapter.notifyDataSetChanged();
                break;
        }

    }

    //item适配器
    private class SwitcherAdapter extends BaseAdapter {

        public SwitcherAdapter() {
        }

        /**
         * Serves items directly, so a row position equals the index toggleItem uses. A null list
         * shows as empty.
         */
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is passed in. The ViewHolder in the tag saves
         * the lookups when a view is reused. Every branch below sets the visibility of both the
         * summary and the status icon, so a recycled row never keeps the previous row's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.battery_switcher_list_item,parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.switcher_icon);
                holder.label = (TextView) convertView.findViewById(R.id.switcher_lable);
                holder.summary = (TextView) convertView.findViewById(R.id.switcher_summary);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.switcher_status_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                BatteryInfo2 item = items.get(position);
                holder.icon.setBackgroundResource(item.scale);
                holder.label.setText(item.technology);

                // plugged is the state at first load and present is the state now, which gives
                // four displays. A row on from the start shows its time in the neutral colour with
                // no icon. A row on at the start but now off shows the same time in green with the
                // icon. A row off at the start and now on shows the reducible time in the warning
                // colour. A row that is still off hides the summary but keeps its space, and shows
                // the icon.
                if (item.plugged) {// 此时不可优化 因为预记了
                    if (item.present) {
                        //显示已经优化时间，取消icon显示
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.summary.setVisibility(View.VISIBLE);
                        // The (int) cast truncates the time, so 1.2 shows as 1.
                        holder.summary.setText(context.getString(R.string.battery_opti_time, (int) (item.voltage)));
                        holder.summary.setTextColor(context.getResources().getColor(
                                R.color.battery_listview_item_summary));

                    } else {
                        //显示不可优化 且icon显示叹号
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.summary.setVisibility(View.VISIBLE);
                        holder.summary.setText(context.getString(R.string.battery_opti_time, (int) (item.voltage)));
                        holder.summary.setTextColor(context.getResources().getColor(
                                R.color.battery_listview_item_green));
                    }

                } else {
                    if (item.present) {
                        holder.summary.setVisibility(View.VISIBLE);
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.summary.setText(context.getString(R.string.battery_reduce_time, (int) (item.voltage)));
                        //可以省时间显示申请颜色
                        holder.summary.setTextColor(context.getResources().getColor(
                                R.color.battery_warning_app_label));
                    } else {
                        //已经优化过所以隐藏summary区域
                        holder.summary.setVisibility(View.INVISIBLE);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Throwable t) {
            }
            return convertView;
        }

    }


    /**
     * Child views of one row, looked up once on inflation and kept in the row's tag by getView.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView label;
        TextView summary;
        ImageView statusIcon;
    }

}
