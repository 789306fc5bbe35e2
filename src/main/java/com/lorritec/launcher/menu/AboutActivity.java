/*
 * Shows the app version and four buttons (social page, email, privacy notice, back) that share one
 * click guard. A click acts only while clickEnabled is true and clears the flag before acting.
 * resetClickDelay then posts message 0, and the handler restores the flag one second later. Taps
 * within that second are dropped, so a burst of taps cannot launch the same intent or screen
 * twice.
 */
package com.lorritec.launcher.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.activity.BrowserActivity;

import java.util.Locale;

@SuppressLint("HandlerLeak")
public class AboutActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Read and written by onClick and by debounceHandler, and both run on the main thread's
	 * looper.
	 */
	private boolean clickEnabled = true;
	/**
	 * Built once when the class loads, so its locale suffix (the default locale's string form,
	 * such as en_US) does not follow a later language change.
	 */
	private static final String privacyUrl = "http://127.0.0.1/privacy.php?l=" + Locale.getDefault();
	
	// Re-enables clicks once the delay posted by resetClickDelay() has passed
	private final Handler debounceHandler = new Handler() 
	{
    	public void handleMessage(Message msg) 
    	{
    		switch (msg.what) 
    		{
				case 0:
				{
					clickEnabled = true;
	    			break;
	    		}
    		}
    	}
    };
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		
		// For example, a version string of 3.2 and a build string of 15 give the label V3.2.15.
		final StringBuilder sb = new StringBuilder(getString(R.string.app_version));
		sb.append(".").append(getString(R.string.app_build));
		((TextView)findViewById(R.id.app_version)).setText(new StringBuilder("V").append(sb).toString());
		findViewById(R.id.facebook).setOnClickListener(AboutActivity.this);
		findViewById(R.id.email).setOnClickListener(AboutActivity.this);
		findViewById(R.id.privacy).setOnClickListener(AboutActivity.this);
		findViewById(R.id.back).setOnClickListener(AboutActivity.this);
	}
	
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.facebook:
			{
				if (clickEnabled)
				{
					clickEnabled = false;
					ContactIntents.openFacebookPage(AboutActivity.this);
					resetClickDelay();
				}
				
				break;
			}
			
			case R.id.email:
			{
				if (clickEnabled)
				{
					clickEnabled = false;
					ContactIntents.sendEmail(AboutActivity.this);
					resetClickDelay();
				}
				
				break;
			}
			
			case R.id.privacy:
			{
				if (clickEnabled)
				{
					clickEnabled = false;
					final Intent intent = new Intent(AboutActivity.this, BrowserActivity.class); 
			        intent.putExtra("weburl", privacyUrl);
			        intent.putExtra("title", getString(R.string.menu_privacy_notice));
			        startActivity(intent);
					resetClickDelay();
				}
				
				break;
			}
			
			case R.id.back:
			{
				if (clickEnabled)
				{
					clickEnabled = false;
					finish();
					// The delayed message still arrives after finish(), and all it does is set the
					// field back to true.
					resetClickDelay();
				}
				
				break;
			}
		}
	}
	
	
	private void resetClickDelay()
    {
    	debounceHandler.sendEmptyMessageDelayed(0, 1000);
    }
}
