/*
 * Drop target for a drag that accepts any ItemInfo and does nothing on drop. Entering it fades and
 * scales its background in, and leaving it reverses that. If a folder is open when the drag
 * enters, the label and icon switch to a cancel/undo look and the folder is closed, with a delay
 * flag once the drag has lasted 1.5 seconds. onFinishInflate must run before any drag callback,
 * since it builds the animators those callbacks start.
 */
package com.lorritec.launcher.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.folder.FolderController;
import com.lorritec.launcher.mode.info.ItemInfo;

import java.util.Locale;

/**
 * Implements a DropTarget.
 */
public class CancelDropTarget extends ButtonDropTarget {

    /**
     * The background that is faded and scaled when the target is shown or hidden.
     */
    private View backgroundView;

    /**
     * The icon of this drop target.
     */
    private ImageView iconView;

    /** the current display mode of this view */
    private int mode = 0;

    /**
     * Show fades the background from alpha 0 to 1 while scaling it from 0.7 to full size; hide
     * plays the same values in reverse.
     */
    private AnimatorSet showAnimator, hideAnimator;
    private ObjectAnimator textFadeAnimator;

    /**
     * Set in onDragStart and read in onDragEnter to measure how long the drag has lasted.
     */
    private long dragStartTime;

    public CancelDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read by ButtonDropTarget.onFinishInflate to find the label and inner view, so they must
        // be set here in the constructor, before inflation completes.
        textViewId = R.id.cancel_target_text_view;
        innerViewId = R.id.cancel_target_inner;
        backgroundViewId = R.id.cancel_target_trash_bg;
    }

    public CancelDropTarget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each direction cancels the other before starting, so a quick enter and exit never leaves
     * both animations running.
     */
    private void showTarget() {
        hideAnimator.cancel();
        showAnimator.start();
    }

    private void hideTarget() {
        showAnimator.cancel();
        hideAnimator.start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        backgroundView = findViewById(R.id.cancel_target_bg);
        iconView = (ImageView) findViewById(R.id.cancel_target_icon);
        // Same id as textViewId; looked up here so the fade animator targets the label.
        View text = findViewById(R.id.cancel_target_text_view);

        showAnimator = new AnimatorSet();
        Animator bgAnimAlpha = AnimatorHelper.ofFloat(backgroundView, "alpha", new float[]{0f, 1f});
        Animator bgAnimScaleX = AnimatorHelper.ofFloat(backgroundView, "scaleX", new float[]{0.7f, 1f});
        Animator bgAnimScaleY = AnimatorHelper.ofFloat(backgroundView, "scaleY", new float[]{0.7f, 1f});
        textFadeAnimator = AnimatorHelper.ofFloat(text, "alpha", new float[]{0f, 1f});
        bgAnimAlpha.setDuration(DeleteDropTarget.ANIM_DURATION);
        bgAnimScaleX.setDuration(DeleteDropTarget.ANIM_DURATION);
        bgAnimScaleY.setDuration(DeleteDropTarget.ANIM_DURATION);
        // The label fade lasts 600 ms and is not part of the show set; onDragStart starts it on
        // its own at each drag.
        textFadeAnimator.setDuration(600);
        textFadeAnimator.setStartDelay(0);
        bgAnimScaleX.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        bgAnimScaleY.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        showAnimator.play(bgAnimAlpha).with(bgAnimScaleX).with(bgAnimScaleY);

        hideAnimator = new AnimatorSet();
        Animator bgAnimAlphaR = AnimatorHelper.ofFloat(backgroundView, "alpha", new float[]{1f, 0f});
        Animator bgAnimScaleXR = AnimatorHelper.ofFloat(backgroundView, "scaleX", new float[]{1f, 0.7f});
        Animator bgAnimScaleYR = AnimatorHelper.ofFloat(backgroundView, "scaleY", new float[]{1f, 0.7f});
        bgAnimAlphaR.setDuration(DeleteDropTarget.ANIM_DURATION);
        bgAnimScaleXR.setDuration(DeleteDropTarget.ANIM_DURATION);
        bgAnimScaleYR.setDuration(DeleteDropTarget.ANIM_DURATION);
        bgAnimScaleXR.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        bgAnimScaleYR.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        hideAnimator.play(bgAnimAlphaR).with(bgAnimScaleXR).with(bgAnimScaleYR);
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        return accepts(d.dragInfo);
    }

    @Override
    public boolean accepts(Object data) {
        return data instanceof ItemInfo;
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        dragStartTime = System.currentTimeMillis();
        // Drops stay enabled for the whole drag; onDragEnd turns them off again.
        dropAccepted = true;
        textFadeAnimator.start();
    }

    public void setMode(int mode) {
        // Acts only on a change: mode 0 sets the home-screen label with the desktop icon, mode 1
        // the platform cancel string with the undo icon. Any other value is stored without
        // touching the views. Since the field starts at 0, a first call of setMode(0) leaves the
        // inflated label and icon unchanged.
        if (this.mode != mode) {
            switch(mode) {
                case 0:
                    textView.setText(R.string.folder_back_to_home_screen);
                    iconView.setImageResource(R.drawable.ic_desktop);
                    break;
                case 1:
                    String cancelText = getContext().getString(android.R.string.cancel);
                    // If upper-casing throws, the exception is ignored and the unconverted string
                    // is kept.
                    try {
                        cancelText = cancelText.toUpperCase(Locale.getDefault());
                    } catch (Exception e) {
                    }
                    textView.setText(cancelText);
                    iconView.setImageResource(R.drawable.undo);
                    break;
            }
            this.mode = mode;
        }
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        dropAccepted = false;
    }

    @Override
    public void onDragOver(DragObject d) {
        super.onDragOver(d);
    }

    @Override
    public void onDragEnter(DragObject d) {
        super.onDragEnter(d);
        FolderController folderController = null;
        // The launcher is null until setLauncher has been called; then no folder is closed and
        // only the show animation runs.
        if (launcher != null) {
            folderController = launcher.getFolderController();
        }
        if (folderController != null) {
            if (folderController.isOpenState()) {
                setMode(1);
                // Entering at least 1500 ms after the drag started passes true, e.g. 2000 ms gives
                // true and 800 ms gives false.
                boolean delay = (System.currentTimeMillis() - dragStartTime) >= 1500;
                folderController.animateClose(delay);
            }
        }

        showTarget();
    }

    @Override
    public void onDragExit(DragObject d) {
        super.onDragExit(d);
        hideTarget();
    }

    /**
     * Fixed priority of 4; how it ranks against other targets is decided by the caller.
     */
    @Override
    public int getPriority() {
        return 4;
    }

    /**
     * Dropping here performs no action of its own.
     */
    @Override
    public void onDrop(DragObject d) {
    }

    @Override
    public void onFlingToDelete(DragObject d, int x, int y, PointF startedPoint) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the bar reference given through setDelDropTargetBar once the view leaves the
        // window.
        dropTargetBar = null;
    }
}
