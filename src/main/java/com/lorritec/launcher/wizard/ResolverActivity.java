package com.lorritec.launcher.wizard;

import android.app.Activity;
import android.os.Bundle;

/**
 * The guided home chooser: opens the system's chooser with the guide window over it.
 */
public class ResolverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GuideWindow guide = new GuideWindow(this, WizardPrefs.hasAlwaysUseCheckbox(), false);
        WizardUtils.startWizard(this);
        guide.show(false);
        guide.startMonitoring();
        finish();
    }
}
