package com.lorritec.launcher.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WizardUtilsTest {

    @Test
    public void defaultLauncherPromptOpensTheGuidedChooserWhichOpensTheSystemOne() {
        Activity settings = Robolectric.setupActivity(Activity.class);
        WizardUtils.launchResolver(settings);
        Intent resolver = shadowOf(settings).getNextStartedActivity();
        assertEquals(ResolverActivity.class.getName(), resolver.getComponent().getClassName());

        ResolverActivity activity = Robolectric.buildActivity(ResolverActivity.class, resolver).create().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherLaunchersAreTheOnesThatAreNeitherThisNorTheSystem() {
        assertTrue(WizardUtils.isOtherLauncherPackage("com.example.home"));
        assertTrue(!WizardUtils.isOtherLauncherPackage("com.lorritec.launcher"));
        assertTrue(!WizardUtils.isOtherLauncherPackage("android"));
    }
}
