package com.lorritec.launcher.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorritec.launcher.R;
import com.lorritec.launcher.Start;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.app.SettingsContract;
import com.lorritec.launcher.menu.SettingsActivity;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The home screen driven as a user does: taps, long presses, drags and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
@LazyApplication(LazyLoad.ON)
public class JwanLauncherActivityTest {
    private ActivityController<JwanLauncherActivity> controller;
    private JwanLauncherActivity launcher;

    @Before
    public void start() throws Exception {
        Start.prepareDevice();
        // The camera app takes photos, so the hotseat's camera slot resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.camera", "com.example.camera.MainActivity"),
                new IntentFilter("android.media.action.IMAGE_CAPTURE"));
        DefaultPrefs.putInt(RuntimeEnvironment.getApplication(), "sp_key_guide_version_code", 8);
        controller = Robolectric.buildActivity(JwanLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        launcher = controller.get();
        waitFor(() -> !launcher.isLoading());
    }

    private static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** Lets animations and posted work run for about a second. */
    private void settle() {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            launcher.getWindow().getDecorView().draw(canvas);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view of a cell the finger lands on: an icon's picture, or the cell view itself. */
    private static View target(View cell) {
        for (int id : new int[] {R.id.chess_icon, R.id.preview_background, R.id.battery_view, R.id.clean_view}) {
            if (cell.findViewById(id) != null) {
                return cell.findViewById(id);
            }
        }
        return cell;
    }

    private AppCellLayout page(int index) {
        return (AppCellLayout) launcher.getWorkspace().getPageAt(index);
    }

    private static View find(AppCellLayout layout, Class<?> type, String packageName) {
        return find(layout, type, packageName, -1);
    }

    /** The cell view of the given type, package and (for built-in items) id. */
    private static View find(AppCellLayout layout, Class<?> type, String packageName, int appWidgetId) {
        CellContainer cells = layout.getShortcutsAndWidgets();
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            if (type.isInstance(tag) && (packageName == null
                    || packageName.equals(((AppInfo) tag).intent.getComponent().getPackageName()))
                    && (appWidgetId < 0 || ((AppInfo) tag).getAppWidgetId() == appWidgetId)) {
                return cells.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the app is on the desktop: in a cell of a page or the hotseat, or in a folder there. */
    private boolean onDesktop(String packageName) {
        AppCellLayout[] layouts = new AppCellLayout[launcher.getWorkspace().getPageCount() + 1];
        for (int p = 0; p < layouts.length - 1; p++) {
            layouts[p] = page(p);
        }
        layouts[layouts.length - 1] = launcher.getHotseat().getLayout();
        for (AppCellLayout layout : layouts) {
            if (find(layout, AppInfo.class, packageName) != null) {
                return true;
            }
            CellContainer cells = layout.getShortcutsAndWidgets();
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (cells.getChildAt(i).getTag() instanceof FolderInfo) {
                    for (AppInfo app : ((FolderInfo) cells.getChildAt(i).getTag()).getAppInfos()) {
                        if (packageName.equals(app.intent.getComponent().getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private View camera() {
        return find(launcher.getHotseat().getLayout(), AppInfo.class, "com.example.camera");
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        launcher.getDragLayer().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Presses the view long, then drags it to the point of the drag layer and lets go. */
    private void drag(View view, float toX, float toY) {
        Rect r = launcher.getWorkspace().getRectInDragLayer(view);
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        assertTrue(target(view).performLongClick());
        assertTrue(launcher.getDragController().isDragging());
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_MOVE, (r.centerX() + toX) / 2, (r.centerY() + toY) / 2);
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, toX, toY);
        settle();
    }

    /** The centre of a cell of page 0, in the drag layer. */
    private float[] cellCentre(int x, int y) {
        Rect r = launcher.getWorkspace().getRectInDragLayer(page(0));
        return new float[] {r.left + (x + 0.5f) * page(0).getCellWidth(), r.top + (y + 0.5f) * page(0).getCellHeight()};
    }

    private long[] saved(long itemId) {
        try (Cursor c = launcher.getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI,
                new String[] {"container", "cellX", "cellY"}, "_id=?", new String[] {String.valueOf(itemId)}, null)) {
            return c != null && c.moveToFirst() ? new long[] {c.getLong(0), c.getLong(1), c.getLong(2)} : null;
        }
    }

    private int launches(long itemId) {
        try (Cursor c = launcher.getContentResolver().query(SettingsContract.StatContract.CONTENT_URI,
                new String[] {"sun+mon+tues+wed+thur+fri+sat"}, "fid=?", new String[] {String.valueOf(itemId)}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @Test
    public void desktopShowsPagesHotseatIndicatorAndInstalledApps() {
        assertTrue(launcher.getWorkspace().getPageCount() >= 1);
        ViewGroup indicator = (ViewGroup) launcher.findViewById(R.id.page_indicator_layout);
        assertEquals(launcher.getWorkspace().getPageCount(), indicator.getChildCount());
        assertNotNull(camera());
        // the device has no SMS app, so the SMS slot stays empty and the camera is the hotseat's one app
        assertEquals(1, launcher.getHotseat().getLayout().getShortcutsAndWidgets().getChildCount());
        assertNotNull(find(page(0), FolderInfo.class, null));
        for (String[] app : Start.APPS) {
            assertTrue(app[0], onDesktop(app[0]));
        }
    }

    @Test
    public void tapAppStartsItAndCountsTheLaunch() {
        View camera = camera();
        long id = ((AppInfo) camera.getTag()).itemId;
        target(camera).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.camera", started.getComponent().getPackageName());
        waitFor(() -> launches(id) > 0);
        assertEquals(1, launches(id));
    }

    @Test
    public void tapFolderOpensIt() {
        target(find(page(0), FolderInfo.class, null)).performClick();
        settle();
        assertTrue(launcher.getFolderController().isOpenState());
    }

    @Test
    public void dragMovesAppFromHotseatToPage() {
        View camera = camera();
        AppInfo info = (AppInfo) camera.getTag();
        int[] cell = new int[2];
        assertTrue(page(0).findVacantCell(cell, 1, 1));
        float[] to = cellCentre(cell[0], cell[1]);
        drag(camera, to[0], to[1]);
        assertNull(camera());
        assertEquals(camera, page(0).getChildAtCell(cell[0], cell[1]));
        waitFor(() -> saved(info.itemId)[0] == -100L);
        assertEquals(-100L, saved(info.itemId)[0]);
        assertEquals(cell[0], saved(info.itemId)[1]);
        assertEquals(cell[1], saved(info.itemId)[2]);
    }

    @Test
    public void dropOnAppMakesFolderOfBoth() {
        AppInfo camera = (AppInfo) camera().getTag();
        View app = null;
        for (int i = 0; app == null; i++) {
            View cell = page(0).getShortcutsAndWidgets().getChildAt(i);
            app = cell instanceof ChessView ? cell : null;
        }
        AppCellLayout.LayoutParams lp = (AppCellLayout.LayoutParams) app.getLayoutParams();
        Rect r = launcher.getWorkspace().getRectInDragLayer(app);
        drag(camera(), r.centerX(), r.centerY());
        FolderInfo folder = ((FolderIcon) page(0).getChildAtCell(lp.cellX, lp.cellY)).getFolderInfo();
        assertTrue(folder.contains(camera));
        assertTrue(folder.contains((AppInfo) app.getTag()));
        waitFor(() -> saved(camera.itemId)[0] == folder.itemId);
        assertEquals(folder.itemId, saved(camera.itemId)[0]);
    }

    @Test
    public void dropOnFolderPutsAppInIt() {
        View camera = camera();
        AppInfo info = (AppInfo) camera.getTag();
        FolderIcon folder = (FolderIcon) find(page(0), FolderInfo.class, null);
        Rect r = launcher.getWorkspace().getRectInDragLayer(folder);
        drag(camera, r.centerX(), r.centerY());
        assertNull(camera());
        assertTrue(folder.getFolderInfo().contains(info));
        waitFor(() -> saved(info.itemId)[0] == folder.getFolderInfo().itemId);
        assertEquals(folder.getFolderInfo().itemId, saved(info.itemId)[0]);
    }

    @Test
    public void dropOnDeleteBarUninstallsApp() {
        Rect bar = launcher.getWorkspace().getRectInDragLayer(launcher.findViewById(R.id.delete_target));
        drag(camera(), bar.centerX(), Math.max(5, bar.centerY()));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("com.example.camera", started.getData().getSchemeSpecificPart());
    }

    @Test
    public void longPressOnPageAndMenuKeyOpenOptionsMenuWithSettings() {
        assertTrue(page(0).performLongClick());
        assertTrue(launcher.optionsMenu.isShowing());
        launcher.optionsMenu.findViewById(R.id.menu_settings).performClick();
        assertFalse(launcher.optionsMenu.isShowing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.onMenuOpened(0, null);
        assertTrue(launcher.optionsMenu.isShowing());
    }

    @Test
    public void longPressOnWorkspaceEntersOverviewAndBackLeavesIt() {
        Workspace w = launcher.getWorkspace();
        assertTrue(w.performLongClick());
        assertTrue(w.isInOverviewMode());
        launcher.onBackPressed();
        assertFalse(w.isInOverviewMode());
    }

    @Test
    public void homeKeyReturnsToDefaultPage() {
        controller.windowFocusChanged(true);
        launcher.getWorkspace().snapToPage(1);
        settle();
        assertEquals(1, launcher.getWorkspace().getCurrentPage());
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
        assertEquals(0, launcher.getWorkspace().getCurrentPage());
    }

    @Test
    public void trinketsOpenBatteryScreenAndCleanMemory() {
        target(find(page(0), AppInfo.class, "com.lorritec.launcher", 8194)).performClick();
        assertEquals(com.lorritec.launcher.battery.BatteryMainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        settle();
        target(find(page(0), AppInfo.class, "com.lorritec.launcher", 8193)).performClick();
        assertTrue(launcher.isInputLocked());
        for (int i = 0; i < 7; i++) {
            settle();
        }
        assertFalse(launcher.isInputLocked());
    }

    @Test
    public void menuPicksWidgetAndWallpaper() {
        launcher.onMenuOpened(0, null);
        launcher.optionsMenu.findViewById(R.id.menu_wallpaper).performClick();
        Intent wallpaper = shadowOf(launcher).getNextStartedActivity();
        assertEquals(com.lorritec.launcher.wallpaper.ui.WallpaperPickerActivity.class.getName(), wallpaper.getComponent().getClassName());
        assertEquals(1, wallpaper.getIntExtra("key_intent_from", 0));
        launcher.onMenuOpened(0, null);
        launcher.optionsMenu.findViewById(R.id.menu_add_widget).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        assertEquals(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        int id = pick.getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        android.appwidget.AppWidgetProviderInfo provider = new android.appwidget.AppWidgetProviderInfo();
        provider.provider = new android.content.ComponentName("com.example.music", "com.example.music.Widget");
        provider.minWidth = 100;
        provider.minHeight = 40;
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(launcher);
        shadowOf(widgets).addInstalledProvider(provider);
        shadowOf(widgets).bindAppWidgetId(id, provider.provider);
        shadowOf(launcher).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        settle();
        boolean shown = false;
        for (int p = 0; p < launcher.getWorkspace().getPageCount(); p++) {
            shown |= find(page(p), com.lorritec.launcher.mode.info.WidgetInfo.class, null, -1) != null;
        }
        assertTrue(shown);
    }

    @Test
    public void doubleTapTogglesWallpaperEditMode() {
        int[] cell = new int[2];
        page(0).findVacantCell(cell, 1, 1);
        float[] at = cellCentre(cell[0], cell[1]);
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_UP, at[0], at[1]);
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MILLISECONDS);
        }
        settle();
        assertTrue(launcher.getWorkspace().getAlpha() < 0.1f);
        launcher.onBackPressed();
        settle();
        assertEquals(1f, launcher.getWorkspace().getAlpha(), 0.01f);
    }

    @Test
    public void userPresentShowsRatePromptOnce() {
        DefaultPrefs.putLong(launcher, "key_rate_install_time", System.currentTimeMillis() - 4 * 3600000L);
        android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(launcher.getPackageManager()).installPackage(store);
        launcher.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.lorritec.launcher.dialog.RateDialog);
        assertEquals(3, DefaultPrefs.getInt(launcher, "key_show_rate", 0));
    }

    @Test
    public void removedAppLeavesTheDesktop() {
        assertTrue(onDesktop("com.example.notes"));
        shadowOf(launcher.getPackageManager()).removePackage("com.example.notes");
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:com.example.notes")));
        waitFor(() -> !onDesktop("com.example.notes"));
        assertFalse(onDesktop("com.example.notes"));
    }

    @Test
    public void cleanSuggestionShowsPrompt() {
        com.lorritec.launcher.mode.ModeManager.getInstance().getCleanController().onMemoryFreed(300);
        settle();
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof com.lorritec.launcher.dialog.UpdateDialog);
        assertTrue(prompt.isShowing());
        assertTrue(((android.widget.TextView) prompt.findViewById(R.id.update_dialog_message)).getText()
                .toString().contains("300MB"));
        prompt.findViewById(R.id.btn_right).performClick();
        assertFalse(prompt.isShowing());
    }
}
