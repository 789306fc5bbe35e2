/*
 * Shows one local photo full size in a zoomable view, with its cached grid thumbnail shown on top
 * until the full image has loaded. The photo record arrives through the arguments set by
 * newInstance and is read in onCreate. onCreateView binds the views, and onActivityCreated starts
 * the file load, sets the rotation and installs the load listener that fades the thumbnail out.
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
import com.lorritec.launcher.wallpaper.crop.CropUtils;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;
import com.lorritec.launcher.wallpaper.preview.TouchImageView;

import java.io.File;

public class LocalWallpaperDetailFragment extends Fragment {

    private LocalWallpaperInfo wallpaperInfo;

    private TouchImageView imageView;
    private ImageView thumbnailView;

    /**
     * This is the only place the arguments are set, and onActivityCreated uses the record without
     * a null check, so the fragment must be created this way.
     */
    public static LocalWallpaperDetailFragment newInstance(LocalWallpaperInfo localWallpaperInfo) {
        final LocalWallpaperDetailFragment mLocalWallpaperDetailFragment = new LocalWallpaperDetailFragment();
        final Bundle args = new Bundle();
        args.putParcelable("extra_wallpaper_data", localWallpaperInfo);
        mLocalWallpaperDetailFragment.setArguments(args);
        return mLocalWallpaperDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wallpaperInfo = getArguments() != null ?
                        (LocalWallpaperInfo) getArguments().getParcelable("extra_wallpaper_data") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wallpaper_detail_fragment, container, false);

        imageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);
        thumbnailView = (ImageView) rootView.findViewById(R.id.thumbnails_view);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageView.setImageFile(wallpaperInfo.path);

        int orientation = CropUtils.getExifRotation(new File(wallpaperInfo.path));

        // Looks up the thumbnail under the same cache directory name and path key that the local
        // grid's thumbnail loader is given, so a photo already shown in the grid gets a
        // placeholder at once. With no cached file, the thumbnail view keeps the visibility the
        // layout gives it.
        File cacheFile = ImageCache.getCacheFile(getActivity(), "wallpaper/thumbs", wallpaperInfo.path.toString());
        if (cacheFile != null && cacheFile.exists()) {
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setImageURI(Uri.fromFile(cacheFile));
        }

        imageView.setOrientation(orientation);
        imageView.setOnLoadListener(new TouchImageView.OnLoadListener() {
            @Override
            public void onLoadFailed() {}

            @Override
            public void onLoadComplete() {
                if (thumbnailView != null) {
                    // Fades the thumbnail over 200 ms and then removes it from the layout, so the
                    // loaded image shows alone.
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(thumbnailView, "alpha", new float[]{1.0F, 0.0F});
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
    public void onDestroy() {
        super.onDestroy();
        // Drops the image drawable when the fragment goes away, so the view no longer references
        // the bitmap.
        imageView.setImageDrawable(null);
    }
}
