/*
 * Models a launchable app entry. It builds the launch intent from a resolved activity, copies the
 * app's system, updated-system and external-storage bits into the item flags, and turns the item
 * into database columns or a Parcel. The ResolveInfo constructors call setupIntent before handing
 * the item to the decorator, so the decorator sees a ready intent and itemType 0. The Parcel form
 * carries only title, package, class name, position, container, type and uri. Icon, flags, size
 * and intent are not written, and the intent is rebuilt from the component on read.
 */
package com.lorritec.launcher.mode.info;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorritec.launcher.mode.AppInfoDecorator;
import com.lorritec.launcher.mode.LauncherOperator;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.layout3.AppRecommender;
import com.lorritec.launcher.util.BitmapUtils;
import com.lorritec.launcher.util.DeviceUtils;
import base.lib.common.util.AppSizeUtils;

public class AppInfo extends BitmapItemInfo implements Parcelable {
    public String packageName;
    public long packageSize;

    public ComponentName componentName;
    public boolean pinned = false;

    public String uri;
    public Intent intent;

    public AppInfo() {
        // Type 0 is what setupIntent also sets; TypedItemInfo.isSpecialItem treats any other type
        // as special.
        itemType = 0;
    }

    /**
     * super copies the ItemInfo fields and appWidgetId. Beyond those, only componentName, a new
     * Intent built from the source's intent, and uri carry over; packageName, packageSize, pinned
     * and the icon fields stay at their defaults.
     */
    public AppInfo(AppInfo appInfo) {
        super(appInfo);
        componentName = appInfo.componentName;
        if (null != appInfo.intent) {
            // A separate Intent means later setComponent or setFlags calls on this copy leave the
            // source's intent unchanged.
            intent = new Intent(appInfo.intent);
        }
        uri = appInfo.uri;
    }

    public AppInfo(ResolveInfo resolveInfo, AppInfoDecorator appInfoDecorator, int appWidgetId) {
        this.appWidgetId = appWidgetId;
        componentName = DeviceUtils.toComponentName(resolveInfo);
        // packageName feeds the iconPackage column and isRecommended.
        packageName = componentName.getPackageName();

        // -1 means the item is not inside a container, since ItemInfo.isInContainer tests for
        // values of 0 or more.
        container = -1L;
        setupIntent(componentName);
        // decorate runs after setupIntent, so it can still change the intent, title or icon. The
        // bits below are ORed on afterwards, so they add to any flags decorate set.
        appInfoDecorator.decorate(this, resolveInfo);
        //internal flags
        if (0 != (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
            // Bits 1 and 2 each make isSystemApp true, which blocks dragging in
            // BitmapItemInfo.isDraggable and deletion in canDelete.
            flags |= 1;
        }
        //internal flags
        if (0 != (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
            flags |= 2;
        }
        //internal flags
        if (0 != (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)) {
            // 0x100 is the bit ItemInfo.isSupported tests.
            flags |= 0x100;
        }
    }

    public AppInfo(ResolveInfo resolveInfo, AppInfoDecorator appInfoDecorator) {
        // -1 matches the TypedItemInfo default, so no internal-item or preset check in
        // BitmapItemInfo matches.
        this(resolveInfo, appInfoDecorator, -1);
    }

    public AppInfo(ItemInfo cacheInfo) {
        super(cacheInfo);
    }

    /**
     * Does the same work as the widget-id constructor but leaves appWidgetId at -1, and also
     * measures packageSize through AppSizeUtils with the given PackageManager.
     */
    public AppInfo(ResolveInfo resolveInfo, AppInfoDecorator appInfoDecorator, PackageManager manager) {
        this.componentName = DeviceUtils.toComponentName(resolveInfo);
        packageName = componentName.getPackageName();

        container = -1L;
        setupIntent(componentName);
        appInfoDecorator.decorate(this, resolveInfo);
        packageSize = AppSizeUtils.getPackageSize(manager, resolveInfo.activityInfo.packageName);
        //internal flags
        if (0 != (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
            flags |= 1;
        }
        //internal flags
        if (0 != (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
            flags |= 2;
        }
        //internal flags
        if (0 != (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)) {
            flags |= 0x100;
        }
    }

    /** One of the apps the launcher recommends (assets/superapp.db). */
    public boolean isRecommended() {
        // A null packageName returns false without creating the recommender singleton.
        return packageName != null
                && AppRecommender.getInstance(ModeManager.getInstance().getContext()).contains(packageName);
    }

    public final void setupIntent(ComponentName componentName) {
        // Every constructor that takes a component, including the Parcel one, goes through here,
        // so such items always start with a fresh launcher intent, whatever intent they had
        // before.
        intent = LauncherOperator.createLauncherIntent();
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        itemType = 0;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        if (!TextUtils.isEmpty(packageName)) {
            values.put("iconPackage", packageName);
        }
        if (!TextUtils.isEmpty(uri)) {
            values.put("uri", uri);
        }
        if (intent != null) {
            values.put("intent", intent.toUri(0));
        }
        values.put("iconType", iconType);
        // iconType 1 stores the bitmap as bytes, only when icon is set. Type 2 stores the resource
        // name. Any other value, including the default 0, stores only iconType.
        if (1 == iconType && icon != null) {
            values.put("icon", BitmapUtils.toBytes(icon));
        } else if (2 == iconType) {
            values.put("iconResource", iconResource);
        }
        return values;
    }

    // CREATOR -----------------------------------------------
    private AppInfo(Parcel in) {
        // Reads must follow writeToParcel's order exactly: title, package, class name, screen,
        // cellX, cellY, spanX, spanY, container, itemType, uri.
        title = in.readString();
        packageName = in.readString();
        componentName = new ComponentName(packageName, in.readString());
        // setupIntent forces itemType to 0, but the readInt below then restores the type that was
        // sent.
        setupIntent(componentName);
        screen = in.readLong();

        cellX = in.readInt();
        cellY = in.readInt();
        spanX = in.readInt();
        spanY = in.readInt();

        container = in.readLong();
        itemType = in.readInt();
        uri = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // title, packageName and componentName must be set before parceling, since title and
        // componentName are dereferenced here.
        dest.writeString(title.toString());
        dest.writeString(packageName);
        dest.writeString(componentName.getClassName());
        dest.writeLong(screen);
        dest.writeInt(cellX);
        dest.writeInt(cellY);
        dest.writeInt(spanX);
        dest.writeInt(spanY);
        dest.writeLong(container);
        dest.writeInt(itemType);
        dest.writeString(uri);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild items through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }

        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }
    };

}
