/*
 * Follows a chain of redirects in a WebView until a page start has an empty URL or one that
 * AppUtils.isMarketUrl accepts. It then opens that link for the package named in the intent. The
 * URL, package name and app name come from intent extras, and with no URL the activity finishes at
 * once. A 30-second overall timer and a 10-second timer, reset at each intermediate page start,
 * both end in a fallback toast, a timeout report and exit. A terminal page start stops both timers
 * and resolves the link. An intermediate one restarts the 10-second timer and shows the spinner.
 */
package com.pridevan.plus.common.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.webview.SafeWebView;
import com.lorritec.launcher.widget.Titlebar;
import com.pridevan.base.util.AppUtils;
import com.pridevan.plus.process.ProcessBaseActivity;
import com.pridevan.plus.stats.StatsReporter;
import com.qq.xgdemo.R;

public class RedirectActivity extends ProcessBaseActivity {
	private WebView webView;
	private FrameLayout webContainer;
	/**
	 * Holds both timeouts; each exit path clears all of its callbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * Two separate instances let the 10-second one be removed and reposted without touching the
	 * 30-second one.
	 */
	private TimeoutRunnable timeout10s = new TimeoutRunnable("10s");
	private TimeoutRunnable timeout30s = new TimeoutRunnable("30s");
	private Titlebar titlebar;
	private ImageView circle;
	private View loadingLayout;
	private View rootView;
	private RedirectWebViewClient webViewClient;
	private String packageNameExtra;
	private String appName;
	private String webUrl;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abc_activity_chooser_view);
		rootView = findViewById(com.lorritec.launcher.R.id.root);
		webContainer = (FrameLayout) findViewById(com.lorritec.launcher.R.id.web_container);
		circle = (ImageView) findViewById(com.lorritec.launcher.R.id.circle);
		loadingLayout = findViewById(com.lorritec.launcher.R.id.loading_layout);
		titlebar = (Titlebar) findViewById(R.id.titlebar);
		titlebar.setSingleLineFlag(true);
		titlebar.setTitltGrivaty(Gravity.CENTER);
		titlebar.setBackgroundColor(getResources().getColor(
				com.lorritec.launcher.R.color.redi_activity_title_bg_color));
		titlebar.setBackIconVisible(false);
		// Built on the application context and added to the container in code; onDestroy removes
		// its children and destroys it.
		webView = new SafeWebView(getApplicationContext());

		webViewClient = new RedirectWebViewClient();

		webContainer.addView(webView);

		circle.setBackgroundResource(com.lorritec.launcher.R.drawable.progress_circle_image);

		webView.setWebViewClient(webViewClient);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE sends every load to the network, ignoring cached pages.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		Intent intent = getIntent();
		if (intent != null) {
			webUrl = intent.getStringExtra("weburl");
			packageNameExtra = intent
					.getStringExtra("pkg_n");
			appName = intent.getStringExtra("app_n");
		}
		if (!TextUtils.isEmpty(appName)) {
			titlebar.setTitle(appName);
		}
		// Without a URL nothing is loaded and no timer is posted, so finishing is the only effect.
		if (TextUtils.isEmpty(webUrl)) {
			finish();
		} else {
			webView.loadUrl(webUrl);
			// Page starts never repost this timer, so it caps the whole chain unless a terminal
			// URL clears it first.
			handler.postDelayed(timeout30s, 30000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		if (handler != null) {
			// Drops pending timeouts so that none fires after the activity is gone.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the timers and finishes, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		hideLoading();
		finish();
	}

	private void showLoading() {
		if (circle != null) {
			loadingLayout.setVisibility(View.VISIBLE);
			// Spins the circle one full turn per second about its centre, repeating until
			// hideLoading clears it. The hardware layer set here is removed in hideLoading.
			Animation operatingAnim = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			operatingAnim.setRepeatCount(Animation.INFINITE);
			operatingAnim.setDuration(1000);
			operatingAnim.setRepeatMode(Animation.RESTART);
			operatingAnim.setInterpolator(new LinearInterpolator());
			circle.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			circle.startAnimation(operatingAnim);
		}
	}

	private void hideLoading() {
		if (circle != null) {
			loadingLayout.setVisibility(View.GONE);
			circle.clearAnimation();
			circle.setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	private class RedirectWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// An empty URL also counts as terminal; that case shows the fallback and reports a
			// timeout instead of resolving.
			if (isTerminalUrl(url)) {
				if (handler != null) {
					// Both timers are cleared before resolving, so a pending timeout cannot report
					// a second outcome.
					handler.removeCallbacksAndMessages(null);
				}
				if (!TextUtils.isEmpty(url)) {
					handleRedirect(url, packageNameExtra);
				} else {
					showFallback();
					StatsReporter.reportRediTimeout(getApplicationContext());
				}
				// After a terminal URL the activity exits, whatever the outcome.
				exit();
			} else {
				// Each intermediate page restarts the 10-second window. For example, pages
				// starting at 0s, 6s and 12s keep it alive until 22s if nothing else arrives,
				// while the 30-second timer still runs.
				resetTimeout();
				showLoading();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded in the same WebView and reported as handled, so each step
			// passes through onPageStarted.
			if (webView != null) {
				webView.loadUrl(url);
			}
			return true;
		}

	}

	protected void resetTimeout() {
		if (handler != null) {
			// Removing before posting keeps at most one 10-second timeout pending.
			handler.removeCallbacks(timeout10s);
			handler.postDelayed(timeout10s, 10000);
		}
	}

	private boolean isTerminalUrl(String url) {
		return TextUtils.isEmpty(url) || AppUtils.isMarketUrl(url);
	}

	/**
	 * Trims both values first. If AppUtils.matchesPackage rejects the pair, it reports it under
	 * "sw_" plus the package name and shows the fallback. Otherwise it tries openUrl, then
	 * openUrlFallback, and launches the installed app only when both return false.
	 */
	private void handleRedirect(String url, String packageName) {
		if (url != null) {
			url = url.trim();
		}
		if (packageName != null) {
			packageName = packageName.trim();
		}
		if (!AppUtils.matchesPackage(url, packageName)) {
			// With a null package name, string concatenation makes this key "sw_null".
			String sw = "sw_" + packageName;
			StatsReporter.reportAlarmChange(getApplicationContext(), sw, url);
			exit();
			showFallback();
		} else if (!AppUtils.openUrl(getApplicationContext(), url)
				&& !AppUtils.openUrlFallback(getApplicationContext(), url)) {
			AppLauncher.launchApp(getApplicationContext(), packageName);
		}
	}

	private void showFallback() {
		ToastUtils.showToast(getApplicationContext(),
				R.string.abc_action_bar_expanded_action_views_exclusive);
	}

	/**
	 * Shared by both timers: whichever fires first shows the fallback, reports a timeout and
	 * exits, and exit removes the other.
	 */
	private class TimeoutRunnable implements Runnable {
		private String timeoutLabel;

		public TimeoutRunnable(String label) {
			timeoutLabel = label;
		}

		@Override
		public void run() {
			showFallback();
			StatsReporter.reportRediTimeout(getApplicationContext());
			exit();
		}

	}
}
