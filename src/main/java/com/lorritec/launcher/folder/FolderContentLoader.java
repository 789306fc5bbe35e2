/*
 * Fills a folder's grid on a background AsyncTask in one of two modes. A plain pass shows the
 * folder's local items and records them. A load-more pass fetches cloud items once, drops those
 * without cloudInfo or equal to a recorded local item, and hands them to the grid in slices of
 * BATCH_SIZE. Only one task runs at a time: startLoad refuses while loadTask is set, and
 * applyResult clears it. allItems and loadedCount persist between tasks, so each load-more pass
 * resumes where the last one stopped.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.mode.AppCardItem;
import com.lorritec.launcher.mode.info.FolderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责文件夹页面内容加载：先加载文件夹本地条目，之后按批次加载云端条目，
 * 每批最多 BATCH_SIZE 个。
 */
public class FolderContentLoader {
    /**
     * Two rows of the folder layout; for example, 4 columns gives 8 cloud items per load-more
     * pass.
     */
    private static final int BATCH_SIZE = FolderCellLayout.columnCount * 2;
    private PageLoadTask loadTask = null;
    private Context context;
    private PromotionGridView gridView;
    /**
     * Null until the first load-more pass fetches the cloud list, which is then reused by later
     * passes.
     */
    private List<AppCardItem> allItems = null;
    /**
     * Holds every local item shown so far; it is only used to filter cloud items.
     */
    private List<AppCardItem> existingItems = null;
    /**
     * Index of the next cloud item in allItems to hand to the grid.
     */
    private int loadedCount = 0;

    public FolderContentLoader(final Context context, final PromotionGridView gridView) {
        this.context = context;
        this.gridView = gridView;
    }

    /**
     * 开启一次加载；上一次加载任务未结束或文件夹无内容时开启失败.
     *
     * @return 加载是否成功开始 true: 成功 false : 失败
     */
    public boolean startLoad(final FolderInfo folder, final boolean loadMore) {
        boolean retValue = false;
        do {
            // A task is still pending, so the call returns false and the task is not restarted.
            if (loadTask != null) {
                break;
            }

            // A null or empty folder starts nothing and returns false.
            if (folder != null && folder.size() > 0) {
                loadTask = new PageLoadTask();
                // Set before execute, because doInBackground reads it to choose the mode.
                loadTask.loadMore = loadMore;
                loadTask.execute(folder);
                retValue = true;
            }
        } while (false);
        return retValue;
    }

    private class PageLoadTask extends AsyncTask<FolderInfo, Void, Boolean> {

        boolean loadMore = false;

        @Override
        protected Boolean doInBackground(FolderInfo... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyResult(result);
        }

        /**
         * 加载数据
         */
        protected Boolean loadItems(FolderInfo... params) {
            try {
                FolderInfo folder = params[0];
                if (!loadMore) {
                    // 加载文件夹本地条目数据
                    List<AppCardItem> items = FolderDataManager.getInstance().getItems(folder);
                    // With no local items this falls through to return false, and applyResult
                    // skips the refresh.
                    if (items != null && items.size() > 0) {
                        if (existingItems == null) {
                            existingItems = new ArrayList<AppCardItem>(items.size());
                        }
                        existingItems.addAll(items);

                        gridView.setData(items);
                        return true;
                    }
                } else {
                    StatsReporter.reportEvent(context, 1046);

                    // The cloud fetch and filtering run only once; later passes only take the next
                    // slice.
                    if (allItems == null) {
                        // 加载该文件夹对应的云端条目
                        // 列出所有条目
                        allItems = new ArrayList<AppCardItem>(50);
                        loadedCount = 0;
                        List<AppCardItem> tempItems = FolderDataManager.getInstance().loadCloudItems(folder);
                        if (tempItems != null) {
                            for (AppCardItem item : tempItems) {
                                if (item == null || item.cloudInfo == null) {
                                    continue;
                                }
                                boolean exist = false;
                                if (existingItems != null) {
                                    for (AppCardItem existingItem : existingItems) {
                                        // Duplicates are found with AppCardItem.equals, and only
                                        // against items from earlier plain passes.
                                        if (item.equals(existingItem)) {
                                            exist = true;
                                            break;
                                        } else {
                                            exist = false;
                                        }
                                    }
                                }
                                // 该条数据不存在于当前文件夹
                                if (!exist) {
                                    allItems.add(item);
                                }
                            }
                        }
                    }
                    final int all = allItems.size();
                    final int arrayMax = BATCH_SIZE;
                    // When every item has been handed out, the pass returns false and the grid
                    // receives -1.
                    if (loadedCount <= all - 1) {
                        List<AppCardItem> nWekItems = new ArrayList<AppCardItem>(arrayMax);
                        List<String> nWekItemsIcons = new ArrayList<String>(arrayMax);

                        // With all = 20, loadedCount = 16 and a batch of 8, i runs 16 to 19, so 4
                        // items are added and loadedCount ends at 20. The break fires once length
                        // reaches arrayMax - 1, which caps a slice at arrayMax items.
                        for (int i = loadedCount, length = 0; i < all; i++, length++) {
                            AppCardItem item = allItems.get(i);
                            nWekItems.add(item);
                            nWekItemsIcons.add(item.cloudInfo.name);
                            loadedCount++;
                            if (length >= arrayMax - 1) {
                                break;
                            }
                        }

                        // The name list is index-aligned with nWekItems, one entry per item.
                        FolderDataManager.getInstance().resolveIcons(nWekItems, nWekItemsIcons);

                        // 增加数据
                        gridView.addPromotions(nWekItems);
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception makes the pass report false.
                Log.w("FolderContentLoader", "load folder items failed", e);
            }
            return false;
        }

        protected void applyResult(Boolean result) {
            if (!loadMore) {
                if (result != null && result) {
                    gridView.refreshPromotions();
                }
            } else {
                if (result != null && result) {
                    final int total = allItems == null ? 0 : allItems.size();
                    // Items not yet shown; for example, 20 total with 8 loaded gives 12.
                    final int surplus = total - loadedCount;
                    gridView.onDataChanged(surplus);
                } else {
                    gridView.onDataChanged(-1);
                }
            }
            // Cleared last, on the main thread, so the next startLoad can begin a new task.
            loadTask = null;
        }
    }
}
