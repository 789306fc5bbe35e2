package com.lorritec.launcher;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's package manager as a device has it: every installed package is signed (Robolectric
 * parses the app without its certificates).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackages extends ShadowApplicationPackageManager {
    private static final Signature SIGNATURE = new Signature("3082019f30820108a003020102");

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {SIGNATURE};
        }
        return info;
    }
}
