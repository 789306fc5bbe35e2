/*
 * Ranks installed user apps by battery usage and pins flagged "warning" apps at the top, offering
 * them for uninstall. Usage results arrive through onResults, which the activity gets by
 * registering with the launcher operator in onCreate. Each result is posted to RankHandler so that
 * loadRankItems runs on the main thread that owns the views. loadRankItems filters and scores the
 * entries into rankItems, which RankAdapter renders; the warning list comes from the launching
 * intent. Tapping a row opens the app's details or, for a warning app, the uninstall prompt, and
 * each later resume rechecks which listed apps are still installed so removed ones render grayed
 * out.
 */
package com.lorritec.launcher.battery;

import base.lib.common.util.AppSizeUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.cloud.model.BatteryAppInfo;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.mode.LauncherOperator;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.util.AppIconLoader;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.widget.ProgressCircleView;
import com.lorritec.launcher.widget.Titlebar;
import com.pridevan.power.usage.ResultListener;
import com.pridevan.power.usage.UsageEntry;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BatteryRankActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ResultListener {
    /**
     * Message code for a usage result list that is waiting to be loaded into the ranking.
     */
    private static final int MSG_RESULT_START = 0;

    private Context appContext;
    private ListView listView;
    private ProgressCircleView progressView;
    private RankHandler handler;
    private PackageManager packageManager;
    /**
     * Rows in display order, shared by loadRankItems, the adapter and refreshInstallState; warning
     * apps sit at the front.
     */
    private List<BatteryInfo> rankItems;
    private RankAdapter adapter;
    private TextView emptyView;
    private LayoutInflater inflater;
    private AppIconLoader iconLoader;
    /**
     * Lets onResume skip the install recheck on the first resume, when the list has just been
     * created and may still be loading.
     */
    private boolean firstResume = true;
    /**
     * Toggled by the settings button; while true, the first row shows its description panel.
     */
    private boolean editMode = false;
    private Titlebar title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_rank_activity);
        appContext = getApplicationContext();
        packageManager = appContext.getPackageManager();

        title = (Titlebar) findViewById(R.id.titlebar);
        title.setRightSettingBtnVisible(false);
        listView = (ListView) findViewById(R.id.listview);
        progressView = (ProgressCircleView) findViewById(R.id.progress);
        emptyView = (TextView) findViewById(R.id.empty_view);

        rankItems = new ArrayList<BatteryInfo>();
        adapter = new RankAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
        
        // Created in onCreate on the main thread, so its messages are handled on the main looper,
        // where the views may be touched.
        handler = new RankHandler(this);

        LauncherOperator launch = ModeManager.getInstance().getLauncherOperator();
        if (launch != null)
            launch.addListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes can follow a return from the details or uninstall screen, so install
        // states are rechecked before the list is redrawn.
        if (firstResume) {
            firstResume = false;
        } else {
            refreshInstallState();
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops any pending result so loadRankItems does not run after the activity is
            // destroyed.
            handler.removeMessages(MSG_RESULT_START);
        }
        
        if (iconLoader != null) {
            iconLoader.release();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check guards against a click index that no longer matches rankItems.
        if (rankItems != null && position >= 0 && position <= rankItems.size() - 1) {
            try {
                BatteryInfo info = rankItems.get(position);
                // Rows for removed apps do nothing except report the click.
                if (!info.uninstalled) {
                    if (!info.warning) {
                        // Ordinary rows open the system app details page; warning rows go straight
                        // to the uninstall prompt.
                        DeviceUtils.openAppDetailsSettings(appContext, info.packageName);
                    } else {
                        uninstallPackage(info.packageName);
                    }
                }
                // Reported for every tap on a row in range, whatever action the tap triggered.
                StatsReporter.reportEvent(appContext, 1146);
            } catch (Exception e) {
                // pass
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.setting:
                    // Flipping the mode redraws every row so that row 0 gains or loses its
                    // description panel; entering the mode scrolls to the top so the panel is in
                    // view.
                    editMode = !editMode;
                    adapter.notifyDataSetChanged();
                    if (editMode) {
                        listView.setSelection(0);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResults(List<UsageEntry> list, boolean firstTask) {
        if (handler != null) {
            // Packs firstTask into arg1 (1 or 0) and the list into obj; posting hands the work to
            // the main-thread handler, whatever thread called back.
            handler.sendMessage(handler.obtainMessage(MSG_RESULT_START, firstTask ? 1 : 0, 0, list));
        }
    }

    private void loadRankItems(List<UsageEntry> usages) {
        // A result that arrives while the activity is closing is ignored.
        if (isFinishing()) {
            return;
        }

        long sumAccums = 0L;
        boolean hasWarningList = false;
        List<BatteryAppInfo> warningList = null;
        // load all warning apps.
        Intent intent = getIntent();
        if (intent != null) {
            // Warning apps are supplied by the launching intent; a missing or empty extra leaves
            // hasWarningList false, and every warning branch below is skipped.
            warningList = intent.getParcelableArrayListExtra("extra_warning_app_list");
        }
        if (warningList != null && !warningList.isEmpty()) {
            hasWarningList = true;
        }

        if (usages != null && usages.size() > 0) {
            int size = usages.size();
            UsageEntry usage = null;
            for (int i = 0; i < size; i++) {
                boolean needFilter = false;
                usage = usages.get(i);
                // Keeps only apps that are not system apps, are not the launcher itself, are still
                // installed and are not on the warning list; warning apps get their own rows
                // further down.
                if (usage != null && !isSystemApp(usage.pkg, packageManager)
                        && !"com.lorritec.launcher".equals(usage.pkg)) {
                    if (!AppSizeUtils.isInstalled(appContext, usage.pkg)) {
                        continue;
                    }
                    if (hasWarningList) {
                        // check the current pkg whether contain in the warning list
                        int warningCount = warningList.size();
                        BatteryAppInfo warningInfo = null;
                        for (int j = 0; j < warningCount; j++) {
                            warningInfo = warningList.get(j);
                            if (warningInfo != null && usage.pkg.equals(warningInfo.packageName)) {
                                needFilter = true;
                                break;
                            }
                        }
                    }
                    if (needFilter) {
                        continue;
                    }

                    BatteryInfo info = new BatteryInfo();
                    info.packageName = usage.pkg;
                    info.usage = usage.accumulated;
                    // Zero-usage apps are dropped so each scored row takes a real share of the
                    // total, and the sum used for percents only counts kept rows.
                    if (info.usage > 0L) {
                        info.label = getAppLabel(info.packageName);
                        rankItems.add(info);
                        sumAccums += usage.accumulated;
                    }
                }
            }
            // rankSize is read before any warning app is added, so the branches below judge the
            // scored apps only.
            int rankSize = rankItems.size();
            if (rankSize > 0 && sumAccums > 0) {
                for (int i = 0; i < rankSize; i++) {
                    BatteryInfo bwInfo = rankItems.get(i);
                    // Integer share of the total plus one, so no scored row shows 0. For example,
                    // usages 300 and 100 give a sum of 400 and percents 76 and 26.
                    bwInfo.percent = (int) ((bwInfo.usage * 100) / sumAccums) + 1;
                }
                // sort by usage
                sortByUsage(rankItems);
            }
            
            // must add warning application to the rank list
            if (hasWarningList) {
                final List<BatteryInfo> warningAppList = new ArrayList<BatteryInfo>();
                final int warningCount = warningList.size();
                if (rankSize > 0 && sumAccums > 0) {
                    // After the sort, index 0 has the largest usage, so this is the top scored
                    // percent, and each warning percent below is set against it.
                    int rankHeadPercent = rankItems.get(0).percent;
                    if (rankHeadPercent <= 70) {
                        // Low head, 70 or below: warning apps step down 90, 85, 80, 75, 70, and
                        // each further one gets 70, because popupPercent has fallen to 65 by then.
                        int popupPercent = 90;
                        BatteryAppInfo warningInfo = null;
                        for (int i = 0; i < warningCount; i++) {
                            warningInfo = warningList.get(i);
                            if (warningInfo != null) {
                                BatteryInfo batteryInfo = new BatteryInfo();
                                batteryInfo.packageName = warningInfo.packageName;
                                if (!AppSizeUtils.isInstalled(appContext, batteryInfo.packageName)) {
                                    continue;
                                }
                                batteryInfo.label = getAppLabel(batteryInfo.packageName);
                                
                                if (popupPercent < 70) {
                                    batteryInfo.percent = 70;
                                } else {
                                    batteryInfo.percent = popupPercent;
                                    popupPercent-= 5;
                                }
                                batteryInfo.warning = true;
                                warningAppList.add(batteryInfo);
                            }
                        }
                    } else if (rankHeadPercent >= 90) {
                        BatteryAppInfo warningInfo = null;
                        for (int i = 0; i < warningCount; i++) {
                            warningInfo = warningList.get(i);
                            if (warningInfo != null) {
                                BatteryInfo batteryInfo = new BatteryInfo();
                                batteryInfo.packageName = warningInfo.packageName;
                                if (!AppSizeUtils.isInstalled(appContext, batteryInfo.packageName)) {
                                    continue;
                                }
                                batteryInfo.label = getAppLabel(batteryInfo.packageName);
                                batteryInfo.percent = rankHeadPercent;
                                batteryInfo.warning = true;
                                warningAppList.add(batteryInfo);
                            }
                        }
                    } else {
                        // warning application percent must not be lower than the first rank
                        // item percent.
                        int popupPercent = 90;
                        BatteryAppInfo warningInfo = null;
                        for (int i = 0; i < warningCount; i++) {
                            warningInfo = warningList.get(i);
                            if (warningInfo != null) {
                                BatteryInfo batteryInfo = new BatteryInfo();
                                batteryInfo.packageName = warningInfo.packageName;
                                if (!AppSizeUtils.isInstalled(appContext, batteryInfo.packageName)) {
                                    continue;
                                }
                                batteryInfo.label = getAppLabel(batteryInfo.packageName);
                                // Middle head, 71 to 89: the percent steps down from 90 until the
                                // next step would fall below the head, then holds at the head. A
                                // head of 80 gives 90, 85, 80, 80 and so on.
                                if (popupPercent < rankHeadPercent) {
                                    batteryInfo.percent = rankHeadPercent;
                                } else {
                                    batteryInfo.percent = popupPercent;
                                    popupPercent-= 5;
                                }
                                batteryInfo.warning = true;
                                warningAppList.add(batteryInfo);
                            }
                        }
                    }
                } else {
                    // No usable scored apps: warning apps get the same 90-down-to-70 sequence as
                    // the low-head case.
                    int popupPercent = 90;
                    BatteryAppInfo warningInfo = null;
                    for (int i = 0; i < warningCount; i++) {
                        warningInfo = warningList.get(i);
                        if (warningInfo != null) {
                            BatteryInfo batteryInfo = new BatteryInfo();
                            batteryInfo.packageName = warningInfo.packageName;
                            if (!AppSizeUtils.isInstalled(appContext, batteryInfo.packageName)) {
                                continue;
                            }
                            batteryInfo.label = getAppLabel(batteryInfo.packageName);
                            if (popupPercent < 70) {
                                batteryInfo.percent = 70;
                            } else {
                                batteryInfo.percent = popupPercent;
                                popupPercent-= 5;
                            }
                            batteryInfo.warning = true;
                            warningAppList.add(batteryInfo);
                        }
                    }
                }
                if (warningAppList.size() > 0) {
                    try {
                        // Warning rows go before the sorted rows, in the order of the intent's
                        // list.
                        rankItems.addAll(0, warningAppList);
                    } catch (Exception e) {
                        // pass
                    }
                }
            }
            adapter.notifyDataSetChanged();
            int itemCount = rankItems.size();

            // Shows the empty message and hides the edit button when nothing survives filtering,
            // and shows the list otherwise; the loading circle is hidden in both cases.
            if (itemCount <= 0) {
                listView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                
                title.setRightSettingBtnVisible(false);
            } else {
                listView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                
                title.setRightSettingBtnVisible(true);
            }
        } else {
            // add warning app to the rank list
            if (hasWarningList) {
                // With no usage data at all, only warning apps are listed, with percents of 90, 85
                // and so on down to 70.
                int warningCount = warningList.size();
                int popupPercent = 90;
                BatteryAppInfo warningInfo = null;
                for (int i = 0; i < warningCount; i++) {
                    warningInfo = warningList.get(i);
                    if (warningInfo != null) {
                        BatteryInfo batteryInfo = new BatteryInfo();
                        batteryInfo.packageName = warningInfo.packageName;
                        if (!AppSizeUtils.isInstalled(appContext, batteryInfo.packageName)) {
                            continue;
                        }
                        batteryInfo.label = getAppLabel(batteryInfo.packageName);
                        if (popupPercent < 70) {
                            batteryInfo.percent = 70;
                        } else {
                            batteryInfo.percent = popupPercent;
                            popupPercent-= 5;
                        }
                        batteryInfo.warning = true;
                        rankItems.add(batteryInfo);
                    }
                }
            }
            
            if (rankItems.isEmpty()) {
                listView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                
                title.setRightSettingBtnVisible(false);
            } else {
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                
                title.setRightSettingBtnVisible(true);
            }
        }
    }

    /**
     * Check whether the pkg is the system app or not.
     * 
     * @param pkg
     *            the pkg to check
     * @param pm
     *            the packagemanager
     * @return true means <tt>pkg</tt> is the system app, false is not the system app.
     */
    private boolean isSystemApp(String pkg, PackageManager pm) {
        boolean rst = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            // Updated system apps count as system apps too, so they are left out of the ranking.
            if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                rst = true;
            }
        } catch (Exception e) {
            // pass
        }
        // A failed lookup leaves the result false; loadRankItems's install check then decides
        // whether the package is kept.
        return rst;
    }

    /**
     * Falls back to the package name when the app info can't be read, the label is empty, or
     * loading the label throws; the result is trimmed.
     */
    private String getAppLabel(String pkg) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(pkg, 0);
        } catch (Exception e) {
            // pass
        }

        String label = pkg;
        if (applicationInfo != null) {
            try {
                CharSequence name = applicationInfo.loadLabel(packageManager);
                if (TextUtils.isEmpty(name)) {
                    name = pkg;
                }
                label = name.toString().trim();
            } catch (Exception e) {
                // pass
            }
        }
        return label;
    }

    /**
     * Sort application usage info list.
     * 
     * @param list
     *            the application usage info list to be sorted
     */
    private void sortByUsage(List<BatteryInfo> list) {
        // Sorts by usage in descending order and breaks ties alphabetically by label with the
        // default locale's collator; the raw Comparator casts, so the list must hold only
        // BatteryInfo.
        Collections.sort(list, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((BatteryInfo) lhs, (BatteryInfo) rhs);
            }

            public int compareItems(BatteryInfo a, BatteryInfo b) {
                Collator colator = Collator.getInstance();
                int rt = 0;
                if (a.usage > b.usage) {
                    rt = -1;
                } else if (a.usage < b.usage) {
                    rt = 1;
                } else {
                    rt = colator.compare(a.label, b.label);
                }
                return rt;
            }
        });
    }

    private void uninstallPackage(String pkg) {
        try {
            // Asks the system to uninstall the app through an ACTION_DELETE intent on a package:
            // URI; the prompt opens in its own task and stays out of recents.
            Uri pkgUri = Uri.parse("package:" + pkg);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, pkgUri);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(uninstallIntent);
        } catch (Exception e) {
            // If the uninstall screen can't be started, the app details page is opened instead.
            DeviceUtils.openAppDetailsSettings(appContext, pkg);
        }
    }

    /**
     * Marks each row installed or not from the current package state, and the adapter then grays
     * out the uninstalled rows. Rows are never removed here, so a freshly uninstalled app stays
     * listed as uninstalled.
     */
    private void refreshInstallState() {
        if (rankItems != null && rankItems.size() > 0 && !isFinishing()) {
            int size = rankItems.size();
            BatteryInfo info = null;
            for (int i = 0; i < size; i++) {
                info = rankItems.get(i);
                if (info != null) {
                    boolean installed = AppSizeUtils.isInstalled(appContext, info.packageName);
                    if (installed) {
                        info.uninstalled = false;
                    } else {
                        info.uninstalled = true;
                    }
                }
            }
        }
    }

    private static class RankHandler extends Handler {
        /**
         * Holds the activity only weakly, so a queued message does not keep a finished activity in
         * memory.
         */
        WeakReference<BatteryRankActivity> activityRef;

        public RankHandler(BatteryRankActivity activity) {
            activityRef = new WeakReference<BatteryRankActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef != null) {
                BatteryRankActivity activity = activityRef.get();
                switch (msg.what) {
                    case MSG_RESULT_START:
                        // msg.obj carries the usage list that onResults packed into the message.
                        activity.loadRankItems((List<UsageEntry>) msg.obj);
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /***
     * ListView Adapter
     */
    private class RankAdapter extends BaseAdapter{
        /**
         * Slot for the icon of the row being bound; each getView call overwrites it.
         */
        private Drawable icon;
        
        /**
         * Also creates the activity's inflater and icon loader, so the adapter must exist before
         * any row is bound and before onDestroy releases the loader.
         */
        public RankAdapter() {
            super();
            inflater = LayoutInflater.from(appContext);
            iconLoader = new AppIconLoader(appContext);
        }
        
        @Override
        public int getCount() {
            return rankItems == null ? 0 : rankItems.size();
        }

        public BatteryInfo getItemAt(int position) {
            return rankItems == null ? null : rankItems.get(position);
        }
        
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids do not survive changes to the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Holder reuse: a recycled row keeps its child views in its tag, so binding it again
            // skips findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.battery_rank_list_item, parent, false);
                holder.icon = (ImageView)convertView.findViewById(R.id.app_icon);
                holder.label = (TextView)convertView.findViewById(R.id.app_label);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.battery_progress);
                holder.uninstallStatus = (TextView)convertView.findViewById(R.id.uninstall_status);
                holder.warningSuggestion = (TextView)convertView.findViewById(R.id.warning_app_suggestion);
                holder.description = (LinearLayout)convertView.findViewById(R.id.rank_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position >= 0 && position <= getCount() - 1) {
                try {
                    BatteryInfo info = rankItems.get(position);
                    icon = iconLoader.loadIcon(info.packageName);
                    
                    // The panel is set on every bind because rows are recycled; otherwise a reused
                    // row 0 view could carry the panel to another position.
                    if (position == 0 && editMode) {
                        holder.description.setVisibility(View.VISIBLE);
                    } else {
                        holder.description.setVisibility(View.GONE);
                    }
                    
                    // Removed apps get a gray icon, a muted label and an uninstalled marker in
                    // place of the progress bar.
                    if (info.uninstalled) {
                        if (icon != null) {
                            holder.icon.setImageDrawable(toGrayscale(icon));
                        }
                        holder.label.setText(info.label);
                        holder.label.setTextColor(appContext.getResources().getColor(R.color.battery_listview_item_summary));
                        holder.progressBar.setVisibility(View.GONE);
                        holder.uninstallStatus.setVisibility(View.VISIBLE);
                        if (info.warning) {
                            holder.warningSuggestion.setVisibility(View.GONE);
                        }
                    } else {
                        if (icon != null) {
                            holder.icon.setImageDrawable(icon);
                        }
                        holder.label.setText(info.label);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        // The bar shows the row's percent, computed for scored apps and assigned
                        // for warning apps in loadRankItems.
                        holder.progressBar.setProgress(info.percent);
                        holder.uninstallStatus.setVisibility(View.GONE);
                        
                        // Warning apps get a highlighted label and the suggestion text; ordinary
                        // rows reset both, since the views are reused.
                        if (info.warning) {
                            holder.label.setTextColor(appContext.getResources().getColor(R.color.battery_rank_uninstall_btn));
                            holder.warningSuggestion.setVisibility(View.VISIBLE);
                        } else {
                            holder.label.setTextColor(appContext.getResources().getColor(R.color.battery_rank_listitem_app_label));
                            holder.warningSuggestion.setVisibility(View.GONE);
                        }
                    }
                } catch (Throwable e) {
                    // we don't care, if occured a error, just simply ignore.
                }
            }
            return convertView;
        }
        
    }
    
    /**
     * Keeps one row's child views so a recycled row can be bound again without searching its
     * layout.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView label;
        ProgressBar progressBar;
        TextView uninstallStatus;
        TextView warningSuggestion;
        LinearLayout description;
    }
    
    /**
     * Change colorful icon to gray
     */
    private Drawable toGrayscale(Drawable icon) {
        // mutate gives this drawable its own state, so the gray filter does not spread to other
        // drawables sharing the same resource.
        icon.mutate();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all color and leaves only brightness, which turns the icon gray.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        icon.setColorFilter(filter);
        return icon;
    }
}
