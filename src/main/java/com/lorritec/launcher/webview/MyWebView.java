/*
 * A WebView with JavaScript and DOM storage enabled that exposes a WebViewController to pages as
 * "AndroidWebview". It toggles optional loading and error views as pages start, finish or fail,
 * and copies page titles into an optional title view. When a load fails, it keeps the failing
 * http(s) URL for reload, blanks the page, and makes the next title update show a poor-network
 * string.
 */
package com.lorritec.launcher.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritec.launcher.R;

public class MyWebView extends SafeWebView {

	private Context context = null;

	private WebViewController jsBridge;

	private String lastUrl = null;

	private TextView titleView;
	private View loadingView;
	private View errorView;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSettings();
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		clearHistory();
	}

	@Override
	public boolean canGoBack() {
		// Reports no back history while the error view is visible, whatever the WebView's own
		// history holds.
		if (null != errorView && errorView.getVisibility() == View.VISIBLE) {
			return false;
		}
		return super.canGoBack();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
		WebSettings setting = getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		jsBridge = new WebViewController(getContext(), this);
		addJavascriptInterface(jsBridge, "AndroidWebview");
		setWebViewClient(webViewClient);
		setWebChromeClient(chromeClient);
		setHorizontalScrollbarOverlay(true);
	}
	
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}
	
	@Override
	public void reload() {
		// Reloads only a URL recorded by onReceivedError; with none recorded, the call does
		// nothing.
		if (null != lastUrl) {
			loadUrl(lastUrl);
		}
	}

	private final WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (loadingView != null)
				loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The URL is read before loadData replaces the content, and only http-prefixed URLs,
			// which include https, are kept.
			if (null != getUrl() && getUrl().startsWith("http")) {
				lastUrl = getUrl();
			}
			loadData("", "text/html", "UTF-8");
			if (null != errorView)
				errorView.setVisibility(View.VISIBLE);
			// The next onReceivedTitle consumes this flag, showing the poor-network string once
			// and then clearing it.
			loadError = true;
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);

			return false;
		}

	};

	boolean loadError = false;

	private final WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// While titleLocked is set, incoming page titles leave the title view untouched.
			if (!titleLocked) {
				if (null != titleView) {
					if(loadError){
						titleView.setText(context.getResources().getString(R.string.err_net_poor));
						loadError = false;
					} else {
						if (titleView != null)
							titleView.setText(title);
					}
				}

			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			// Alerts appear as a short toast, and confirming the result at once lets the page's
			// script carry on.
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			result.confirm();
			return true;
		}

	};

	boolean titleLocked = false;

}
