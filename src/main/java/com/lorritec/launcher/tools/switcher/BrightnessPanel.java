/*
 * Shows a floating brightness slider in its own panel window over the activity, sized and placed
 * from two anchor positions and a width passed by the caller. Moving the seek bar changes only the
 * activity window's brightness while the finger is down. The stored system brightness is written
 * when the touch ends, and the listener hears of every user change. The panel hides on a back-key
 * release, a touch-up outside the anchor span, or loss of focus. The shown flag keeps show from
 * adding the same view twice.
 */
package com.lorritec.launcher.tools.switcher;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.lorritec.launcher.R;
import com.lorritec.launcher.compat.settings.SystemToggles;
import com.lorritec.launcher.util.DensityUtils;

public class BrightnessPanel implements SeekBar.OnSeekBarChangeListener
{
	private Context context;
	private Activity activity;

	private SystemToggles settings;

	private SeekBar seekBar;

	private Drawable thumbNormal;
	private Drawable thumbPressed;

	private View panelView;
	private boolean shown;
	private BrightnessListener listener;
	private WindowManager windowManager;
	private WindowManager.LayoutParams lp;

	/**
	 * flash and flash2 are window positions ({x, y}) of the left and right anchors, and widthFlash
	 * is the right anchor's width.
	 */
	public BrightnessPanel(Activity activity, final int[] flash, final int[] flash2,
			final int widthFlash, BrightnessListener listener)
	{
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.listener = listener;
		windowManager = activity.getWindowManager();
		settings = SystemToggles.getInstance(activity);
		panelView = LayoutInflater.from(context).inflate(R.layout.switcher_brightness_panel, null);
		int heightPx = DensityUtils.dpToPx(60f, context.getResources().getDisplayMetrics());
		// The width runs from the left anchor's left edge to the right anchor's right edge, e.g.
		// 20 and 500 with width 160 give 640 px. The panel window type attaches it to the
		// activity's window.
		lp = new WindowManager.LayoutParams(flash2[0] - flash[0] + widthFlash, heightPx, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // With TOP gravity, y puts the panel's bottom on the right anchor's top edge, e.g. anchor
        // y 900 and 180 px (60 dp at density 3) gives y 720.
        lp.y=flash2[1] - heightPx;
        shown = false;
        // Focus is needed for the key listener to get the back key and for the focus listener to
        // fire.
        panelView.setFocusable(true);
        panelView.setFocusableInTouchMode(true);
        seekBar = (SeekBar) panelView.findViewById(R.id.brightness_seekbar);
        // Progress uses the same units as the settings brightness, so values pass to SystemToggles
        // unscaled.
        seekBar.setMax(settings.getBrightnessRange());
        seekBar.setOnSeekBarChangeListener(this);
        Resources res = context.getResources();
		thumbNormal = res.getDrawable(R.drawable.slider);
		thumbPressed = res.getDrawable(R.drawable.slider_pressed);
        panelView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean
					onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						hide();
						return true;
					}
				}
				return false;
			}
		});
		final int[] leftFlash = new int[2];
		panelView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean
					onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float touchX = event.getRawX();
					float touchY = event.getRawY();
					if (v != null) {
						v.getLocationInWindow(leftFlash);
						// A touch-up hides the panel if it lands left of flash[0], right of the
						// right anchor's edge, or outside the band one view-height tall above
						// flash[1]. Returning false leaves the event unconsumed.
						if (touchX < flash[0] || touchX > (flash2[0]+widthFlash) || touchY < flash[1]-v.getHeight() || touchY > flash[1])
							hide();
					} else {
						hide();
					}
				}
				return false;
			}
		});
		panelView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void
					onFocusChange(View v, boolean hasWindowFocus)
			{
				if (!hasWindowFocus) {
					hide();
				}
			}
		});
	}

	void
			show()
	{
		if (!shown) {
			// Progress is reloaded from the current brightness on each show, before the view is
			// attached.
			seekBar.setProgress(settings.getBrightness(context));
			try {
				windowManager.addView(panelView, lp);
				// shown is set only when addView returns normally.
				shown = true;
			} catch (Exception e) { }
        }
	}

	void hide()
	{
		try {
			if (listener != null) {
				// The listener is called before removeView, so it runs even if removal then
				// throws.
				listener.onPanelHidden();
			}
			windowManager.removeView(panelView);
			shown = false;
		} catch (Exception e) { }
	}

	@Override
	public void
			onProgressChanged(SeekBar seekBar,
					int progress,
					boolean fromUser)
	{
		// Programmatic setProgress calls (as in show) are ignored here, so they neither change the
		// window nor reach the listener.
		if (fromUser) {
			settings.setWindowBrightness(activity.getWindow(), progress);
			if (listener != null) {
				listener.onBrightnessChanged(progress);
			}
		}
	}

	@Override
	public void
			onStartTrackingTouch(SeekBar seekBar)
	{
		// The pressed thumb is shown only between start and stop of a drag.
		this.seekBar.setThumb(thumbPressed);
	}

	@Override
	public void
			onStopTrackingTouch(SeekBar seekBar)
	{
		this.seekBar.setThumb(thumbNormal);
		// The final position is written to the system setting only once the drag ends, not on
		// every step.
		settings.setBrightness(context, seekBar.getProgress());
	}

	public interface BrightnessListener
	{
		public void onBrightnessChanged(int brightness);

		public void onPanelHidden();
	}
}
