/*
 * Holds FolderInfo items; building one also initialises MainThreadPoster with the application
 * context.
 */
package com.lorritec.launcher.mode.list;

import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mainthread.MainThreadPoster;

public class CachePool extends ItemModel<FolderInfo, FolderInfoListener<FolderInfo>> {

    public CachePool() {
        super(10);
        initPoster();
    }

    private final void initPoster() {
        // Runs on every construction, not just the first.
        MainThreadPoster.init(LauncherApplication.appContext);
    }

}
