package com.lorritec.launcher.menu;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.JwanLauncherActivity;

/**
 * The desktop menu: add a widget, pick a wallpaper, open the settings, and install a waiting
 * update.
 */
public class OptionsMenu extends Dialog implements View.OnClickListener {

    public interface Callback {
        void onAddWidget();

        void onPickWallpaper();
    }

    private final JwanLauncherActivity launcher;
    private final View updateItem;
    private Callback callback;

    public OptionsMenu(JwanLauncherActivity launcher) {
        super(launcher, R.style.dialog);
        this.launcher = launcher;
        setContentView(R.layout.options_menu);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.menu_add_widget).setOnClickListener(this);
        findViewById(R.id.menu_wallpaper).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);
        updateItem = findViewById(R.id.menu_update);
        updateItem.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** The update row shows while an update waits. */
    public void update(boolean hasUpdate) {
        updateItem.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        int id = v.getId();
        if (id == R.id.menu_add_widget) {
            if (callback != null) {
                callback.onAddWidget();
            }
        } else if (id == R.id.menu_wallpaper) {
            if (callback != null) {
                callback.onPickWallpaper();
            }
        } else if (id == R.id.menu_settings) {
            launcher.startActivity(new Intent(launcher, SettingsActivity.class));
        } else if (id == R.id.menu_update) {
            launcher.getLauncherOperator().performCheck();
        }
    }
}
