/*
 * Rating prompt that loops a hand-tap animation while shown and sends a star or right-button tap
 * to the app's own store listing. The show listener starts the combined animator, and its end
 * listener reschedules it after a pause. The dismiss listener stops the loop through the shared
 * dismissed flag.
 */
package com.lorritec.launcher.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.lorritec.launcher.R;
import com.lorritec.launcher.prefs.DefaultPrefs;
import com.lorritec.launcher.stats.StatsReporter;
import com.lorritec.launcher.util.ExternalLinkOpener;

public class RateDialog extends Dialog implements View.OnClickListener {

    /**
     * Set by the dismiss listener and checked before each restart, so the animation loop stops
     * once the dialog is gone.
     */
    private boolean dismissed;
    private Context context;

    public RateDialog(final Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.rate_dialog);
        this.context = context;
        setCanceledOnTouchOutside(false);

        final View rateStar = findViewById(R.id.rate_star);

        final View rateHand = findViewById(R.id.rate_hand);
        final LinearLayout starLayout = (LinearLayout) findViewById(R.id.rate_star_layout);
        final View loveIt = findViewById(R.id.rate_love_it);

        AnimatorSet phase0 = new AnimatorSet();
        phase0.playTogether(ObjectAnimator.ofFloat(rateHand, "scaleX", 1.0f, 0.8f), ObjectAnimator.ofFloat(rateHand, "scaleY", 1.0f, 0.8f));
        // The 500 ms delay applies at the start of each loop, since phase0 runs first in the
        // sequential set.
        phase0.setStartDelay(500);
        phase0.setDuration(100);
        phase0.setInterpolator(new OvershootInterpolator());
        phase0.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Resets the stars, the star scale and the love-it view at the start of every
                // cycle, undoing what phase2 set in the previous cycle.
                int totalChildCount = starLayout.getChildCount();
                for (int i = 0; i < totalChildCount; ++i) {
                    View star = starLayout.getChildAt(i);
                    star.setSelected(false);
                }
                rateStar.setScaleX(1);
                rateStar.setScaleY(1);
                loveIt.setVisibility(View.GONE);
            }
        });

        AnimatorSet phase1 = new AnimatorSet();
        phase1.playTogether(ObjectAnimator.ofFloat(rateHand, "scaleX", 0.8f, 1.0f), ObjectAnimator.ofFloat(rateHand, "scaleY", 0.8f, 1.0f));
        phase1.setDuration(200);
        phase1.setInterpolator(new AccelerateInterpolator());

        AnimatorSet phase2 = new AnimatorSet();
        phase2.playTogether(ObjectAnimator.ofFloat(rateStar, "scaleX", 1.0f, 1.3f), ObjectAnimator.ofFloat(rateStar, "scaleY", 1.0f, 1.3f));
        phase2.setDuration(100);
        // Once the star has grown to 1.3, all stars are selected and the love-it view is shown;
        // this lasts until the next phase0 start.
        phase2.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                int totalChildCount = starLayout.getChildCount();
                loveIt.setVisibility(View.VISIBLE);
                for (int i = 0; i < totalChildCount; ++i) {
                    View star = starLayout.getChildAt(i);
                    star.setSelected(true);
                }
            }
        });

        final AnimatorSet combinedSet = new AnimatorSet();
        // One cycle plays 500 + 100 + 200 + 100 = 900 ms, then waits 1500 ms before restarting, so
        // a full loop is 2400 ms.
        combinedSet.playSequentially(phase0, phase1, phase2);
        combinedSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!dismissed) {
                    rateStar.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again here because the dialog may be dismissed during the
                            // 1500 ms wait.
                            if (!dismissed) {
                                combinedSet.start();
                            }
                        }
                    }, 1500L);
                }
            }
        });

        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Reset so that a dialog shown again after dismissal restarts its loop.
                dismissed = false;
                combinedSet.start();

				/* 默认显示评分框的统计  */
                StatsReporter.reportEvent(RateDialog.this.context, 1058);
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Set before end() because ending the set fires onAnimationEnd, which would
                // otherwise post another restart.
                dismissed = true;
                combinedSet.end();
            }
        });

        findViewById(R.id.rate_star).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rate_star:
            case R.id.btn_right:
                StatsReporter.reportEvent(context, 1059);
                // Stores 3 under key_show_rate before opening the store page for this package.
                DefaultPrefs.putInt(context, "key_show_rate", 3);
                ExternalLinkOpener.openStorePage(context, context.getPackageName(), true);
                break;
        }
        // Every click, including the left button, dismisses; an exception from dismiss is ignored.
        try {
            this.dismiss();
        } catch (Exception e) {
        }

    }
}
