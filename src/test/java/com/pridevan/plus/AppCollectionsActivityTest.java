package com.pridevan.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.collection.CollectionLauncher;
import com.lorritec.launcher.folder.FolderDataManager;
import com.pridevan.plus.common.ui.RedirectActivity;
import com.pridevan.plus.net.RequestManager;

import java.io.File;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.ListServer;

@RunWith(RobolectricTestRunner.class)
// As in the :sto process, where LauncherApplication only keeps its context and sets up PlusContext.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppCollectionsActivityTest {
    private Application app;
    private ListServer server;
    private ActivityController<AppCollectionsActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ListServer(new File(ListServer.DATA_FILE));
        // The stand-in takes the list server's place at the host global.prop names; another run of
        // these tests may hold the port for a while.
        String host = GlobalConfig.getInstance(app).getStoHost();
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                server.start(port);
                break;
            } catch (BindException e) {
                assertTrue("port " + port + " busy", System.currentTimeMillis() < end);
            }
        }
        LauncherApplication.appContext = app;
        new PlusContext(app).init();
        // The request queue lives as long as the process, here longer than a test's folders.
        RequestManager.getRequestQueue().getCache().initialize();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a category's collections as the folder does. */
    private AppCollectionsActivity open(String cid) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CollectionLauncher.launchCollection(home, cid, "", "5");
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(AppCollectionsActivity.class, intent).setup().visible();
        return controller.get();
    }

    /** The list of tab 0 (recommend) or 1 (top). */
    private static ListView list(AppCollectionsActivity activity, int dataType) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()
                    && fragment.getArguments().getInt("param_data_type") == dataType) {
                return (ListView) fragment.getView().findViewById(R.id.app_list_view);
            }
        }
        return null;
    }

    private static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static Bitmap loaded(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServersAppsInTwoTabsAndLoadsMore() throws Exception {
        final AppCollectionsActivity activity = open("1");
        waitFor(() -> list(activity, 0) != null && rows(list(activity, 0)).getCount() > 0
                && list(activity, 1) != null && rows(list(activity, 1)).getCount() > 0);

        // Recommend: two apps a row in the server's order, under the banner pager.
        ListView recommend = list(activity, 0);
        assertEquals(10, rows(recommend).getCount());
        assertEquals("Puzzle Quest", text(recommend, R.id.app_plus__app_name_text_view));
        assertEquals("18 MB", text(recommend, R.id.app_plus__app_size_text_view));
        assertEquals(View.VISIBLE, recommend.findViewById(R.id.banner_view).getVisibility());
        ViewPager banner = (ViewPager) recommend.findViewById(R.id.view_pager);
        assertEquals(Integer.MAX_VALUE, banner.getAdapter().getCount());

        // Top: ranked by downloads, no banner.
        ListView top = list(activity, 1);
        assertEquals(20, rows(top).getCount());
        assertEquals(0, top.getHeaderViewsCount());
        assertEquals("1.  Puzzle Quest", text(top, R.id.app_plus__app_name_text_view));
        assertEquals("1,250,000 +", text(top, R.id.app_plus__app_download_count_text_view));

        // Icons come from the server, drawn in each app's colour.
        final ImageView icon = (ImageView) top.findViewById(R.id.app_plus__icon_image_view);
        waitFor(() -> loaded(icon) != null);
        int pixel = loaded(icon).getPixel(10, 10);
        // Decoded as RGB_565, so the colour is near #E53935.
        assertEquals(0xE5, Color.red(pixel), 8);
        assertEquals(0x39, Color.green(pixel), 8);

        // Scrolling to the end shows the last two of the 22 apps.
        recommend.setSelection(rows(recommend).getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(11, rows(recommend).getCount());
    }

    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(R.id.app_plus__app_name_text_view);
            if (label != null && ((TextView) label).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private Intent tap(ListView list, String name) throws InterruptedException {
        // Clicks closer than 800 ms apart are dropped.
        Thread.sleep(850);
        row(list, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingAnAppOpensItOrItsStorePage() throws Exception {
        installApp("com.example.chess");
        final AppCollectionsActivity activity = open("1");
        waitFor(() -> list(activity, 1) != null && rows(list(activity, 1)).getCount() > 0);
        ListView top = list(activity, 1);

        assertEquals("market://details?id=com.example.puzzle", tap(top, "1.  Puzzle Quest").getDataString());
        // The click and the install's origin (folder 5, category 1) reach the statistics provider.
        assertEquals("market://details?id=com.example.puzzle,2,1,4,0", app.getSharedPreferences("stat_pref",
                Context.MODE_MULTI_PROCESS).getString("p_com.example.puzzle", null));
        assertEquals(5, FolderDataManager.getInstance().getEntryTime("com.example.puzzle"));
        assertEquals(app.getString(R.string.app_plus__open),
                text(row(top, "3.  Chess Club"), R.id.app_plus__app_download_count_text_view));
        assertEquals("com.example.chess.Main", tap(top, "3.  Chess Club").getComponent().getClassName());

        // A non-store link of an install action is followed by RedirectActivity up to the store.
        Intent redirect = tap(top, "2.  Street Racer");
        assertEquals(RedirectActivity.class.getName(), redirect.getComponent().getClassName());
        String webUrl = redirect.getStringExtra("weburl");
        RedirectActivity redirector =
                Robolectric.buildActivity(RedirectActivity.class, redirect).setup().get();
        WebView webView = (WebView) ((ViewGroup) redirector.findViewById(R.id.web_container)).getChildAt(0);
        assertEquals(webUrl, shadowOf(webView).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(webUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webUrl, null);
        client.onPageStarted(webView, location, null);
        assertEquals("market://details?id=com.example.racer",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(redirector.isFinishing());
    }

    @Test
    public void showsTheCachedListWithoutAskingTheServer() throws Exception {
        final AppCollectionsActivity first = open("2");
        waitFor(() -> list(first, 0) != null && rows(list(first, 0)).getCount() > 0
                && list(first, 1) != null && rows(list(first, 1)).getCount() > 0);
        assertEquals(2, server.listRequests());
        // Leaving the screen counts the apps it showed.
        controller.pause().stop();
        assertEquals(2, app.getSharedPreferences("stat_pref", Context.MODE_MULTI_PROCESS).getInt("1143", 0));

        final AppCollectionsActivity second = open("2");
        waitFor(() -> list(second, 0) != null && rows(list(second, 0)).getCount() > 0
                && list(second, 1) != null && rows(list(second, 1)).getCount() > 0);
        assertEquals("1.  Chat Now", text(list(second, 1), R.id.app_plus__app_name_text_view));
        assertEquals(2, server.listRequests());
    }

    @Test
    public void backOpensTheMenuWhereAnotherCategoryIsPicked() throws Exception {
        final AppCollectionsActivity activity = open("1");
        waitFor(() -> list(activity, 1) != null && rows(list(activity, 1)).getCount() > 0);

        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.app_plus__press_again_to_exit),
                ShadowToast.getTextOfLatestToast());

        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.app_plus__app_categories_widget);
        categories.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.cat_name_social), activity.getTitle().toString());
        waitFor(() -> list(activity, 1) != null && rows(list(activity, 1)).getCount() == 2);
        assertEquals("1.  Chat Now", text(list(activity, 1), R.id.app_plus__app_name_text_view));
    }

    @Test
    public void anAppInstalledMeanwhileShowsOpen() throws Exception {
        final AppCollectionsActivity activity = open("1");
        waitFor(() -> list(activity, 1) != null && rows(list(activity, 1)).getCount() > 0);
        ListView top = list(activity, 1);
        assertEquals("980,000 +",
                text(row(top, "2.  Street Racer"), R.id.app_plus__app_download_count_text_view));

        installApp("com.example.racer");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.racer")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_plus__open),
                text(row(top, "2.  Street Racer"), R.id.app_plus__app_download_count_text_view));
    }
}
