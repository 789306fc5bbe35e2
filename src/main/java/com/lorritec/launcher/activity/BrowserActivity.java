/*
 * Shows a page in a WebView. The address comes from the intent's "weburl" extra, or else a market
 * page built from the configured cloud host. A client callback switches between three views: a
 * progress indicator, the web content and an error text. The shared loadFailed flag keeps the
 * error text on screen after a failed load. handleUrl intercepts "jwan:" commands and store links,
 * both for navigations and for loaded resources, and may finish the activity. The lifecycle
 * overrides pause, resume and finally tear down the WebView.
 */
package com.lorritec.launcher.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.util.ExternalLinkOpener;
import com.lorritec.launcher.webview.MyWebView;
import com.lorritec.launcher.widget.ProgressCircleView;
import com.lorritec.launcher.widget.Titlebar;

import java.util.Locale;

public class BrowserActivity extends BaseActivity {


    /**
     * Locale.getDefault() is read once, when the class is initialized. The resulting lang value
     * therefore stays fixed for the life of the process. The %s receives the cloud host.
     */
    private static final String MARKET_URL_FORMAT = "http://%s/market_index.php?lang=" + Locale.getDefault();

    private MyWebView webView;
    private TextView errorView;
    private ProgressCircleView progressView;
    private FrameLayout parentLayout;
    /**
     * This flag is set when a load fails and cleared when the next page starts, so the error view
     * stays shown until another load begins.
     */
    private boolean loadFailed;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_browser);

        webView = (MyWebView) findViewById(R.id.webview);
        errorView = (TextView) findViewById(R.id.network_error);
        progressView = (ProgressCircleView) findViewById(R.id.progress);
        parentLayout = (FrameLayout) findViewById(R.id.parent_layout);


        Intent intent = getIntent();
        if (intent != null) {
            // An empty or missing "weburl" extra falls through to the market address.
            String url = intent.getStringExtra("weburl");
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            } else {
                GlobalConfig config = GlobalConfig.getInstance(this);
                String host = config.getCloudHost();
                webView.loadUrl(String.format(MARKET_URL_FORMAT, host));
            }

            // The title bar stays hidden unless a non-empty title extra is given. Only in that
            // case does the back control get a listener that finishes the activity.
            String title = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                Titlebar titleBar = (Titlebar) findViewById(R.id.titlebar);
                titleBar.setVisibility(View.VISIBLE);
                titleBar.setTitle(title);
                findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        } else {

            webView.loadUrl(MARKET_URL_FORMAT);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Cleared before the visibility change so that a retry after an error can show the
                // page again.
                loadFailed = false;
                // isFinishing() guards the view updates, since handleUrl can call finish() while a
                // load is still in progress.
                if (!isFinishing()) {
                    progressView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }

                super.onPageStarted(view, url, favicon);
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                // When loadFailed was set by onReceivedError, this skips the swap back to the
                // page. The error view then stays visible even though the page-finished callback
                // still arrives.
                if (!loadFailed && !isFinishing()) {
                    webView.setVisibility(View.VISIBLE);

                    progressView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }

                super.onPageFinished(view, url);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                loadFailed = true;
                if (!isFinishing()) {
                    errorView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // Resource loads also pass through handleUrl. So a sub-resource with a "jwan:" or
                // store address can close the activity, even though its boolean result is ignored
                // here.
                handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean hasHandle = handleUrl(url);

                // A handled url returns true so the WebView does not navigate to it. Any other url
                // defers to the default behavior.
                return hasHandle ? true : super.shouldOverrideUrlLoading(view, url);
            }
        });

    }


    /**
     * Handles "jwan" scheme commands and store links; returns true if the url was consumed.
     */
    private boolean handleUrl(String url) {

        boolean result = false;

        if (!TextUtils.isEmpty(url)) {

            Uri uri = Uri.parse(url);

            if ("jwan".equals(uri.getScheme())) {
                String host = uri.getAuthority();
                if ("close".equals(host)) {
                    finish();
                }
                result = true;
            } else if (url.startsWith("market://") || url.startsWith("https://play.google.com")) {
                // First tries the Play Store app by package name. If starting it throws, for
                // instance when no activity matches, the url is handed to ExternalLinkOpener
                // instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (Exception e) {
                    ExternalLinkOpener.open(getApplicationContext(), Uri.parse(url), "");
                }

                // The activity finishes after either branch, so a store link always closes the
                // browser.
                finish();
                result = true;
            }
        }
        return result;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the WebView's history until it cannot go back further. After that the
        // key reaches the default handling, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDestroy() {
        if (webView != null) {
            // The WebView is detached from its parent before it is stopped and destroyed. Any
            // Throwable is swallowed, so teardown failures cannot block super.onDestroy().
            try {
                if (parentLayout != null) {
                    parentLayout.removeView(webView);
                }
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
                // Setting the field to null makes the null checks in onPause and onKeyDown skip
                // the destroyed view.
                webView = null;

            } catch (Throwable e) {

            }
        }

        super.onDestroy();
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
        // The WebView is resumed before super.onResume(), and any Throwable from it is ignored.
        if (webView != null) {
            try {
                webView.onResume();
            } catch (Throwable e) {
            }
        }
        super.onResume();


    }
}
