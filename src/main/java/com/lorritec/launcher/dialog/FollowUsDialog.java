/*
 * Dialog with two buttons. Each showing and each right-button tap is counted in WallpaperPrefs
 * under separate keys. The right button also opens the contact screen, and either button closes
 * the dialog.
 */
package com.lorritec.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lorritec.launcher.R;
import com.lorritec.launcher.menu.ContactIntents;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.util.DeviceUtils;

public class FollowUsDialog  extends Dialog implements View.OnClickListener{
    
    private Context context;
    
    public FollowUsDialog(final Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.follow_us_dialog);
        this.context = context;
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        setOnShowListener(new OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                // Counts each showing, including repeat shows of the same instance.
                WallpaperPrefs.increment(FollowUsDialog.this.context, "statistics_1128");
                
            }
        });//1128
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                WallpaperPrefs.increment(context, "statistics_1129");
                ContactIntents.openContact(context);
                break;
        }
        // Reached for every click, so the left button only dismisses.
        DeviceUtils.dismissDialogSafely(this);
    }
}
