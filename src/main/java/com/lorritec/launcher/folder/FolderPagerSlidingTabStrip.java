/*
 * Shows a folder's title bar: one tab per page of a FolderViewPager, with an inline title editor
 * and an overflow menu for renaming and sorting. Pager events pass through PageChangeForwarder,
 * which records the selected page and its FolderInfo, has the active TabAnimator scale, fade and
 * shift the tab views, and then passes each event on to pageChangeListener. A rename swaps the tab
 * row for the editor, and commitFolderRename writes a changed title into the FolderInfo, stores it
 * through ModeManager's item updater and reports to FolderNameListener. setViewPager needs
 * inflation to have finished first, because rebuildTabs reads tabContainer, and tabs are only
 * placed after the next layout pass. inactiveAlpha is static, so every instance shares the value
 * set by the animator started last.
 */
package com.lorritec.launcher.folder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.launcher.AnimatorHelper;
import com.lorritec.launcher.launcher.FolderCallbackBase;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.pridevan.fw.util.UiUtils;
import com.lorritec.launcher.view.InspectableTextView;
import com.pridevan.fw.view.DebouncedClickListener;
import common.util.system.service.SystemServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the editor's callbacks itself, so focus, IME actions and name entry all lead to
 * startFolderRename or commitFolderRename, and the FolderCallbackBase hooks close popups and
 * commit when the folder hides.
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class FolderPagerSlidingTabStrip extends FrameLayout implements View.OnFocusChangeListener,
        TextView.OnEditorActionListener, FolderEditText.FolderNameEditListener, FolderCallbackBase {

  // onEditFinished receives the text after it has been cut to 24 chars, and whether that text
  // differed from the title when editing began.
  public interface FolderNameListener {
    void onEditStarted(FolderInfo folder);

    void onEditFinished(FolderInfo folder, String name, boolean changed);
  }

  // Stands between the pager and pageChangeListener, so the strip updates its own state before the
  // outside listener sees any event.
  private class PageChangeForwarder implements ViewPager.OnPageChangeListener {

    @Override public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {
      // The bound check skips positions that have no tab view. positionOffset is turned into
      // pixels of the current tab, not of the pager: an offset of 0.5 with a 200px tab passes 100,
      // which the animator divides back into a ratio of 0.5.
      if (position < tabContainer.getChildCount()) {
        selectedPage = position;
        scrollToTab(position,
          (int) (positionOffset * tabContainer.getChildAt(position).getWidth()));
      }
      if (pageChangeListener != null) {
        pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override public void onPageScrollStateChanged(int state) {
      if (pageChangeListener != null) {
        pageChangeListener.onPageScrollStateChanged(state);
      }
    }

    @Override public void onPageSelected(int position) {
      if (null != viewPager) {
        FolderPagerAdapter folderPagerAdapter = viewPager.getAdapter();
        if (null != folderPagerAdapter) {
          if (folderPagerAdapter.getCount() > position) {
            // folderInfo follows the selected page so rename and the overflow menu act on the
            // folder shown. It is left unchanged when there is no adapter or the position is past
            // its count.
            folderInfo = (viewPager.getAdapter()).getLayout(position).getFolderInfo();
          }
        }
      }
      if (pageChangeListener != null) {
        pageChangeListener.onPageSelected(position);
      }
    }
  }

  // Strategy for placing the tab views: start runs once when the animator is installed, scrollTo
  // runs on each scroll step or resync, and end runs before the animator is replaced.
  interface TabAnimator {
    void start();

    void scrollTo(int position, int scrollOffset);

    void end();
  }

  // Keeps only the selected tab index across recreation; the int is written after the parent state
  // and read back in the same order.
  static class SavedState extends BaseSavedState {
    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
      @Override public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
    int tabIndex;

    private SavedState(Parcel in) {
      super(in);
      tabIndex = in.readInt();
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(tabIndex);
    }
  }

  // Snaps between whole tabs instead of interpolating, by calling its own ScaleTabAnimator with
  // offset 0. With a 300px tab and an offset of 120, the rate is 0.4, which is above 0.33, so the
  // next tab is shown as current. The last tab has no next tab, so it stays current.
  class LinearTabAnimator implements TabAnimator {
    private ScaleTabAnimator scaleAnimator = new ScaleTabAnimator();

    @Override public void scrollTo(int position, int scrollOffset) {
      float scaleRate =
        ((float) scrollOffset) / tabContainer.getChildAt(position).getMeasuredWidth();

      int tabSize = tabContainer.getChildCount();

      if (scaleRate > 0.33f) {
        if (position < tabSize - 1) {
          scaleAnimator.scrollTo(position + 1, 0);
        } else {
          scaleAnimator.scrollTo(position, 0);
        }
      } else {
        scaleAnimator.scrollTo(position, 0);
      }
    }

    @Override public void start() {
      // The inner ScaleTabAnimator is never started, so it uses the 0.4 set here for inactive
      // tabs. Without animation, inactive tabs are fully transparent.
      inactiveAlpha = animated ? 0.4f : 0f;
    }

    @Override public void end() {
    }
  }

  private static class TransformHelper {

    /**
     * Scales around the default centre pivot, then shifts the view so its left edge stays in
     * place. It adds the caller's offset and, when shouldTranslate is set, slides the view left by
     * its scaled width times scrollRatio. For a 200px view at scale 0.8125, the edge correction is
     * 100 * -0.1875 = -18.75px. Only the sliding part is returned.
     */
    static float applyScaleTransform(View view, float scale, float scrollRatio,
      float translationXCurve4Scale, boolean shouldTranslate) {
      view.setScaleX(scale);
      view.setScaleY(scale);

      // set translation
      float measuredWidth = view.getMeasuredWidth();
      float translationXAdapt2CenterAlignScale = ((measuredWidth / 2) * (scale - 1));
      float translationXAdapt2FullEqualScale = 0;
      if (shouldTranslate) {
        float translationXAdapt2FullTabEqualScale = -measuredWidth * scale * scrollRatio;
        translationXAdapt2FullEqualScale = translationXAdapt2FullTabEqualScale;
      }
      view.setTranslationX(
        translationXAdapt2CenterAlignScale + translationXCurve4Scale + translationXAdapt2FullEqualScale);
      return translationXAdapt2FullEqualScale;
    }
  }

  // Carousel behaviour: as the page scrolls, the current tab shrinks from 1 to 0.625 and fades to
  // inactiveAlpha while the next tab grows the same way. The previous tab sits to the left, older
  // tabs are parked off screen, and later tabs trail at 0.625 scale.
  class ScaleTabAnimator implements TabAnimator {

    @Override public void scrollTo(int position, int scrollOffset) {

      View currentTabView = tabContainer.getChildAt(position);
      int currentTabViewMeasuredWidth = currentTabView.getMeasuredWidth();
      int currentTabViewMeasuredHeight = currentTabView.getMeasuredHeight();
      // Half the tab height minus 12sp. At the end of the loop, each tab is moved down by this
      // amount in proportion to how much it shrank.
      float baselineYMoveFactor =
        (currentTabViewMeasuredHeight >> 1) - textBaselineOffset;

      // Fraction of the current tab scrolled past, 0 at rest; 100px of a 200px tab gives 0.5.
      final float ratio = ((float) scrollOffset) / currentTabViewMeasuredWidth;

      int tabSize = tabContainer.getChildCount();

      // Running x offset carried from one tab to the next, so tabs after the current one are laid
      // end to end.
      float translationX = 0f;
      for (int i = 0; i < tabSize; i++) {
        final View tab = tabContainer.getChildAt(i);
        float scale = 1f;
        if (i < position) {
          if (i == position - 1) {
            // next previous tab scale
            scale = 0.625f;
            tab.setScaleX(scale);
            tab.setScaleY(scale);
            tab.setAlpha(inactiveAlpha);
            int viewWidth = tab.getMeasuredWidth();
            // Places the previous tab to the left of the current one by its scaled width, applies
            // the same edge correction as TransformHelper, and slides it further left as ratio
            // grows.
            tab.setTranslationX(-(viewWidth * scale) * (1 + ratio) + (((viewWidth / 2f) * (scale - 1)) + (-viewWidth * scale * ratio)));
          } else {
            // earlier tabs are hidden and moved out of sight
            tab.setScaleX(0.625f);
            tab.setScaleY(0.625f);
            tab.setAlpha(0f);
            tab.setTranslationX(-2000);
          }
        } else if (i == position) {
          // At ratio 0.5 with inactiveAlpha 0.5, this gives scale 0.8125 and alpha 0.75.
          scale = 1f - 0.375f * ratio;
          tab.setAlpha(1 - (1 - inactiveAlpha) * ratio);

          TransformHelper.applyScaleTransform(tab, scale, ratio, translationX,
            true);
          // Width the current tab still takes up on screen, so the tabs after it start right after
          // it.
          translationX = tab.getMeasuredWidth() * scale * (1 - ratio);
        } else if (i == position + 1) {
          // The next tab only grows while ratio is between 0.2 and 0.8. At ratio 0.5, scaledRatio
          // is 0.5 and scale is 0.8125, matching the shrinking current tab.
          float scaledRatio = interpolate(ratio, 0.2f, 0.8f, null, false);
          scale = 0.625f + 0.375f * scaledRatio;
          float currentTabViewMeasuredWidth1 = tab.getMeasuredWidth();
          tab.setScaleX(scale);
          tab.setScaleY(scale);
          // Starts one full current-tab width to the right and moves left into its resting place
          // as scaledRatio reaches 1.
          tab.setTranslationX(
            currentTabViewMeasuredWidth1 / 2 * (scale - 1)
              + currentTabViewMeasuredWidth * 1.0f * (1 - scaledRatio));
          tab.setAlpha(scaledRatio * (1 - inactiveAlpha) + inactiveAlpha);

          // These three fields are set only in this branch. When position is the last tab, they
          // keep the values from the last call that had a next tab.
          tabStripWidth =
            currentTabViewMeasuredWidth * 1.0f + currentTabViewMeasuredWidth1 * 0.625f;
          lastTabWidth = currentTabViewMeasuredWidth1 * 1.0f;
          scaleOffset = tabStripWidth - lastTabWidth;
          translationX = tabStripWidth;
        } else {
          // default scale
          int passStep = i - position;
          float alphaStep = SCALE_CURVE_COUNT <= passStep ?
            SCALE_CURVES[SCALE_CURVE_COUNT - 1][0] :
            SCALE_CURVES[passStep][0];
          float betaStep = SCALE_CURVE_COUNT <= passStep ?
            SCALE_CURVES[SCALE_CURVE_COUNT - 1][1] :
            SCALE_CURVES[passStep][1];
          float scaledRatio = interpolate(ratio, alphaStep, betaStep,
            AnimatorHelper.DEFAULT_INTERPOLATOR, false);

          scale = 0.625f;
          tab.setScaleX(scale);
          tab.setScaleY(scale);
          int viewWidth = tab.getMeasuredWidth();
          // Each trailing tab starts at the running offset and is pulled left by up to
          // scaleOffset, which is the current tab's width minus 0.375 of the next tab's width, as
          // its interpolated ratio reaches 1.
          tab.setTranslationX(((viewWidth >> 1) * (scale - 1)) + translationX
            - scaledRatio * (scaleOffset));
          translationX += viewWidth * scale;
          tab.setAlpha(inactiveAlpha);
        }
        // A tab at scale 0.625 moves down by 0.375 of the factor; a full-size tab does not move.
        tab.setTranslationY((1 - scale) * baselineYMoveFactor);
      }
    }

    @Override public void start() {
      // 0.5 when animated; otherwise tabs that are not current are fully transparent.
      inactiveAlpha = animated ? 0.5f : 0f;
    }

    @Override public void end() {
    }
  }

  // The constructor reads the TypedArray at indexes 0 and 1, which follow this order.
  private static final int[] TEXT_ATTRS = new int[] {
    android.R.attr.textSize,
    android.R.attr.textColor
  };

  // Start and end of the ratio window in which each trailing tab slides, indexed by distance from
  // the current tab.
  private static final float[][] SCALE_CURVES = new float[][] {
    {
      .20f, .80f
    }, {
      .30f, .70f
    }, {
      .40f, .80f
    }, {
      .50f, .90f
    }, {
      .60f, 1f
    },
  };

  private static final int SCALE_CURVE_COUNT = SCALE_CURVES.length;

  // Static, so all strip instances share the value set by whichever animator started last.
  protected static float inactiveAlpha;
  private FolderViewPager viewPager;
  public ViewPager.OnPageChangeListener pageChangeListener;

  private final PageChangeForwarder pageListener = new PageChangeForwarder();
  private TabAnimator tabAnimator;
  // -1 until a page is known. setTabAnimationStyle only re-places the tabs once this is 0 or more.
  private int selectedPage = -1;

  private boolean shouldExpand = false;
  private FolderEditText titleEditor;
  private FrameLayout tabContainer;
  private int tabCount;

  // Given in dp here; the constructor converts it to pixels.
  private int tabPaddingRight = 20;

  // Given in sp here; the constructor converts it to pixels before XML may override it.
  private int textSize = 12;
  private int textColor = 0xFF666666;
  private Typeface typeface = null;
  private int textStyle = Typeface.NORMAL;

  private LinearLayout.LayoutParams wrapParams;
  private LinearLayout.LayoutParams expandParams;

  private Locale locale;

  private boolean editing;
  private String titleBeforeEdit;
  private View editContainer;
  private View okButton;
  private View overflowMenuButton;
  private PopupWindow overflowMenuPopup;
  private PopupWindow dimLayerPopup;
  private FolderNameListener folderNameListener;
  private FolderInfo folderInfo;
  private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return false;
    }

    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    @Override public void onDestroyActionMode(ActionMode mode) {
    }

    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }
  };
  private InputMethodManager inputMethodManager;
  // Handles both the editor's OK button and the overflow button, told apart by view id.
  private View.OnClickListener titleClickListener=new DebouncedClickListener() {
    @Override
    public void onDebouncedClick(View view) {
      final int id = view.getId();
      switch (id) {
        case R.id.folder_view_title_editor_ok_button:
          commitFolderRename();
          break;
        case R.id.folder_view_overflow_menu:
          showOverflowMenu();
          break;
      }
    }
  };

  // Popups close before any action runs. Rename is refused with a toast when there is no folder or
  // it is not visible. Sorting needs a controller and does nothing without one.
  private final View.OnClickListener overflowMenuItemListener = new DebouncedClickListener() {
    @Override
    public void onDebouncedClick(View view) {
      dismissPopups();
      final int id = view.getId();
      switch (id) {
        case R.id.folder_view_overflow_menu_rename:
          if (null == folderInfo || !folderInfo.isVisible()) {
            showCannotRenameToast(folderInfo);
          } else {
            startFolderRename();
          }
          break;
        case R.id.folder_view_overflow_menu_sort_alpha_beta:
          if (null != folderController) {
            folderController.applySortOrder(AppSortOrder.ORDER_BY_APHA_BETA);
          }
          break;
        case R.id.folder_view_overflow_menu_sort_frequency:
          if (null != folderController) {
            folderController.applySortOrder(AppSortOrder.ORDER_BY_FREQUENCY);
          }
          break;
      }
    }
  };
  // One-shot listener: on the first layout after rebuildTabs it removes itself, takes the pager's
  // current page, refreshes folderInfo and places the tabs at rest. This waits for layout because
  // measured widths only exist then.
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
    new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressLint("NewApi") @Override public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT < 16) {
          getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        if (viewPager != null) {
          selectedPage = viewPager.getCurrentItem();
          pageListener.onPageSelected(selectedPage);
          scrollToTab(selectedPage, 0);
        }
      }
    };

  private float textBaselineOffset = 0f;
  private int maxTabWidth = 100;
  private float scaleOffset;
  private float lastTabWidth;
  private float tabStripWidth;
  private int tabStyle = -1;
  private boolean animated = true;
  private FolderController folderController;
  private static String editHintText;
  private static String emptyTitleHint;
  // Message 0 retries showing the keyboard every 50ms while editing, until showSoftInput succeeds.
  // commitFolderRename removes pending messages, which ends the loop.
  private Handler handler = new  Handler() {
    public void handleMessage(Message msg) {
      switch(msg.what) {
        case 0:
          if (editing && !inputMethodManager.showSoftInput(titleEditor, 0)) {
            handler.sendEmptyMessageDelayed(0, 50);
          }
          break;
        default:
          break;
      }
    }
  };

  public FolderPagerSlidingTabStrip(Context context) {
    this(context, null);
  }

  public void setFolderController(FolderController folderController) {
    this.folderController = folderController;
  }

  public FolderPagerSlidingTabStrip(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FolderPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Static strings, overwritten by each new instance.
    editHintText = context.getString(R.string.folder_hint_text);
    emptyTitleHint = context.getString(R.string.folder_hint_text);
    Resources res = getResources();
    // disable on draw
    setWillNotDraw(true);

    // Chooses the tab animator from the configured animation level before any tabs are built.
    setTabAnimationStyle(AnimationConfig.getAnimationLevel(getContext()), animated);

    final DisplayMetrics displayMetrics = res.getDisplayMetrics();
    // Tabs may take up to 62% of the screen width; 1080px gives 669px (669.6 truncated).
    maxTabWidth = (int) (displayMetrics.widthPixels * 0.62f);
    // Converts 20dp to pixels; at density 3.0 this is 60px.
    tabPaddingRight =
      (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPaddingRight,
        displayMetrics);
    textBaselineOffset =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics);
    textSize =
      (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, displayMetrics);

    // Values set in XML override the converted defaults.
    TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
    textSize = a.getDimensionPixelSize(0, textSize);
    textColor = a.getColor(1, textColor);
    a.recycle();

    wrapParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    expandParams = new LinearLayout.LayoutParams(0,
      ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
    if (locale == null) {
      locale = getResources().getConfiguration().locale;
    }

    // The input method service is not fetched in the layout editor preview, so inputMethodManager
    // stays null there.
    if (!isInEditMode()) {
      inputMethodManager =
        (InputMethodManager) SystemServiceLocator.getSystemService(context,
          Context.INPUT_METHOD_SERVICE);
    }
  }

  public void showOverflowMenu() {
    // Does nothing once the hosting activity is no longer alive.
    if (!(UiUtils.isActivityAlive(getContext()))) {
      return;
    }
    // Popups are built only when null. dismissPopups clears them after closing, so each new
    // opening rebuilds them and checks again whether the rename entry should show.
    if (null == overflowMenuPopup) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View menuContent = inflater.inflate(R.layout.folder_view_overflow_menu, null);
      if (null == folderInfo || !folderInfo.isVisible()) {
        menuContent.findViewById(R.id.folder_view_overflow_menu_rename).setVisibility(GONE);
        menuContent.findViewById(R.id.folder_view_overflow_menu_rename_underline)
          .setVisibility(GONE);
      }
      int width =
        getResources().getDimensionPixelSize(R.dimen.folder_view_overflow_menu_width);
      overflowMenuPopup =
        new PopupWindow(menuContent, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);

      overflowMenuPopup.setAnimationStyle(R.style.overflow_menu_anim_style);

      overflowMenuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
      overflowMenuPopup.setTouchable(true);
      overflowMenuPopup.setOutsideTouchable(false);

      View renameOption = menuContent.findViewById(R.id.folder_view_overflow_menu_rename);
      renameOption.setOnClickListener(overflowMenuItemListener);
      View sortAlphaOption =
        menuContent.findViewById(R.id.folder_view_overflow_menu_sort_alpha_beta);
      sortAlphaOption.setOnClickListener(overflowMenuItemListener);
      View sortFrequencyOption =
        menuContent.findViewById(R.id.folder_view_overflow_menu_sort_frequency);
      sortFrequencyOption.setOnClickListener(overflowMenuItemListener);
      View menuDim = new View(getContext());
      menuDim.setFocusable(true);
      menuDim.setFocusableInTouchMode(true);
      // The dim layer takes focus, so releasing the Menu key on it closes both popups; every key
      // is consumed either way.
      menuDim.setOnKeyListener(new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
              case KeyEvent.KEYCODE_MENU:
                dismissPopups();
            }
          }
          return true;
        }
      });
      // A full-screen, focusable layer with a translucent dark background, shown under the menu.
      // Any touch down on it closes both popups, and the touch is consumed.
      dimLayerPopup = new PopupWindow(menuDim, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
      dimLayerPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
      dimLayerPopup.setTouchable(true);
      dimLayerPopup.setAnimationStyle(R.style.dim_layer_anim_style);
      dimLayerPopup.setBackgroundDrawable(new ColorDrawable(0x70000000));
      dimLayerPopup.setOutsideTouchable(true);
      dimLayerPopup.setTouchInterceptor(new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dismissPopups();
          }
          return true;
        }
      });
      // Whichever popup closes first closes the other one through dismissPopups.
      overflowMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          dismissPopups();
        }
      });
      dimLayerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          dismissPopups();
        }
      });
    }
    try {
      // The dim layer is shown first so the menu drops down above it from the overflow button. If
      // showing fails, both popups are closed and any error from that is ignored.
      dimLayerPopup.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
      overflowMenuPopup.showAsDropDown(overflowMenuButton);
      StatsReporter.reportEvent(getContext(), 1067);
    } catch (Exception e) {
      try {
        dismissPopups();
      } catch (Exception e2) {
      }
    }
  }

  public boolean isOverflowMenuShowing() {
    return (null != overflowMenuPopup && overflowMenuPopup.isShowing());
  }

  // Only popups that are showing are closed and cleared; one that is built but hidden is kept.
  // Each popup's dismiss listener calls back here, so this method can run nested inside its own
  // dismiss calls.
  public void dismissPopups() {
    if (null != overflowMenuPopup && overflowMenuPopup.isShowing()) {
      try {
        overflowMenuPopup.dismiss();
      } catch (Exception e) {
      }
      overflowMenuPopup = null;
    }
    if (null != dimLayerPopup && dimLayerPopup.isShowing()) {
      try {
        dimLayerPopup.dismiss();
      } catch (Exception e) {

      }
      dimLayerPopup = null;
    }
  }

  public FolderNameListener getFolderNameEditingListener() {
    return folderNameListener;
  }

  public void setFolderNameEditingListener(FolderNameListener folderNameListener) {
    this.folderNameListener = folderNameListener;
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    // Popups close only when the window becomes GONE; other visibility changes leave them open.
    if (visibility == View.GONE) {
      dismissPopups();
    }
    super.onWindowVisibilityChanged(visibility);
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);

    // Losing window focus saves a rename in progress, the same way Done or a tap on the tabs does.
    if (!hasWindowFocus) {
      commitFolderRename();
    }
  }

  public void commitFolderRename() {
    // When not editing, this call only hides the keyboard and stops the retry loop.
    inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    handler.removeMessages(0);
    if (editing) {
      boolean changed = false;
      setEditViewVisible(false);
      String text = titleEditor.getText().toString();
      // While editing, folderInfo must be set. A folder that is not visible keeps its resolved
      // title whatever was typed.
      if (!folderInfo.isVisible()) {
        text = folderInfo.resolveTitle(getContext());
      }
      if (TextUtils.isEmpty(text)) {
        text = "";
      }
      // Titles are cut to 24 chars; a 30-char name keeps its first 24.
      if (text.length() > 24) {
        text = text.substring(0, 24);
      }
      if (editing) {
        // Only text that differs from the title at edit start is saved. The one-item list is what
        // updateItems takes to store it, and the new name is announced for accessibility.
        if (!text.equals(titleBeforeEdit)) {
          titleEditor.setHint(editHintText);
          changed = true;
          folderInfo.setTitle(text);
          List<FolderInfo> folders = new ArrayList<FolderInfo>(1);
          folders.add(folderInfo);
          ModeManager.getInstance().getItemUpdater().updateItems(folders);
          announceForAccessibility(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, String.format(
            getContext().getString(R.string.folder_renamed), text));
          requestFocus();
        }
        editing = false;
      }

      // The listener hears the end of every session, changed or not, along with the final text.
      if (null != folderNameListener) {
        folderNameListener.onEditFinished(folderInfo, text, changed);
      }
    }
  }

  public boolean isEditing() {
    return editing;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    tabContainer = (FrameLayout) findViewById(R.id.folder_view_title_container);
    tabContainer.setWillNotDraw(true);
    tabContainer.setClickable(true);
    // While editing, a touch down on the tab row commits the rename and is consumed, so it does
    // not also act as a tab click.
    tabContainer.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        final int action = arg1.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN && isEditing()) {
          commitFolderRename();
          return true;
        }
        return false;
      }
    });
    titleEditor = (FolderEditText) findViewById(R.id.folder_view_title_editor);
    editContainer = findViewById(R.id.folder_view_title_editor_container);
    titleEditor.setFolderNameEditListener(this);
    titleEditor.setOnFocusChangeListener(this);
    // The callback returns false from onCreateActionMode, so no text selection toolbar appears for
    // the editor.
    titleEditor.setCustomSelectionActionModeCallback(actionModeCallback);
    titleEditor.setOnEditorActionListener(this);
    titleEditor.setSelectAllOnFocus(true);
    // No suggestions, capitalize each word
    titleEditor.setInputType(titleEditor.getInputType() |
      InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
      InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    overflowMenuButton = findViewById(R.id.folder_view_overflow_menu);
    overflowMenuButton.setOnClickListener(titleClickListener);
    okButton = findViewById(R.id.folder_view_title_editor_ok_button);
    okButton.setOnClickListener(titleClickListener);
  }

  // The old pager stops reporting to this strip before the new one is attached. A pager without an
  // adapter is rejected, and null clears the tabs; in every case the tabs are then rebuilt.
  public void setViewPager(FolderViewPager pager) {
    if (viewPager != null) {
      viewPager.setOnPageChangeListener(null);
    }
    viewPager = pager;
    if (pager != null) {
      if (viewPager.getAdapter() == null) {
        throw new IllegalStateException("ViewPager does not have adapter instance.");
      }

      pager.setOnPageChangeListener(pageListener);

      requestLayout();
    } else if (tabContainer != null) {
      tabContainer.removeAllViews();
    }
    rebuildTabs();
  }

  public static interface TabIconProvider {

    public int getIconResource(int index);
  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    this.pageChangeListener = listener;
  }

  // Makes one tab per adapter page, reusing the old child views by index for text tabs. With no
  // pager or zero pages, the container stays empty and the layout listener is not registered.
  public void rebuildTabs() {
    View myOldViews[] = new View[tabContainer.getChildCount()];
    for (int i = 0; i < myOldViews.length; i++) {
      myOldViews[i] = tabContainer.getChildAt(i);
    }
    tabContainer.removeAllViews();

    tabCount = viewPager != null ? this.viewPager.getAdapter().getCount() : 0;
    // if tab number less than 1 not add view
    if(tabCount < 1){
      return;
    }

    TextView tabView = null;
    for (int i = 0; i < tabCount; i++) {
      int oldListSize = myOldViews.length;
      // An adapter that implements TabIconProvider gets image tabs, which are always new views.
      if (viewPager.getAdapter() instanceof TabIconProvider) {
        int newIcon = ((TabIconProvider) this.viewPager.getAdapter()).getIconResource(i);
        addIconTab(i, newIcon);
      } else {
        tabView = null;
        if (i < oldListSize) {
          tabView = (TextView) (myOldViews[i]);
        }
        String title =
          this.viewPager.getAdapter()
            .getPageTitle(i).toString();
        // Blank or whitespace-only titles show the hint string instead.
        if (TextUtils.isEmpty(title.trim())) {
          title = emptyTitleHint;
        }
        addTextTab(i, title, tabView);
      }
    }
    updateTabStyles();

    // Removing before adding keeps a rebuild that happens before the next layout from registering
    // the listener twice.
    if (Build.VERSION.SDK_INT < 16) {
      getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    } else {
      getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
    getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  // Text tabs are one line, centred, ellipsized at the end and no wider than maxTabWidth.
  private void addTextTab(final int position, String title, TextView oldView) {
    TextView textView = oldView;
    if (null == textView) {
      textView = new InspectableTextView(getContext());
    }
    textView.setText(title);
    textView.setGravity(Gravity.CENTER);
    textView.setSingleLine();
    textView.setMaxWidth(maxTabWidth);
    textView.setEllipsize(TextUtils.TruncateAt.END);

    addTab(position, textView);
  }

  private void addIconTab(final int position, int resId) {
    ImageButton imageButton = new ImageButton(getContext());
    imageButton.setImageResource(resId);
    addTab(position, imageButton);
  }

  private void addTab(final int position, View tabView) {
    tabView.setFocusable(true);
    tabView.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        // Check whether click the tab is enable
        if (v.getAlpha() < 0.05f) {
          return;
        }
        // Tabs below 0.05 alpha, such as parked ones at 0, ignore clicks. Clicking the current tab
        // renames its folder, or shows a toast when the folder is not visible. Any other tab
        // switches the pager to it, smoothly unless the controller says otherwise.
        if (viewPager.getCurrentItem() == position) {
          if (folderInfo.isVisible()) {
            startFolderRename();
          } else {
            showCannotRenameToast(folderInfo);
          }
        } else {
          StatsReporter.reportEvent(getContext(), 1066);
          viewPager.setCurrentItem(position, null != folderController ? folderController.smoothScroll : true);
        }
      }
    });
    tabView.setPadding(0, 0, tabPaddingRight, 0);
    // The index in tabContainer matches the page index. shouldExpand picks equal weighted widths
    // instead of wrap content.
    tabContainer.addView(tabView, position, shouldExpand ? expandParams : wrapParams);
  }

  private void showCannotRenameToast(FolderInfo folder) {
    Resources res = getResources();
    String msg = res.getString(R.string.folder_cant_rename_this_folder);
    ToastUtils.showToast(getContext(), msg);
  }

  // Reapplies padding and text style to the first tabCount children; image tabs only get padding.
  private void updateTabStyles() {
    for (int i = 0; i < tabCount; i++) {

      View v = tabContainer.getChildAt(i);
      v.setPadding(0, 0, tabPaddingRight, 0);

      if (v instanceof TextView) {

        TextView tab = (TextView) v;
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tab.setTypeface(typeface, textStyle);
        tab.setTextColor(textColor);
      }
    }

  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Never intercepts, so touches reach the tabs and buttons.
    return false;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (tabContainer != null) {
      // paddingInParent holds the container's inner width, or the strip's own width before
      // inflation has found the container.
      paddingInParent = tabContainer.getMeasuredWidth() -
        tabContainer.getPaddingLeft() - tabContainer.getPaddingRight();
    } else {
      paddingInParent = getMeasuredWidth();
    }
  }

  private void scrollToTab(int tabPosition, int positionOffset) {
    System.nanoTime();
    // With no tabs there is nothing for the animator to index, so it is not called.
    if (this.tabCount == 0) {
      return;
    }
    tabAnimator.scrollTo(tabPosition, positionOffset);
  }

  private int paddingInParent;

  // Maps x to 0 below x0, to 1 above x1 and linearly in between, then applies the interpolator if
  // one is given. For example, x 0.5 in [0.2, 0.8] gives (0.5 - 0.2) / 0.6 = 0.5.
  private static float interpolate(float x, float x0, float x1, Interpolator interpolator,
    boolean fillOverrange) {
    float xRate;
    xRate = x <= x0 ? 0 : x >= x1 ? 1 : (1f / (x1 - x0) * (x - x0));
    if (interpolator != null) {
      xRate = interpolator.getInterpolation(xRate);
    }
    return xRate;
  }

  public void setShouldExpand(boolean shouldExpand) {
    this.shouldExpand = shouldExpand;
    requestLayout();
  }

  // The animator is swapped only when style or animated changes. Styles 5 and 10 get
  // ScaleTabAnimator and all others get LinearTabAnimator. start sets inactiveAlpha, then the tabs
  // are placed at rest if a page is known.
  public void setTabAnimationStyle(int style, boolean animated) {
    if (tabStyle != style || this.animated != animated) {
      tabStyle = style;
      this.animated = animated;
      if (tabAnimator != null) {
        tabAnimator.end();
      }
      switch (style) {
        case 5:
        case 10:
          tabAnimator = new ScaleTabAnimator();
          break;
        default:
          tabAnimator = new LinearTabAnimator();
          break;
      }
      tabAnimator.start();

      if (selectedPage >= 0) {
        scrollToTab(selectedPage, 0);
      }
      invalidate();
    }
  }

  public boolean getShouldExpand() {
    return shouldExpand;
  }

  // Takes pixels and applies them to existing tabs at once.
  public void setTextSize(int textSizePx) {
    this.textSize = textSizePx;
    updateTabStyles();
  }

  public int getTextSize() {
    return textSize;
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
    updateTabStyles();
  }

  public void setTextColorResource(int resId) {
    this.textColor = getResources().getColor(resId);
    updateTabStyles();
  }

  public int getTextColor() {
    return textColor;
  }

  // Takes pixels and applies them to existing tabs at once.
  public void setTabPaddingRight(int paddingRightPx) {
    this.tabPaddingRight = paddingRightPx;
    updateTabStyles();
  }

  public int getTabPaddingRight() {
    return tabPaddingRight;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // The state must come from onSaveInstanceState. The index waits in selectedPage until the next
    // scroll or layout resync, which read the pager's page.
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    selectedPage = savedState.tabIndex;
    requestLayout();
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState savedState = new SavedState(superState);
    savedState.tabIndex = selectedPage;
    return savedState;
  }

  // Sends the text as an accessibility event of the given type, but only when accessibility is
  // enabled.
  private void announceForAccessibility(int eventType, String text) {
    AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    if (am.isEnabled()) {
      AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
      this.onInitializeAccessibilityEvent(event);
      event.getText().add(text);
      am.sendAccessibilityEvent(event);
    }
  }

  @Override
  public void onNameEntered(String folderName) {
    // Name entry from the editor ends the session the same way Done does.
    commitFolderRename();
  }

  @Override
  public void onFolderShow() {
  }

  @Override
  public void onFolderHide() {
    // Hiding the folder closes popups, saves any rename in progress and hides the keyboard.
    dismissPopups();
    commitFolderRename();
    if (inputMethodManager.isActive()) {
      inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }
  }

  @Override public boolean isFolderShowing() {
    return true;
  }

  // The folder of the selected page, as set by onPageSelected.
  @Override public FolderInfo getFolderInfo() {
    return folderInfo;
  }

  private void startFolderRename() {
    // Needs a controller whose folder is open and a visible folder on the current page; otherwise
    // nothing happens.
    if (null == folderController || !folderController.isOpenState()) {
      return;
    }
    final int currentItem = viewPager.getCurrentItem();
    // open folder can edit
    if (viewPager.getAdapter().getLayout(currentItem).getFolderInfo().isVisible()) {
      titleBeforeEdit = viewPager.getAdapter().getPageTitle(currentItem).toString();
      titleEditor.setText(titleBeforeEdit);
      setEditViewVisible(true);
      // A repeat call while editing only resets the text and views, then returns before the
      // keyboard and listener setup run again.
      if (editing) {
        return;
      }
      try {
        if (titleEditor.getText().length() > 0) {
          titleEditor.setSelection(titleEditor.getText().length());
        }
      } catch (Exception e) {
      }
      titleEditor.setHint(editHintText);

      titleEditor.requestFocus();
      // The forced show can fail while the editor is not ready, so the handler loop retries it.
      inputMethodManager.showSoftInput(titleEditor,
        InputMethodManager.SHOW_FORCED);
      handler.sendEmptyMessageDelayed(0, 50);
      titleEditor.setHint("");
      editing = true;

      if (null != folderNameListener) {
        folderNameListener.onEditStarted(folderInfo);
      }
    }
  }

  // The editor, and the tab row with the overflow button, are never shown together; hiding the
  // editor collapses the selection to the start.
  private void setEditViewVisible(boolean visible) {
    editContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    tabContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
    overflowMenuButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    if (visible) {
      editContainer.requestFocus();
    } else {
      Selection.setSelection(titleEditor.getText(), 0, 0);
    }
  }

  @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    // Only Done is handled; other actions return false.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      handled = true;
      commitFolderRename();
    }
    return handled;
  }

  @Override public void onFocusChange(View v, boolean hasFocus) {
    // Focus landing on the editor, for example from a tap, opens a rename session.
    if (v == titleEditor && hasFocus) {
      startFolderRename();
    }
  }

  // setWillNotDraw(true) from the constructor lets the framework skip this for the strip.
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

  }
}
