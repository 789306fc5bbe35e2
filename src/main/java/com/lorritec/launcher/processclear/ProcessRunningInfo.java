/*
 * Carries one running package's name, memory, importance, services, pids and system flag, and
 * makes it parcelable. writeFields and readFromParcel must keep the same field order: string, two
 * ints, string array, int array, then a one-element boolean array. CREATOR rebuilds instances
 * through the private Parcel constructor.
 */
package com.lorritec.launcher.processclear;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

final class ProcessRunningInfo implements Parcelable {

    String packageName;

    int useMemory = 0;
    /**
     * Stays 500 until a caller sets the real importance.
     */
    int importance = 500;
    String[] services;
    int[] pids;
    boolean isSystem;

    ProcessRunningInfo() {
    }

    private ProcessRunningInfo(Parcel in) {
        readFromParcel(in);
    }

    void readFromParcel(Parcel in) {
        this.packageName = in.readString();
        this.useMemory = in.readInt();
        this.importance = in.readInt();
        this.services = in.createStringArray();
        this.pids = in.createIntArray();
        // The flag was written as a one-element boolean array, so it is read back into an array of
        // the same length.
        boolean[] bFlags = new boolean[1];
        in.readBooleanArray(bFlags);
        this.isSystem = bFlags[0];
    }

    public void writeFields(Parcel dest) {
        dest.writeString(packageName);
        dest.writeInt(this.useMemory);
        dest.writeInt(this.importance);
        dest.writeStringArray(this.services);
        dest.writeIntArray(this.pids);
        dest.writeBooleanArray(new boolean[] { this.isSystem });
    }

    /**
     * Lets Parcel recreate instances, and arrays of them, through the private constructor.
     */
    public static final Creator<ProcessRunningInfo> CREATOR = new Creator<ProcessRunningInfo>() {

        @Override
        public ProcessRunningInfo createFromParcel(Parcel source) {
            return new ProcessRunningInfo(source);
        }

        @Override
        public ProcessRunningInfo[] newArray(int size) {
            return new ProcessRunningInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFields(dest);
    }

    @Override
    public String toString() {
        return "ProcessInfo [packageName=" + packageName + ", useMemory=" + useMemory + ", importance=" + importance
                + ", services=" + Arrays.toString(services) + ", pid=" + Arrays.toString(pids) + ", isSystem="
                + isSystem + "]";
    }
}
