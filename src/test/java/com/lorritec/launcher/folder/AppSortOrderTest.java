package com.lorritec.launcher.folder;

import static org.junit.Assert.assertEquals;

import com.lorritec.launcher.mode.info.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSortOrderTest {
    @Test
    public void sortingByUsePutsTheMostLaunchedAppFirst() {
        AppInfo rare = new AppInfo();
        AppInfo frequent = new AppInfo();
        rare.iconFlags = 2;
        frequent.iconFlags = 5;
        List<AppInfo> apps = new ArrayList<AppInfo>(Arrays.asList(rare, frequent));
        Collections.sort(apps, AppSortOrder.ORDER_BY_FREQUENCY.getComparator());
        assertEquals(Arrays.asList(frequent, rare), apps);
    }
}
