package com.lorritec.launcher.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BatteryAppInfo implements Parcelable {

    public String packageName;
    public int versionCode;
    public byte[] iconData;
    public int flags;
    public int status;
    public byte state;
    public String[] permissions;

    public BatteryAppInfo() {
    }

    private BatteryAppInfo(Parcel in) {
        this.packageName = in.readString();
        this.versionCode = in.readInt();
        this.iconData = in.createByteArray();
        this.flags = in.readInt();
        this.status = in.readInt();
        this.state = in.readByte();
        this.permissions = in.createStringArray();
    }

    public static final Creator<BatteryAppInfo> CREATOR = new Creator<BatteryAppInfo>() {

        @Override
        public BatteryAppInfo createFromParcel(Parcel source) {
            return new BatteryAppInfo(source);
        }

        @Override
        public BatteryAppInfo[] newArray(int size) {
            return new BatteryAppInfo[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeByteArray(iconData);
        dest.writeInt(this.flags);
        dest.writeInt(status);
        dest.writeByte(state);
        dest.writeStringArray(permissions);
    }

}
