/*
 * Acts as the trash drop target: it accepts dragged items whose info allows deletion, animates a
 * trash can while a drag hovers over it, and deletes the item once it is dropped or flung onto it.
 * Drag callbacks arrive as onDragStart, then onDragEnter or onDragExit, then onDrop or
 * onFlingToDelete. Both ending paths call prepareDelete before animating and call deleteItem when
 * the animation ends. The appRemoved field carries state from prepareDelete into deleteItem and
 * into the queued uninstall-completion task. Deletion branches by item kind: disabled items go
 * straight to the launcher operator, launcher apps are uninstalled, and widgets are removed and
 * their host id released on a background thread.
 */
package com.lorritec.launcher.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.lorritec.launcher.R;
import com.lorritec.launcher.folder.FolderAppSpace;
import com.lorritec.launcher.folder.FolderController;
import com.lorritec.launcher.folder.FolderHost;
import com.lorritec.launcher.launcher.DropTarget.DragObject;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.info.WidgetInfo;
import com.lorritec.launcher.mode.list.AppDataSet;
import com.lorritec.launcher.executor.BackgroundExecutor;

import java.util.Set;

public class DeleteDropTarget extends ButtonDropTarget {
    /**
     * Length in milliseconds of the background show and hide sets and of the drop-to-delete move
     * in animateDelete.
     */
    static int ANIM_DURATION = 285;
    /**
     * Length in milliseconds of the fling-to-delete animation.
     */
    static int FLING_DURATION = 350;

    private View background = null;
    private View trashHat   = null;
    
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator = null;
    private ValueAnimator hatAnimator= null;
    private ValueAnimator introAnimator;
    
    /**
     * Set true by prepareDelete when a launcher app's uninstall flow begins, and by deleteItem
     * when uninstallComponent reports true; deleteItem and the completion task reset it.
     */
    private boolean appRemoved = false;
    
    /**
     * Per-frame velocity loss for the fling listener, scaled by screen density in
     * FlingAnimatorListener.
     */
    private static float DAMPING = 0.035f;
    /**
     * Picks the listener in onFlingToDelete; static fields are initialized before instance fields,
     * so this holds MODE_CURVE's value.
     */
    private final int mode = MODE_CURVE;
    private static int MODE_CURVE = 0;
    private static int MODE_FLING = 1;
    
    public DeleteDropTarget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The ids of the label and inner view are passed to ButtonDropTarget through its fields.
        textViewId = R.id.delete_target_text_view;
        innerViewId= R.id.delete_target_inner;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        background = findViewById(R.id.delete_target_bg);
        trashHat   = findViewById(R.id.delete_target_trash_hat);
        
        // The hat rotates around a pivot taken from dimension resources rather than around its own
        // center.
        trashHat.setPivotX(getResources().getDimensionPixelSize(R.dimen.del_trash_pivot_x));
        trashHat.setPivotY(getResources().getDimensionPixelSize(R.dimen.del_trash_pivot_y));
        // Hat tilt runs from 0 to -30 degrees, which is counterclockwise, over 150 ms.
        hatAnimator = AnimatorHelper.ofFloat(trashHat, new float[] {0, -30});
        hatAnimator.setDuration(150);
        hatAnimator.setInterpolator(new DecelerateInterpolator());
        ValueAnimator.AnimatorUpdateListener hatRotateListener = new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                float rot = (Float) animation.getAnimatedValue();
                trashHat.setRotation(rot);
                // Once this target has no parent, the tilt is cancelled so it stops driving a view
                // that is no longer shown.
                if (getParent() == null) {
                    animation.cancel();
                }
            }
        };
        hatAnimator.addUpdateListener(hatRotateListener);
        
        // Show and hide sets mirror each other: the background fades from 0 to 1 and grows from
        // 70% to full size, and the hide set plays the reverse.
        showAnimator = new AnimatorSet();
        Animator bgAlpha = AnimatorHelper.ofFloat(background, "alpha", new float[] { 0f, 1f });
        Animator bgScaleX = AnimatorHelper.ofFloat(background, "scaleX", new float[] { 0.7f, 1f });
        Animator bgScaleY = AnimatorHelper.ofFloat(background, "scaleY", new float[] { 0.7f, 1f });
        bgAlpha.setDuration(ANIM_DURATION);
        bgScaleX.setDuration(ANIM_DURATION);
        bgScaleY.setDuration(ANIM_DURATION);
        bgScaleX.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        bgScaleY.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        showAnimator.play(bgAlpha).with(bgScaleX).with(bgScaleY);
        
        hideAnimator = new AnimatorSet();
        Animator bgAlpha0 = AnimatorHelper.ofFloat(background, "alpha", new float[] { 1f, 0f });
        Animator bgScaleX0 = AnimatorHelper.ofFloat(background, "scaleX", new float[] { 1f, 0.7f });
        Animator bgScaleY0 = AnimatorHelper.ofFloat(background, "scaleY", new float[] { 1f, 0.7f });
        bgAlpha0.setDuration(ANIM_DURATION);
        bgScaleX0.setDuration(ANIM_DURATION);
        bgScaleY0.setDuration(ANIM_DURATION);
        bgScaleX0.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        bgScaleY0.setInterpolator(AnimatorHelper.SCALE_INTERPOLATOR);
        hideAnimator.play(bgAlpha0).with(bgScaleX0).with(bgScaleY0);
        
        final View textView = findViewById(R.id.delete_target_text_view);
        final DeviceProfile deviceProfile = ModeManager.getInstance().getGrid().getDeviceProfile();
        // Intro value runs from -2 to 0 over 600 ms; the listener maps it to the hat offset and
        // the label alpha.
        introAnimator = AnimatorHelper.ofFloat(this, new float[] {-2f, 0f});
        introAnimator.setStartDelay(0);
        introAnimator.setDuration(600);
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (Float) animation.getAnimatedValue();
                
                // The hat slides from -2 times trashHatOffset back to its resting place at 0.
                trashHat.setTranslationY(deviceProfile.trashHatOffset * progress);
                // The label stays hidden for the first half of the value range. For example,
                // progress -1.5 gives alpha 0, while -0.4 gives alpha 0.6.
                if (progress >= -1) {
                    textView.setAlpha(progress + 1);
                } else {
                    textView.setAlpha(0f);
                }
            }
        };
        introAnimator.addUpdateListener(updateListener);
    }

    private void showTrash() {
        // The hat tilts 300 ms after the background starts to grow.
        hatAnimator.setStartDelay(300);
        hatAnimator.start();
        // Cancelling the opposite set first keeps the two sets from writing alpha and scale at the
        // same time.
        hideAnimator.cancel();
        showAnimator.start();
    }

    private void hideTrash() {
        hatAnimator.setStartDelay(0);
        // reverse plays the tilt back toward 0 with no delay.
        hatAnimator.reverse();
        showAnimator.cancel();
        hideAnimator.start();
    }
    
    private boolean isFromWorkspaceOrFolder(DragObject d) {
        // Only drags from these sources can count as apps or widgets in deleteItem. An accepted
        // item from any other source is acted on only if it is disabled.
        return d.dragSource instanceof Workspace || d.dragSource instanceof FolderAppSpace;
    }

    private boolean isAppDrag(DragObject dragObject) {
        return isFromWorkspaceOrFolder(dragObject) && dragObject.dragInfo instanceof AppInfo;
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        return accepts(d.dragInfo);
    }

    @Override
    public boolean accepts(Object dragInfo) {
        return isDraggableItem(dragInfo);
    }
    
    /**
     * Anything that is not an ItemInfo, including null, is refused; otherwise the item's own
     * canDelete decides.
     */
    private boolean isDraggableItem(Object target) {
        if(target instanceof ItemInfo)
            return ((ItemInfo)target).canDelete();
        return false;
    }

    @Override
    public void onDragStart(DragSource dragArea, Object dragItem, int inX) {
        super.onDragStart(dragArea, dragItem, inX);
        // Acceptance is decided once per drag, and the intro animation plays only for deletable
        // items.
        dropAccepted = accepts(dragItem);
        if (dropAccepted) introAnimator.start();
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        dropAccepted = false;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        super.onDragEnter(dragObject);
        showTrash();
    }

    @Override
    public void onDragExit(DragObject dragObject) {
        super.onDragExit(dragObject);
        hideTrash();
    }

    /**
     * animate the delete
     */
    private void animateDelete(final DragObject dragObject) {
        // r is where the dragged view is now, in drag-layer coordinates.
        DragLayer dragLayer = launcher.getDragLayer();
        Rect r = new Rect();
        dragLayer.getViewRectRelativeToSelf(dragObject.dragView, r);
        
        // Despite its name, from is the destination: a rect sized from the dragged view and this
        // target's enter view.
        Rect from = computeDropRect(dragObject.dragView.getMeasuredWidth(), dragObject.dragView.getMeasuredHeight(),
                getEnterView().getWidth(), getEnterView().getHeight());
        
        // The scale maps the current width onto the destination width; a 120 px view headed into a
        // 60 px rect scales to 0.5.
        float targetScale = (float) from.width() / r.width();
        
        // The bar skips its next hide, so it stays until the end runnable calls onDragEnd.
        dropTargetBar.skipNextHide();
        // prepareDelete runs before the animation so the workspace can begin its uninstall state
        // while the icon flies in.
        prepareDelete(dragObject);
        
        Runnable onAnimationEndRunnable = new Runnable() {
            public void run() {
                deleteItem(dragObject);
                dropTargetBar.onDragEnd();
            }
        };
        // The view decelerates from r into the destination rect over ANIM_DURATION; deleteItem
        // runs only when that finishes.
        dragLayer.animateView(dragObject.dragView, r, from, targetScale, 1f, 1f, 0.1f,
                0.1f, ANIM_DURATION,
                new DecelerateInterpolator(2), new LinearInterpolator(),
                onAnimationEndRunnable, 0, null);
    }
    
    private void prepareDelete(DragObject dragObject) {
        // The flag is reset on every drop, so a stale value from an earlier drag cannot reach
        // deleteItem.
        appRemoved = false;
        if (isLauncherApp(dragObject)) {
            if (dragObject.dragSource instanceof Workspace) {
                ((Workspace) dragObject.dragSource).beginUninstall();
            }
            appRemoved = true;
            launcher.onUninstallStarted();
        }
    }

    /**
     * True only for an app dragged from the workspace or a folder whose intent has a component and
     * lists CATEGORY_LAUNCHER; null categories give false.
     */
    private boolean isLauncherApp(DragObject dragObject) {
        if (isAppDrag(dragObject)) {
            AppInfo appInfo = (AppInfo) dragObject.dragInfo;
            if (appInfo.intent != null && appInfo.intent.getComponent() != null) {
                Set<String> categorys = appInfo.intent.getCategories();
                if (categorys != null) {
                    for (String category : categorys) {
                        if (category.equals(Intent.CATEGORY_LAUNCHER)) return true;
                    }
                }
            }
        }
        return false;
    }
    
    private void deleteItem(final DragObject dragObject) {
        final ItemInfo itemInfo = (ItemInfo) dragObject.dragInfo;
        // A snapshot records whether prepareDelete started the uninstall state, because the field
        // is reused below for the uninstall result.
        boolean workspaceEffect = appRemoved;
        appRemoved = false;
        // The disabled check comes first, so a disabled app is deleted as an item rather than
        // uninstalled. This covers isDisabled and itemType 4 from any source.
        if (isDisabledItem(dragObject)) {
            launcher.getLauncherOperator().deleteItem((ItemInfo) dragObject.dragInfo);
        } else if (isLauncherApp(dragObject)) {
            AppInfo appInfo = (AppInfo) itemInfo;
            if (appInfo.intent != null && appInfo.intent.getComponent() != null) {
                final ComponentName componentName = appInfo.intent.getComponent();
                final DragSource itemView = dragObject.dragSource;
                
                // The folder is captured now because the completion task runs later, when the drag
                // source may have changed.
                final FolderInfo folderInfo = itemInfo.isInContainer()
                        && dragObject.dragSource instanceof FolderHost ? ((FolderHost) dragObject.dragSource)
                        .getFolderInfo() : null;
                        // appRemoved becomes true only when uninstallComponent reports true; only
                        // then is a completion task queued.
                        appRemoved = launcher.uninstallComponent(componentName, false);
                        if (appRemoved) {
                            Runnable deleteCompleteRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Resets the flag so a later drop starts clean.
                                    appRemoved = false;                       
                                    String pkgName = componentName.getPackageName();
                                    // appsLeft is true when the package still has launcher
                                    // activities, for example when it has a second launcher
                                    // activity that is still installed.
                                    boolean appsLeft = AppDataSet.queryLauncherActivities(getContext(), pkgName)
                                    .size() != 0;
                                    if (itemView instanceof Workspace) {
                                        ((Workspace) itemView).onUninstallFinished(!appsLeft);
                                    }
            
                                    // The launcher reference is checked because the task runs
                                    // later, through the resume queue.
                                    FolderController folderController = launcher != null ? launcher
                                    .getFolderController() : null;
                                    if (itemInfo.isInContainer() && folderController != null) {
                                        folderController.setDialogFlag(false);
                                        folderController.onAppDropped(!appsLeft, itemInfo, folderInfo);
                                    }
                                }
                            };
                            // The completion work is deferred until the launcher runs its resume
                            // tasks.
                            launcher.addResumeTask(deleteCompleteRunnable);
                        }
            }
        } else if (isAppWidget(dragObject)) {
            // The widget view and its item are removed first; the id is copied out before the host
            // release is scheduled.
            launcher.removeWidgetView((WidgetInfo) itemInfo);
            final int appWidgetId = ((WidgetInfo) itemInfo).appWidgetId;
            launcher.getLauncherOperator().deleteItem(itemInfo);
            final LauncherAppWidgetHost host = launcher.getWidgetHost();
            if (host != null) {
                // deleteAppWidgetId runs through BackgroundExecutor rather than on the calling
                // thread.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        host.deleteAppWidgetId(appWidgetId);
                    }
                });
            }
        }
        // If prepareDelete began the workspace uninstall state but no uninstall was reported, the
        // workspace is closed out with false. For example, uninstallComponent returns false, so
        // workspaceEffect is true and appRemoved is false.
        if (workspaceEffect && !appRemoved) {
            if (dragObject.dragSource instanceof Workspace) ((Workspace)dragObject.dragSource).onUninstallFinished(false);
        }
    }

    private boolean isAppWidget(DragObject dragObject) {
        return isFromWorkspaceOrFolder(dragObject) && dragObject.dragInfo instanceof WidgetInfo;
    }
    
    private boolean isDisabledItem(DragObject dragObject) {
        final ItemInfo data = (ItemInfo) dragObject.dragInfo;
        return data.isDisabled() || data.itemType == 4;
    }

    @Override
    public void onDrop(DragObject dragObject) {
        animateDelete(dragObject);
    }

    /**
     * Moves the dragged view along its fling velocity, decaying that velocity on every frame while
     * fading the view out.
     */
    private static class FlingAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
        private DragLayer layer;
        private PointF velocity;
        private Rect rect;
        private long startTime;
        private float damping;
        private boolean started;
        private final TimeInterpolator decelerator = new DecelerateInterpolator(0.75f);

        public FlingAnimatorListener(DragLayer layer, PointF vel, Rect r, long t,
                float damping) {
            this.layer = layer;
            velocity   = vel;
            rect       = r;
            startTime  = t;
            // The damping factor shrinks with density: 0.035 at density 3 gives 1 - 0.105 = 0.895
            // per frame.
            this.damping = 1f - (damping * layer.getResources().getDisplayMetrics().density);
        }

        public void onAnimationUpdate(ValueAnimator animation) {
            final DragView animatedView = (DragView) layer.getAnimatedView();
            float t = (Float) animation.getAnimatedValue();
            // dt is the time since the previous frame, because startTime is advanced by dt at the
            // end of each update.
            long dt = AnimationUtils.currentAnimationTimeMillis() - startTime;
            
            // On the first frame, the rect is shifted by half the extra size from the current
            // scale, so translation matches a view scaled about its center.
            if (!started) {
                started = true;
                float initScale = animatedView.getScaleX();
                float xOffset = ((initScale - 1f) * animatedView.getMeasuredWidth()) / 2;
                float yOffset = ((initScale - 1f) * animatedView.getMeasuredHeight()) / 2;
                rect.left += xOffset;
                rect.top += yOffset;
            }

            // Velocity is in pixels per second: 2000 px/s over a 16 ms frame moves the view 32 px.
            rect.left += (dt * velocity.x / 1000f);
            rect.top += (dt * velocity.y / 1000f);
            animatedView.setTranslationX(rect.left);
            animatedView.setTranslationY(rect.top);
            // Alpha falls from 1 toward 0 on a decelerating curve of the animator's fraction.
            animatedView.setAlpha(1f - decelerator.getInterpolation(t));

            velocity.x *= damping;
            velocity.y *= damping;
            startTime += dt;
        }
    }

    private ValueAnimator.AnimatorUpdateListener createFlingListener(final DragLayer layer,
            final DragObject dragObject, final PointF vel, final long startTime,
            final int duration, ViewConfiguration config) {
        // The fling starts from the dragged view's current rect in drag-layer coordinates.
        final Rect rect = new Rect();
        layer.getViewRectRelativeToSelf(dragObject.dragView, rect);
        return new FlingAnimatorListener(layer, vel, rect, startTime, DAMPING);
    }
    
    private ValueAnimator.AnimatorUpdateListener createCurveListener(final DragLayer layer,
            final DragObject dragObject, final PointF vel, ViewConfiguration config) {
        // The destination is sized from the dragged view and this target's enter view, as in
        // animateDelete.
        final Rect to = computeDropRect(dragObject.dragView.getMeasuredWidth(), dragObject.dragView.getMeasuredHeight(),
                getEnterView().getWidth(), getEnterView().getHeight());
            
        final Rect from = new Rect();
        layer.getViewRectRelativeToSelf(dragObject.dragView, from);

        float vX = vel.x;
        float vY = vel.y;

        // F lifts the curve's control point upward by up to from.top. For example, with from.top
        // 800 and speed at a quarter of max fling velocity, the fraction is 0.5 and F is -400.
        final int F = (int) (-from.top * 
                Math.min(1, Math.abs(vel.length()) / (config.getScaledMaximumFlingVelocity() / 2f)));
        // P gives the control point the fling's direction: with vX 500 and vY -1000, vY/vX is -2,
        // so P is 200 when F is -400.
        final int P = (int) (F / (vY / vX));
        final float x0 = from.left + P, y0 = from.top + F;
        final float  x = from.left,      y = from.top;
        final float x1 = to.left,        y1= to.top;
        final TimeInterpolator t0 = new TimeInterpolator() {
            
            @Override
            public float getInterpolation(float input) {
                // t to the eighth power stays tiny until late (0.5 gives about 0.004), so scale
                // and alpha change mostly near the end.
                return input * input * input * input * input * input * input * input;
            }
        };
        return new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                final DragView animatedView = (DragView) layer.getAnimatedView();
                final float t = (Float) animation.getAnimatedValue();
                final float tt = t0.getInterpolation(t);
                final float scale   = animatedView.getInitialScale();
                // This is the current scale, while scale holds the value stored by
                // updateInitialScale.
                final float scaleDiff = animatedView.getScaleX();
                
                // The offsets correct the start and control points for a view scaled about its
                // center; the end point is left uncorrected.
                final float xOffset = (1 - scaleDiff) * animatedView.getMeasuredWidth() / 2;
                final float yOffset = (1 - scaleDiff) * animatedView.getMeasuredHeight() / 2;

                // Quadratic curve from the drag position through the fling point to the icon rect
                float tx = (1 - t) * (1 - t) * (x - xOffset) + (1 - t) * 2.0f * t * (x0 - xOffset) + t * t * x1;
                
                // The y coordinate is the same quadratic curve, with the start and control terms
                // computed first.
                final float cY = (y - yOffset) * ((1 - t) * (1 - t)) + (y0 - yOffset) * ((1 - t) * 2.0f * t);
                float ty = t * t * y1 + cY;
                
                animatedView.setTranslationX(tx);
                animatedView.setTranslationY(ty);
                
                // Scale shrinks from the initial scale to 0 as tt goes to 1.
                float s = (1 - tt);
                animatedView.setScaleX(scale * s);
                animatedView.setScaleY(scale * s);
                
                // Alpha eases from 1 down to 0.5.
                float sa = (1 - 0.5f) * (1 - tt);
                animatedView.setAlpha(sa + 0.5f);
            }
        };
    }

    @Override
    public void onFlingToDelete(DragObject dragObject, int x, int y, PointF vel) {
        dragObject.dragView.setColor(0);
        // Records the current scale, which the curve listener reads back through getInitialScale.
        dragObject.dragView.updateInitialScale();
        // In curve mode the bar skips its next hide and finishes its running animations before the
        // fling starts.
        if (mode == MODE_CURVE) {
            dropTargetBar.skipNextHide();
            dropTargetBar.finishAnimations();
        }
        
        final ViewConfiguration config = ViewConfiguration.get(launcher);

        final DragLayer layer = launcher.getDragLayer();
        final int duration = FLING_DURATION;
        final long startTime = AnimationUtils.currentAnimationTimeMillis();

        // The first call returns t unchanged. The second call records the elapsed share of the
        // duration, capped at 0.5, and adds it to every later t, clamped to 1. For example, 70 ms
        // out of 350 gives 0.2, so t 0.5 becomes 0.7.
        final TimeInterpolator tInterpolator = new TimeInterpolator() {
            private int calls = -1;
            private float progress = 0;
            @Override
            public float getInterpolation(float t) {
                if (calls < 0) {
                    calls++;
                } else if (calls == 0) {
                    progress = Math.min(0.5f, (float) (AnimationUtils.currentAnimationTimeMillis() - startTime) / duration);
                    calls++;
                }
                return Math.min(1f, progress + t);
            }
        };
        
        // With mode fixed at MODE_CURVE, the curve listener is the one used.
        ValueAnimator.AnimatorUpdateListener updateListener = (mode == MODE_CURVE ? 
                createCurveListener(layer, dragObject, vel, config) : 
            mode == MODE_FLING ? 
                createFlingListener(layer, dragObject, vel, startTime, duration, config) : null);
        
        // As in onDrop, the uninstall state starts before the animation and deleteItem runs at its
        // end.
        prepareDelete(dragObject);
        Runnable onCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                deleteItem(dragObject);
                // The drag controller is told the fling drop finished only after the item has been
                // handled.
                launcher.getDragController().onFlingDropComplete(dragObject);
            }
        };
        layer.animateViewWithListener(dragObject.dragView, updateListener, duration, tInterpolator, onCompleteRunnable, 0, null);
    }
    
    @Override
    public int getPriority() {
        return 4;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the bar reference when this view leaves the window.
        dropTargetBar = null;
    }
}
