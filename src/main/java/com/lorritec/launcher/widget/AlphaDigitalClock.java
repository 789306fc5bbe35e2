/*
 * A launcher clock widget that draws the hour and minute as four digit images plus a formatted
 * date line, refreshed by system time broadcasts while it is live. setLive, driven by onResume and
 * onPause, registers the time receiver at once but delays unregistering by five seconds through
 * the handler, so a quick pause and resume keeps the same registration. Touches go first to a
 * shared gesture handler; a tap opens alarm settings and a long press opens date settings.
 */
package com.lorritec.launcher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.launcher.LauncherHelper;
import com.lorritec.launcher.launcher.LauncherItem;
import com.lorritec.launcher.launcher.LiveWidget;
import com.lorritec.launcher.launcher.TouchGestureHandler;
import com.lorritec.launcher.util.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlphaDigitalClock extends FrameLayout implements View.OnClickListener,
        View.OnLongClickListener, LiveWidget, LauncherItem {

    private Context context;

    /**
     * Replaced by a fresh instance on resume and on a time-zone change, so it uses the current
     * default zone.
     */
    private Calendar calendar = Calendar.getInstance();

    private IntentFilter timeFilter;

    private ImageView hourTensView;
    private ImageView hourDigitView;
    private ImageView minuteTensView;
    private ImageView minuteDigitView;

    private SimpleDateFormat dateFormat;
    private TextView dateView;
    private View parentView;

    /**
     * Gates both the receiver's updates and updateTime, and is written only by setLive.
     */
    private boolean live = false;
    /**
     * Lets messages 10 and 11 avoid registering twice or unregistering a receiver that is not
     * registered.
     */
    private boolean receiverRegistered = false;
    private boolean touchConsumed = false;

    private TouchGestureHandler touchHandler;
    private Rect bounds;

    /**
     * The no-argument Handler binds to the constructing thread, normally the UI thread, so
     * registration and posted updates run there.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    if (!receiverRegistered) {
                        receiverRegistered = true;
                        context.registerReceiver(timeReceiver, timeFilter);
                    }
                    break;
                case 11:

                    if (receiverRegistered) {
                        receiverRegistered = false;
                        context.unregisterReceiver(timeReceiver);
                    }
                    break;
            }
        }
    };

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive during the five-second unregister delay are ignored, because
            // live is already false.
            if (live) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    // Calendar.getInstance picks up the new default zone, and dateFormat is given
                    // the same zone so the date text agrees with the digits.
                    calendar = Calendar.getInstance();
                    dateFormat.setTimeZone(calendar.getTimeZone());
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateTime();
                    }
                });
            }
        }
    };

    public AlphaDigitalClock(Context context) {
        super(context);
        init(context);
    }

    public AlphaDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflation uses the passed context, while the receiver, the 24-hour check and the
        // settings calls use its application context.
        this.context = context.getApplicationContext();
        LayoutInflater.from(context).inflate(R.layout.digital_clock, this);
        dateFormat = new SimpleDateFormat(this.context.getString(R.string.clock_date_format));
        parentView = findViewById(R.id.digital_parent);
        hourTensView = (ImageView) findViewById(R.id.hour_tens);
        hourDigitView = (ImageView) findViewById(R.id.hour_digit);
        minuteTensView = (ImageView) findViewById(R.id.minute_tens);
        minuteDigitView = (ImageView) findViewById(R.id.minute_digit);
        dateView = (TextView) findViewById(R.id.digital_date);
        touchHandler = LauncherHelper.getTouchHandler(1);
        timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bounds == null) {
            bounds = new Rect();
        }
        // The parent's on-screen left and right edges are written into the touch handler as values
        // 6 and 8 before every event.
        parentView.getGlobalVisibleRect(bounds);
        touchHandler.setValue(6, bounds.left);
        touchHandler.setValue(8, bounds.right);
        // When the gesture handler takes the event, View's own click handling is skipped for it,
        // and touchConsumed records the outcome for isTouchConsumed.
        if (touchHandler != null && touchHandler.handleTouch(parentView, event)) {
            touchConsumed = true;
            return false;
        }
        touchConsumed = false;
        return super.onTouchEvent(event);
    }

    private void registerTimeReceiver() {
        // Cancelling a pending delayed unregister first means a resume within five seconds finds
        // the receiver still registered, so message 10 does nothing.
        handler.removeMessages(11);
        handler.sendEmptyMessage(10);
    }

    private void unregisterTimeReceiver() {
        handler.removeMessages(11);
        // Replaces any earlier pending unregister, so the five-second window restarts from the
        // latest pause.
        handler.sendEmptyMessageDelayed(11, 5000);
    }

    private void showTime(int hourTenDigit, int hourDigit, int minuteTenDigit,
                          int minuteDigit, String date) {
        // A zero tens-of-hour digit is hidden rather than drawn: 9:05 shows 9, 0, 5.
        hourTensView.setVisibility(hourTenDigit > 0 ? VISIBLE : GONE);
        hourTensView.setImageResource(DensityUtils.getDigitResource(hourTenDigit));
        hourDigitView.setImageResource(DensityUtils.getDigitResource(hourDigit));
        minuteTensView.setImageResource(DensityUtils.getDigitResource(minuteTenDigit));
        minuteDigitView.setImageResource(DensityUtils.getDigitResource(minuteDigit));
        dateView.setText(date);
    }


    public void setLive(boolean live) {
        // The assignment inside the condition updates live before either branch runs. Resuming
        // does not redraw by itself; the digits change on the next broadcast or refresh call.
        if ((this.live = live)) {
            calendar = Calendar.getInstance();
            registerTimeReceiver();
        } else {
            unregisterTimeReceiver();
        }
    }

    public void updateTime() {
        if (live) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            int hour;
            int minute;
            if (DateFormat.is24HourFormat(context)) {
                hour = calendar.get(Calendar.HOUR_OF_DAY);
            } else {
                hour = calendar.get(Calendar.HOUR);
                // Calendar.HOUR is 0 at noon and midnight, which is shown as 12. On a 12-hour
                // clock, 13:07 gives hour 1 and the digits 0, 1, 0, 7.
                if (hour == 0) {
                    hour = 12;
                }
            }
            minute = calendar.get(Calendar.MINUTE);
            String date = dateFormat.format(calendar.getTime());
            showTime(hour / 10, hour % 10, minute / 10, minute % 10, date);
        }
    }

    @Override
    public void refresh() {
        updateTime();
    }

    @Override
    public void onResume() {
        setLive(true);
    }

    @Override
    public void onPause() {
        setLive(false);
    }

    @Override
    public boolean onLongClick(View v) {
        SystemToggles.getInstance(context).openDateSettings(context);
        // Returning true consumes the long press, so onClick does not fire as well.
        return true;
    }

    @Override
    public void onClick(View v) {
        SystemToggles.getInstance(context).openAlarmSettings(context);
    }

    @Override
    public boolean isTouchConsumed() {
        return touchConsumed;
    }

    @Override
    public boolean isLive() {
        return live;
    }
}
