package com.lorritec.launcher.wallpaper.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the local grid (gallery or live wallpaper shortcut, or a photo file), also the
 * source handed to the crop screen.
 */
public class LocalWallpaperInfo implements Parcelable {
    public enum LocalWallpaperType {
        GALLERY, LIVE_WALLPAPER, PHOTO
    }

    public LocalWallpaperType type;
    public String path;
    public String title;
    public String fileName;
    /** 1 = photo story */
    public int storyFlag;
    /** online source image, empty for local photos */
    public String url;
    /** online collection id */
    public int id;

    public LocalWallpaperInfo() {
    }

    protected LocalWallpaperInfo(Parcel in) {
        int t = in.readInt();
        type = t < 0 ? null : LocalWallpaperType.values()[t];
        path = in.readString();
        title = in.readString();
        fileName = in.readString();
        storyFlag = in.readInt();
        url = in.readString();
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(fileName);
        dest.writeInt(storyFlag);
        dest.writeString(url);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocalWallpaperInfo> CREATOR = new Creator<LocalWallpaperInfo>() {
        @Override
        public LocalWallpaperInfo createFromParcel(Parcel in) {
            return new LocalWallpaperInfo(in);
        }

        @Override
        public LocalWallpaperInfo[] newArray(int size) {
            return new LocalWallpaperInfo[size];
        }
    };
}
