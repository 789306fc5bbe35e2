/*
 * A bar of drop targets that slides down from above the top edge when a drag starts and slides
 * back when it ends. onFinishInflate finds the delete and cancel targets and builds the slide
 * animator. attachLauncher then registers the bar and the delete target with the DragController.
 * setMode decides whether the cancel target is shown and bound. On drag start the bar chooses
 * which targets to show and may make the window fullscreen, pushing the workspace down. Drag end
 * clears fullscreen and restores the padding. hidePending and suppressHide carry state between the
 * hide paths and the slide's end.
 */
package com.lorritec.launcher.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorritec.launcher.R;
import com.lorritec.launcher.graphics.HardwareLayer;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.util.DensityUtils;

import java.util.ArrayList;

public class DelDropTargetBar extends LinearLayout implements DragController.DragListener {
    private CancelDropTarget cancelTarget;
    private ButtonDropTarget deleteTarget;
    private DragController dragController;
    private JwanLauncherActivity launcher = null;
    private View divider;
    private Toast toast = null;
    /**
     * In mode 0, acceptsDrop defers to the delete target; every other value accepts all drops.
     * Only mode 2 shows and binds the cancel target.
     */
    private int mode = 0;
    private AnimatorSet barAnimatorSet = null;
    private LauncherConfig dimensions = null;

    /**
     * topInset plus barSize. For example, an inset of 24 and a bar of 48 put the bar at
     * translationY -72, just above the screen, when hidden.
     */
    private int barHeight;
    private ObjectAnimator slideAnimator;
    private boolean hidePending;
    /**
     * Set by skipNextHide and consumed by the next onDragEnd.
     */
    private boolean suppressHide = false;


    public DelDropTargetBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelDropTargetBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        barAnimatorSet = AnimatorHelper.createAnimatorSet();
        barAnimatorSet.playTogether(new ArrayList<Animator>());
        // Built once and reused. It shows for rejected non-folder drags and is cancelled at every
        // drag end.
        toast = DensityUtils.makeToast(getContext(), R.string.system_app_cannot_be_uninstalled);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Uses dragController and cancelTarget, so attachLauncher and inflation must come first. Mode
     * 2 resets the cancel target to mode 0, then shows and binds it; any other mode hides and
     * unbinds it. The delete target is highlighted either way.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (this.mode == 2) {
            cancelTarget.setMode(0);
        }
        cancelTarget.setVisibility(mode == 2 ? VISIBLE : GONE);
        bindDropTargets(dragController, cancelTarget, this.mode == 2);
        dragController.setHighlightedTarget(deleteTarget);
    }

    /**
     * The intersection bound makes the target a listener, a drop target and a button at once, so
     * one call registers or removes it in both of the controller's lists.
     */
    private static <TDragView extends ButtonDropTarget & DragController.DragListener & DropTarget> void bindDropTargets(
            DragController dragController, TDragView dropTarget, boolean doBind) {
        if (doBind) {
            dragController.addDragListener(dropTarget);
            dragController.addDropTarget(dropTarget);
        } else {
            dragController.removeDragListener(dropTarget);
            dragController.removeDropTarget(dropTarget);
        }
    }

    public void attachLauncher(JwanLauncherActivity launcher, DragController dragController) {
        this.dragController = dragController;
        // Registering the bar itself is what makes onDragStart and onDragEnd run.
        dragController.addDragListener(this);
        deleteTarget.setLauncher(launcher);
        cancelTarget.setLauncher(launcher);
        this.launcher = launcher;
        // The delete target is bound here for good; the cancel target is bound only through
        // setMode.
        bindDropTargets(dragController, deleteTarget, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        divider = findViewById(R.id.del_bar_divider);

        deleteTarget = (ButtonDropTarget) findViewById(R.id.delete_target);
        deleteTarget.setDelDropTargetBar(this);

        cancelTarget = (CancelDropTarget) findViewById(R.id.cancel_target);
        cancelTarget.setDelDropTargetBar(this);

        dimensions = ModeManager.getInstance().getCurrentMode().getConfig();
        barHeight = dimensions.topInset + dimensions.barSize;
        // Starts fully hidden above the top edge, where the slide animator begins.
        setTranslationY(-barHeight);
        // Animation used when showing drag views.
        slideAnimator = AnimatorHelper.ofFloat(this, "translationY", -barHeight, 0f);
        slideAnimator.setStartDelay(0);
        // Runs for 300 ms. hide and onDragEnd reverse this same animator, so hiding replays the
        // path from 0 back to -barHeight.
        slideAnimator.setDuration(300);
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The hardware layer is held only while the slide runs and is dropped in
                // onAnimationEnd.
                HardwareLayer.setHardwareLayer(DelDropTargetBar.this, true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                HardwareLayer.setHardwareLayer(DelDropTargetBar.this, false);
                if (hidePending) {
                    hidePending = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    public void hide() {
        // Marks the hide as in progress; the flag is cleared when the reversed slide ends.
        hidePending = true;
        slideAnimator.reverse();
    }

    public boolean acceptsDrop(Object info) {
        // Mode 0 accepts only what the delete target accepts; every other mode accepts any item.
        return mode == 0 ? deleteTarget.accepts(info) : true;
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        // With no launcher or workspace, or while pages are scrolling, the bar stays as it is for
        // this drag.
        if (launcher == null || launcher.getWorkspace() == null || launcher.getWorkspace().isPageMoving()) {
            return;
        }
        setScaleX(1f);
        setScaleY(1f);
        // The slide starts even for items that will be rejected. For those, the bar is then made
        // INVISIBLE.
        slideAnimator.start();
        if (acceptsDrop(info)) {
            final boolean shouldShowDeleteTarget = deleteTarget.accepts(info);

            deleteTarget.setVisibility(shouldShowDeleteTarget ? VISIBLE : GONE);
            dragController.setHighlightedTarget(shouldShowDeleteTarget ? deleteTarget : null);
            // The divider appears only when both the delete and cancel targets are visible.
            divider.setVisibility(shouldShowDeleteTarget && cancelTarget.getVisibility() == VISIBLE ? VISIBLE : GONE);
            setVisibility(VISIBLE);
            launcher.getWallpaperController().setStatusbarRedraw(true);
            final Window window = launcher.getWindow();
            // Runs when the flags word is not exactly FLAG_FULLSCREEN. It makes the window
            // fullscreen and adds barSize to the workspace's top padding so the pages sit below
            // the bar.
            if (window.getAttributes().flags != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                final Workspace workspace = launcher.getWorkspace();
                Rect padding = ModeManager.getInstance().getCurrentMode().getConfig().getPaddingRect();
                int offset = 0;
                if (workspace.isPageMoving()) {
                    offset = (int) (dimensions.barSize * 0.36f);
                }
                workspace.setPadding(padding.left, padding.top + dimensions.barSize + offset, padding.right, padding.bottom
                        - offset);
                launcher.onEditModePaddingChanged(true);
            }
        } else {
            setVisibility(INVISIBLE);
            // Rejected folders are ignored silently; any other rejected item shows the
            // cannot-uninstall toast.
            if (!(info instanceof FolderInfo)) {
                toast.show();
            }
        }
    }

    /**
     * The next onDragEnd leaves the bar where it is but still restores the window flags and the
     * workspace padding.
     */
    public void skipNextHide() {
        suppressHide = true;
    }

    /** Brings the slide to its end at once. */
    public void finishAnimations() {
        slideAnimator.end();
    }

    @Override
    public void onDragEnd() {
        // An end that arrives while the pages move still hides the bar and restores the fullscreen
        // flag and the padding.
        if (launcher == null || launcher.getWorkspace() == null) {
            return;
        }
        toast.cancel();
        // Without a pending skip, the bar slides back up. A pending skip is consumed, so only one
        // drag end is affected.
        if (!suppressHide) {
            hidePending = true;
            slideAnimator.reverse();
        } else {
            suppressHide = false;
        }
        launcher.getWallpaperController().setStatusbarRedraw(false);
        // Fullscreen is cleared and the configured padding restored on every drag end that reaches
        // here, whether or not onDragStart changed them.
        launcher.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Workspace workspace = launcher.getWorkspace();
        Rect padding = ModeManager.getInstance().getCurrentMode().getConfig().getPaddingRect();
        workspace.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        launcher.onEditModePaddingChanged(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAnimation();
        // With launcher null, later onDragStart and onDragEnd calls return at their first check.
        dragController = null;
        launcher = null;
    }
}
