package com.lorritec.launcher.wallpaper.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One online wallpaper as the server lists it (JSON keys in brackets).
 */
public class WallpaperInfo implements Parcelable {
    /** ["id"] collection id */
    public int id;
    /** ["des"] the saying shown under the picture */
    public String description;
    /** ["url"] full image */
    public String url;
    /** ["src"] 1 = photo story */
    public int source;
    /** ["src_des"] */
    public String sourceDescription;
    /** ["src_url"] */
    public String sourceUrl;
    /** ["turl"] thumbnail */
    public String thumbUrl;
    /** ["title"] */
    public String title;

    public WallpaperInfo() {
    }

    protected WallpaperInfo(Parcel in) {
        id = in.readInt();
        description = in.readString();
        url = in.readString();
        source = in.readInt();
        sourceDescription = in.readString();
        sourceUrl = in.readString();
        thumbUrl = in.readString();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeInt(source);
        dest.writeString(sourceDescription);
        dest.writeString(sourceUrl);
        dest.writeString(thumbUrl);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WallpaperInfo> CREATOR = new Creator<WallpaperInfo>() {
        @Override
        public WallpaperInfo createFromParcel(Parcel in) {
            return new WallpaperInfo(in);
        }

        @Override
        public WallpaperInfo[] newArray(int size) {
            return new WallpaperInfo[size];
        }
    };
}
