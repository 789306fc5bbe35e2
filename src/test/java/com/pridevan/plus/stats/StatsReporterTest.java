package com.pridevan.plus.stats;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pridevan.plus.PlusContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// As in the :sto process, where LauncherApplication only keeps its context and sets up PlusContext.
@Config(application = Application.class)
public class StatsReporterTest {

    @Test
    public void countsReachTheStatisticsProvider() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences stats = app.getSharedPreferences("stat_pref", Context.MODE_MULTI_PROCESS);
        new PlusContext(app);

        // Batched function ids go over once each, with their count.
        FuncStatsBatcher.record(1142);
        FuncStatsBatcher.record(1142);
        FuncStatsBatcher.record(1131);
        FuncStatsBatcher.flush();
        assertEquals(2, stats.getInt("1142", 0));
        assertEquals(1, stats.getInt("1131", 0));

        // A page shown counts under its category and tab; other categories and tabs are dropped.
        StatsReporter.reportShowPage(app, 3, 1);
        StatsReporter.reportShowPage(app, 10, 0);
        StatsReporter.reportShowPage(app, 3, 2);
        assertEquals(1, stats.getInt("1103", 0));
        assertEquals(3, stats.getAll().size());
    }
}
