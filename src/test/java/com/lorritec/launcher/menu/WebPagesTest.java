package com.lorritec.launcher.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BrowserActivity;
import com.lorritec.launcher.app.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.lorritec.launcher.app.LauncherApplication.class)
public class WebPagesTest {

    private static WebView web(android.app.Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    @Test
    public void browserLoadsTheGivenPageAndClosesOnItsCommand() {
        Intent intent = new Intent().putExtra("weburl", "http://127.0.0.1/privacy.php").putExtra("title", "Privacy");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1/privacy.php", shadowOf(web(browser)).getLastLoadedUrl());
        assertTrue(shadowOf(web(browser)).getWebViewClient().shouldOverrideUrlLoading(web(browser), "jwan://close"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void browserWithoutAPageOpensTheMarketOnTheCloudHostAndHandsStoreLinksOn() {
        BrowserActivity browser = Robolectric.setupActivity(BrowserActivity.class);
        String host = GlobalConfig.getInstance(browser).getCloudHost();
        assertTrue(shadowOf(web(browser)).getLastLoadedUrl().startsWith("http://" + host + "/market_index.php"));
        shadowOf(web(browser)).getWebViewClient().shouldOverrideUrlLoading(web(browser), "market://details?id=a.b");
        assertEquals("com.android.vending", shadowOf(browser).getNextStartedActivity().getPackage());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void feedbackLoadsItsFormAndClosesWithThanksWhenSent() {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        String url = shadowOf(web(feedback)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1/feedback.php?id="));
        assertTrue(url, url.contains("&v=1.0.1&"));
        shadowOf(web(feedback)).getWebViewClient().shouldOverrideUrlLoading(web(feedback), "http://127.0.0.1/close.html");
        assertEquals(feedback.getString(R.string.feedback_send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void shareStoryLoadsItsPageAndMailsTheEvent() {
        ShareStoryActivity story = Robolectric.setupActivity(ShareStoryActivity.class);
        assertEquals("http://127.0.0.1/wall_2.html", shadowOf(web(story)).getLastLoadedUrl());
        shadowOf(web(story)).getWebViewClient().shouldOverrideUrlLoading(web(story), "mailto:event@launcher.example");
        assertEquals("mailto:event@launcher.example", shadowOf(story).getNextStartedActivity().getDataString());
    }
}
