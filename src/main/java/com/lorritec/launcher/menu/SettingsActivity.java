/*
 * Main settings screen: it opens the advanced and about screens and controls wallpaper blur, the
 * tools notification, the default-launcher prompt, the date-time gadget restore and an optional
 * rate dialog. Row clicks either open a screen or flip a checkbox, and the checkbox listeners do
 * the work. Wallpaper changes go out as a local broadcast, and notification changes are written to
 * DefaultPrefs and then sent to the notification service. onResume pairs with the default-launcher
 * click through defaultLauncherPending and refreshes the wallpaper row whenever the screen
 * returns.
 */
package com.lorritec.launcher.menu;

import base.lib.common.util.AppSizeUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.dialog.RateDialog;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.WallpaperSettings;
import com.lorritec.launcher.wizard.WizardUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Set when the chooser is launched, so the next onResume can send the force-hide broadcast
     * once.
     */
    private boolean defaultLauncherPending;
    
    private RelativeLayout wallpaperLayout;
	private CheckBox wallpaperCheckBox;
	
	private CheckBox notificationCheckBox;
    private TextView defaultLauncherView;
    
    private RateDialog ratePopup;
    
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        
        defaultLauncherView = (TextView) findViewById(R.id.settings_default_launcher);
        // Shown only while this app is not the default launcher; the check runs here and is not
        // repeated in onResume.
        defaultLauncherView.setVisibility(WizardUtils.isDefaultLauncherSet(SettingsActivity.this) ? View.GONE : View.VISIBLE);

        wallpaperLayout = (RelativeLayout) findViewById(R.id.settings_wallpaper);
        wallpaperLayout.setOnClickListener(this);
        
        wallpaperCheckBox = (CheckBox) findViewById(R.id.checkBox_wallpaper);
        // Reads wallpaperLayout and wallpaperCheckBox, so both lookups must come before this call.
        updateWallpaperOption();
        
        notificationCheckBox = (CheckBox) findViewById(R.id.checkBox_notification);
        notificationCheckBox.setChecked(isNotificationEnabled());
        notificationCheckBox.setOnCheckedChangeListener(SettingsActivity.this);
        
        defaultLauncherView.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.settings_notification).setOnClickListener(this);
        findViewById(R.id.settings_about).setOnClickListener(this);
        findViewById(R.id.settings_advanced).setOnClickListener(this);
        findViewById(R.id.settings_restore_date_time_widget).setOnClickListener(this);
        // The rate row and its divider are shown and made clickable only when the store app
        // package is installed.
        if (AppSizeUtils.isInstalled(SettingsActivity.this, "com.android.vending"))
        {
        	final View view = findViewById(R.id.settings_rate);
        	view.setVisibility(View.VISIBLE);
        	findViewById(R.id.settings_rate_line).setVisibility(View.VISIBLE);
        	view.setOnClickListener(SettingsActivity.this);
        }
    }

    
    private void updateWallpaperOption()
    {
    	if (WallpaperSettings.isWallpaperUnavailable(getApplicationContext()))
		{
			// The box gets no listener from this branch, and its row is hidden, so it cannot be
			// toggled.
			wallpaperLayout.setVisibility(View.GONE);
		}
		else
		{
			wallpaperLayout.setVisibility(View.VISIBLE);
			final boolean checked = WallpaperSettings.isBlurEnabled(getApplicationContext());
			wallpaperCheckBox.setChecked(checked);
			// On later calls from onResume the listener is already attached, so a stored value
			// that changed elsewhere moves the box and sends the wallpaper broadcast again.
			wallpaperCheckBox.setOnCheckedChangeListener(SettingsActivity.this);
		}
    }
    
    
    @Override
    public void onClick(final View v) 
    {
        switch (v.getId())
        {
        	case R.id.settings_default_launcher:
        	{
        		defaultLauncherPending = true;
                WizardUtils.launchResolver(SettingsActivity.this);
                
        		break;
        	}
        	
        	case R.id.settings_wallpaper:
        	{
        		// Flips relative to the stored blur state rather than the box, so the listener
        		// fires only when that differs from what the box shows.
        		wallpaperCheckBox.setChecked(!WallpaperSettings.isBlurEnabled(getApplicationContext()));
        		
        		break;
        	}
        	
        	case R.id.settings_notification:
        	{
        		// Same pattern as the wallpaper row: the new state comes from the stored flag, and
        		// the listener writes it.
        		notificationCheckBox.setChecked(!isNotificationEnabled());
        		
        		break;
        	}
        	
        	case R.id.settings_restore_date_time_widget:
        	{
        		// The mode puts the gadget back on the desktop and answers true, or answers false
        		// when it is there already.
        		if (ModeManager.getInstance().getCurrentMode().hasDateTimeWidget())
        		{
        			ToastUtils.showToast(getApplicationContext(), getString(R.string.settings_restore_date_time_gadget_success));
        		}
        		else
        		{
        			ToastUtils.showToast(getApplicationContext(), getString(R.string.settings_restore_date_time_gadget_duplicate));
        		}
        		
        		break;
        	}
        	
        	case R.id.settings_advanced:
        	{
        		startActivity(new Intent(SettingsActivity.this, AdvancedActivity.class));
        		break;
        	}
        	
        	case R.id.settings_rate:
			{
				showRatePopup();
				
				break;
			}
			
        	case R.id.settings_about:
        	{
        		startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
        		break;
        	}
        	
            case R.id.back:
            {
                finish();
                break;
            }
        }
    }
    
    
    @Override
	public void onCheckedChanged(final CompoundButton button, final boolean isChecked)
    {
		switch (button.getId()) 
		{
			case R.id.checkBox_wallpaper:
			{
				// The blur choice is not stored here; it goes out through LocalBroadcastManager,
				// so only receivers in this process registered with that manager get it.
				final Intent it = new Intent("action_wallpaper_switcher");
				it.putExtra("wallpaper_blur_checked", isChecked);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
				
				break;
			}
			
			case R.id.checkBox_notification:
			{
				final Context context = getApplicationContext();
				// The preference is written before the service is started, so it is already in
				// place when the service handles the request.
				DefaultPrefs.putBoolean(context, "sp_key_tools_notification_enabled", isChecked);
				startService(new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION").setPackage("com.lorritec.launcher").putExtra("extra_tools_notify_operation", 7));
				
				break;
			}
		}
	}
    
    
    @Override 
    protected void onResume() 
    {
        super.onResume();
        
        if (defaultLauncherPending) 
        {
            // Cleared before the broadcast, so later resumes do not send it again until the
            // chooser is launched anew.
            defaultLauncherPending = false;
            // force hiding
            sendBroadcast(new Intent("com.lorritec.launcher.action.FORCE_HIDE"));
        }
        
        // Runs on every return, so a blur state changed elsewhere shows up here.
        updateWallpaperOption();
    }
    
    
    private boolean isNotificationEnabled()
    {
    	// Defaults to true, so the notification counts as enabled until it is turned off.
    	return DefaultPrefs.getBoolean(getApplicationContext(), "sp_key_tools_notification_enabled", true);
    }
    
    
    @Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// ratePopup is still null here if the rate row was never used.
		DeviceUtils.dismissDialogSafely(ratePopup);
	}
    
    
    private void showRatePopup()
    {
    	// Built on first use and reused afterwards, so repeated taps show the same dialog
    	// instance.
    	if (ratePopup == null)
    	{
    		ratePopup = new RateDialog(SettingsActivity.this);
    	}
    	
    	DeviceUtils.showDialogSafely(ratePopup);
    }
}
