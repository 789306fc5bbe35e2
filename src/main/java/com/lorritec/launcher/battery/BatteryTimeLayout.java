/*
 * Shows a clock as four digit SwitcherImageViews plus an AM/PM SwitcherTextView, filled from a
 * Calendar by showTime either at once or with staggered rolling animations. After an animated
 * update it posts message 1 on its Handler, which calls the UpdateListener's onUpdateDue once the
 * last changed view has started. setCallBack and cancelScheduledUpdate both drop any pending
 * message.
 */
package com.lorritec.launcher.battery;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.util.DensityUtils;

import java.util.Calendar;

public class BatteryTimeLayout extends LinearLayout {
    /**
     * Indexed by one decimal digit, 0 to 9, so each digit of the hour and minute maps straight to
     * its drawable.
     */
    private static final int[] digitResIds = new int[]{R.drawable.number_0, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3, R.drawable.number_4, R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8, R.drawable.number_9};
    private SwitcherTextView amPmView;
    private SwitcherImageView hourOnesView;
    private SwitcherImageView hourTensView;
    private Calendar calendar;
    private UpdateListener listener;
    private Handler handler;
    private SwitcherImageView minuteOnesView;
    private SwitcherImageView minuteTensView;

    public interface UpdateListener {
        void onUpdateDue();
    }

    public BatteryTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listener = null;
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1 is the only one handled; a null listener turns a queued message into a
                // no-op.
                if (msg.what == 1 && BatteryTimeLayout.this.listener != null) {
                    BatteryTimeLayout.this.listener.onUpdateDue();
                }
            }
        };
        this.hourTensView = null;
        this.hourOnesView = null;
        this.minuteTensView = null;
        this.minuteOnesView = null;
        this.amPmView = null;
        this.calendar = Calendar.getInstance();
        LayoutInflater.from(getContext()).inflate(R.layout.battery_time_layout, this);
        this.hourTensView = (SwitcherImageView) findViewById(R.id.battery_time_h_a);
        this.hourOnesView = (SwitcherImageView) findViewById(R.id.battery_time_h_b);
        this.minuteTensView = (SwitcherImageView) findViewById(R.id.battery_time_m_a);
        this.minuteOnesView = (SwitcherImageView) findViewById(R.id.battery_time_m_b);
        this.amPmView = (SwitcherTextView) findViewById(R.id.battery_time_am_pm);
    }

    public void setCallBack(UpdateListener listener) {
        this.listener = listener;
        // Drops any message queued for the previous listener so it is not delivered to the new
        // one.
        this.handler.removeMessages(1);
    }

    public void showTime(long epochMillis, boolean isLower, boolean isAnimated) {
        this.calendar.setTimeInMillis(epochMillis);
        int hour;
        if (DateFormat.is24HourFormat(getContext())) {
            // Calendar field 11 is HOUR_OF_DAY, 12 is MINUTE and 9 is AM_PM; in 24-hour mode the
            // AM/PM view is GONE (8) and the padding is removed.
            hour = this.calendar.get(11);
            this.amPmView.setVisibility(8);
            setPadding(0, 0, 0, 0);
        } else {
            // Field 10 is HOUR, 0 to 11, so noon and midnight read 0 and show as 12; 15:07 gives
            // 3, split into digits 0 and 3, with minute digits 0 and 7 and the PM string.
            hour = this.calendar.get(10);
            if (hour == 0) {
                hour = 12;
            }
            this.amPmView.setVisibility(0);
            setPadding(DensityUtils.dpToPx(getContext(), 10.0f), 0, 0, 0);
        }
        int minute = this.calendar.get(12);
        int hourTens = hour / 10;
        int hourOnes = hour % 10;
        int minutesTen = minute / 10;
        int minuteOnes = minute % 10;
        String amPmText = this.calendar.get(9) == 0 ? getResources().getString(R.string.battery_time_am) : getResources().getString(R.string.battery_time_pm);

        // Delays grow from the minute ones digit to AM/PM, so changed views roll right to left;
        // isLower is passed as the switchers' upward flag.
        if (isAnimated) {
            // The callback fires after the longest start delay among the views that changed
            int delay = 0;
            if (this.minuteOnesView.animateToRes(digitResIds[minuteOnes], isLower, 800)) {
                delay = 800;
            }
            if (this.minuteTensView.animateToRes(digitResIds[minutesTen], isLower, 950)) {
                delay = 950;
            }
            if (this.hourOnesView.animateToRes(digitResIds[hourOnes], isLower, 1100)) {
                delay = 1100;
            }
            if (this.hourTensView.animateToRes(digitResIds[hourTens], isLower, 1250)) {
                delay = 1250;
            }
            if (this.amPmView.setTextAnimated(amPmText, isLower, 1400)) {
                delay = 1400;
            }
            this.handler.removeMessages(1);
            // delay is never negative, so with a listener set the callback is always scheduled,
            // after 0 ms when no view changed.
            if (delay >= 0 && this.listener != null) {
                this.handler.sendEmptyMessageDelayed(1, (long) delay);
                return;
            }
            return;
        }
        // Without animation all five views are set directly, which also updates their current
        // values, so the next animated call only rolls the views that differ.
        this.hourTensView.setImageRes(digitResIds[hourTens]);
        this.hourOnesView.setImageRes(digitResIds[hourOnes]);
        this.minuteTensView.setImageRes(digitResIds[minutesTen]);
        this.minuteOnesView.setImageRes(digitResIds[minuteOnes]);
        this.amPmView.setText(amPmText);
    }

    public void clearAnimation() {
        // Passes the call on to all five child switchers.
        super.clearAnimation();
        this.hourTensView.clearAnimation();
        this.hourOnesView.clearAnimation();
        this.minuteTensView.clearAnimation();
        this.minuteOnesView.clearAnimation();
        this.amPmView.clearAnimation();
    }

    public void cancelScheduledUpdate() {
        this.handler.removeMessages(1);
    }
}
