/*
 * Shows a web story page in a WebView and fades the page in after each load. onCreate sets a
 * translucent title bar, attaches a client and loads the page. The client toggles the progress,
 * page and error views, sends the group page link to the native app when it can, and turns the
 * event mail link into an email intent. onPageFinished posts a delayed message to FadeInHandler,
 * which reaches the activity through a weak reference and animates the WebView's alpha from 0 to
 * 1. onDestroy removes a pending message before taking the WebView down.
 */
package com.lorritec.launcher.menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.launcher.AnimatorHelper;
import com.lorritec.launcher.webview.MyWebView;
import com.lorritec.launcher.widget.Titlebar;

import java.lang.ref.WeakReference;

public class ShareStoryActivity extends BaseActivity implements View.OnClickListener
{
	private Context appContext;
	private Titlebar titleBar;
	private TextView errorView;
	private LinearLayout progressLayout;
	private FrameLayout parentLayout;
	private MyWebView webView;
	private View webViewLayout;
	/**
	 * Set by onReceivedError and never cleared; onPageStarted, onPageFinished and the fade handler
	 * all check it, so after a failure the error view stays up.
	 */
	private boolean loadFailed;
	/**
	 * Set when the native app could not open the group page, so the WebView loads that link itself
	 * and later page starts show the spinner again.
	 */
	private boolean facebookFallback = false;

	private FadeInHandler fadeHandler;
	
	
    /**
     * Static and holding only a weak reference, so a queued fade message does not keep a finished
     * activity in memory.
     */
    private static class FadeInHandler extends Handler
    {
    	WeakReference<ShareStoryActivity> activityRef;
    	
    	FadeInHandler(final ShareStoryActivity activity) 
    	{
			super();
			
			activityRef = new WeakReference<ShareStoryActivity>(activity);
		}

		
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			final ShareStoryActivity activity = activityRef.get();
			
			switch (msg.what) 
			{
			    case 0:
			    {
			        try 
			        {
			            // By the end of the 500 ms delay the activity may be gone, finishing or
			            // failed, and any of these skips the fade.
			            if (activity != null && !activity.loadFailed && !activity.isFinishing())
			            {
			                activity.progressLayout.setVisibility(View.GONE);
			                activity.errorView.setVisibility(View.GONE);
			                // At 150 ms the accelerating curve gives 0.25, so the page is a
			                // quarter opaque halfway through and fully opaque at 300 ms.
			                final ValueAnimator animator = AnimatorHelper.ofFloat(activity.webView, new float[]{0.0f, 1.0f});
			                animator.setInterpolator(new AccelerateInterpolator());
			                animator.setDuration(300L);
			                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
			                {
			                    public void onAnimationUpdate(final ValueAnimator animation)
			                    {
			                        // Each frame checks finishing and a null webView again, since
			                        // onDestroy clears the field while an animation may still run.
			                        if (!activity.isFinishing()) 
			                        {
			                        	final float alpha = ((Float) animation.getAnimatedValue()).floatValue();
			                            if (activity.webView != null) 
			                            {
			                                activity.webView.setAlpha(alpha);
			                            }
			                        }
			                    }
			                });
			                
			                animator.start();
			            }
			        } catch (Exception ignored)
			        {
			        }
			        
			        break;
			    }
			}
		}
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_story_activity);

		appContext = getApplicationContext();
		fadeHandler = new FadeInHandler(ShareStoryActivity.this);
		titleBar = (Titlebar) findViewById(R.id.titlebar);
        titleBar.setBackgroundColor(appContext.getResources().getColor(R.color.translucent));
        titleBar.setTitleVisible(View.INVISIBLE);
		errorView = (TextView) findViewById(R.id.network_error);
		progressLayout = (LinearLayout) findViewById(R.id.progress);
		parentLayout = (FrameLayout) findViewById(R.id.parent_layout);
		webView = (MyWebView) findViewById(R.id.webview);
		webViewLayout = findViewById(R.id.webview_layout);

		webView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url != null)
				{
					// If the native app opens the page, the WebView skips the link; otherwise
					// facebookFallback is set and the link goes on to the base class.
					if (url.contains("https://www.facebook.com/ExampleGroup"))
					{
						final boolean b = ContactIntents.openFacebookUrl(ShareStoryActivity.this, url, "fb://page/100000000000001");
						if (b)
						{
							return true;
						}

						facebookFallback = true;
					}
					else if (url.contains("mailto:event@launcher.example"))
					{
						ContactIntents.sendEventEmail(ShareStoryActivity.this);
						return true;
					}
				}
						
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				if (!loadFailed
						&& (url == null || !url.contains("https://www.facebook.com/ExampleGroup/photos/a.100000000000002.1073741828.100000000000001/100000000000003/?type=1") || facebookFallback)
						&& !isFinishing())
				{
					progressLayout.setVisibility(View.VISIBLE);
					webViewLayout.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
				}

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				if (!isFinishing()) 
				{
					if (!loadFailed)
					{
						webViewLayout.setVisibility(View.VISIBLE);
					}
					
					// A fade is queued after every finished page, even one that failed; the
					// handler checks loadFailed again before animating.
					if (fadeHandler != null)
					{
						fadeHandler.sendEmptyMessageDelayed(0, 500);
					}
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				loadFailed = true;
				if (!isFinishing())
				{
					errorView.setVisibility(View.VISIBLE);
					webViewLayout.setVisibility(View.GONE);
					progressLayout.setVisibility(View.GONE);
				}
				
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		webView.loadUrl("http://127.0.0.1/wall_2.html");
		findViewById(R.id.back).setOnClickListener(this);
	}

	
	@Override
	protected void onResume() 
	{
		super.onResume();

		if (webView != null) 
		{
			try 
			{
				webView.onResume();
			} catch (Throwable e)
			{
			}
		}
	}

	
	@Override
	protected void onPause() 
	{
		super.onPause();

		if (webView != null) 
		{
			webView.onPause();
		}
	}
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		if (fadeHandler != null) 
		{
		    // Drops a fade still waiting out its 500 ms, so it cannot run after the WebView is
		    // destroyed.
		    fadeHandler.removeMessages(0);
		}
		
		if (webView != null) 
		{
			try 
			{
				if (parentLayout != null) 
				{
					parentLayout.removeView(webView);
				}
				
				webView.stopLoading();
				webView.removeAllViews();
				webView.destroy();
				webView = null;
			} catch (Throwable e) 
			{
			}
		}
	}


	@Override
	public void onClick(final View v) 
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.back:
				{
					finish();
					
					break;
				}
			}
		}
	}
}
