/*
 * Static helpers that send the user to a home-app chooser and help them pick this launcher as the
 * default. launchResolver opens the ResolverActivity component in this app's package when allowed.
 * Otherwise it falls back to startWizard plus a toast of instructions built from the platform
 * chooser's "always" label. startWizard goes through resetLauncher when another non-system
 * launcher is the current home package, and straight to startHomeChooser otherwise.
 * getLastChosenPackage uses reflection on hidden platform classes to read the home activity last
 * picked in the chooser.
 */
package com.lorritec.launcher.wizard;

import base.common.android.util.PackageHelper;
import common.util.system.service.SystemServiceLocator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritec.launcher.R;
import com.lorritec.launcher.util.DeviceInfo;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.stats.StatsReporter;

import java.util.Locale;

public class WizardUtils {

    public static void startWizard(Context context) {
        // Example: a null home package counts as another launcher, because it equals neither this
        // app's package nor "android".
        if (isOtherLauncherActive(context)) {
            resetLauncher(context);
        } else {
            startHomeChooser(context);
        }
    }

    public static void launchResolver(Context context) {
        // The custom chooser is skipped when the lower-cased Build.MANUFACTURER contains the
        // excluded token, or when WizardPrefs turns it off.
        if (!Build.MANUFACTURER.toLowerCase(Locale.US).contains("htc") &&
        		WizardPrefs.useCustomResolver()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setComponent(new ComponentName(
            		"com.lorritec.launcher", "com.lorritec.launcher.wizard.ResolverActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Only the custom-chooser path reports a stats event.
            StatsReporter.reportEvent(context, 901);

        } else {
            startWizard(context);
            showChooserTip(context);
        }
    }
    
    public static boolean isDefaultLauncherSet(Context context){
    	return PackageHelper.isDefaultLauncher(context);
    }
    
    public static boolean isOtherLauncherActive(Context context) {
    	return isOtherLauncherPackage(PackageHelper.getHomePackageName(context));
    }
    
    public static boolean isOtherLauncherPackage(String packageName) {
    	// True for any name that is neither this launcher's package nor the platform package
    	// "android".
    	return !isLauncherPackage(packageName) && isNotSystemPackage(packageName);
    }
    
    public static boolean isLauncherPackage(String packageName) {
    	return "com.lorritec.launcher".equals(packageName);
    }
    
    public static boolean isNotSystemPackage(String packageName) {
    	return !"android".equals(packageName);
    }

    public static void resetLauncher(Context context) {
        // The component is enabled just before the chooser launch and disabled right after it;
        // DONT_KILL_APP keeps this app's process running across both changes.
        ComponentName componentName = new ComponentName(context, ResetLauncherActivity.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        startHomeChooser(context);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void startHomeChooser(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Without the explicit component the intent is implicit, so the platform either starts the
        // current default home or shows its own chooser.
        if (DeviceInfo.shouldUseSystemResolver()) {
            intent.setComponent(new ComponentName(
                    "android", "com.android.internal.app.ResolverActivity"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Launch failures are swallowed, so the caller gets no signal.
        try {
            context.startActivity(intent);
        } catch (Exception e) {}
    }

    // Asks the hidden IPackageManager which home activity was last picked in the chooser
    public static String getLastChosenPackage(Context context) {
        // Returns null on any failure, including a missing hidden method or no chosen activity (a
        // null ri throws and is caught).
        String packageName = null;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setComponent(null);
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Class<?> clazz = Class.forName("android.app.AppGlobals");
            // getPackageManager is static, so the object passed to invoke is ignored.
            Object pm = clazz.getMethod("getPackageManager").invoke(clazz);
            ResolveInfo ri = (ResolveInfo) Class.forName("android.content.pm.IPackageManager").getMethod(
                    "getLastChosenActivity", Intent.class, String.class, int.class).invoke(
                            pm, intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
                                    PackageManager.MATCH_DEFAULT_ONLY);
            packageName = ri.activityInfo.packageName;
        } catch (Exception e) {}
        return packageName;
    }

    private static void showChooserTip(Context context) {
        Resources resources = null;
        PackageManager pm = context.getPackageManager();
        try {
            resources = pm.getResourcesForActivity(new ComponentName(
                    "android", "com.android.internal.app.ResolverActivity"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Nothing is shown if the platform chooser's resources could not be loaded.
        if (resources != null) {
            Toast toast = new Toast(context);
            LayoutInflater inflater = (LayoutInflater) SystemServiceLocator.getSystemService(context, 
                    Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.wizard_text_layout, null);
            // Checkbox-style choosers show text1 with the "alwaysUse" label; the others show text3
            // with the "activity_resolver_use_always" label. The preference is read again below to
            // fill in the texts.
            boolean useCheck = WizardPrefs.hasAlwaysUseCheckbox();
            TextView text1 = (TextView) layout.findViewById(R.id.step_always_check_text);
            TextView text2 = (TextView) layout.findViewById(R.id.step_jwan_text);
            TextView text3 = (TextView) layout.findViewById(R.id.step_always_text);
            text1.setVisibility(useCheck ? View.VISIBLE : View.GONE);
            text3.setVisibility(!useCheck ? View.VISIBLE : View.GONE);
            
            if (WizardPrefs.hasAlwaysUseCheckbox()) {
                String always = null;
                // A zero id or a failing getString leaves always null, and the label falls back to
                // "Always".
                int id = resources.getIdentifier("alwaysUse", "string", "android");
                if (id > 0) {
                    try {
                        always = context.getString(id);
                    } catch (Exception e) {}
                }
                text1.setText(ToastUtils.formatHighlighted(context, R.string.wizard_tips3,
                        android.R.color.black, 0, new String[]{always == null ? "Always" : always}));
                text2.setText(R.string.wizard_tips4);
            } else {
                text2.setText(R.string.wizard_tips1);
                String always = null;
                // Same fallback as above: a miss or a failure gives "Always".
                int id = resources.getIdentifier("activity_resolver_use_always", "string", "android");
                if (id > 0) {
                    try {
                        always = context.getString(id);
                    } catch (Exception e) {}
                }
                text3.setText(ToastUtils.formatHighlighted(context, R.string.wizard_tips2,
                        android.R.color.black, 0, new String[]{always == null ? "Always" : always}));
            }
            // The toast is pinned to the top centre and uses the long duration.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
