package com.lorritec.launcher.mode;

import static com.lorritec.launcher.mode.ModelTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.app.SettingsContract;
import com.lorritec.launcher.cloud.model.CloudCacheDb;
import com.lorritec.launcher.cloud.model.RankedApp;
import com.lorritec.launcher.launcher.AppCellLayout;
import com.lorritec.launcher.launcher.CellContainer;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.provider.LaunchStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
public class LauncherOperatorTest {

    @Test
    public void firstStartBuildsTheDefaultWorkspaceFromInstalledApps() throws Exception {
        assertTrue(context() instanceof LauncherApplication);
        install("com.example.mail");
        install("com.example.maps");
        Recorder recorder = bind(restart(true));

        assertTrue(recorder.finished);
        assertTrue(recorder.screens.size() >= 2);
        assertNotNull(find(recorder.items, "com.example.mail"));
        assertNotNull(find(recorder.items, "com.example.maps"));
        assertEquals(1, recorder.gadgets.size());
        assertTrue(recorder.gadgets.get(0).isDigitalClock());
        boolean trinket = false;
        for (Object item : recorder.items) {
            trinket |= item instanceof AppInfo && ((AppInfo) item).isCleanIcon();
        }
        assertTrue(trinket);
        assertTrue(saved(savedIntents(), "com.example.mail"));
        assertTrue(saved(savedIntents(), "com.example.maps"));
    }

    @Test
    public void laterStartLoadsTheSavedWorkspaceWithAppsAddedAndRemoved() throws Exception {
        LauncherOperator operator = ready();
        install("com.example.notes");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        await();
        assertTrue(saved(savedIntents(), "com.example.notes"));
        shadowOf(context().getPackageManager()).removePackage("com.example.notes");
        install("com.example.music");

        Recorder recorder = bind(restart(false));

        assertNull(find(recorder.items, "com.example.notes"));
        assertNotNull(find(recorder.items, "com.example.music"));
        assertFalse(saved(savedIntents(), "com.example.notes"));
        assertTrue(saved(savedIntents(), "com.example.music"));
        assertTrue(operator != ModeManager.getInstance().getLauncherOperator());
    }

    @Test
    public void packagesInstalledReplacedAndRemovedWhileRunningReachModelDatabaseAndListeners() throws Exception {
        Recorder recorder = bind(ready());
        ModeManager.getInstance().getLauncherOperator().onResume();

        install("com.example.camera");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera", false);
        await();
        assertNotNull(find(recorder.added, "com.example.camera"));
        assertTrue(saved(savedIntents(), "com.example.camera"));

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera", true);
        await();
        assertNotNull(find(recorder.updated, "com.example.camera"));
        assertTrue(recorder.removed.isEmpty());

        shadowOf(context().getPackageManager()).removePackage("com.example.camera");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.camera", false);
        await();
        assertNotNull(find(recorder.removed, "com.example.camera"));
        assertFalse(saved(savedIntents(), "com.example.camera"));
    }

    @Test
    public void movingFolderingAndDeletingThroughTheItemApiIsSaved() throws Exception {
        install("com.example.a");
        install("com.example.b");
        install("com.example.c");
        LauncherOperator operator = restart(false);
        Recorder recorder = bind(operator);
        AppInfo a = find(recorder.items, "com.example.a");
        AppInfo b = find(recorder.items, "com.example.b");
        long screen = recorder.screens.get(1);

        operator.moveItemAndSave(a, -100L, screen, 3, 3);
        await();
        FolderInfo folder = operator.createFolder(a, b, 3, 3, screen, -100L);
        await();
        operator.deleteItem(find(recorder.items, "com.example.c"));
        await();

        assertTrue(folder.itemId >= 0);
        assertFalse(saved(savedIntents(), "com.example.c"));
        recorder = bind(restart(false));
        assertEquals(folder.itemId, find(recorder.items, "com.example.a").container);
        assertEquals(folder.itemId, find(recorder.items, "com.example.b").container);
    }

    @Test
    public void theToolsFolderAddedLaterLeavesTheHotseatFolderItTookAnAppFrom() throws Exception {
        install("com.android.settings");
        install("com.example.mail");
        LauncherOperator operator = restart(false);
        Recorder recorder = bind(operator);
        AppInfo settings = find(recorder.items, "com.android.settings");
        operator.moveItemAndSave(settings, -100L, recorder.screens.get(1), 3, 3);
        await();
        FolderInfo hotseat = operator.createFolder(settings, find(recorder.items, "com.example.mail"), 3, 0, recorder.screens.get(0), -101L);
        await();

        DefaultPrefs.putBoolean(context(), "sp_shortcut_tool_folder", true);
        InfoCaches model = restart(false).getModel();
        assertTrue(find(model.iconCache.getItems(), "com.android.settings").container != hotseat.itemId);
        boolean inHotseat = false;
        for (ItemInfo item : model.textCache.getItems()) {
            inHotseat |= item.itemId == hotseat.itemId;
        }
        assertTrue(inHotseat);
    }

    @Test
    public void theClockGadgetComesBackOnlyWhenDeleted() throws Exception {
        Recorder recorder = bind(ready());
        LauncherMode mode = ModeManager.getInstance().getCurrentMode();
        assertFalse(mode.hasDateTimeWidget());

        ModeManager.getInstance().getLauncherOperator().deleteItem(recorder.gadgets.get(0));
        await();
        assertTrue(mode.hasDateTimeWidget());
        assertEquals(1, recorder.added.size());
    }

    @Test
    public void appsAreSortedIntoCategoryFolders() throws Exception {
        install("com.supercell.clashofclans");
        install("com.king.candycrushsaga");
        install("com.whatsapp");
        Recorder recorder = bind(restart(true));

        FolderInfo games = null;
        for (Object item : recorder.items) {
            if (item instanceof FolderInfo && ((FolderInfo) item).category == 1) {
                games = (FolderInfo) item;
            }
        }
        assertNotNull(games);
        assertNotNull(find(games.getAppInfos(), "com.supercell.clashofclans"));
        assertNull(find(games.getAppInfos(), "com.whatsapp"));
    }

    @Test
    public void folderContentsAreSortedByTheWeeksLaunches() throws Exception {
        install("com.example.a");
        install("com.example.b");
        LauncherOperator operator = restart(false);
        Recorder recorder = bind(operator);
        AppInfo a = find(recorder.items, "com.example.a");
        AppInfo b = find(recorder.items, "com.example.b");
        FolderInfo folder = operator.createFolder(a, b, 0, 0, recorder.screens.get(1), -100L);
        await();
        assertEquals(b, folder.get(0));

        LaunchStatistics.recordLaunch(context(), a.itemId);
        LaunchStatistics.recordLaunch(context(), a.itemId);
        LaunchStatistics.recordLaunch(context(), b.itemId);
        // a folder that is empty by its turn does not stop the queue
        FolderSortQueue.getInstance().enqueue(new FolderInfo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        FolderSortQueue.getInstance().enqueue(folder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(a, folder.visibleApps.get(0));
        assertEquals(b, folder.visibleApps.get(1));
    }

    @Test
    public void theUpdateCheckResultIsHandedToTheListeners() throws Exception {
        Recorder recorder = bind(ready());
        localBroadcast(new Intent("com.jwan.launcher.action.CKUGR").putExtra("ex_up_type", (byte) 1)
                .putExtra("ex_up_version", "2.0").putExtra("ex_up_url", "http://127.0.0.1/l.apk"));
        await();
        assertEquals(Boolean.TRUE, recorder.updateReady);

        localBroadcast(new Intent("com.jwan.launcher.action.CKUGR").putExtra("ex_up_type", (byte) 0));
        await();
        assertEquals(Boolean.FALSE, recorder.updateReady);
    }

    @Test
    public void scatteredAppsAreOfferedAndMovedIntoTheirCategoryFolder() throws Exception {
        ArrayList<RankedApp> answers = new ArrayList<RankedApp>();
        for (int i = 0; i < 6; i++) {
            install("com.example.social" + i);
            RankedApp answer = new RankedApp("com.example.social" + i, Locale.getDefault().toString());
            answer.score = 2;
            answers.add(answer);
        }
        LauncherOperator operator = restart(false);
        Recorder recorder = bind(operator);
        AppInfo loose = null;
        for (int i = 0; loose == null || loose.container != -100L; i++) {
            loose = find(recorder.items, "com.example.social" + i);
        }
        operator.updateMoveItem(loose, -100L, recorder.screens.get(1), 0, 0, false);
        await();
        CloudCacheDb.getInstance(context()).open();
        CloudCacheDb.getInstance(context()).saveCategories(answers);

        operator.refreshCloud();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        scatterState(operator, "PUSHED");
        operator.onStop();
        scatterState(operator, "WAITING");
        operator.onScatterNotifyClick();
        await();

        assertNotNull(find(recorder.moved, loose.packageName));
        assertTrue(loose.isInContainer());
        recorder = bind(restart(false));
        assertTrue(find(recorder.items, loose.packageName).isInContainer());
    }

    @Test
    public void aLaterStartKeepsOneAppCategoryFoldersWhereTheyWere() throws Exception {
        install("com.netflix.mediaclient");
        Recorder first = bind(restart(true));
        long folder = find(first.items, "com.netflix.mediaclient").container;
        Recorder later = bind(restart(false));

        assertEquals(folder, find(later.items, "com.netflix.mediaclient").container);
        for (ItemInfo item : first.items) {
            boolean kept = !(item instanceof FolderInfo);
            for (ItemInfo again : later.items) {
                kept |= again.itemId == item.itemId && again.screen == item.screen
                        && again.cellX == item.cellX && again.cellY == item.cellY;
            }
            assertTrue(kept);
            assertTrue(item.itemId != folder || ((FolderInfo) item).size() == 1);
        }
        Cursor c = context().getContentResolver().query(SettingsContract.FavoritesContract.CONTENT_URI, null,
                "container >= 0 and container not in (select _id from favorites)", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void anAppTappedBeforeItWasMovedIsPlacedFromItsHistoryOnAFreshInstall() throws Exception {
        install("com.whatsapp");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LauncherOperator operator = restart(true);
        DefaultPrefs.putInt(context(), "sp_key_guide_version_code", 8);
        JwanLauncherActivity launcher = Robolectric.buildActivity(JwanLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        for (int i = 0; i < 600 && launcher.isLoading(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        CellContainer cells = ((AppCellLayout) launcher.getWorkspace().getPageAt(0)).getShortcutsAndWidgets();
        View icon = null;
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            icon = tag instanceof AppInfo && "com.whatsapp".equals(((AppInfo) tag).packageName) ? cells.getChildAt(i) : icon;
        }
        AppInfo app = (AppInfo) icon.getTag();
        icon.findViewById(R.id.chess_icon).performClick();
        assertNotNull(app.intent.getSourceBounds());
        operator.moveItemAndSave(app, -101L, -1L, 4, 0);
        await();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        await();

        context().deleteDatabase("auhd.db");
        assertEquals(-101L, find(bind(restart(true)).items, "com.whatsapp").container);
    }

    /** Waits until the scatter clean-up, which runs on its own threads, reaches the state. */
    private static void scatterState(LauncherOperator operator, String state) throws Exception {
        Field pusher = LauncherOperator.class.getDeclaredField("promotionManager");
        pusher.setAccessible(true);
        Field field = ScatterCloudPusher.class.getDeclaredField("state");
        field.setAccessible(true);
        for (int i = 0; i < 300 && !state.equals(String.valueOf(field.get(pusher.get(operator)))); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
