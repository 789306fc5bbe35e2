package com.lorritec.launcher.mode;

import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.Comparator;

/**
 * Orders items as they stand on the workspace: by screen order, then row, then column.
 */
public class ScreenOrderComparator<T extends ItemInfo> implements Comparator<T> {
    @Override
    public int compare(T a, T b) {
        int result = Integer.compare(LauncherIdManager.getScreenIndex(a.screen), LauncherIdManager.getScreenIndex(b.screen));
        if (result == 0) {
            result = Integer.compare(a.cellY, b.cellY);
        }
        return result != 0 ? result : Integer.compare(a.cellX, b.cellX);
    }
}
