package com.lorritec.launcher.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.Start;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.app.SettingsContract;
import com.lorritec.launcher.cloud.server.CloudServer;
import com.lorritec.launcher.launcher.ChessView;
import com.lorritec.launcher.launcher.FolderIcon;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.launcher.Workspace;
import com.lorritec.launcher.mode.AppCardItem;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The folders of the started desktop, used as a user does: tap the desktop's folder icon, the tabs,
 * the title, the overflow menu and the cells of the open folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
@LazyApplication(LazyLoad.ON)
public class FolderTest {
    private JwanLauncherActivity launcher;
    private FolderController controller;
    /** The tools folder of the default desktop. */
    private FolderIcon tools;

    @Before
    public void startDesktop() throws Exception {
        Start.prepareDevice();
        CloudServer.start(GlobalConfig.getInstance(RuntimeEnvironment.getApplication()).getCloudHost());
        DefaultPrefs.putInt(RuntimeEnvironment.getApplication(), "sp_key_guide_version_code", 8);
        settle();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger uses the device
        launcher = Robolectric.buildActivity(JwanLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        for (int i = 0; i < 400 && launcher.findViewById(R.id.progress_view) != null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        for (int i = 0; i < 10; i++) { // the model sorts and binds the folders once more
            settle();
            Thread.sleep(100);
        }
        controller = launcher.getFolderController();
        tools = desktopFolder(-9);
    }

    @Test
    public void tappingTheDesktopFolderOpensItWithItsApps() {
        tap(tools);
        assertTrue(controller.isOpenState());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.folder_layout_container).getVisibility());
        assertSame(tools.getFolderInfo(), currentPage().getFolderInfo());
        assertEquals(tools.getFolderInfo().size(), appViews(currentPage()).size());
    }

    @Test
    public void theBuiltInItemsOfTheToolsFolderAndTheDesktopShowTheirOwnNames() {
        List<String> titles = new ArrayList<String>();
        for (AppInfo app : tools.getFolderInfo().getAppInfos()) {
            titles.add(app.resolveTitle(launcher));
        }
        for (ChessView cell : find(launcher.getWorkspace(), ChessView.class)) {
            titles.add(((AppInfo) cell.getTag()).resolveTitle(launcher));
        }
        Collections.sort(titles);
        assertEquals(Arrays.asList("App manager", "Check for updates", "Data usage", "Feedback", "Photo story", "Wallpaper"), titles);
    }

    @Test
    public void theTabStripSwitchesToAnotherFolder() {
        FolderInfo merged = merge("com.example.mail", "com.example.camera");
        tap(tools);
        tap(tabOf(merged));
        assertSame(merged, currentPage().getFolderInfo());
        assertEquals(merged.size(), appViews(currentPage()).size());
    }

    @Test
    public void renamingFromTheTitleIsSaved() throws Exception {
        FolderInfo merged = merge("com.example.mail", "com.example.camera");
        tap(tools);
        tap(tabOf(merged));
        Thread.sleep(500); // a second tap, not a double tap
        tap(tabOf(merged));
        ((FolderEditText) launcher.findViewById(R.id.folder_view_title_editor)).setText("Work");
        tap(launcher.findViewById(R.id.folder_view_title_editor_ok_button));
        assertEquals("Work", merged.resolveTitle(launcher));
        Cursor c = launcher.getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                new String[] {"title"}, "_id=?", new String[] {String.valueOf(merged.itemId)}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Work", c.getString(0));
        c.close();
    }

    @Test
    public void theToolsFolderCannotBeRenamed() {
        String title = tools.getFolderInfo().resolveTitle(launcher);
        tap(tools);
        tap(tabOf(tools.getFolderInfo()));
        assertEquals(launcher.getString(R.string.folder_cant_rename_this_folder), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, launcher.findViewById(R.id.folder_view_title_editor_container).getVisibility());
        assertEquals(title, tools.getFolderInfo().resolveTitle(launcher));
    }

    @Test
    public void sortingByNameFromTheMenuReordersTheApps() {
        FolderInfo merged = merge("com.example.mail", "com.example.camera");
        tap(tools);
        tap(tabOf(merged));
        tap(launcher.findViewById(R.id.folder_view_overflow_menu));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(menu.getContentView().findViewById(R.id.folder_view_overflow_menu_sort_alpha_beta));
        List<View> cells = appViews(currentPage());
        assertEquals("com.example.camera", ((AppInfo) cells.get(0).getTag()).packageName);
        assertEquals(0, ((AppInfo) cells.get(0).getTag()).cellX);
        assertEquals("com.example.mail", ((AppInfo) cells.get(1).getTag()).packageName);
    }

    @Test
    public void removingAnotherFolderKeepsTheShownOne() {
        FolderInfo first = merge("com.example.mail", "com.example.camera");
        FolderInfo second = merge("com.example.music", "com.example.maps");
        tap(tools);
        tap(tabOf(second));
        ModeManager.getInstance().getLauncherOperator().deleteItem(first);
        settle();
        assertSame(second, currentPage().getFolderInfo());
    }

    @Test
    public void tappingAnAppInTheFolderStartsItAndTheFolderClosesBehindIt() {
        FolderInfo merged = merge("com.example.mail", "com.example.camera");
        tap(tools);
        tap(tabOf(merged));
        View cell = appViews(currentPage()).get(0);
        tap(cell);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(((AppInfo) cell.getTag()).packageName, started.getComponent().getPackageName());
        controller.applyPendingClose();
        assertTrue(!controller.isOpenState());
    }

    @Test
    public void thePlusCellOfACategoryFolderOpensTheAppCollections() {
        FolderIcon icon = desktopFolder(2);
        FolderInfo social = icon.getFolderInfo();
        tap(icon);
        FolderCellLayout cells = currentPage().getFolderWorkSpace().cellLayout;
        tap(cells.getChildAt(cells.getChildCount() - 1));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.pridevan.plus.AppCollectionsActivity", started.getComponent().getClassName());
        assertEquals(String.valueOf(social.itemId), started.getStringExtra("param_fid"));
        assertEquals(String.valueOf(social.category), started.getStringExtra("param_cid"));
        assertEquals("127.0.0.1:8091", started.getStringExtra("param_ser_hot"));
    }

    @Test
    public void theUpdateBadgeShowsOnTheUpdateItemInTheFolder() {
        tap(tools); // the cloud stand-in's newer version reached the launcher as it started
        CharSequence title = null;
        for (View cell : appViews(currentPage())) {
            if (((AppInfo) cell.getTag()).isActionShortcut()) {
                title = ((TextView) cell.findViewById(R.id.chess_name)).getText();
            }
        }
        assertEquals(launcher.getString(R.string.update_now), String.valueOf(title));
    }

    @Test
    public void promotedAppsShowUnderTheAppsAndPullingForMoreOpensTheCollectionsWhenNoneAreLeft() throws Exception {
        tap(desktopFolder(2));
        FolderAppSpace space = currentPage().getFolderWorkSpace();
        for (int i = 0; i < 100 && (space.promotionLayout == null || space.promotionLayout.getParent() != space); i++) {
            settle();
            Thread.sleep(100);
        }
        AppCardItem promoted = (AppCardItem) space.promotionLayout.gridView.getAdapter().getItem(0);
        assertEquals("com.example.chat", promoted.cloudInfo.packageName);
        pullUp(space);
        for (int i = 0; i < 100 && shadowOf(launcher).peekNextStartedActivity() == null; i++) {
            settle();
            Thread.sleep(100);
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.pridevan.plus.AppCollectionsActivity", started.getComponent().getClassName());
        assertEquals("127.0.0.1:8091", started.getStringExtra("param_ser_hot"));
        assertTrue(space.promotionLayout.footer.locked);
    }

    @Test
    public void draggingTheLastAppOfAFolderOntoTheDesktopTakesTheFolderAway() {
        FolderInfo folder = desktopFolder(9).getFolderInfo();
        tap(desktopFolder(9));
        View app = appViews(currentPage()).get(0);
        Workspace w = launcher.getWorkspace();
        Rect from = w.getRectInDragLayer(app);
        touch(MotionEvent.ACTION_DOWN, from); // held: the long press starts the drag
        touch(MotionEvent.ACTION_MOVE, from);
        touch(MotionEvent.ACTION_MOVE, w.getRectInDragLayer(launcher.findViewById(R.id.cancel_target)));
        Rect page = w.getRectInDragLayer(w.getChildAt(w.getCurrentPage()));
        page.top = page.bottom - 2; // the empty bottom row
        touch(MotionEvent.ACTION_MOVE, page);
        touch(MotionEvent.ACTION_UP, page);
        assertEquals(-100L, ((AppInfo) app.getTag()).container);
        assertNull(w.getFolderIcon(folder));
        Cursor c = launcher.getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                null, "_id=?", new String[] {String.valueOf(folder.itemId)}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** A finger touches, moves or lifts at the middle of the rect. */
    void touch(int action, Rect at) {
        long t = SystemClock.uptimeMillis();
        launcher.getDragLayer().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.centerX(), at.centerY(), 0));
        settle();
    }

    /** A finger pulls the folder content up past its end and lets go. */
    static void pullUp(View view) {
        long t = SystemClock.uptimeMillis();
        int x = view.getWidth() / 2;
        int y = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y - 800, 0));
    }

    /** Two apps dropped on each other make a folder: the model's part of it. */
    FolderInfo merge(String first, String second) {
        FolderInfo folder = ModeManager.getInstance().getLauncherOperator().createFolder(app(first), app(second),
                0, 3, launcher.getWorkspace().getScreenIdForPage(0), -100L);
        settle();
        return folder;
    }

    AppInfo app(String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".MainActivity");
        if (launcher.getPackageManager().resolveActivity(new Intent().setComponent(cn), 0) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            ActivityInfo activity = new ActivityInfo();
            activity.name = cn.getClassName();
            activity.packageName = pkg;
            activity.nonLocalizedLabel = pkg;
            activity.applicationInfo = info.applicationInfo;
            shadowOf(launcher.getPackageManager()).installPackage(info);
            shadowOf(launcher.getPackageManager()).addOrUpdateActivity(activity);
        }
        return new AppInfo(launcher.getPackageManager().resolveActivity(new Intent().setComponent(cn), 0),
                ModeManager.getInstance().getAppInfoDecorator());
    }

    /** The desktop folder of a category. */
    FolderIcon desktopFolder(int category) {
        for (FolderIcon icon : find(launcher.getWorkspace(), FolderIcon.class)) {
            if (icon.getFolderInfo().category == category) {
                return icon;
            }
        }
        return null;
    }

    View tabOf(FolderInfo folder) {
        FolderViewPager pager = (FolderViewPager) launcher.findViewById(R.id.folder_view_pager);
        return ((ViewGroup) launcher.findViewById(R.id.folder_view_title_container)).getChildAt(pager.getItemPosition(folder));
    }

    static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(ModeManager.getWorkerThread().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** A tap on an icon: its clickable part gets the click. */
    static void tap(View view) {
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            for (View child : find(view, View.class)) {
                if (child != view && child.hasOnClickListeners()) {
                    child.performClick();
                    break;
                }
            }
        }
        settle();
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    FolderLayout currentPage() {
        FolderViewPager pager = (FolderViewPager) launcher.findViewById(R.id.folder_view_pager);
        return pager.getAdapter().getLayout(pager.getCurrentItem());
    }

    /** The cells of a folder page that show one of its apps, in cell order. */
    static List<View> appViews(FolderLayout page) {
        List<View> views = new ArrayList<View>();
        FolderCellLayout cells = page.getFolderWorkSpace().cellLayout;
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (page.getFolderInfo().getAppInfos().contains(cells.getChildAt(i).getTag())) {
                views.add(cells.getChildAt(i));
            }
        }
        return views;
    }
}
