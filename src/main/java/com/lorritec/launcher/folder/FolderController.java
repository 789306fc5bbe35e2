/*
 * Runs the launcher's folder overlay: one FolderLayout per folder is kept both in a list and in a
 * hash-keyed map, and each layout is shown as a page of the pager with a matching tab strip.
 * attachPager must run once before any folder can open. It builds layouts from the operator's
 * folder items, subscribes to folder add and remove events, and builds the open and close animator
 * sets. Opening makes the container visible, pivots it on the tapped icon and starts the open set
 * through a delayed handler message. Closing either runs the close set or applies its end state at
 * once. The flags isOpen, animating, initialized and touchEnabled gate most of the public calls.
 */
package com.lorritec.launcher.folder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorritec.launcher.R;
import com.lorritec.launcher.graphics.HardwareLayer;
import com.lorritec.launcher.collection.CollectionLauncher;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.launcher.AnimatorHelper;
import com.lorritec.launcher.launcher.FolderCallbackBase;
import com.lorritec.launcher.launcher.FolderIcon;
import com.lorritec.launcher.launcher.JwanLauncherActivity;
import com.lorritec.launcher.mode.LauncherOperator;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.list.FolderInfoListener;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.pridevan.fw.util.UiUtils;
import com.lorritec.launcher.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Folder controller.
 *
 * <p>Keeps one layout per folder in the {@link #pager} and animates opening and closing the
 * folder container.
 */
public final class FolderController {
  /**
   * Shared by all instances. applyTabState sets it to 0.55 or 0, and the background fades run
   * between 0 and this value.
   */
  private static float maxAlpha = 1.0f;
  /**
   * animateClose and release remove this message, so a close that comes before it fires stops the
   * open set from starting.
   */
  private static final int MSG_INIT = 0;
  public static boolean sEnabled = false;
  /**
   * Set by handleDrop after a collection launches. While it is true, recordRecentApp queues apps
   * for the resume task.
   */
  private boolean hasPendingReorder;
  private boolean isOpen;
  private View backgroundView;
  private boolean hasExpanded;
  private AnimatorSet openAnimator;
  private AnimatorSet closeAnimator;
  /**
   * True from showWithFade or an animated close until the listener's onAnimationEnd runs.
   */
  private boolean animating;
  private boolean openAnimating;
  private boolean initialized;
  private JwanLauncherActivity launcher;
  private FolderFrameLayout container;
  private FolderView pager;
  private FolderPagerSlidingTabStrip tabStrip;
  private Animation titleInAnimation;
  private ObjectAnimator iconFadeIn;
  private ObjectAnimator iconFadeOut;
  private List<FolderLayout> layouts = new ArrayList<>();
  /**
   * Keyed by keyOf. addLayout and removeLayout update this map together with layouts, so both hold
   * the same layouts.
   */
  private final SparseArray<FolderLayout> layoutByKey = new SparseArray<>();
  /**
   * Last level handled by applyTabState. Starting at -1 lets the first call with any other level
   * take effect.
   */
  private int currentTab = -1;
  /**
   * Subscribed to the operator's screens in attachPager and removed in release. It forwards
   * additions and removals to this controller.
   */
  private FolderInfoListener<FolderInfo> folderInfoListener = new FolderInfoListener<FolderInfo>() {
    @Override
    public void onItemRemoved(FolderInfo item, int change) {
      FolderController.this.onItemRemoved(item, change);
    }

    @Override
    public void onItemAdded(FolderInfo item, int change) {
      FolderController.this.onItemAdded(item, change);
    }

    @Override
    public void onItemsChanged(int change) {
    }
  };
  private final FolderPagerSlidingTabStrip.FolderNameListener tabNameListener = new FolderPagerSlidingTabStrip.FolderNameListener() {
    // Dims the pager while a tab name is edited. onEditFinished restores full opacity whether or
    // not the name changed.
    @Override
    public void onEditStarted(FolderInfo folderInfo) {
      pager.getSelf().setAlpha(0.2f);
    }

    @Override
    public void onEditFinished(FolderInfo folderInfo, final String customName, boolean changed) {
      pager.getSelf().setAlpha(1f);
    }
  };



  /**
   * Shared by both sets. animateOpenState also calls it directly to apply the close end state
   * without animating.
   */
  private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animation) {
      if(openAnimator == animation)
        openAnimating = true;

      // Hardware layers on the container and background are held only while an animation runs, and
      // onAnimationEnd releases them.
      HardwareLayer.setHardwareLayer(container, true);
      if (backgroundView != null) {
        HardwareLayer.setHardwareLayer(backgroundView, true);
      }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      HardwareLayer.setHardwareLayer(container, false);
      if (backgroundView != null) {
        HardwareLayer.setHardwareLayer(backgroundView, false);
      }

      // Only the close set hides the views at its end. The open set just clears openAnimating.
      if(closeAnimator == animation) {
        if (container != null) {
            container.setVisibility(View.INVISIBLE);
        }
        if (backgroundView != null) {
          backgroundView.setVisibility(View.INVISIBLE);

        }
      }else if(openAnimator == animation) {
        openAnimating = false;
      }
      // Reset for both sets on end. onAnimationCancel leaves it unchanged.
      animating = false;

    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
  };
  public boolean smoothScroll = true;



  /**
   * Expects the activity's layout to contain the pager, tab strip, container and background views.
   * wasTabSwitched starts with the current promo flag, so the visibility listener reacts only to
   * later changes.
   */
  public FolderController(JwanLauncherActivity launcher) {
    this.launcher = launcher;
    wasTabSwitched = AnimationConfig.isPromoEnabled(launcher);

      pager = (FolderView) launcher.findViewById(R.id.folder_view_pager);
      pager.setFolderController(this);

      tabStrip = (FolderPagerSlidingTabStrip) launcher.findViewById(R.id.folder_view_tab_strip);
      tabStrip.setFolderController(this);
      tabStrip.setFolderNameEditingListener(tabNameListener);

      container = (FolderFrameLayout) launcher.findViewById(R.id.folder_layout_container);
      backgroundView = launcher.findViewById(R.id.folder_view_background);
      container.setOnWindowVisibilityChangedListener(windowVisibilityListener);
    }




  /**
   * Picks a level only when none is stored yet (a stored value below 0 counts as none). The old
   * boolean maps to 10 when on and 1 when off.
   */
  public static void initPreferences(Activity activity) {
    if (DefaultPrefs.getInt(activity, "sp_key_sw_global_animation_level", -1) < 0) {
      final boolean oldEnabled = DefaultPrefs.getBoolean(activity, "sp_key_sw_fol_ani", true);

      int level = oldEnabled ? 10 : 1;

      if (oldEnabled) {
        // Lower the default animation level on weaker devices.
        final long stats[] = DeviceUtils.collectDeviceStats();
        final long totalMemory = stats[0];
        int cpuCount = (int) stats[2];
        int cpuSpeed = (int) stats[3];
        // With the old flag on: stats 700000, 4, 20 pass the first test, but 700000 <= 819200
        // gives level 5. Stats 1000000, 4, 20 keep level 10. A cpuCount of 1 gives level 1.
        if (totalMemory >= 524288L && cpuCount >= 2) {
          if (totalMemory <= 819200L || cpuCount <= 2 || cpuSpeed <= 15) {
            level = 5;
          }
        } else {
          level = 1;
        }
      }

      AnimationConfig.setAnimationLevel(activity, level, false);
    }
    // Runs on every call, whether or not a level was just stored.
    AnimationConfig.loadSettings(activity.getApplicationContext());
  }




  /**
   * Registers the layout in the list and map before wiring it in. The pager and tabs are updated
   * only when both exist, and rebuildTabs runs after onPrepare.
   */
  @SuppressLint("InflateParams") protected FolderLayout addLayout(FolderInfo folder) {
    FolderLayout layout = new FolderLayout(launcher);
    layout.setFolderController(this);
    layout.setLauncher(launcher);
    layouts.add(layout);
    layout.setFolderInfo(folder);
    layoutByKey.put(keyOf(folder), layout);

    if (pager != null && tabStrip != null) {
      pager.setLayout(layout);
      refreshLayout(layout);
      tabStrip.rebuildTabs();
    }


    return layout;
  }

  /**
   * Lookups in layoutByKey find a layout only while the folder's hashCode keeps the value it had
   * in addLayout.
   */
  private static final int keyOf(FolderInfo fi) {
    return fi.hashCode();
  }

  /**
   * Open set: container alpha 0.75→1 and scale 0→1 over 150 ms with overshoot, plus a background
   * fade starting after 45 ms. Close set: container alpha 1→0 over 105 ms, plus a background fade
   * starting after 31 ms.
   */
  private void setupAnimators() {

    openAnimator = new AnimatorSet();
    Animator a1 = AnimatorHelper.ofFloat(container, "alpha", new float[]{0.75F, 1.0F});
    Animator x = AnimatorHelper.ofFloat(container, "scaleX", new float[]{0.0F, 1.0F});
    Animator y = AnimatorHelper.ofFloat(container, "scaleY", new float[]{0.0F, 1.0F});
    a1.setDuration(150L);
    x.setDuration(150L);
    y.setDuration(150L);
    x.setInterpolator(AnimatorHelper.OVERSHOOT_INTERPOLATOR);
    y.setInterpolator(AnimatorHelper.OVERSHOOT_INTERPOLATOR);


   // With no background view, iconFadeIn and iconFadeOut stay null and applyTabState skips them.
   if (backgroundView != null) {
      iconFadeIn = AnimatorHelper.ofFloat(backgroundView, "alpha", new float[] { 0f, maxAlpha }).setDuration(150);
      iconFadeIn.setStartDelay(45);
      iconFadeIn.setInterpolator(AnimatorHelper.DECELERATE_INTERPOLATOR);


      openAnimator.play(a1).with(x).with(y).with(iconFadeIn);
    } else {
      openAnimator.play(a1).with(x).with(y);
    }
    openAnimator.addListener(animatorListener);

    // Closing.
    closeAnimator = new AnimatorSet();
    Animator a2 = AnimatorHelper.ofFloat(container, "alpha", new float[]{1F, 0.0F});
    a2.setDuration(105L);

    if (backgroundView != null) {

      iconFadeOut = AnimatorHelper.ofFloat(backgroundView, "alpha", new float[] { maxAlpha, 0f }).setDuration(105);
      iconFadeOut.setStartDelay(31);
      iconFadeOut.setInterpolator(AnimatorHelper.ACCELERATE_INTERPOLATOR);


      closeAnimator.play(a2).with(iconFadeOut);
    } else {
      closeAnimator.play(a2);
    }
    closeAnimator.addListener(animatorListener);




    // Runs after the fades exist, so a first change of level retargets them to the new maxAlpha.
    applyTabState(AnimationConfig.getAnimationLevel(launcher));
  }


  public View getContainer() {
    return container;
  }

  /**
   * Only dismisses the launcher's options menu when it is showing. The folder state is left
   * unchanged.
   */
  public void closeFolderIfOpen() {
      if (launcher != null && launcher.optionsMenu != null && launcher.optionsMenu.isShowing()) {

        launcher.optionsMenu.dismiss();
    }
  }

  private void clearContainerAnimation() {
    container.clearAnimation();
  }

  /**
   * Does nothing unless the folder is open, initialized and touch is enabled. Removing MSG_INIT
   * first means that a close within 24 ms of showWithFade keeps the open set from starting.
   */
  public void animateClose(boolean animated) {
    if (isOpen && initialized && touchEnabled) {

      isOpen = false;
      handler.removeMessages(MSG_INIT);
      if (pager != null) {
          pager.setDragEnabled(false);
      }
      if (tabStrip != null) {

          tabStrip.onFolderHide();
      }

      // Each layout registered its receivers in openFolder, so each one is released here.
      for (FolderLayout layout : layouts) {

        layout.unregisterReceivers();
      }



      animateOpenState(animated);
      // The cloud refresh runs only when ModeManager and its operator exist.
      if (ModeManager.getInstance() != null && ModeManager.getInstance().getOperator() != null) {

          ModeManager.getInstance().getOperator().refreshCloud();
      }

    }
  }



  public void notifyLayoutsPrepare() {
    for (FolderLayout layout : layouts) {

      layout.refresh();
    }
  }

  /**
   * Pauses icons without destroying the layouts. The visibility listener calls it when the promo
   * flag turns off.
   */
  public void notifyLayoutsClear() {
    for (FolderLayout layout : layouts) {
      if (layout != null) {
          layout.pauseIcons();
      }
    }
  }

  /**
   * Destroys every layout but leaves them in layouts. release clears the list after calling this.
   */
  public void notifyLayoutsRefresh() {
    for (FolderLayout layout : layouts) {
      if (layout != null) {
          layout.destroy();
      }
    }
  }

  public void refreshLayout(FolderLayout layout) {
    if (layout != null) layout.onPrepare();
  }


  /**
   * openFolder resets this to false on each open.
   */
  private boolean scrollLocked = false;

  public boolean isScrollLocked() {
    return scrollLocked;
  }

  public void setScrollLocked(boolean locked) {
    scrollLocked = locked;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }


  /**
   * attachPager replaces this with the operator's item list. Membership here decides whether add
   * and remove events create or drop layouts.
   */
  private List<FolderInfo> folderItems = new ArrayList<>();
  /**
   * Ordered most recent first. It is filled only while hasPendingReorder is set, and the resume
   * task in handleDrop drains it.
   */
  private final List<AppInfo> recentApps = new ArrayList<>();


  /**
   * Removal of a folder that is not tracked is ignored.
   */
  public void onItemRemoved(FolderInfo item, int change) {
    if (folderItems.contains(item)) {
      removeLayout(item);
        folderItems.remove(item);
    }
  }

  /**
   * A folder already tracked is ignored. When a new folder has exactly one item and that item is
   * an AppInfo, the app is recorded as recent.
   */
  public void onItemAdded(FolderInfo folder, int change) {
    if (!folderItems.contains(folder)) {
      addLayout(folder);
      folderItems.add(folder);

      List<ItemInfo> appInfoList =  folder.getItems();
      if(appInfoList.size() == 1 ){
        ItemInfo itemInfo = appInfoList.get(0);
        if(itemInfo instanceof AppInfo){
          recordRecentApp((AppInfo) itemInfo);
        }
      }
    }
  }


  /**
   * Needs pager, which is null after release.
   */
  public void setDraggingState(boolean dragging) {
    pager.setAnimating(dragging);
  }

  public boolean isLauncherInFront() {
    return launcher.isStarted();
  }

  /**
   * MSG_INIT hides the workspace and starts the open set. openAnimator exists because openFolder
   * returns before showWithFade until attachPager has run.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_INIT: {
          launcher.hideWorkspaceWithPage(false, 1);
          openAnimator.start();
          break;
        }
      }
    }
  };
  /**
   * Reacts only to VISIBLE. If the promo flag went from true to false since the last check, icons
   * are paused and caches cleared. True to true, or false to false, does nothing.
   */
  private final FolderFrameLayout.WindowVisibilityListener windowVisibilityListener = new FolderFrameLayout.WindowVisibilityListener() {

    @Override
    public void onVisibilityChanged(int visibility) {
      if (View.VISIBLE == visibility && launcher != null) {
        int level = AnimationConfig.getAnimationLevel(launcher);

        if (tabStrip != null) {
          tabStrip.setTabAnimationStyle(level, smoothScroll);
          applyTabState(level);
        }


        boolean promoEnabled = AnimationConfig.isPromoEnabled(launcher);
        if (!promoEnabled && wasTabSwitched != promoEnabled) {
          notifyLayoutsClear();
          FolderDataManager.getInstance().clearCaches();
        }
          wasTabSwitched = promoEnabled;
        }
      }
    };

    private Set<FolderIcon> folderIcons = new HashSet<>();
    /**
     * Last promo flag seen. It is set in the constructor and on each VISIBLE callback.
     */
    boolean wasTabSwitched;

    /**
     * Removes handler messages first, so no open set starts on views about to be nulled. Layouts
     * are destroyed before the list and map are cleared, and initialized is reset so the guarded
     * methods return early.
     */
    public void release() {
    handler.removeMessages(MSG_INIT);
    handler.removeCallbacksAndMessages(null);

      if (ModeManager.getInstance() != null) {
        ModeManager.getInstance().getOperator().getScreens().removeListener(folderInfoListener);
      }

      if (tabStrip != null) tabStrip.setViewPager(null);
      if (pager != null) pager.refreshContent();
      if (container != null) container.clearAnimation();
      if (backgroundView != null) backgroundView.clearAnimation();

      container = null;
      pager = null;
      if(layouts != null && layouts.size() > 0) notifyLayoutsRefresh();
      layouts.clear();
      layoutByKey.clear();
      isOpen = false;
      launcher = null;
      backgroundView = null;
      hasExpanded = false;

      initialized = false;

      // Iterates over a copy, then clears the set.
      Set<FolderIcon> icons = new HashSet<>(folderIcons);
      Iterator<FolderIcon> i = icons.iterator();
      while (i.hasNext()) {
        FolderIcon fi = i.next();
        fi.deferRelease();
      }
      folderIcons.clear();
  }






  public void refreshTabStrip() {
    if (tabStrip != null) {
      tabStrip.commitFolderRename();
    }
  }

  /**
   * Returns early for null or already removed folders, and for folders whose icon is not on the
   * workspace.
   */
  public void removeFolder(final FolderInfo folder) {
    if (folder == null || folder.removed) return;
    if (launcher == null || launcher.getWorkspace() == null || launcher.getWorkspace().getFolderIcon(folder) == null) return;

    closeFolderIfOpen();

    boolean isFolderOpen = isOpenState();
    // If the folder is open and fewer than 2 layouts exist, it closes at once without animating.
    if (isFolderOpen) {
      if (layouts.size() < 2) animateClose(false);
    }

    final List<AppInfo> appInfos = folder.getAppInfos();
    appInfos.size();

    // The icon is released and detached from its cell layout before the model is changed.
    FolderIcon toRemove = launcher.getWorkspace().getFolderIcon(folder);
    if (toRemove != null) {
      toRemove.deferRelease();
      launcher.getWorkspace().getParentCellLayout(toRemove).getShortcutsAndWidgets().removeView(toRemove);
    }


    AppInfo last = null;
    // For a one-app folder, the app is moved to the folder's container, screen and cell, and then
    // added as a view there after the folder is deleted.
    if (appInfos.size() == 1) {
      if ((last = appInfos.get(0)) != null) {

          if(launcher.getLauncherOperator() != null)
            launcher.getLauncherOperator().updateMoveItem(last, folder.container, folder.screen, folder.cellX, folder.cellY, false);
      }
    }

    if(launcher.getLauncherOperator() != null)
      launcher.getLauncherOperator().deleteItem(folder);

    // Through the listener, onItemRemoved drops the layout and the folderItems entry when tracked,
    // so the removeLayout call below then finds no layout.
    folderInfoListener.onItemRemoved(folder, 0);
    if (FolderDataManager.getInstance() != null) {
        FolderDataManager.getInstance().removeFolder(folder);
    }


    if (last != null && launcher != null) {
      // Passes whether the folder was closed when removal began.
      launcher.addItemView(last, folder.container, folder.screen, folder.cellX, folder.cellY, !isFolderOpen);

    }

    removeLayout(folder);
    // Marks the folder so that repeat calls, and the trash path of onAppDropped, skip it.
    folder.removed = true;
  }

  /**
   * One-time setup. Later calls do nothing until release resets initialized. The listener is added
   * only after the initial layouts exist, and setupAnimators runs last.
   */
  public void attachPager() {
    if (!initialized) {
      initialized = true;
      if (tabStrip != null) tabStrip.setViewPager((FolderViewPager) pager);
      LauncherOperator lo = ModeManager.getInstance().getOperator();

      folderItems = lo.getItems();
      // Loops over a copy, so changes to folderItems during addLayout do not affect the loop.
      List<FolderInfo> folderList =  new ArrayList<>(folderItems);
      for(int i = 0,l = folderList.size() ; i < l ;i ++) {
          FolderInfo folder = folderList.get(i);
          addLayout(folder);
      }

      lo.getScreens().addListener(folderInfoListener);

      setupAnimators();


    }
  }


  public boolean isAnimatingState() {
    return animating;
  }

  /**
   * Returns the tab strip's editing state, or false when there is no tab strip.
   */
  public boolean isTabStripVisible() {
    return tabStrip != null ? tabStrip.isEditing() : false;
  }

  public boolean isOpenState() {
    return isOpen;
  }

  public boolean isOpenAnimating() {
    return this.openAnimating;
  }


  /**
   * Set only through setDialogFlag, and reset to false by release.
   */
  public boolean hasExpandedState() {
    return hasExpanded;
  }




  /**
   * Ignores targets that are not apps and null folders. Over trash, a 2-item folder drops to one
   * item and goes through removeFolder unless isRootWithItems. Larger folders just lose the app.
   * Not over trash, the dragged view is restored in the folder's layout, found by keyOf.
   */
  public void onAppDropped(final boolean overTrash, final ItemInfo target, FolderInfo folder) {
    if(!(target instanceof AppInfo) || target == null || folder == null) return;
    if(overTrash){
      if(!folder.removed) {

          if(folder.size() == 2){
            folder.remove((AppInfo) target, 0);
              // The folder would consist of a single item; get rid of it.
            if (!folder.isRootWithItems()) {
                removeFolder(folder);
            }

          }else{
            folder.remove((AppInfo) target, 0);
          }

      }
    }else{

      int key = keyOf(folder);
      final FolderLayout toLayout = layoutByKey.get(key);




      if(toLayout != null && toLayout.getFolderWorkSpace() != null){

        toLayout.getFolderWorkSpace().restoreDraggedView(target);

      }
    }

  }


  /**
   * Non-folder items are skipped.
   */
  public void onFoldersChanged(List<ItemInfo> items) {
    for (int i = 0, l = items.size(); i < l; i++) {
      ItemInfo item = items.get(i);
      if (item instanceof FolderInfo) {
        ((FolderInfo) item).notifyCountChanged(0);
      }
    }
  }


  void onFolderChanged(FolderInfo folder) {
      if (tabStrip != null) {
          tabStrip.rebuildTabs();
      }
  }

  /**
   * Handles only apps for which isInContainer is true, and finds the folder by the app's container
   * id. The count is always notified, but the app is recorded only once its folder no longer
   * contains it.
   */
  public void onAppsRemoved(List<ItemInfo> items) {
    for (int i = 0, l = items.size(); i < l; i++) {
      ItemInfo item = items.get(i);
      if (item.isInContainer() && item instanceof AppInfo) {
        AppInfo rai = (AppInfo) item;
        FolderInfo folder = findFolderForApp(rai);
        if (folder != null) {
            folder.notifyCountChanged(0);
            if (!folder.contains(rai)) {
                continue;
            }
            recordRecentApp(rai);
        }
      }
    }
  }

  /**
   * Moves the app to the front, dropping any earlier entry so it appears once. Does nothing when
   * no reorder is pending.
   */
  void recordRecentApp(AppInfo app) {
      if (hasPendingReorder) {
          recentApps.remove(app);
          recentApps.add(0, app);
      }
  }

  /**
   * Linear search over a copy of folderItems for a folder whose itemId equals app.container.
   * Returns null when none matches.
   */
  private FolderInfo findFolderForApp(AppInfo app) {
    List<FolderInfo> items = new ArrayList<>(folderItems);
    for (FolderInfo folder : items) {
      if (folder.itemId == app.container) {
        return folder;
      }
    }
    return null;
  }


    /**
     * Each failed guard returns without opening. Before attachPager, or for a folder with no pager
     * position, an event is reported instead.
     */
    public void openFolder(FolderIcon icon) {
      if (isOpen) return;
      if(!UiUtils.isActivityAlive(launcher)){
          return;
      }
      if (icon == null || icon.getTag() == null) return;

        boolean wasNotInitialized = !initialized;
        if (wasNotInitialized) {
            StatsReporter.reportEvent(launcher, 0x322);
            return;
        }

        FolderInfo fi = icon.getFolderInfo();
        int position = pager.getItemPosition(fi);

        if (position < 0) {
          StatsReporter.reportEvent(launcher, 0x321);
          return;
        }

      // State is set before the views are shown. pendingClose is cleared so an earlier request
      // cannot close this open.
      isOpen = true;
      scrollLocked = false;
      pendingClose = false;
        container.setVisibility(View.VISIBLE);

        if (backgroundView != null) {
          backgroundView.setAlpha(0f);
          backgroundView.setVisibility(View.VISIBLE);
        }
        pager.setRowVisible(position, false);

        pager.setDragEnabled(true);
        tabStrip.onFolderShow();
        tabStrip.setTabAnimationStyle(AnimationConfig.getAnimationLevel(launcher), smoothScroll);

        // Every layout registers its receivers while the folder is open. animateClose unregisters
        // them.
        for (FolderLayout layout : layouts) {

          layout.registerReceivers();
        }
        // For a container of -101, the hit rect keeps its height but starts at the hotseat top.
        // Example: rect 40–140 with hotseat top 1700 becomes 1700–1800, so pivotY is 1750 and the
        // container scales out from there.
        Rect hitRect = new Rect();
        if (((FolderInfo) icon.getTag()).container == -101L) {
            icon.getHitRect(hitRect);
            int height = hitRect.height();
            hitRect.top = launcher.getHotseat().getTop();
            hitRect.bottom = (hitRect.top + height);
        } else {
            icon.getHitRect(hitRect);
        }
        container.setPivotX(hitRect.centerX());
        container.setPivotY(hitRect.centerY());
      clearContainerAnimation();
      showWithFade();


  }

  /**
   * Does nothing before attachPager. The animated path resets scale to 1 and the pivot to the
   * centre, so the fade is not offset by the icon pivot. The immediate path calls the listener
   * directly, so the views become invisible and animating is false before this returns.
   */
  private void animateOpenState(boolean anim) {
    if (!initialized) return;
    if (anim) {
      container.setScaleX(1f);
      container.setScaleY(1f);
      if (backgroundView != null) {
          backgroundView.setAlpha(maxAlpha);
      }

      container.setPivotX(container.getMeasuredWidth() / 2f);
      container.setPivotY(container.getMeasuredHeight() / 2f);
      this.animating = true;

      closeAnimator.start();
        launcher.animateWorkspaceIn(true);
    } else {
      if (backgroundView != null) {
       backgroundView.setAlpha(0f);
      }
      animatorListener.onAnimationStart(closeAnimator);
      animatorListener.onAnimationEnd(closeAnimator);
      launcher.animateWorkspaceIn(false);
    }
  }

  /**
   * Starts from scale 0 and alpha 0 so the first frame matches the open set. MSG_INIT follows 24
   * ms later.
   */
  private void showWithFade() {
    if (!initialized) return;

      if (backgroundView != null) {
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setAlpha(0);
      }

    container.setScaleX(0f);
    container.setScaleY(0f);
    container.setAlpha(0f);

    this.animating = true;

    handler.sendEmptyMessageDelayed(MSG_INIT, 24);
  }

  /**
   * Acts only when the level changed and a tab strip exists. Example: level 10 sets maxAlpha to
   * 0.55, and level 1 sets it to 0, so the background never shows. Either way the tab strip
   * background is set to 0.
   */
  private void applyTabState(int level) {
      if (level != currentTab && tabStrip != null) {
          currentTab = level;
          if (level != 1) {
              maxAlpha = 0.550F;
              if (tabStrip != null) {
                  tabStrip.setBackgroundColor(0);
              }
          } else {
              maxAlpha = 0f;
              if (tabStrip != null) {
                  tabStrip.setBackgroundColor(0);
              }
          }

          if (iconFadeIn != null) {
            iconFadeIn.setFloatValues(new float[] {0f, maxAlpha});
            iconFadeOut.setFloatValues(new float[] {maxAlpha, 0f});
          }
      }
  }



  /**
   * Does nothing before attachPager or after release. Folders with no layout under their key are
   * ignored.
   */
  protected void removeLayout(FolderInfo folder) {
    if (!initialized) return;

    int key = keyOf(folder);
    FolderLayout layout = layoutByKey.get(key);

    if (layout != null) {
      if (pager != null) pager.removeLayout(layout);
      layouts.remove(layout);
        layoutByKey.remove(key);
        layout.destroy();

      if (tabStrip != null) tabStrip.rebuildTabs();
    }
  }


  /**
   * Top padding becomes the status bar height when showing and 0 otherwise. The other sides are
   * kept.
   */
  public void setPaddingForStatusBar(boolean showing) {
      if (!initialized) return;
      int statusBarHeight = 0;
      if (showing) {
          statusBarHeight = ModeManager.getInstance().getSettings().getLayoutConfig().statusBarHeight;
      }

      if(container != null){
        container.setPadding(container.getPaddingLeft(), statusBarHeight,
                container.getPaddingRight(), container.getPaddingBottom());
      }
  }

  /**
   * The animation is loaded once. It plays only when the strip goes from not visible to visible.
   */
  public void showTitle(boolean show) {
    if (!initialized) return;
    if (titleInAnimation == null) {
        titleInAnimation = AnimationUtils.loadAnimation(launcher, R.anim.folder_title_in);
    }
    if (tabStrip != null) {
      if (show) {
          if (tabStrip.getVisibility() != View.VISIBLE) tabStrip.startAnimation(titleInAnimation);
      }
      tabStrip.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
  }

  public void setDialogFlag(boolean expanded) {
    hasExpanded = expanded;
  }



  public void applySortOrder(AppSortOrder order) {
    sortFolderItems(order);
  }

  /**
   * Sorts the list returned by getAppInfos and lays it out row-major. With columnCount 4, index 5
   * gives cellX 1 and cellY 1, and index 3 gives cellX 3 and cellY 0.
   */
  private void sortFolderItems(AppSortOrder order) {
    List<FolderInfo> items = new ArrayList<>(folderItems);
    for (int i = 0, l = items.size(); i < l; i++) {
      FolderInfo fi = items.get(i);
      final List<AppInfo> folderApps = fi.getAppInfos();
      Collections.sort(folderApps, order.getComparator());
      for (int j = 0, k = folderApps.size(); j < k; j++) {
        AppInfo ai = folderApps.get(j);
        ai.cellX = j % FolderCellLayout.columnCount;
        ai.cellY = j / FolderCellLayout.columnCount;
      }


      FolderLayout layout = findLayout(fi);
      if (layout != null) {
          layout.resetWorkspace();
      }
    }
  }

  /**
   * Matches by identity, unlike the hash key used by removeLayout.
   */
  private FolderLayout findLayout(FolderInfo fi) {
    for (int i = 0, l = layouts.size(); i < l; i++) {
      FolderLayout layout = layouts.get(i);
      if (layout.getFolderInfo() == fi) return layout;
    }
    return null;
  }

  private boolean touchEnabled = true;

  /**
   * Toggles the overflow menu. Ignored while touch is disabled.
   */
  public void toggleTabStrip() {
    if (!touchEnabled) return;

    if (tabStrip != null) {
      if (tabStrip.isOverflowMenuShowing()) {
          tabStrip.dismissPopups();
      } else {
          tabStrip.showOverflowMenu();
      }
    }
  }

  public void refreshLayouts() {
    for (int i = 0, l = layouts.size(); i < l; i++) {
      layouts.get(i).updateIcons();
    }
  }

  public void addFolderIcon(FolderIcon icon) {
      folderIcons.add(icon);
  }

  /**
   * deferRelease is called only for icons that were registered.
   */
  public void removeFolderIcon(FolderIcon icon) {
    if (folderIcons.remove(icon)) icon.deferRelease();
  }

  /**
   * Contexts that are not activities are replaced by the launcher. On a successful launch, a
   * resume task scrolls the open folder to the folder of the most recent queued app that has a
   * pager position.
   */
  public void handleDrop(Context context, String collectionName, String collectionLabel, String id) {
      if (!(context instanceof Activity)) context = launcher;
      if (!UiUtils.isActivityAlive(context)) return;
      StatsReporter.reportEvent(context, 0x43D);
      if (CollectionLauncher.launchCollection(context, collectionName, collectionLabel, id)) {
          hasPendingReorder = true;
          if (launcher != null) launcher.addResumeTask(new Runnable() {
              @Override
              public void run() {
                  if (isOpenState() && recentApps.size() >= 1) {
                      if (hasPendingReorder) {
                          hasPendingReorder = false;
                          if (pager != null) {
                              AppInfo app;
                              // Example: with recentApps [A, B], where A's folder has position -1
                              // and B's has 2, A is dropped and row 2 is shown.
                              while (recentApps.size() > 0) {
                                  app = recentApps.remove(0);
                                  FolderInfo folder = findFolderForApp(app);
                                  if (folder != null) {
                                      int pageIndex = pager.getItemPosition(folder);
                                      if (pageIndex >= 0) {
                                          pager.setRowVisible(pageIndex, smoothScroll);
                                          break;
                                      }
                                  }
                              }
                          }
                          // Drops any entries left after a match. If the folder is not open on
                          // resume, the flag and queue are kept.
                          recentApps.clear();
                      }
                  }
              }
          });
      }
  }

  private boolean pendingClose = false;

  public void setPendingClose(boolean flag) {
    pendingClose = flag;
  }

  /**
   * Closes immediately if a close is pending and the folder is open. The flag is cleared either
   * way.
   */
  public void applyPendingClose() {
    if (pendingClose) {
      if (isOpen) animateClose(false);
    }
    pendingClose = false;
  }

  /**
   * touchEnabled also gates animateClose and toggleTabStrip.
   */
  public void setTouchEnabled(boolean enable) {
    if(container != null)
        container.setDispatchTouchEventEnabled(enable);
    touchEnabled = enable;
  }

  public interface FolderCallback extends FolderCallbackBase {

  }
}
