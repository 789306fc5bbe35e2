package com.lorritec.launcher.mode.category;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lorritec.launcher.cloud.model.RankedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CategoryManagerTest {

    @Test
    public void categoriesComeFromTheShippedDatabaseThenTheKeywordRules() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo camera = new PackageInfo();
        camera.packageName = "com.android.camera2";
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = camera.packageName;
        camera.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(camera);

        ArrayList<RankedApp> apps = new CategoryManager(context).classifyPackages(
                new String[]{"com.whatsapp", "com.android.camera2", "org.example.unknown"});
        assertEquals("[org.example.unknown|-1|null|-1|0, com.android.camera2|5|Photography|-1|0,"
                + " com.whatsapp|2|Social|2|0]", apps.toString());
        assertEquals("Games", CategoryManager.getCategoryLabel(context, 1));
    }

    @Test
    public void categoryOrderComesFromTheRankingAsset() {
        CategoryIndex index = new CategoryIndex(RuntimeEnvironment.getApplication());
        assertEquals(0, index.indexOf(7));
        assertEquals(8, index.indexOf(8));
        assertEquals(-1, index.indexOf(12));
    }
}
