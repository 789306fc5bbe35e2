package com.lorritec.launcher.task;

import android.content.Context;

import java.io.File;

/**
 * Puts the data files of the bundle that FileCommitter unpacked to files/APRCVR in place of the
 * app's own (e.g. the category database), once LauncherService is told (action RUP).
 */
public class DataUpdater {

    public static void update(Context context) {
        File[] files = context.getFileStreamPath("APRCVR").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.renameTo(context.getFileStreamPath(file.getName()));
                }
            }
        }
    }
}
