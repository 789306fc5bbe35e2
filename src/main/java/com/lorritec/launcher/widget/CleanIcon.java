/*
 * Shows memory usage on a CleanView ring and triggers a process clean from the launcher. The
 * constructor reads total memory once and registers this view as the ProcessCleaner's
 * ScanCallback. restartClean starts a scan through startClean, and ProcessCleaner reports back
 * through onScanResult, which caches the new ratio and kills the pending processes. A cooldown
 * timestamp held in the static LauncherApplication.lastStartTime is shared by every CleanIcon, and
 * it decides whether getMemoryPercent reads live memory or returns the cached ratio, and whether a
 * new scan may start.
 */
package com.lorritec.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.launcher.AbsTitleChessView;
import com.lorritec.launcher.launcher.LauncherItem;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.processclear.ProcessCleaner;
import com.lorritec.launcher.util.DeviceUtils;

public class CleanIcon extends AbsTitleChessView implements LauncherItem, ProcessCleaner.ScanCallback {
    private static final String TAG = CleanIcon.class.getSimpleName();
    private CleanView floatCleanView;
    /**
     * Memory reported by the last scan; reset to 0 by restartClean, so a run inside the cooldown
     * reports 0.
     */
    private long freedMemory = 0;
    private AppInfo itemInfo = null;
    private CleanView cleanView;
    private TextView nameView;
    /**
     * Ratio computed after a scan, counting the freed memory as already available; 0 until the
     * first scan result arrives.
     */
    private float lastPercent;
    /**
     * True from startClean until onScanResult; restartClean does nothing while it is set.
     */
    private boolean cleaning;
    /**
     * Total memory read once here and used as the denominator of every ratio this view shows.
     */
    private long baseMemory;
    private ProcessCleaner processClearer;

    public CleanIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.clean_icon, this);

        cleanView = (CleanView)findViewById(R.id.clean_view);
        setClipToPadding(false);

        nameView = (TextView)findViewById(R.id.clean_icon_name);
        baseMemory = DeviceUtils.readTotalMemory();
        processClearer = new ProcessCleaner(context, this);
        // Sets the ring at construction so it shows usage before the first onResume.
        cleanView.setProgress(getMemoryPercent());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void onCleanStart() {

    }

    @Override
    public void onResume() {
        refreshProgress();
    }

    @Override
    public void onPause() {
    }

    public CleanView getCleanView(){
        return cleanView;
    }

    public void setFloatCleanView(CleanView cleanView){
        floatCleanView = cleanView;
    }

    @Override
    protected View getIconView() {
        return cleanView;
    }

    @Override
    protected View getTitleView() {
        return nameView;
    }

    @Override
    public void setTextVisible(boolean visible) {
        if (visible) {
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean getTextVisible() {
        return nameView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onScanResult(long pssMemory, int squeezedProcssCnt) {
        // Cleared first so the next restartClean can start a scan.
        cleaning = false;
        freedMemory = pssMemory;
        // Adds the freed amount to the live available reading, because the processes are only
        // killed below; with 4000 total, 1000 available and 500 freed, the ratio is taken from
        // 1500 against 4000.
        lastPercent = DeviceUtils.getUsageRatio(DeviceUtils.readAvailableMemory() + freedMemory, baseMemory);
        // startSpin ends a running spin early so its end listener reports completion; the floating
        // view is null until setFloatCleanView supplies one.
        if (floatCleanView != null){
            floatCleanView.startSpin();
        }
        if (processClearer != null) {
            processClearer.killPendingProcesses();
        }
    }
    public void refreshProgress() {
        cleanView.setProgress(getMemoryPercent());
    }

    public long getFreedMemory(){
        return freedMemory;
    }

    public float getMemoryPercent() {
        // After the cooldown the live reading is used; during it the cached post-clean ratio is
        // returned unless it is 0 or less.
        if (isCooldownExpired()) {
            return DeviceUtils.getUsageRatio(DeviceUtils.readAvailableMemory(), baseMemory);
        }
        return lastPercent > 0 ? lastPercent : DeviceUtils.getUsageRatio(DeviceUtils.readAvailableMemory(), baseMemory);
    }

    private void startClean() {
        if (processClearer != null) {
            // Stamped before scanning so other icons see the cooldown at once.
            LauncherApplication.lastStartTime = System.currentTimeMillis();
            cleaning = true;
            processClearer.scanProcesses(true);
        }
    }

    public void restartClean(){
        if (!cleaning) {
            freedMemory = 0;
            // Inside the cooldown no scan runs and only the floating view's spin is touched.
            if (isCooldownExpired()) {
                startClean();
            } else if (floatCleanView != null){
                floatCleanView.startSpin();
            }
        }
    }

    private boolean isCooldownExpired() {
        long delta = System.currentTimeMillis() - LauncherApplication.lastStartTime;
        // A negative delta (clock moved back) also counts as expired; otherwise a start 5000 ms
        // ago gives false and the cached values stay in use.
        return delta < 0 || delta > 20000;
    }

    public boolean isRemovable() {
        return false;
    }

    @Override
    public void setItemInfo(ItemInfo info) {
        // Only AppInfo is accepted; any other ItemInfo subtype throws ClassCastException.
        itemInfo = (AppInfo)info;
    }

    @Override
    public ItemInfo getItemInfo() {
        return itemInfo;
    }

    @Override
    public Bitmap getPreViewBitmap() {
        // setItemInfo must have supplied an item first.
        return itemInfo.getIcon();
    }
}
