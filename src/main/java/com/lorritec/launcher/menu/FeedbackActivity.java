/*
 * Hosts the feedback web form in a WebView and bridges some of its links to native behaviour.
 * onCreate attaches the client and loads the address from buildFeedbackUrl, which packs device id,
 * version, locale, an encrypted device summary and an update flag into the query. The client swaps
 * the progress circle, page and error text as loading starts, ends or fails, and once loadFailed
 * is set the error view stays up. The close page shows a success toast and finishes, mail links go
 * to ContactIntents, and the log resource triggers a connectivity check. The lifecycle methods
 * forward resume and pause to the WebView and take it down in onDestroy.
 */
package com.lorritec.launcher.menu;

import app.net.NetworkUtils;
import base.lib.common.util.AppSizeUtils;
import com.lorritec.launcher.cloud.CloudConfig;
import base.lib.common.util.DeviceIdUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.webview.MyWebView;
import com.lorritec.launcher.widget.ProgressCircleView;
import com.lorritec.launcher.widget.Titlebar;
import com.pridevan.base.util.AppUtils;

import java.net.URLEncoder;
import java.util.Locale;

public class FeedbackActivity extends BaseActivity 
{
	private Context appContext;
	private Titlebar titleBar;
	private TextView errorView;
	private ProgressCircleView progressView;
	private FrameLayout parentLayout;
	private MyWebView webView;
	/**
	 * Set by onReceivedError and never cleared, so later page starts and finishes leave the error
	 * view showing.
	 */
	private boolean loadFailed;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_browser);

		appContext = getApplicationContext();
		titleBar = (Titlebar) findViewById(R.id.titlebar);
		titleBar.setVisibility(View.VISIBLE);
		titleBar.setTitle(appContext.getString(R.string.feedback_title));
		errorView = (TextView) findViewById(R.id.network_error);
		progressView = (ProgressCircleView) findViewById(R.id.progress);
		parentLayout = (FrameLayout) findViewById(R.id.parent_layout);
		webView = (MyWebView) findViewById(R.id.webview);

		webView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url != null)
				{
					// This branch does not return, so the base class still decides whether the
					// WebView loads the close page; finish() ends the screen either way.
					if (url.contains("127.0.0.1/close.html"))
					{
						if (appContext != null)
						{
				        	ToastUtils.showToast(appContext, R.string.feedback_send_success);
						}
				    	
				        finish();
					}
					else if (MailTo.isMailTo(url))
					{
						// Returning true keeps the WebView from loading the mail link itself.
						ContactIntents.sendEmail(appContext);
						return true;
					}
				}
						
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				// The close page is skipped so the spinner does not flash while the screen is
				// closing.
				if (!loadFailed
						&& (url == null || !url
								.contains("127.0.0.1/close.html")))
				{
					if (!isFinishing()) 
					{
						progressView.setVisibility(View.VISIBLE);
						webView.setVisibility(View.GONE);
						errorView.setVisibility(View.GONE);
					}
				}

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				if (!loadFailed) 
				{
					if (!isFinishing()) 
					{
						webView.setVisibility(View.VISIBLE);
						progressView.setVisibility(View.GONE);
						errorView.setVisibility(View.GONE);
					}
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				loadFailed = true;
				if (!isFinishing())
				{
					errorView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					progressView.setVisibility(View.GONE);
				}
				
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onLoadResource(WebView view, String url)
			{
				// The log resource is the point where the user is warned if neither Wi-Fi nor
				// mobile data is active; the load itself goes on.
				if (url != null && url.contains("127.0.0.1/feedback_log.php"))
				{
					final boolean isWifiOn = NetworkUtils.isWifiConnected(appContext);
					final boolean isMobileDataOn = NetworkUtils.isMobileDataActive(appContext);
					if (!isWifiOn && !isMobileDataOn)
					{
						Toast.makeText(appContext, R.string.network_not_connect_toast, Toast.LENGTH_SHORT).show();
					}
				}
				
			    super.onLoadResource(view, url);
			}
		});

		String url = buildFeedbackUrl();
		webView.loadUrl(url);

		View backView = findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		if (webView != null) 
		{
			try 
			{
				// Any Throwable from the WebView is swallowed, so resuming the screen goes on
				// without it.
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
		
		if (webView != null) 
		{
			try 
			{
				if (parentLayout != null) 
				{
					// Detached from its parent before being stopped and destroyed; if any step
					// throws, the rest are skipped quietly and the field stays set.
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

	private String buildFeedbackUrl() 
	{
		// Stays empty if any step throws, and onCreate then loads that empty string.
		String url = "";
		try 
		{
			String id = DeviceIdUtils.getDeviceId(appContext);
			if (id == null) 
			{
				id = "";
			}
			String version = appContext.getString(R.string.app_version) + "."
					+ appContext.getString(R.string.app_build);
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			String country = locale.getCountry();
			// For example, English with country US gives en_US, and a locale with no country gives
			// en.
			String lang = !TextUtils.isEmpty(country) ? language + "_" + country
					: language;

			int vc = AppSizeUtils.getVersionCode(appContext, appContext.getPackageName());
			String channel = CloudConfig.getPid(appContext);
			int osV = android.os.Build.VERSION.SDK_INT;
			String model = android.os.Build.MODEL;
			
			// With version code 120 on SDK level 28 the string starts vc=120 and carries os=28,
			// followed by the channel, the model and a fixed pid of 100.
			String deviceInfo = String
					.format(Locale.US, "vc=%d&m=%s&os=%d&model=%s&pid=%d", vc,
							channel, osV, model, 100);
			String ciphertext = AppUtils.encode(deviceInfo);
			ciphertext = AppUtils.encrypt(ciphertext, "ENCRYPTION_KEY_PLACEHOLDER");
			// The summary is encoded, then encrypted through AppUtils, then URL-encoded so any
			// reserved characters stay inside the d query value.
			String data = URLEncoder.encode(ciphertext, "UTF-8");
			
			boolean isFirstUpgrade = DeviceUtils.isRecentlyUpdated(appContext);
			// The t parameter is 1 right after an update and 2 otherwise.
			int oldVersion = isFirstUpgrade ? 1 : 2;
			url = String
					.format(Locale.US,
							"http://127.0.0.1/feedback.php?id=%s&v=%s&l=%s&d=%s&t=%d",
							id,
							version,
							lang,
							data, 
							oldVersion);
		} catch (Exception e) 
		{
		}

		return url;
	}
}
