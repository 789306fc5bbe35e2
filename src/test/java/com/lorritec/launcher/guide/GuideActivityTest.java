package com.lorritec.launcher.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.DefaultPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.lorritec.launcher.app.LauncherApplication.class)
public class GuideActivityTest {

    @Test
    public void firstStartWelcomesThenTheStartButtonGoesHomeWithTheCleanShortcut() {
        assertTrue(GuideState.isGuideNeeded(RuntimeEnvironment.getApplication()));
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        LinearLayout summary = (LinearLayout) guide.findViewById(R.id.layout_memory_summary);
        assertEquals(guide.getString(R.string.guide_welcome), ((TextView) summary.getChildAt(0)).getText().toString());
        assertFalse(GuideState.isGuideNeeded(guide));

        View button = guide.findViewById(R.id.layout_btn);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(button.performClick());
        assertEquals(1, DefaultPrefs.getInt(guide, "add_count_shortcut_clean", 0));
        Intent home = shadowOf(guide).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.lorritec.launcher", home.getPackage());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void afterAnUpdateItShowsWhatIsNew() {
        DefaultPrefs.putInt(RuntimeEnvironment.getApplication(), "sp_key_guide_version_code", 7);
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        LinearLayout summary = (LinearLayout) guide.findViewById(R.id.layout_memory_summary);
        assertEquals(guide.getString(R.string.guide_whats_new), ((TextView) summary.getChildAt(0)).getText().toString());
        assertEquals(guide.getString(R.string.guide_btn_got_it), ((TextView) guide.findViewById(R.id.btn_start)).getText().toString());
    }
}
