package com.lorritec.launcher.cloud;

import android.content.Context;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.model.BatteryAppInfo;
import com.lorritec.launcher.cloud.model.BatteryAppSync;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class BatteryAppUploader {

    public static Future<Integer> upload(Context ctx, ArrayList<BatteryAppInfo> appInfo,int foreground) {
        CloudUploadTask task = new CloudUploadTask(ctx, GlobalConfig.getInstance(ctx).getCloudUrl(), false, false,foreground);
        BatteryAppSync sync = new BatteryAppSync(ctx, appInfo,foreground);
        task.addItem(sync);
        return task.submit();
    }

}
