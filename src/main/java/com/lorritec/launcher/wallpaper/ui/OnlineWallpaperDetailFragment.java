/*
 * Shows one online wallpaper full size as a page of the detail pager, using the host
 * WallpaperDetailActivity's shared image loader. The lifecycle methods only bind views, show a
 * cached thumbnail and install the retry and load listeners. The download starts only when
 * something calls loadWallpaper, and the loaded flag limits it to one request until retry or
 * onDestroy resets it. While loading, a cached thumbnail and a spinner may cover the image. The
 * host's actions stay disabled until a load completes on the page the user is viewing.
 */
package com.lorritec.launcher.wallpaper.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.wallpaper.cache.ImageCache;
import com.lorritec.launcher.wallpaper.cache.ImageLoader;
import com.lorritec.launcher.wallpaper.cache.ImageWorker;
import com.lorritec.launcher.wallpaper.data.WallpaperInfo;
import com.lorritec.launcher.wallpaper.preview.TouchImageView;

import java.io.File;

public class OnlineWallpaperDetailFragment extends Fragment {
    private TouchImageView imageView;
    private View retryView;
    private ImageView thumbnailView;
    private View loadingView;

    /**
     * Set once a load has been started; reset by the retry button and by onDestroy.
     */
    private boolean loaded = false;
    /**
     * Mirrors setUserVisibleHint, so the load listener can tell whether this is the page in view.
     */
    private boolean visibleToUser = false;

    private WallpaperInfo wallpaperInfo;
    private ImageLoader imageLoader;

    public static OnlineWallpaperDetailFragment newInstance(WallpaperInfo wallpaperInfo) {
        final OnlineWallpaperDetailFragment mOnlineWallpaperDetailFragment = new OnlineWallpaperDetailFragment();
        final Bundle args = new Bundle();
        args.putParcelable("extra_wallpaper_data", wallpaperInfo);
        mOnlineWallpaperDetailFragment.setArguments(args);
        return mOnlineWallpaperDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperInfo = getArguments() != null ? (WallpaperInfo) getArguments().getParcelable("extra_wallpaper_data") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wallpaper_detail_fragment, container, false);

        imageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);
        thumbnailView = (ImageView) rootView.findViewById(R.id.thumbnails_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        retryView = rootView.findViewById(R.id.loading_retry);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Casts without a check, so the host must be a WallpaperDetailActivity by this point.
        imageLoader = ((WallpaperDetailActivity) getActivity()).getImageLoader();

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first lets loadWallpaper start the request again.
                loaded = false;
                loadWallpaper();
            }
        });

        // Shows the cached thumbnail, looked up by its thumbnail URL, before any load starts.
        File thumbFile = ImageCache.getCacheFile(getActivity(), "wallpaper/thumbs", wallpaperInfo.thumbUrl);
        if (thumbFile != null && thumbFile.exists()) {
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setImageURI(Uri.fromFile(thumbFile));
        }

        imageView.setOnLoadListener(new TouchImageView.OnLoadListener() {
            @Override
            public void onLoadFailed() {
                if (retryView != null) {
                    retryView.setVisibility(View.VISIBLE);
                }

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadComplete() {
                // Only the page the user is viewing may change the activity's crop and set buttons.
                if (visibleToUser) {
                    if (WallpaperDetailActivity.class.isInstance(getActivity())) {
                        ((WallpaperDetailActivity) getActivity()).setActionsEnabled(true);
                    }
                }

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                // The isShown check also skips the fade when the thumbnail was never made visible.
                if (thumbnailView != null && thumbnailView.isShown()) {
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(thumbnailView, "alpha", 1.0F, 0.0F);
                    alphaAnimator.setDuration(200);
                    alphaAnimator.start();
                    alphaAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            thumbnailView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        visibleToUser = isVisibleToUser;
    }

    /**
     * Public and called from outside; within this fragment only the retry button calls it. Actions
     * are first enabled only when neither the spinner nor the retry view is on screen, which turns
     * them back on when the user returns to a page that already loaded.
     */
    public void loadWallpaper() {
        if (WallpaperDetailActivity.class.isInstance(getActivity())) {
            ((WallpaperDetailActivity) getActivity()).setActionsEnabled(!(loadingView.isShown() || retryView.isShown()));

            if (!loaded) {
                loadingView.setVisibility(View.GONE);
                thumbnailView.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);

                // Marked before the request, so repeated calls while it is in flight do not
                // request the image again.
                loaded = true;

                imageLoader.loadImage(wallpaperInfo.url, imageView, false);

                File thumbFile = ImageCache.getCacheFile(getActivity(), "wallpaper/thumbs", wallpaperInfo.thumbUrl);
                boolean hasThumbCache = false;
                if (thumbFile != null && thumbFile.exists()) {
                    hasThumbCache = true;
                }

                if (hasThumbCache) {
                    thumbnailView.setVisibility(View.VISIBLE);
                    thumbnailView.setImageURI(Uri.fromFile(thumbFile));
                }

                // The full image's cache lives under a separate directory, keyed by the image URL.
                File originFile = ImageCache.getCacheFile(getActivity(), "wallpaper/images", wallpaperInfo.url);
                boolean hasOriginCache = false;
                if (originFile != null && originFile.exists()) {
                    hasOriginCache = true;
                }

                // If the original and the thumbnail are both cached, no spinner shows, and with
                // only the original cached, the spinner shows. If the original is not cached, the
                // spinner shows and actions stay disabled until onLoadComplete on the visible page
                // enables them.
                if (hasOriginCache) {
                    loadingView.setVisibility(hasThumbCache ? View.GONE : View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    ((WallpaperDetailActivity) getActivity()).setActionsEnabled(false);
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending load for the view and drops its drawable; resetting the flag makes a
        // later loadWallpaper call start over.
        loaded = false;
        if (imageView != null) {
            ImageWorker.cancelWork(imageView);
            imageView.setImageDrawable(null);
        }
    }
}
