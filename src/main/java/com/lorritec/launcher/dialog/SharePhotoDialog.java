/*
 * Prompt to upload a wallpaper photo, previewing up to three cached thumbnails of online
 * wallpapers. When uploading is disabled, the same dialog becomes a notice with an OK button, and
 * a tap only dismisses it. When uploading is enabled, a tap opens the wallpaper picker and sets
 * the key_show_share_photo flag.
 */
package com.lorritec.launcher.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.WallpaperSettings;
import com.lorritec.launcher.wallpaper.cache.ImageCache;
import com.lorritec.launcher.wallpaper.data.WallpaperInfo;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;

import java.io.File;
import java.util.List;

public class SharePhotoDialog extends Dialog implements View.OnClickListener {

    /**
     * 是否允许用户继续执行点击操作
     */
    private boolean uploadEnabled = true;

    private TextView titleView;
    private TextView submitView;

    private Context context;
    
	public SharePhotoDialog(Context context, boolean uploadEnabled) {
        super(context, R.style.dialog);
        setContentView(R.layout.share_photo_dialog);
        this.uploadEnabled = uploadEnabled;
        this.context = context;
        titleView = (TextView) findViewById(R.id.update_dialog_title);
        submitView = (TextView) findViewById(R.id.btn_submit);
        // Replaces the title and button text with the disabled-upload notice.
        if(!uploadEnabled) {
            setTitleText(this.context.getString(R.string.wallpaper_disable_upload_notify));
            setSubmitText(this.context.getString(R.string.wallpaper_ok));
        }
        ImageView thumbnails1 = (ImageView) findViewById(R.id.thumbnails1);
        ImageView thumbnails2 = (ImageView) findViewById(R.id.thumbnails2);
        ImageView thumbnails3 = (ImageView) findViewById(R.id.thumbnails3);
        List<WallpaperInfo> list = WallpaperRepository2.getInstance().getOnlineWallpapers();
        if(list != null){
            File f = null;
            int i = 0;
            // Entries without a cached thumbnail file are skipped, and i counts the filled slots.
            // With five entries where the second is missing, the slots get the first, third and
            // fourth, and the loop breaks at the next entry that has a file.
            for(WallpaperInfo info : list){
                f = ImageCache.getCacheFile(this.context, "wallpaper/thumbs", info.thumbUrl);
                if(f != null && f.exists()){
                    if(i == 0){
                        thumbnails1.setImageURI(Uri.fromFile(f));
                        i++;
                    } else if(i == 1){
                        thumbnails2.setImageURI(Uri.fromFile(f));
                        i++;
                    } else if(i == 2){
                        thumbnails3.setImageURI(Uri.fromFile(f));
                        i++;
                    } else {
                        break;
                    }
                }
            }
        } else {
            // With no wallpaper list, the dialog is dismissed and returns before the click and
            // show listeners are attached.
            DeviceUtils.dismissDialogSafely(this);
            return;
        }
        findViewById(R.id.btn_submit).setOnClickListener(this);
        setOnShowListener(new OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                WallpaperPrefs.increment(SharePhotoDialog.this.context, "statistics_1124");
                
            }
        });//1124
    }
    
    public void setTitleText(String text) {
        titleView.setText(text);
    }
    
    public void setSubmitText(String text) {
        this.submitView.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit: {
                if(uploadEnabled) {
                    WallpaperPrefs.increment(context, "statistics_1125");
                    //有权限的情况下才处理
                    WallpaperSettings.launchPicker((Activity)context);
                    // Set after the picker is launched, and only on the enabled path.
                    WallpaperPrefs.putBoolean(context, "key_show_share_photo", true);
                }
            }
            break;
        
            default:
        }
        // Any click dismisses, so in the disabled case the button only closes the notice.
        DeviceUtils.dismissDialogSafely(this);
    }

}
