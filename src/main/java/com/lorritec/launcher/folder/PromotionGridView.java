/*
 * Shows a grid of promoted app cards for a folder's app space, backed by one list of AppCardItem
 * that the adapter reads under a lock on that list. setAppSpace must run before loading, because
 * it creates the adapter and the FolderContentLoader and applies the padding, columns and spacing
 * computed in the constructor. Items enter the list through setData or addPromotions.
 * onDataChanged refreshes the grid and the footer. Icons arrive later through updatePromotionIcon,
 * and bindItem decodes them from a file path kept in each item's title field. Static default
 * bitmaps are shared by all instances as a loading placeholder.
 */
package com.lorritec.launcher.folder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.mode.AppCardItem;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.util.FolderStats;

import java.util.ArrayList;
import java.util.List;

public class PromotionGridView extends GridView implements Animation.AnimationListener, AdapterView.OnItemClickListener {
    /**
     * Placeholder shown while an item has no icon; decoded once, on first need, and shared by
     * every instance.
     */
    public static Bitmap defaultBitmap = null;
    public static BitmapDrawable defaultBitmapDrawable = null;
    private FolderAppSpace appSpace;

    /**
     * Backing list for the adapter and also the lock object that several methods synchronize on;
     * its initial capacity is the most items shown.
     */
    private ArrayList<AppCardItem> promotionItems = new ArrayList<AppCardItem>(FolderDataManager.maxShownItems);

    private FolderContentLoader promotionLoader;

    private PromotionAdapter promotionAdapter;
    /**
     * True from the start to the end of an icon animation; onItemClick ignores taps meanwhile.
     */
    private boolean animating = false;


    private PromotionLayout promotionLayout;

    private int cellWidth;
    private int cellHeight;

    private int verticalSpacing;
    private int sidePadding;
    private int longAxisPadding;
    private int horizontalSpacing;
    private int titleSize;

    private int iconSize;
    /**
     * Made on the constructing thread, so posted work runs on that thread's looper;
     * clearPromotions drops anything still pending.
     */
    private Handler handler = new Handler();
    public PromotionGridView(Context context) {
        this(context, null);
    }

    public PromotionGridView(Context context, AttributeSet attr) {
        super(context, attr);

        setClickable(false);
        setFocusable(false);

        this.setSelector(R.drawable.selector_recommend_line);


        LauncherConfig config = ModeManager.getInstance().getLauncherState().getConfig();
        Resources res = getResources();

        cellWidth = res.getDimensionPixelSize(R.dimen.cell_width);
        cellHeight = res.getDimensionPixelSize(R.dimen.cell_height);
        sidePadding = res.getDimensionPixelSize(R.dimen.short_axis_start_padding);
        longAxisPadding = res.getDimensionPixelSize(R.dimen.long_axis_start_padding);

        // The width left after the cells is split into columnCount + 3 gaps: one between each pair
        // of columns and two on each side. For example, width 1080 with 4 columns of 200 gives
        // (1080 - 800) / 7 = 40, so spacing is 40 and side padding 80.
        this.horizontalSpacing = (config.screenWidth - FolderCellLayout.columnCount * cellWidth) / (FolderCellLayout.columnCount + 3);
        // Replaces the side padding read from resources above.
        this.sidePadding = horizontalSpacing * 2;

        res.getDimensionPixelSize(R.dimen.promotion_grid_item_height);

        iconSize = config.iconSize;
        titleSize = config.iconTextSize;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        animating = true;
    }

    /**
     * Must be called before loadPromotions, onPromotionsLoaded, onDataChanged and the first
     * measure, which use the app space, the loader or the adapter created here.
     */
    public void setAppSpace(FolderAppSpace appSpace) {
        this.appSpace = appSpace;
        promotionAdapter = new PromotionAdapter();
        setAdapter(this.promotionAdapter);
        setOnItemClickListener(this);

        promotionLayout = appSpace.getPromotionLayout();
        promotionLoader = new FolderContentLoader(getContext(), this);
        setPadding(sidePadding, 0, sidePadding, 0);
        setNumColumns(FolderCellLayout.columnCount);
        setHorizontalSpacing(horizontalSpacing);
        setVerticalSpacing(verticalSpacing);
    }

    public void loadPromotions() {
        if (promotionLoader != null) {
            // Passes false where onPromotionsLoaded passes true for the same folder.
            promotionLoader.startLoad(appSpace.folderLayout.folderInfo, false);
        }
    }

    public int getPromotionCount() {
        // Returns the value FolderDataManager computes over the current items, not their size;
        // getPromoCount gives the size.
        return FolderDataManager.getInstance().computeHash(promotionItems);
    }


    public void onPromotionsLoaded(String message) {
        boolean loading = true;
        if (promotionLoader != null) {
            // When startLoad returns false, the footer's loading state is stopped.
            loading = promotionLoader.startLoad(appSpace.folderLayout.folderInfo, true);
            if (!loading) {
                promotionLayout.footer.stopLoading();
            }
        }
    }

    public void clearPromotions() {
        // Each icon is recycled before the list is cleared. Afterwards every pending callback and
        // message on the handler is removed, including runnables posted by onDataChanged.
        synchronized(promotionItems) {
            for (AppCardItem item : promotionItems) {
                if (item != null) {
                    item.recycleIcon();
                }
            }
            promotionItems.clear();
        }

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    public int getContainerHeight() {
        return this.getMeasuredHeight();
    }

    public int getEachLineItemHeight() {
        return (int) getResources().getDimension(R.dimen.promotion_grid_cell_each_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The adapter must already exist here. With items, the height becomes whole rows of the
        // fixed cell height; for example, 7 items in 4 columns give 2 rows. With no items, the
        // size from the spec is used.
        int count = promotionAdapter.getCount();
        if (count > 0) {
            int itemHeight = (int) getResources().getDimension(R.dimen.promotion_grid_cell_each_height);
            int columns = this.getNumColumns();
            int rows = columns == 0 ? 0 : (count % columns == 0 ? count / columns : count / columns + 1);
            setMeasuredDimension(width, itemHeight * rows);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    public void refreshPromotions() {
        if (this.promotionLayout != null) {

            promotionLayout.stopRefreshAnimation();
            // The promotion layout is added again, with false, only when items are held.
            if ( getPromoCount() > 0) {
                this.appSpace.addPromotionLayout(false);
            }
        }
    }

    public void onDataChanged(final int resultCode) {
        // Up to the post, this runs on the calling thread: the adapter is notified, the layout is
        // added with true, and the footer's background loading and the refresh animation end.
        promotionAdapter.notifyDataSetChanged();
        appSpace.addPromotionLayout(true);
        if (this.promotionLayout != null && this.promotionLayout.footer != null) {
            this.promotionLayout.footer.setBgLoading(false);

            if (this.promotionLayout != null) {
                this.promotionLayout.stopRefreshAnimation();
            }
        }

        // Posted so the footer handling runs after current work on the handler's thread;
        // clearPromotions can cancel it before it runs.
        this.handler.post(new Runnable() {
                public void run() {
                    // A negative result hides the footer and opens the app collections screen instead.
                    if (resultCode < 0) {
                        final FolderAppSpace fas = appSpace;
                        Log.v("really password?" ,"really password?");
                        if (fas != null && appSpace.promotionLayout != null && appSpace.promotionLayout.footer != null) {
                            // The footer is marked locked and hidden before the new screen starts.
                            appSpace.promotionLayout.footer.locked = true;
                            appSpace.promotionLayout.footer.setVisibility(View.GONE);

                            getContext();
                            getContext();

                            Intent sintent = new android.content.Intent();
                            ComponentName cn = new ComponentName("com.lorritec.launcher", "com.pridevan.plus.AppCollectionsActivity");
                            Context context = getContext();
                            sintent.setComponent(cn);
                            // NEW_TASK lets a non-activity context start the activity; CLEAR_TASK
                            // clears that task's existing activities first.
                            sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            sintent.putExtra("param_cid", "1");
                            // The host value from GlobalConfig is passed along with a fixed id.
                            sintent.putExtra("param_ser_hot", GlobalConfig.getInstance(context).getStoHost());
                            context.startActivity(sintent);

                            final FolderAppSpace fas1 = appSpace;
                            if (fas1 != null && fas1.promotionLayout != null && fas1.promotionLayout.footer != null) {
                                fas1.promotionLayout.footer.stopLoading();
                            }

                            return;
                        }
                    }

                    // Otherwise the footer stops loading, and the data manager's caches are
                    // cleared only when the folder layout has a workspace.
                    if (appSpace != null && appSpace.promotionLayout != null && appSpace.promotionLayout.footer != null) {
                        appSpace.promotionLayout.footer.stopLoading();
                        if (appSpace.folderLayout != null && appSpace.folderLayout.workspace != null && FolderDataManager.getInstance() != null) {
                            FolderDataManager.getInstance().clearCaches();
                        }
                    }

                }
            });
    }

    public void setData(List<AppCardItem> newData) {
        // Replaces the list with at most maxShownItems from the front of newData; for example,
        // with a limit of 8, a 12-item list keeps items 0 to 7. The adapter is not notified here,
        // and newData must not be null.
        promotionItems.clear();
        if (newData.size() > FolderDataManager.maxShownItems) {
            for (int i = 0; i < FolderDataManager.maxShownItems; i++) {
                promotionItems.add(newData.get(i));
            }
        } else {
            promotionItems.addAll(newData);
        }
    }

    public void addPromotions(List<AppCardItem> list) {
        if(list != null) {
            try {
                int size = list.size();
                for(int i=0; i<size; ++i) {
                    AppCardItem item = list.get(i);
                    // Only items with cloud info are kept. containsPackage also sees items added
                    // earlier in this loop, so a repeated non-empty package is added once. Any
                    // exception ends the loop and keeps what was added so far.
                    if(item != null && item.cloudInfo != null) {
                        if(!containsPackage(item.cloudInfo.packageName)) {
                            promotionItems.add(item);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public boolean containsPackage(String pkg) {
        boolean ret = false;

        // A null or empty name gives false; otherwise each item's package is compared with equals
        // under the list lock.
        if(!TextUtils.isEmpty(pkg)) {
            synchronized(promotionItems) {
                for(AppCardItem item : promotionItems) {
                    if(item != null && item.cloudInfo != null) {
                        if(pkg.equals(item.cloudInfo.packageName)) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
   }

    public void updatePromotionIcon(String packageName, String filePath) {
        synchronized (promotionItems) {
            // Scans from the end and updates only the first item that has no icon and whose icon
            // URL equals the first argument. The second argument is stored as its title, which
            // bindItem reads as a file path, and selected makes bindItem play the swap animation.
            for (int i = promotionItems.size() - 1; i >= 0; --i) {
                try {
                    final AppCardItem item = promotionItems.get(i);
                    if (item.icon == null) {
                        if (packageName.equals(item.cloudInfo.iconUrl)) {
                            item.title = filePath;
                            item.selected = true;
                            // The list index is used as the child index, and the child is rebound
                            // only if that many children exist.
                            if (this.getChildCount() > i) {
                                this.refreshTagView(this.getChildAt(i));
                            }
                            break;

                        }
                    }
                } catch (Exception e) {
                    // An item that throws, for example one without cloud info, is skipped.
                    continue;
                }
            }
        }
    }

    private void refreshTagView(View consumeView) {
        if (consumeView != null) {
            if (consumeView.getTag() != null) {
                ViewHolder vh = (ViewHolder) consumeView.getTag();
                // Only a cell still showing the placeholder is rebound, so a loaded icon is not
                // decoded again.
                if (vh != null && vh.loaded != true) {
                    promotionAdapter.bindItem((ViewHolder) consumeView.getTag());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Taps are ignored while an icon animation runs.
            if (animating) return;
            int fid = (int) this.appSpace.folderLayout.folderInfo.itemId;

            // The click is reported first. Then, for items with a package, a cache entry holding
            // the folder id, category and position is recorded. Any exception is swallowed.
            FolderStats.reportClick(getContext(), holder.item, fid, position);

            if (holder.item.cloudInfo != null) {
                if (holder.item.cloudInfo.packageName != null) {
                    FolderDataManager.FolderCacheEntry entry = new FolderDataManager.FolderCacheEntry(holder.item.cloudInfo.packageName, fid);

                    entry.setInfo("1", "" + this.appSpace.folderLayout.folderInfo.category, "1", position);

                    FolderDataManager.getInstance().addEntry(entry);
                }
            }
        } catch (Exception ex) {
        }

    }

    public String getLastPromotionPackageName() {
    	AppCardItem	item = promotionItems.get(promotionItems.size() - 1);
        // Returns an empty string when the last item or its cloud info is null.
        return (null!=item&&null!=item.cloudInfo)?item.cloudInfo.packageName:"";
    }

    public int getPromoCount() {
        return null == promotionItems ? 0 : promotionItems.size();
    }

    public void savePromotionPaths() {
        ArrayList<AppCardItem> itemList = new ArrayList<AppCardItem>(10);
        synchronized (promotionItems) {
            for (int i = promotionItems.size() - 1; i >= 0; --i) {
                try {
                    final AppCardItem c = promotionItems.get(i);
                    // An item needs loading when it has neither an icon nor a title path. It also
                    // needs loading when the grid child at the same index holds it but still shows
                    // the placeholder. An exception, such as a missing child, skips that item.
                    boolean needLoad = TextUtils.isEmpty(c.title) && c.icon == null;
                    if (!needLoad) {
                        ViewHolder vh = (ViewHolder) getChildAt(i).getTag();
                        if (vh.item == c) {
                            if (!vh.loaded) {
                                needLoad = true;
                            }
                        }
                    }

                    if (needLoad) {
                        itemList.add(c);
                    }
                } catch (Exception e) {
                }
            }
        }

        if (itemList.size() > 0) {
            // All items that need loading are queued with the data manager in one batch.
            FolderDataManager.getInstance().queueIconUpdate(itemList);
        }
    }

    public void cancelImageLoads() {
        if (promotionItems != null && promotionItems.size() > 0) {
            try {
                // Records each item's package as pending in PromoShownRecorder; an exception ends
                // the loop.
                for (AppCardItem model : promotionItems) {
                    if (model != null && model.cloudInfo != null) {
                        PromoShownRecorder.getInstance(LauncherApplication.appContext).addPending(model.cloudInfo.packageName);
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * One grid cell per item in promotionItems, read under the list's lock.
     */
    private class PromotionAdapter extends BaseAdapter  {

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            synchronized(promotionItems) {
                return (promotionItems == null) ? 0 : promotionItems.size();
            }
        }

        public AppCardItem getItemAt(int position) {
            synchronized(promotionItems) {
                return (promotionItems == null) ? null : promotionItems.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow positions, not items.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppCardItem item = getItemAt(position);
            if (item == null) {
                return null;
            }
            // New cells get a holder and a sized icon and title; recycled cells only get the new
            // item in their holder. Both paths end in bindItem, so a recycled cell never keeps its
            // previous item's icon.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.promotion_grid_item, null);
                ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.item = item;
            convertView.setTag(holder);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
            // The icon is drawn 6 px smaller than the configured icon size.
            lp.width = lp.height = iconSize-6;
            holder.icon.setLayoutParams(lp);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.item = item;
            convertView.setTag(vh);
        }
        bindItem((ViewHolder) convertView.getTag());
        return convertView;
    }

        void bindItem(ViewHolder holder) {
            AppCardItem item = holder.item;
            if (item == null) {
                return;
            }
            // A selected item plays the out animation now and the in animation after the image is
            // set; selected is then cleared so the swap plays once.
            if (item.selected) {
                Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.promotion_icon_out);
                out.setAnimationListener(PromotionGridView.this);
                holder.icon.startAnimation(out);
            }
            Bitmap bmp = null;
            // The order is the item's bitmap, then the data manager's cache by the title path,
            // then decoding that file. The decoded result is kept on the item for later binds.
            if (item.icon != null) {
                bmp = item.icon;
            } else {
                if (!TextUtils.isEmpty(item.title)) {
                    bmp = FolderDataManager.getInstance().getBitmap(item.title);
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeFile(item.title, AnimationConfig.thumbOptions);
                        item.icon = bmp;
                    }
                }
            }
            if (bmp != null) {
                holder.icon.setImageBitmap(bmp);
                holder.loaded = true;
            } else {
                if (defaultBitmap == null) {
                    defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.promotion_icon_loading, AnimationConfig.thumbOptions);
                    defaultBitmapDrawable = new BitmapDrawable(defaultBitmap);
                }
                holder.icon.setImageBitmap(defaultBitmap);
                // loaded stays false, so savePromotionPaths and refreshTagView try this cell
                // again.
                holder.loaded = false;
            }
            if (item != null) {
                if (item.selected) {
                    Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.promotion_icon_in);
                    in.setAnimationListener(PromotionGridView.this);
                    holder.icon.startAnimation(in);
                    item.selected = false;
                }
            }
            holder.title.setText(Html.fromHtml(item.cloudInfo.title));
        }
    }

    /**
     * Per-cell state stored in the view's tag; loaded tells whether a real icon, not the
     * placeholder, is shown.
     */
    private class ViewHolder {
        AppCardItem item;
        ImageView icon;
        TextView title;
        boolean loaded;
    }


}
