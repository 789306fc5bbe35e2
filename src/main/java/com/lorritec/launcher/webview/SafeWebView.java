/*
 * A WebView base class that, from every constructor, removes the built-in JavaScript interface
 * named "searchBoxJavaBridge_" on API levels 11 to 16. The removal goes through reflection, and
 * any failure is ignored, so the view is usable either way.
 */
package com.lorritec.launcher.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class SafeWebView extends WebView {

    public SafeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SafeWebView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        removeSearchBoxBridge();
    }

    @SuppressLint("NewApi") private boolean removeSearchBoxBridge() {
        try {
            // This covers HONEYCOMB (11) up to but not including JELLY_BEAN_MR1 (17); other levels
            // skip the removal and return false.
            if (isAtLeastApi11() && !isAtLeastApi17()) {
                invokeHiddenMethod("removeJavascriptInterface","searchBoxJavaBridge_");
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    private void invokeHiddenMethod(String methodName,String parameter) {
        try {
            // getDeclaredMethod finds only methods declared on WebView itself, and setAccessible
            // lets even a non-public one be invoked.
            Method method = WebView.class.getDeclaredMethod(methodName,new Class[] { String.class });
            if (method != null) {
                method.setAccessible(true);
                method.invoke(this,parameter);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isAtLeastApi11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean isAtLeastApi17() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

}
