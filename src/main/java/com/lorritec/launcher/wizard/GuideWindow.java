/*
 * Shows a full-screen system overlay that points at the platform's home chooser with two animated
 * hints: a first highlight, label and hand, then a second set that fades in once the first
 * finishes. Callers place each set over a target view through anchorGuide and anchorGuideBottom.
 * They then call startMonitoring, which schedules the first animation and starts a 100 ms poll of
 * the top task. The poll adds the overlay while the chooser activity is on top and removes it when
 * it leaves; a force-hide broadcast and a two-minute timer can also remove it. The visible, hidden
 * and hideRequested flags are shared by these paths and decide what each later call still does.
 */
package com.lorritec.launcher.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import common.util.system.service.SystemServiceLocator;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.mode.ModeManager;

import java.util.List;

public class GuideWindow extends FrameLayout{

    private ActivityManager activityManager;
    /**
     * Static, so a value found by one instance stays for later instances; the constructor sets the
     * label texts only when it is non-null.
     */
    private static Resources resolverResources;
    private Context appContext;
    /**
     * Chooses which step set anchorGuide and anchorGuideBottom move and which label texts are set,
     * and adds a 30 px inset in positionViews.
     */
    private boolean bottomMode;
    /**
     * Picks the bottom variants of the second step's highlight and text at inflation, and lets
     * anchorGuideBottom position them in bottom style.
     */
    private boolean useBottomLayout;
    private final WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View step1View;
    private View step2View;
    private View hand1View;
    private View hand2View;
    private View step1Container;
    private View step2Container;
    private TextView step1Text;
    private TextView step2Text;
    /**
     * True when the last chosen home package is this app; the first step then stays hidden and its
     * animation shortens from 1000 to 200 ms.
     */
    private boolean alreadyDefault;
    private AnimatorSet showAnimator;
    /**
     * Fades the second step's container, highlight and hand in from 0 to 1; startAnimations chains
     * it after showAnimator.
     */
    private AnimatorSet hideAnimator;
    /**
     * Set by hide(false) before the animators are ended, so the end callback of showAnimator does
     * not start the second step.
     */
    private boolean hidden;
    /**
     * Backs isShown; true from show until hide removes the window.
     */
    private boolean visible;
    /**
     * Set by hide(false) and not cleared anywhere in this class, so from then on message 1 does
     * nothing and the poll stays stopped.
     */
    private boolean hideRequested = false;
    private LauncherConfig layoutConfig = null;
    /**
     * Posted by show(false) to remove the overlay after 120000 ms (two minutes); hide(false)
     * cancels it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(false);
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            // Message 0 starts the hint animations; message 1 is one step of the top-task poll.
            switch (msg.what) {
            case 0:
                startAnimations();
                break;
            case 1:
                // Poll the top task and follow the system chooser's visibility
                if (!hideRequested) {
                    List<ActivityManager.RunningTaskInfo> taskInfo = null;
                    // A failure or an empty result ends the poll, because the break skips the
                    // reschedule below.
                    try {
                        taskInfo = activityManager.getRunningTasks(1);
                    } catch (Exception e) {
                        break;
                    }
                    if (taskInfo == null || taskInfo.isEmpty()) {
                        break;
                    }
                    // Before the chooser first appears, hide(false) does nothing because isShown
                    // is false, so the poll keeps waiting. Once the overlay has been shown,
                    // leaving the chooser hides it, and hide(false) sets hideRequested, which ends
                    // the poll.
                    if ("com.android.internal.app.ResolverActivity".equals(
                            taskInfo.get(0).topActivity.getClassName())) {
                        show(false);
                    } else {
                        hide(false);
                    }
                    // Removing first keeps only one pending poll, even when show(false) above has
                    // just queued its own message 1.
                    handler.removeMessages(1);
                    sendEmptyMessageDelayed(1, 100);
                }
                break;
            }
        }
    };
    
    private boolean receiverRegistered;
    private BroadcastReceiver forceHideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            // A broadcast with this action removes the overlay through the same path that the poll
            // uses.
            if (action.equals("com.lorritec.launcher.action.FORCE_HIDE")) {
                hide(false);
            }
        }
    };

    /**
     * Builds the window parameters, views and texts; the window is only added later by show.
     */
    public GuideWindow(Context context, boolean isBottomMode, boolean useBottomLayout) {
        super(context);
        appContext = context.getApplicationContext();
        bottomMode = isBottomMode;
        this.useBottomLayout = useBottomLayout;
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager)SystemServiceLocator.getSystemService(context, Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.wizard_guide_window, this);
        step1View = findViewById(R.id.guide_step1_view);
        // Only the second step has a bottom variant; the first step always uses the same views.
        step2View = findViewById(this.useBottomLayout ? R.id.guide_step2_bottom_view : R.id.guide_step2_view);
        hand1View = findViewById(R.id.guide_hand1);
        hand2View = findViewById(R.id.guide_hand2);
        step1Container = findViewById(R.id.guide_step1);
        step2Container = findViewById(R.id.guide_step2);
        step1Text = (TextView) findViewById(R.id.guide_step1_text);
        step2Text = (TextView) findViewById(this.useBottomLayout ? R.id.guide_step2_bottom_text : R.id.guide_step2_text);
        // Read once here; positionViews subtracts its topInset from every screen y it uses.
        layoutConfig = ModeManager.getInstance().getCurrentMode().getLauncherConfig();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.CENTER;
        // A system alert window that neither takes focus nor receives touches, so input reaches
        // whatever lies beneath it, such as the chooser.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        activityManager = (ActivityManager) SystemServiceLocator.getSystemService(context, Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        String string = null;
        try {
            // Resources of the platform chooser, used only to look up its label strings; if the
            // lookup throws, the static field keeps whatever value it had before.
            resolverResources = pm.getResourcesForActivity(new ComponentName(
                    "android", "com.android.internal.app.ResolverActivity"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (resolverResources != null) {
            // Bottom mode sets fixed texts. Otherwise the texts depend on whether this app was the
            // last chosen home and on the platform's own "always" label.
            if (isBottomMode) {
                step1Text.setText(R.string.wizard_tips_check);
                step2Text.setText(context.getString(R.string.wizard_tips_jwan_then,
                        context.getString(R.string.launcher_app_name)));
            } else {
                if (WizardPrefs.canQueryLastChosen()) {
                    String pkg = WizardUtils.getLastChosenPackage(context);
                    alreadyDefault = (pkg != null && pkg.equals(context.getPackageName()));
                }
                step1Text.setText(context.getString(R.string.wizard_tips_jwan_first,
                        context.getString(R.string.launcher_app_name)));
                // getIdentifier returns 0 on a miss; a miss or a failing getString leaves string
                // null, and the label falls back to "Always".
                int id = resolverResources.getIdentifier("activity_resolver_use_always", "string", "android");
                if (id > 0) {
                    try {
                        string = context.getString(id);
                    } catch (Exception e) {}
                }
                step2Text.setText(context.getString(
                        alreadyDefault ? R.string.wizard_tips_always_only : R.string.wizard_tips_always_then,
                                (string == null ? "Always" : string)));
            } 
        }
        showAnimator = new AnimatorSet();
        showAnimator.playTogether(
                ObjectAnimator.ofFloat(step1Container, "alpha", 0, 1),
                ObjectAnimator.ofFloat(step1View, "alpha", 0, 1), 
                ObjectAnimator.ofFloat(hand1View, "alpha", 0, 1));
        // Shorter when alreadyDefault, since the first step is hidden and its animation only
        // delays the second.
        showAnimator.setDuration(alreadyDefault ? 200 : 1000);
        hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(
                ObjectAnimator.ofFloat(step2Container, "alpha", 0, 1),
                ObjectAnimator.ofFloat(step2View, "alpha", 0, 1), 
                ObjectAnimator.ofFloat(hand2View, "alpha", 0, 1));
        hideAnimator.setDuration(1000);
    }
    
    // Places the highlight, its label and the hand over the target view's screen position
	private void positionViews(View aim, View parentView,
            View textView, View cutView, View handView, boolean isBottomMode) {
        // Does nothing for a null target. Example with bottomMode on: target at screen (100, 400),
        // size 80×90, text height 40, topInset 50, isBottomMode false. The highlight becomes
        // 90×160 at x 95 and y 400−50−40−30 = 280, which places the target at its bottom.
        if (aim != null) {
            int inset = 0;
            // The inset follows the bottomMode field, not the isBottomMode argument.
            if (bottomMode) {
                inset = 30;
            }
            int parentWidth = aim.getWidth();
            int parentHeight = aim.getHeight();
            int[] aimLocation = new int[2];
            aim.getLocationOnScreen(aimLocation);
            ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
            // Gives 5 px of margin on each side: width +10 here, x −5 below.
            layoutParams.width = parentWidth + 10;
            layoutParams.height = parentHeight +  inset + textView.getHeight();
            parentView.setLayoutParams(layoutParams);
            AnimatorSet anim = new AnimatorSet();
            anim.playTogether(
                    ObjectAnimator.ofFloat(parentView, "x", aimLocation[0] - 5f),
                    ObjectAnimator.ofFloat(parentView, "y",
                            (isBottomMode
                                ? (aimLocation[1] - layoutConfig.topInset)
                                : (aimLocation[1] - layoutConfig.topInset - textView.getHeight() - inset))));
            // Zero-duration animators apply the positions at once.
            anim.setDuration(0).start();
            anim = new AnimatorSet();
            // cutView, the step container passed by the callers, goes left of the target when
            // there is room. When the target's x is smaller than the container's width, it goes
            // below the highlight at x 0 instead. Example: container width 200 and target x 100
            // give tx 0 and ty 400−50+highlight height+3.
            boolean isTextOver = aimLocation[0] < cutView.getWidth();
            float tx = isTextOver ? 0 : (aimLocation[0] - 5 - cutView.getWidth());
            float ty = isTextOver
                    ? (aimLocation[1] - layoutConfig.topInset + parentView.getHeight() + 3)
                    : (aimLocation[1] - layoutConfig.topInset);
            // Only this case sets padding on the text view.
            if (isTextOver) {
                textView.setPadding(25, 3, 0, 0);
            }
            // ty is used only when isBottomMode is true; otherwise the container gets the same y
            // as the highlight.
            anim.playTogether(
                    ObjectAnimator.ofFloat(cutView, "x", tx),
                    ObjectAnimator.ofFloat(cutView, "y",
                            (isBottomMode 
                                ? ty
                                :(aimLocation[1] - layoutConfig.topInset - textView.getHeight() - inset))));
            anim.setDuration(0).start();
            anim = new AnimatorSet();
            // Puts the hand's bottom-right corner 10 px inside the target's bottom-right corner.
            // With the example above and a 40×40 hand: x 100+80−40−10 = 130, y 90+400−50−40−10 =
            // 390.
            anim.playTogether(
                    ObjectAnimator.ofFloat(handView, "x", aimLocation[0] + parentWidth - handView.getWidth() - 10),
                    ObjectAnimator.ofFloat(handView, "y", parentHeight + aimLocation[1] - layoutConfig.topInset - handView.getHeight() - 10));
            anim.setDuration(0).start();
        }
    }

    /**
     * In bottom mode the second step marks this target, otherwise the first; both branches pass
     * false for isBottomMode.
     */
    public void anchorGuide(View aim) {
        if (bottomMode) {
            positionViews(aim, step2View, step2Text, step2Container, hand2View, false);
        } else {
            positionViews(aim, step1View, step1Text, step1Container, hand1View, false);
        }
    }
    
    /**
     * Takes the other step set. isBottomMode can be true only here, when bottom mode is off and
     * useBottomLayout is set.
     */
    public void anchorGuideBottom(View aim) {
        if (bottomMode) {
            positionViews(aim, step1View, step1Text, step1Container, hand1View, false);
        } else {
            positionViews(aim, step2View, step2Text, step2Container, hand2View, useBottomLayout);
        }
    }
    
    /**
     * With alreadyDefault the first step's views are GONE, but showAnimator still runs for 200 ms
     * before the second step starts.
     */
    public void startAnimations() {
        step1View.setVisibility(alreadyDefault ? View.GONE : View.VISIBLE);
        step1Container.setVisibility(alreadyDefault ? View.GONE : View.VISIBLE);
        hand1View.setVisibility(alreadyDefault ? View.GONE : View.VISIBLE);
        showAnimator.start();
        // A new listener is added on each call. It runs when showAnimator ends, including when
        // hide(false) ends it early, which is why it checks hidden.
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!hidden) {
                    hand2View.setVisibility(View.VISIBLE);
                    step2View.setVisibility(View.VISIBLE);
                    step2Container.setVisibility(View.VISIBLE);
                    hideAnimator.start();
                }
            }
        });
    }
    
    /**
     * The animations start after 500 ms; the first poll runs at once.
     */
    public void startMonitoring() {
        handler.sendEmptyMessageDelayed(0, 500);
        handler.sendEmptyMessage(1);
    }
    
    /**
     * immediately=true only attaches the window. false also registers the force-hide receiver,
     * restarts polling and resets the two-minute timeout. visible is set to true even when the
     * overlay was already shown.
     */
    public void show(boolean immediately) {
        if (!isShown()) {
            if (!immediately) {
                registerForceHide();
                try {
                    // Errors from removing a window that is not attached are ignored.
                    windowManager.removeView(this);
                } catch (Exception e) {}
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 120000L);
            }
            windowManager.addView(this, layoutParams);
        }
        visible = true;
    }
    
    /**
     * immediately=true only detaches the window and clears visible. false first unregisters the
     * receiver, ends both animators, drops pending messages and the timeout, and stops polling for
     * good.
     */
    public void hide(boolean immediately) {
        if (isShown()) {
            if (!immediately) {
                unregisterForceHide();
                hidden = true;
                // hidden must already be set here, because ending showAnimator runs its end
                // callback at once.
                showAnimator.end();
                hideAnimator.end();
                hideRequested = true;
                handler.removeMessages(0);
                handler.removeMessages(1);
                handler.removeCallbacks(hideRunnable);
            }
            try {
                windowManager.removeView(this);
            } catch (Exception e) {}
            visible = false;
        }
    }
    
    /**
     * Reports the visible flag rather than the view's attached state, so show and hide decide from
     * their own bookkeeping.
     */
    @Override
    public boolean isShown() {
        return visible;
    }
    
    private void registerForceHide() {
        // The flag prevents a second registration of the same receiver.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lorritec.launcher.action.FORCE_HIDE");
            appContext.registerReceiver(forceHideReceiver, filter);
        }
    }
    
    private void unregisterForceHide() {
        // The flag is cleared only when unregistering succeeds, so a failed attempt can be
        // retried.
        if (receiverRegistered) {
            try {
                appContext.unregisterReceiver(forceHideReceiver);
                receiverRegistered = false;
            } catch (Exception e) {}
        }
    }
}
