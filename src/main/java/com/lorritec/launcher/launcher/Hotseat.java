package com.lorritec.launcher.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorritec.launcher.mode.ModeManager;

/**
 * The row of items under the pages that stays on every page.
 */
public class Hotseat extends FrameLayout {
    private AppCellLayout layout;

    public Hotseat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(JwanLauncherActivity launcher) {
        int columns = (int) ModeManager.getInstance().getCurrentMode().getConfig().getColumnCount();
        layout = new AppCellLayout(launcher, columns, 1);
        layout.setOnLongClickListener(launcher);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AppCellLayout getLayout() {
        return layout;
    }

    public void setActive(boolean active) {
        layout.setActive(active);
    }
}
