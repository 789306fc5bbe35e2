/*
 * Starts the push, update and statistics SDKs, then sends the user to the guide, to a component
 * named in the launch intent, or to the home screen. It finishes itself on each path except the
 * broken-install dialog. The static mainVisible flag is reset to true on each creation and set to
 * false only when the guide is opened.
 */
package com.lorritec.launcher.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.lorritec.launcher.battery.BatteryMainActivity;
import com.lorritec.launcher.guide.GuideActivity;
import com.lorritec.launcher.guide.GuideState;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.util.DeviceUtils;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.stat.StatService;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

public class VirtualEntryActivity extends Activity {

    public static boolean mainVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //--------------极光推送---------------//
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //-----------------------------------//
        //自动更新
        UmengUpdateAgent.update(this.getApplicationContext());
        StatService.trackCustomEvent(this,"onCreate", "");
        //友盟
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();

        XGPushManager.registerPush(getApplicationContext());
        mainVisible = true;

        // A null appContext means LauncherApplication could not read the package info, so a
        // corrupted-install dialog is shown instead of routing.
        if(LauncherApplication.appContext!=null){
            Context context = LauncherApplication.appContext;
            if(GuideState.isGuideNeeded(context)){
                mainVisible = false;
                Intent intent = new Intent(context, GuideActivity.class);
                startActivity(intent);
                finish();
            }else{
                routeToHome();
            }
        }else{
            DeviceUtils.showCorruptedInstallDialog(this);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void routeToHome() {
        // Falls back to the home screen whenever no component activity was started.
        if (!launchFromComponent()) {
            goHome();
        }
    }

    private boolean launchFromComponent() {
        boolean launched = false;
        Intent intent = getIntent();
        if (intent != null) {
            // 256 is both the default and the "no component" value, and 257 opens the battery
            // screen. Any other id builds no intent, so this returns false without finishing and
            // goHome runs.
            int componentId = intent.getIntExtra("INTENT_EXTRA_FROM_COMPONENT", 256);
            if (256 == componentId) {
                return false;
            }
            Intent comIntent = null;
            if (257 == componentId) {
                comIntent = new Intent(LauncherApplication.appContext, BatteryMainActivity.class);
            }
            if (comIntent != null) {
                try {
                    startActivity(comIntent);
                    launched = true;
                } catch (Exception e) {
                } finally {
                    // finish runs even if startActivity throws; launched then stays false and
                    // goHome still starts the home screen.
                    finish();
                }
            }
        }
        return launched;
    }

    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        try {
            // Restricting the home intent to this package targets this app's own home activity; if
            // starting it throws, the explicit JwanLauncherActivity component is tried instead.
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            intent.setComponent(new ComponentName(getApplicationContext(), JwanLauncherActivity.class));
            startActivity(intent);
        } finally {
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
