/*
 * Keeps a Context and a WebView and reacts to numbered messages on a Handler bound to the looper
 * of the thread that builds the controller. The messages act on the hosting Activity or on the
 * view's history.
 */
package com.lorritec.launcher.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

public class WebViewController {

    private Context context;

    private WebView webView;

    public WebViewController(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1://关闭页面
                    // Finishing works only when the stored context is itself an Activity; any
                    // other context is ignored.
                    if(null != context && context instanceof Activity){
                        ((Activity) context).finish();
                    }
                    break;
                case 2://返回上一页
                    // Both navigation cases check the history first, so a message with nowhere to
                    // go does nothing.
                    if(null != webView && webView.canGoBack()){
                        webView.goBack();
                    }
                    break;
                case 3://前进到下一页
                    if(null != webView && webView.canGoForward()){
                        webView.goForward();
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, and the plain Handler leaves
            // that method empty.
            return false;
        }
    });
}
