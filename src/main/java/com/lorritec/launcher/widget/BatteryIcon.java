/*
 * A launcher icon that draws the battery level as a coloured bar sized from its container, with
 * percentage text, a charging marker and a localised title. A receiver on the application context
 * takes battery-changed and screen on/off broadcasts. While the screen is off it only stores level
 * and status; on screen-on it redraws if they differ from the snapshot taken at screen-off. The
 * constructor registers the receiver, setLive then manages it through a handler that registers at
 * once and unregisters after five seconds, and onDetachedFromWindow removes it outright.
 */
package com.lorritec.launcher.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.AbsTitleChessView;
import com.lorritec.launcher.launcher.LauncherItem;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.Locale;

public class BatteryIcon extends AbsTitleChessView implements LauncherItem {
    private static final String TAG = BatteryIcon.class.getSimpleName();
    private static final int MSG_REGISTER_BROADCAST = 10;
    private static final int MSG_UNREGISTER_BROADCAST = 11;

    private Context context = null;

    /**
     * Starts true. Only a screen-off broadcast sets it false; screen-on, refresh or onResume set
     * it back to true.
     */
    private boolean screenOn = true;
    private IntentFilter filter = null;
    private FrameLayout iconContainer;

    private int barWidth = 0;
    private int barHeight = 0;
    private int barRightMargin = 0;

    private AppInfo itemInfo = null;
    private ImageView percentBar;
    private ImageView chargingView;
    private TextView nameView;
    private TextView percentText;
    private LinearLayout percentLayout;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
                // lastLevel and lastStatus hold the values seen at screen-off, so this redraws
                // only if the battery changed while the screen was dark.
                if (lastLevel != level || lastStatus != status) {
                    updateBattery();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                lastLevel = level;
                lastStatus = status;
                screenOn = false;
            }
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing extra reads as 45 percent and as not charging.
                int l = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 45);
                int s = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);

                if (!screenOn) {// 屏幕关闭时只更新数据
                    level = l;
                    status = s;
                } else {
                    if (level != l || status != s) {// 数值发生变化
                        level = l;
                        status = s;
                        updateBattery();
                    }
                }
            }
        }
    };

    public BatteryIcon(final Context context, AttributeSet as) {
        super(context, as);
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;

        LayoutInflater.from(getContext()).inflate(R.layout.battery_icon, this);
        iconContainer = (FrameLayout) findViewById(R.id.battery_view);
        percentBar = (ImageView) findViewById(R.id.battery_percent);
        percentText = (TextView) findViewById(R.id.battery_percent_text);
        // The percentage text is two pixels smaller than the mode's icon text size.
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ModeManager.getInstance().getMode().getIconParams().textSize - 2);
        percentLayout = (LinearLayout) findViewById(R.id.battery_percent_linearLayout);
        chargingView = (ImageView) findViewById(R.id.battery_charging);
        setClipToPadding(false);
        ModeManager.getInstance().getMode().getIconParams();
        nameView = (TextView) findViewById(R.id.battery_icon_name);
        Locale locale = getResources().getConfiguration().locale;
        /*
        在中文下，电池后不加加号
         */
        if ("zh".equals(locale.getLanguage()) && ("TW".equals(locale.getCountry()) ||
                "CN".equals(locale.getCountry()))) {
            nameView.setText(this.context.getResources().getString(R.string.battery_title));
        } else {
            // Every other locale, including Chinese with any other country code, gets the title
            // followed by a "+" that is shrunk and raised.
            String battery = this.context.getResources().getString(R.string.battery_title);
            Spannable ssb = new SpannableString(battery + "+"); // 计算superscript范围的起始点
            try {
                // Both spans cover the one character after the title. The size is 23/28 of the
                // icon text size, so 28 px becomes 23 px; if setting a span fails, the "+" stays
                // as plain text.
                ssb.setSpan(new AbsoluteSizeSpan(ModeManager.getInstance().getMode().getIconParams().textSize * 23 / 28),
                        battery.length(), battery.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new SuperscriptSpan(), battery.length(), battery.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
            nameView.setText(ssb);
        }
        filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        try {
            // Registering here makes the receiver active before onResume, and the sticky battery
            // broadcast arrives straight away. A later setLive(true) finds receiverRegistered set
            // and does not register again.
            context.getApplicationContext().registerReceiver(batteryReceiver,
                    filter);
            receiverRegistered = true;
        } catch (Exception e) {
            receiverRegistered = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * level and status hold the latest reading. Both start at 0, so the first battery broadcast
     * with the screen on normally triggers a draw.
     */
    private int level;
    private int lastLevel;
    private int status;
    private int lastStatus;

    @Override
    public void refresh() {
        // Only marks the screen on; it does not redraw.
        screenOn = true;
    }

    private void updateBattery() {
        percentBar.setVisibility(VISIBLE);
        percentLayout.setVisibility(VISIBLE);
        // The first clamp keeps the shown percentage within 0 to 100.
        if (level > 100) {
            level = 100;
        } else if (level <= 0) {
            level = 0;
        }
        percentText.setText(level + "%");
        // The second clamp raises the bar's level to at least 5, so a 3% reading shows "3%" with a
        // bar at 5%. Both clamps write back into level, so later change checks compare against the
        // clamped value.
        if (level > 100) {
            level = 100;
        } else if (level <= 5) {
            level = 5;
        }

        // The colour bands are: above 40, 21 to 40, and 20 or below.
        if (level > 40) {
            percentBar.setBackgroundColor(0xFA6DE615);
        } else if (level > 20) {
            percentBar.setBackgroundColor(0xFAFFB400);
        } else {
            percentBar.setBackgroundColor(0xFAF7432B);
        }

        // These ratios are applied to the container's layout-params size, which must therefore be
        // set in pixels. A 112 by 112 container gives a full bar 60 wide, a right margin of 26 and
        // a height of 52.
        barWidth = iconContainer.getLayoutParams().width * 30 / 56;
        barRightMargin = iconContainer.getLayoutParams().width * 13 / 56;
        barHeight = iconContainer.getLayoutParams().height * 26 / 56;

        ViewGroup.MarginLayoutParams barLp = (MarginLayoutParams) percentBar.getLayoutParams();
        barLp.rightMargin = barRightMargin;
        barLp.bottomMargin = barHeight;
        // The bar width scales with level, so 50 percent of 60 gives 30.
        barLp.width = barWidth * level / 100;
        percentBar.setLayoutParams(barLp);

        ViewGroup.MarginLayoutParams barLayoutLp = (MarginLayoutParams) percentLayout.getLayoutParams();
        barLayoutLp.height = barHeight;
        percentLayout.setLayoutParams(barLayoutLp);

        // Only the charging status shows the marker. INVISIBLE hides it while keeping its space in
        // the layout.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            chargingView.setVisibility(VISIBLE);
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) chargingView.getLayoutParams();
            // With a 112 by 112 container, the marker sits 41 from the left and 54 from the
            // bottom.
            lp.leftMargin = iconContainer.getLayoutParams().width * 41 / 112;
            lp.bottomMargin = iconContainer.getLayoutParams().height * 27 / 56;
            chargingView.setLayoutParams(lp);
        } else {
            chargingView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Marking the screen on here means a battery broadcast after resume redraws on change,
        // even if the screen-on broadcast was missed.
        screenOn = true;
        setLive(true);
    }

    @Override
    public void onPause() {
        setLive(false);
    }

    private boolean live = false;

    public void setLive(boolean live) {
        // Calls that do not change live do nothing, so repeated onResume or onPause calls post no
        // extra messages.
        if (this.live != live) {
            this.live = live;
            if (live) {
                registerBatteryReceiver();
            } else {
                unregisterBatteryReceiver();
            }
        }
    }

    private void registerBatteryReceiver() {
        if (null != handler) {
            // Dropping a pending delayed unregister keeps the existing registration when a resume
            // follows a pause within five seconds.
            handler.removeMessages(MSG_UNREGISTER_BROADCAST);
            handler.sendEmptyMessage(MSG_REGISTER_BROADCAST);
        }
    }

    private void unregisterBatteryReceiver() {
        if (null != handler) {
            handler.removeMessages(MSG_UNREGISTER_BROADCAST);
            // Each pause restarts the five-second delay. Broadcasts keep arriving until it
            // elapses, because this receiver does not check live.
            handler.sendEmptyMessageDelayed(MSG_UNREGISTER_BROADCAST, 5000);
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // A failed register leaves the flag false and a failed unregister leaves it true, so the
        // next matching message tries again.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_BROADCAST:
                    if (!receiverRegistered) {
                        try {
                            context.getApplicationContext().registerReceiver(
                                    batteryReceiver, filter);
                            receiverRegistered = true;
                        } catch (Exception e) {
                            receiverRegistered = false;
                        }
                    }
                    break;
                case MSG_UNREGISTER_BROADCAST:
                    if (receiverRegistered) {
                        try {
                            context.getApplicationContext().unregisterReceiver(
                                    batteryReceiver);
                            receiverRegistered = false;
                        } catch (Exception e) {
                            receiverRegistered = true;
                        }
                    }
                    break;
            }
        }
    };
    private boolean receiverRegistered = false;

    @Override
    protected void onDetachedFromWindow() {
        // Pending messages are removed first, so a queued register or delayed unregister cannot
        // run after detachment.
        if (null != handler) {
            handler.removeMessages(MSG_UNREGISTER_BROADCAST);
            handler.removeMessages(MSG_REGISTER_BROADCAST);
        }
        // Unregisters directly and swallows the exception thrown when the receiver is not
        // registered. The flags are then reset so a later setLive(true) registers again.
        try {
            context.getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
        }
        receiverRegistered = false;
        live = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void setTextVisible(boolean v) {
        if (v) {
            nameView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the title's space, so hiding it does not shift the icon.
            nameView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean getTextVisible() {
        return nameView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public void setItemInfo(ItemInfo item) {
        // The item must be an AppInfo; any other ItemInfo type throws ClassCastException here.
        this.itemInfo = (AppInfo) item;
    }

    @Override
    public ItemInfo getItemInfo() {
        return itemInfo;
    }

    @Override
    public Bitmap getPreViewBitmap() {
        // setItemInfo must have been called first, since itemInfo starts as null.
        return itemInfo.getIcon();
    }

    @Override
    protected View getIconView() {
        return iconContainer;
    }

    @Override
    protected View getTitleView() {
        return nameView;
    }
}
