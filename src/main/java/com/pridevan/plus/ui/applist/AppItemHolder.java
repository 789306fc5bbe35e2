/*
 * Fills one list row from an AppInfo2: the name with an optional rank prefix, a remote icon, the
 * size, the rating, an installed mark and either an "open" label or the download count.
 * onViewCreated looks up the child views once and attaches the click listener, and onBind copies
 * the bound model into them. bindView also adds the package name to the session's pending set when
 * a different app is bound. showDownloadCount is fixed at construction and chooses between two
 * presentations of the same row.
 */
package com.pridevan.plus.ui.applist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.EnhancedImageLoader;
import com.pridevan.fw.util.BitUtils;
import com.pridevan.fw.view.ItemViewHolder;
import com.pridevan.plus.PlusContext;
import com.pridevan.plus.appinfo.AppInfo2;
import com.pridevan.plus.stats.FuncStatsBatcher;
import com.pridevan.plus.stats.ShownAppsCache;
import com.pridevan.plus.view.RemoteImageView;
import com.qq.xgdemo.R;

import java.util.Locale;

public class AppItemHolder extends ItemViewHolder<AppInfo2> {
    private View.OnClickListener clickListener;
    private View installedMark, downloadCountLayout;
    private TextView nameView, sizeView, downloadCountView;
    private RemoteImageView iconView;
    private ImageView downloadIcon;
    private RatingBar ratingBar;
    /**
     * Handed to the icon view as its request tag; the adapters pass their StatusBarHost here.
     */
    private Object requestTag;

    private boolean showDownloadCount;

    /**
     * One-based rank set through setPosition; 0 or less means the name is shown without a prefix.
     */
    private int position = 0;

    /**
     * Records stat 1142 when the error code carries flag 2, or when it carries flag 1 and the
     * container's request lifetime exceeds 5000. It returns false whatever the flags are.
     */
    private final RemoteImageView.ImageInterceptor imageInterceptor =
            new RemoteImageView.ImageInterceptor() {
                @Override
                public boolean intercept(EnhancedImageLoader.ImageContainer container,
                                         String url, Bitmap bitmap, Drawable drawable, int errorCode) {
                    boolean handled = false;
                    if (BitUtils.containsFlags(errorCode, 2))
                        handled = true;

                    if (BitUtils.containsFlags(errorCode, 1)) {
                        if (null != container && container.getRequestLifetime() > 5000)
                            handled = true;
                    }

                    if (handled) {
                        FuncStatsBatcher.record(1142);
                    }
                    return false;
                }
            };

    public AppItemHolder(Object requestTag, boolean showDownloadCount) {
        super(R.layout.abc_action_bar_title_item);
        this.requestTag = requestTag;
        this.showDownloadCount = showDownloadCount;
    }

    /**
     * Takes effect only if called before onViewCreated, because the listener is attached to the
     * view there; a later call just updates the field.
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onViewCreated(View v) {
        nameView = (TextView) v.findViewById(com.lorritec.launcher.R.id.app_plus__app_name_text_view);
        // Without the download-count column, which is set to GONE below, the name loses its right
        // padding.
        if (!showDownloadCount) {
            nameView.setPadding(nameView.getPaddingLeft(), nameView.getPaddingTop(),
                    0, nameView.getPaddingBottom());
        }

        iconView = (RemoteImageView) v.findViewById(com.lorritec.launcher.R.id.app_plus__icon_image_view);
        iconView.setRequestTag(requestTag);
        iconView.setImageInterceptor(imageInterceptor);

        downloadCountLayout = v.findViewById(com.lorritec.launcher.R.id.app_plus__app_download_count_layout);
        downloadCountLayout.setVisibility(showDownloadCount ? View.VISIBLE: View.GONE);

        downloadCountView = (TextView) v.findViewById(
                com.lorritec.launcher.R.id.app_plus__app_download_count_text_view);
        downloadIcon = (ImageView) v.findViewById(
                com.lorritec.launcher.R.id.app_plus__app_download_count_image_view);
        // Volley policy: 15000 ms initial timeout, up to 3 retries, with a backoff multiplier of
        // 0.5.
        iconView.setRetryPolicy(
                new DefaultRetryPolicy(15000, 3, 0.5f));

        // A descendant tagged "ClickTarget" takes the clicks. Otherwise the whole row is made
        // clickable and receives the listener.
        View clickTarget = v.findViewWithTag("ClickTarget");
        if (null == clickTarget) {
            v.setClickable(true);
            clickTarget = v;
        }
        clickTarget.setOnClickListener(clickListener);

        // This view may be absent from the layout, so onBind null-checks it before use.
        installedMark = v.findViewById(com.lorritec.launcher.R.id.app_plus__installed_mark_view);

        sizeView = (TextView) v.findViewById(com.lorritec.launcher.R.id.app_plus__app_size_text_view);
        ratingBar = (RatingBar) v.findViewById(com.lorritec.launcher.R.id.app_plus__app_rating_view);
    }

    @Override
    protected void onBind() {
        final AppInfo2 info = getModel();
        // With no model, the views keep whatever they showed before.
        if (null == info)
            return;

        final String appName = info.getName();

        final String label;
        // Rank 3 with the name "Maps" gives "3.  Maps", with two spaces after the dot.
        if (position > 0 ) {
            label = Integer.toString(position) + ".  " + appName;
        } else {
            label = appName;
        }

        nameView.setText(label);
        iconView.loadImage(info.getIconUrl(),
                R.drawable.abc_ab_share_pack_holo_light);

        final Context context = sizeView.getContext();
        // The longer fallback text goes to the download-count layout and the short one to the
        // compact layout.
        final String fallbackLabel = showDownloadCount ?
                "Varies with device" :
                "Varies";
        final CharSequence sizeLabel = info.formatSize(context, fallbackLabel);
        sizeView.setText(sizeLabel);
        ratingBar.setRating(info.getRating());


        // When the app is installed, the mark is visible only in the compact layout, and the count
        // area shows the "open" string instead of downloads.
        if (info.isInstalled()) {
            if (null != installedMark) {
                installedMark.setVisibility(showDownloadCount ? View.GONE : View.VISIBLE);
            }

            downloadIcon.setImageResource(R.drawable.abc_ic_ab_back_holo_dark);
            downloadCountView.setText(com.lorritec.launcher.R.string.app_plus__open);
        } else {
            if (null != installedMark) {
                // INVISIBLE keeps the mark's space in the compact layout, so installed and
                // uninstalled rows line up the same way.
                installedMark.setVisibility(showDownloadCount ? View.GONE : View.INVISIBLE);
            }

            downloadIcon.setImageResource(R.drawable.abc_cab_background_bottom_holo_light);
            downloadCountView.setText(info.formatDownloads(Locale.getDefault()));
        }
    }

    @Override
    public void bindView(AppInfo2 info) {
        // Checked before the super call, so the comparison is against the previously bound model.
        // This is an identity check, so an equal but distinct object counts as changed.
        final boolean changed = getModel() != info;

        super.bindView(info);
        if (null == info)
            return;

        // Only a newly bound app is reported, so rebinding the same object does not add its
        // package again. Both the context and the session may be null, in which case nothing is
        // recorded.
        if (changed) {
            PlusContext context = PlusContext.getInstance();
            if (null != context) {
                ShownAppsCache session = context.getSessionManager();
                if (null != session) {
                    session.addPending(info.getPackageName());
                }
            }
        }
    }

    public void setPosition(int oneBasePosition) {
        position = oneBasePosition;
    }
}
