/*
 * Hosts one folder's contents: the constructor inflates the layout and finds the FolderAppSpace
 * grid, setFolderInfo binds the folder's items into it and subscribes to changes, and later
 * item-count changes rebind it. onFolderShow and onFolderHide hand drag scrolling and drop
 * handling to the grid and back to the launcher workspace, which needs setLauncher first.
 * registerReceivers and unregisterReceivers manage the grid's icon-download receiver and decide
 * whether its promotion layout is kept. destroy releases the grid.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.DragController;
import com.lorritec.launcher.launcher.DropTarget;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.launcher.LauncherScrollable;
import com.lorritec.launcher.mode.AppCardItem;
import com.lorritec.launcher.mode.LauncherOperator;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.FolderListener;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.stats.StatsReporter;
import com.pridevan.fw.util.UiUtils;
import com.lorritec.launcher.util.FolderStats;
import com.pridevan.fw.util.BitUtils;
import com.pridevan.fw.view.DebouncedClickListener;

import java.util.List;

public class FolderLayout extends FrameLayout implements FolderController.FolderCallback, TitleProvider {
	
    /**
     * Loaded from resources by the first instance and shared by all later ones.
     */
    private static String defaultFolderName;
    private static String folderHint;

	FolderInfo folderInfo;
	DragController dragController;

	private View haloView;
	JwanLauncherActivity launcher;
	FolderAppSpace workspace;
    private ViewStub promoGuideStub;
    private View topDivLine;
    private View fakePromoTitle;
	
	private PromotionLoadMoreGuide promoGuide;
	
	/**
	 * True between onFolderShow and onFolderHide; returned by isFolderShowing.
	 */
	boolean attached = false;
	boolean hasPromotion;
	boolean paused = true;
	/**
	 * While false, item-count changes from the folder are ignored.
	 */
	protected boolean dataSourceEnabled = true;

	private FolderController folderController;
	
	Resources resources;
	LauncherOperator operator;
	LauncherConfig launcherConfig;

	/**
	 * workspace is created in the constructor, so the controller can be passed to it at once.
	 */
	public void setFolderController(FolderController controller) {
		this.folderController = controller;
		workspace.setFolderController(controller);
	}

	public FolderLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resources = getResources();

        if(FolderLayout.defaultFolderName == null) FolderLayout.defaultFolderName = resources.getString(R.string.default_folder_name);
        if(FolderLayout.folderHint == null) FolderLayout.folderHint = resources.getString(R.string.folder_hint_text);

		hasPromotion = false;
		
        setFocusableInTouchMode(true);
        
        ModeManager profileManager = ModeManager.getInstance();
  		this.operator = profileManager.getLauncherOperator();
  		this.launcherConfig = profileManager.getConfigManager().getLauncherConfig();
        
        setupViews();
	}

	private FolderListener folderInfoListener = new FolderLayoutListener();
    /**
     * Tapping the placeholder title reports a stats event and refreshes the grid's promotion
     * layout, if one exists.
     */
    private OnClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (null != workspace && null != workspace.promotionLayout) {
            	StatsReporter.reportEvent(getContext(), 1064);
                workspace.promotionLayout.triggerRefresh();
            }
        }
    };
	public FolderLayout(Context context) {
		this(context, null);
	}

	public FolderLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	void setDataSourceEnabled(boolean b) {
		dataSourceEnabled = b;
	}

    /**
     * Any value other than 1 rebinds the items without recording stats. The listener below passes
     * the item count, so a folder left with one item is not rebound here. A full grid first sets
     * the controller's dialog flag.
     */
    public void onFolderVisibilityChanged(int visibility) {
    	if(1 != visibility) {
    		if(workspace != null && workspace.isCellLayoutFull() && folderController != null) {
    			folderController.setDialogFlag(true);
    		}
    		bindFolderItems(false);
    	}
    }
	
    public void setLauncher(JwanLauncherActivity launcher) {
		this.launcher = launcher;
		this.dragController = launcher.getDragController();
    }
	
	private void setupViews() {
		inflate(getContext(), R.layout.folder_layout, this);
		haloView = findViewById(R.id.folder_halo_view);
		workspace = (FolderAppSpace) findViewById(R.id.all_apps_view);
		workspace.folderLayout = this;

        fakePromoTitle = (View) findViewById(R.id.fake_promo_title);
        fakePromoTitle.setOnClickListener(clickListener);
        topDivLine = (View) findViewById(R.id.top_div_line);
        promoGuideStub = (ViewStub) findViewById(R.id.promo_guide);

		setClickable(true);
	}
	
    /**
     * Scrolling is locked before the shown-count check, so it stays locked even when the guide is
     * skipped for a negative count or one of 6 or more. The stub is inflated on first use and then
     * reused.
     */
    public void showPromoGuide() {
		if (FolderController.sEnabled) return;
		if(null == folderController || folderController.isScrollLocked()) return;
		folderController.setScrollLocked(true);
		int guideShownTimes = AnimationConfig.getGuideShownTimes(getContext());
		if (guideShownTimes < 0 || guideShownTimes >= 6) return;
		if(null == promoGuide) {
			promoGuide = (PromotionLoadMoreGuide) promoGuideStub.inflate();
		}
		if(null != promoGuide) promoGuide.show();
	}
	public void refresh() {
		if(null != promoGuide) promoGuide.hide();
		if(null != workspace) {
			workspace.cancelPendingRefresh();
		}
	}
	
	public void pauseIcons() {
		if(null != workspace) {
			workspace.removePromotionLayout();
		}
	}
	
	public FolderInfo getFolderInfo() {
		return folderInfo;
	}
	
	/**
	 * Unsubscribes from the previous folder, binds the new folder's items with stats recorded, and
	 * only then subscribes, so the initial bind does not arrive through the listener; hasPromotion
	 * follows the folder's placeholder state.
	 */
	void setFolderInfo(FolderInfo folderInfo) {
		if (this.folderInfo != null) {
			this.folderInfo.removeListener(folderInfoListener);
			this.folderInfo.removeListenersOfType(folderInfoListener.getClass());
		}
		this.folderInfo = folderInfo;
		this.hasPromotion = folderInfo != null ? folderInfo.isPlaceholder() : false;
		bindFolderItems(true);
		if (this.folderInfo != null) {
			this.folderInfo.removeListenersOfType(folderInfoListener.getClass());
			this.folderInfo.addListener(folderInfoListener);
		}
	}
	
    /**
     * With refreshHint true, the grid's apps are replaced. With false, they are updated, and only
     * once a controller is set. A folder for which isRootWithItems is false is removed through the
     * controller instead of being bound.
     */
    private void bindFolderItems(boolean refreshHint) {
        if(refreshHint) FolderStats.record(folderInfo);
        if(!refreshHint && null == folderController) return;

		if (!folderInfo.isRootWithItems() && null != folderController) {
			folderController.removeFolder(folderInfo);
		} else {
			List<ItemInfo> apps = folderInfo.getItems();
			if (refreshHint) {
				workspace.setApps(apps);
			} else {
				workspace.updateApps(apps);
			}
		}
	}
	
	public FolderAppSpace getFolderWorkSpace() {
		return workspace;
	}

	/**
	 * The grid becomes drag scroller, drag listener and drop target, so it must implement
	 * DragController.DragListener and DropTarget for these casts.
	 */
	@Override
	public void onFolderShow() {
		attached = true;
		if (dragController != null) {
			dragController.setDragScroller(workspace.getDragScroller());
			dragController.addDragListener((DragController.DragListener) workspace);
			dragController.addDropTarget((DropTarget) workspace);
		}
		
		workspace.onFolderShow();
	}
	/**
	 * Reverses onFolderShow, giving drag scrolling back to the launcher's workspace; launcher must
	 * have been set.
	 */
	@Override
	public void onFolderHide() {
		if (!FolderController.sEnabled) {
			refresh();
		}
		
		workspace.onFolderHide();
		attached = false;
		if (dragController != null) {
			dragController.setDragScroller((LauncherScrollable) launcher.getWorkspace());
			dragController.removeDragListener((DragController.DragListener) workspace);
			dragController.removeDropTarget((DropTarget) workspace);
		}
		paused = false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Falls back to the hash code when no folder is bound.
	 */
	private final String getDebugString() {
		return folderInfo != null ? folderInfo.resolveTitle(getContext()) : 
		"N/A@0x" + Integer.toHexString(hashCode());
	}

    @Override
    public String toString() {
        return super.toString() + ", this = " + getDebugString();
    };
	
    /**
     * Needs setLauncher first, since the broadcast manager is obtained from launcher; the grid is
     * also scrolled back to the top.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(launcher).registerReceiver(workspace.getIconDownloadReceiver(),
		        new IntentFilter("org.interlaken.action.FILE_DOWNLOAD_TASK"));
        if (null != workspace) workspace.scrollToTop();
    }
	
	/**
	 * workspace is released and set to null; methods that use it without a null check, such as
	 * resetWorkspace, must not be called afterwards.
	 */
	public void destroy() {
		if (null != folderInfo && null != folderInfoListener) {
			folderInfo.removeListener(folderInfoListener);
			folderInfo.removeListenersOfType(folderInfoListener.getClass());
		}
		if (null != workspace) {
			workspace.release();
			workspace = null;
		}
		haloView = null;
		dragController = null;
	}
	
	public void onPrepare() {
	}

	/**
	 * Unregister failures are swallowed. If the grid shows promotions, the promotion layout is
	 * dropped when the hash of the folder's current source items is -1 or differs from
	 * workspace.promoIndex.
	 */
	public void unregisterReceivers() {
		FolderAppSpace.FileDownloadReceiver iconDownloadReceiver = workspace.getIconDownloadReceiver();
		if (launcher != null && iconDownloadReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(launcher).unregisterReceiver(iconDownloadReceiver);
			} catch (Exception ignored) {
			}
		}
		if (folderInfo != null && workspace != null) {
			if(workspace.promotionLayout != null && workspace.promotionLayout.gridView != null && workspace.promotionLayout.gridView.getPromoCount() > 0) {
				List<AppCardItem> pendingFolderSource = FolderDataManager.getInstance().getItemsById(folderInfo.itemId);
	            int hash = FolderDataManager.getInstance().computeHash(pendingFolderSource);
	            if(-1 == hash || hash != workspace.promoIndex) {
	            	workspace.removePromotionLayout();
	            }
			}
		}
		paused = true;
		if (null != workspace) {
			workspace.refreshPromotion();
		}
	}
	
	/**
	 * Each step is wrapped separately, so an exception in hiding or unregistering does not stop
	 * the other step or the superclass call.
	 */
	@Override
	protected void onDetachedFromWindow() {
		try {
			onFolderHide();
		} catch (Exception ignored) {
		}
		try {
			unregisterReceivers();
		} catch (Exception ignored) {
		}
		super.onDetachedFromWindow();
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas) {
	    super.dispatchDraw(canvas);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	public boolean isFolderShowing() {
		return attached;
	}
	@Override
	public String getTitle() {
		return folderInfo.resolveTitle(getContext());
	}

	
    /**
     * Reacts to changes in the bound FolderInfo by notifying the controller or rebinding the grid.
     */
    private class FolderLayoutListener implements FolderListener {

        @Override
        public void onItemRemoved(AppInfo info, int itemRemoveFlag) {
            // Only removals whose flags contain 2 are recorded as recent apps.
            if (BitUtils.containsFlags(itemRemoveFlag, 2)) {
                if (null != folderController) {
                    folderController.recordRecentApp(info);
                }
            }
        }

        @Override
        public void onItemsChanged(int currentItemCount) {
            if (dataSourceEnabled) onFolderVisibilityChanged(currentItemCount);
        }

        @Override
        public void onTitleChanged(CharSequence title) {
            if (null != folderController) {
                folderController.onFolderChanged(folderInfo);
            }
        }

        /**
         * dummy
         */
        @Override
        public void onItemAdded(AppInfo appAdded, int index) {
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void resetWorkspace() {
        workspace.reloadApps();
    }
    
    /**
     * INVISIBLE keeps the view's space in the layout, unlike GONE.
     */
    public void setFakePromoTitleVisibleState(boolean visible) {
    	if(null == fakePromoTitle) return;
        fakePromoTitle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTopDivLineVisibleState(boolean visible) {
      if(null == topDivLine) return;
      topDivLine.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateIcons() {
      // Icons are refreshed only while the hosting activity is alive.
      if (UiUtils.isActivityAlive(this.getContext())) if(null != workspace) workspace.refreshBonusIcon();
    }

    public void setAppSpaceEnabled(boolean enabled) {
        workspace.setAnimateIcons(enabled);
    }
    public View getHaloView() {
		return haloView;
	}
}
