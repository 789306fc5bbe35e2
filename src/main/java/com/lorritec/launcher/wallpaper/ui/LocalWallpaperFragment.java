/*
 * Shows a grid of local wallpaper choices: a gallery shortcut and a live wallpaper shortcut,
 * followed by local photos. The list is a copy taken from the shared WallpaperRepository2. It is
 * taken again, and the adapter told to redraw, when the WallpaperRepository load callback reports
 * data or when the detail screen returns result code 12. A click is routed by entry type to the
 * gallery picker, the live wallpaper chooser or WallpaperDetailActivity. onActivityResult turns
 * the returned codes into cropping, a refresh or finishing the host, and onDestroy cancels loading
 * and empties the shared local list.
 */
package com.lorritec.launcher.wallpaper.ui;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.wallpaper.WallpaperSettings;
import com.lorritec.launcher.wallpaper.cache.ImageCache;
import com.lorritec.launcher.wallpaper.cache.ThumbnailLoader;
import com.lorritec.launcher.wallpaper.crop.CropLauncher;
import com.lorritec.launcher.wallpaper.data.LocalWallpaperInfo;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository;
import com.lorritec.launcher.wallpaper.data.WallpaperRepository2;
import com.lorritec.launcher.wallpaper.utils.ThumbnailSize;

import java.io.File;
import java.util.List;

public class LocalWallpaperFragment extends Fragment implements AdapterView.OnItemClickListener {

    private GridView gridView;
    private WallpaperGridAdapter adapter;

    private WallpaperRepository2 repository;
    private WallpaperRepository localLoader;
    /**
     * Snapshot of the repository list. Grid positions index straight into it, so a refresh
     * replaces the field and then notifies the adapter.
     */
    private List<LocalWallpaperInfo> localWallpapers;

    /**
     * Thumbnail cell size, computed once in setupViews and used for the loader, the cell layout
     * params and the shortcut bitmaps.
     */
    private int thumbWidth;
    private int thumbHeight;

    /**
     * Live wallpaper package saved just before the chooser opens and compared when request 13
     * returns.
     */
    private String currentLiveWallpaper;

    private ThumbnailLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wallpaper_base_gridview_fragment, container, false);

        setupViews(rootView);
        return rootView;
    }

    /**
     * Order matters here: the thumbnail size must be set before the loader and the adapter are
     * built, because the adapter constructor reads it for the cell layout params, and the list
     * must be read before the adapter is attached.
     */
    private void setupViews(View view) {
        Point size = ThumbnailSize.computeSize(getActivity());
        thumbWidth = size.x;
        thumbHeight = size.y;

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), "wallpaper/thumbs");

        // Thumbnails are kept only on disk, under the same directory name the detail fragments
        // read their placeholders from.
        cacheParams.memoryCacheEnabled = false;
        cacheParams.diskCacheEnabled = true;

        imageLoader = new ThumbnailLoader(getActivity(), thumbWidth, thumbHeight);
        imageLoader.setLoadingImage(getDefaultBitmap());
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        repository = WallpaperRepository2.getInstance();
        localLoader = new WallpaperRepository(getActivity().getApplicationContext());

        // On an empty repository this seeds the two shortcut entries, so the grid shows them
        // before the local load finishes.
        localWallpapers = repository.getLocalWallpapers();

        gridView = (GridView) view.findViewById(R.id.gridView_picked);

        adapter = new WallpaperGridAdapter(getActivity());

        gridView.setAdapter(adapter);
        gridView.setEmptyView(view.findViewById(R.id.loading));
        gridView.setOnItemClickListener(this);

        // Only a load that reports data replaces the snapshot; the network flag is not used.
        localLoader.loadLocal(new WallpaperRepository.LoadCallback() {
            @Override
            public void onLoaded(boolean hasData, boolean isNetwork) {
                if (hasData) {
                    localWallpapers = repository.getLocalWallpapers();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The position is the grid position, which includes the two shortcut cells. The stats counters
     * are bumped after the gallery and live actions are launched.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocalWallpaperInfo wallpaper = localWallpapers.get(position);

        if (wallpaper != null) {
            if (wallpaper.type == LocalWallpaperInfo.LocalWallpaperType.GALLERY) {
                WallpaperSettings.pickFromGallery(this);
                WallpaperPrefs.increment(getActivity(), "statistics_1083");

            } else if (wallpaper.type == LocalWallpaperInfo.LocalWallpaperType.LIVE_WALLPAPER) {
                openLiveWallpaperChooser();
                WallpaperPrefs.increment(getActivity(), "statistics_1084");

            } else if (wallpaper.type == LocalWallpaperInfo.LocalWallpaperType.PHOTO) {
                openPhotoDetail(position);
            }
        }
    }

    /**
     * Saves the current live wallpaper, then opens the system chooser with request 13. If starting
     * it throws, the display settings screen opens instead, without a result, so no request 13
     * check follows.
     */
    private void openLiveWallpaperChooser() {
        try {
            currentLiveWallpaper = getCurrentLiveWallpaper();

            Intent intent = new Intent();
            intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
            startActivityForResult(intent, 13);
        } catch (Throwable e) {
            try {
                startActivity(new Intent("android.settings.DISPLAY_SETTINGS"));
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns the package of the running live wallpaper, or an empty string when WallpaperManager
     * reports no live wallpaper.
     */
    private String getCurrentLiveWallpaper() {
        String wallpaperString = "";
        WallpaperManager manager = WallpaperManager.getInstance(getActivity());
        if (manager != null) {
            WallpaperInfo info = manager.getWallpaperInfo();
            if (info != null) {
                return info.getPackageName();
            }
        }

        return wallpaperString;
    }

    /**
     * Opens the detail screen only if the photo file still exists; otherwise a toast is shown. The
     * position passed drops the two shortcut cells, so grid position 2 becomes photo index 0,
     * matching the list getLocalPhotos returns.
     */
    private void openPhotoDetail(int position) {
        LocalWallpaperInfo wallpaper = localWallpapers.get(position);
        File f = new File(wallpaper.path);
        if (f != null && f.exists()) {
            Intent intent = new Intent(getActivity(), WallpaperDetailActivity.class);
            intent.putExtra("key_type", 1);
            // photo positions are offset by the gallery and live wallpaper entries
            intent.putExtra("key_curr_position", position - 2);
            startActivityForResult(intent, 200);
        } else {
            ToastUtils.showToast(getActivity(), R.string.wallpaper_open_local_photo_fail);
        }
    }

    /**
     * Request 11 with OK passes the picked image Uri to the crop screen, and requests 100 and 200
     * with OK finish the host with OK. Result 12 from request 200 re-reads the repository, so
     * changes made in the detail screen show in the grid. Request 13 is checked only when the
     * result is neither OK nor 12.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                if (data != null && data.getData() != null) {
                    CropLauncher.startCrop(this, data.getData(), false, new LocalWallpaperInfo());
                }
            } else if (requestCode == 100) {
                if (!getActivity().isFinishing()) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            } else if (requestCode == 200) {
                if (!getActivity().isFinishing()) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else if (resultCode == 12) {
            if (requestCode == 200) {
                if (!getActivity().isFinishing()) {
                    localWallpapers = repository.getLocalWallpapers();
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 13) {
            if (!getActivity().isFinishing()) {
                // The host closes only when the live wallpaper package differs from the one saved
                // before the chooser opened.
                if (!getCurrentLiveWallpaper().equals(currentLiveWallpaper)) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Clearing the shared local list means the next getLocalWallpapers call puts the two shortcuts
     * back at the front.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        localLoader.cancelLocal();
        repository.clearLocalWallpapers();
        imageLoader.release();
    }

    /**
     * Shortcut bitmaps come from the host only when it is a WallpaperPickerActivity; otherwise
     * they are null and the cell gets no image.
     */
    private Bitmap getGalleryBitmap() {
        Bitmap bitmap = null;
        if (WallpaperPickerActivity.class.isInstance(getActivity())) {
            bitmap = ((WallpaperPickerActivity) getActivity()).getGalleryBitmap(thumbWidth, thumbHeight);
        }

        return bitmap;
    }

    private Bitmap getDefaultBitmap() {
        Bitmap bitmap = null;

        if (WallpaperPickerActivity.class.isInstance(getActivity())) {
            bitmap = ((WallpaperPickerActivity) getActivity()).getGridBitmap(thumbWidth, thumbHeight);
        }

        return bitmap;
    }

    private Bitmap getLiveWallpaperBitmap() {
        Bitmap bitmap = null;
        if (WallpaperPickerActivity.class.isInstance(getActivity())) {
            bitmap = ((WallpaperPickerActivity) getActivity()).getLiveBitmap(thumbWidth, thumbHeight);
        }

        return bitmap;
    }

    /**
     * Reads the outer localWallpapers field on every call, so replacing that field and notifying
     * is enough to refresh.
     */
    class WallpaperGridAdapter extends BaseAdapter {

        private Context context;
        private FrameLayout.LayoutParams itemLayoutParams;

        public WallpaperGridAdapter(Context context) {
            this.context = context;
            itemLayoutParams = new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
        }

        @Override
        public int getCount() {
            return localWallpapers.size();
        }

        @Override
        public Object getItem(int position) {
            return localWallpapers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailViewHolder viewHolder;
            // Recycled rows keep their holder in the view tag, and a new row gets the fixed cell
            // size.
            if (convertView == null) {
                viewHolder = new ThumbnailViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.wallpaper_picked_items, parent, false);

                viewHolder.thumbnail = (ThumbnailsImage) convertView.findViewById(R.id.thumbnail_image);
                viewHolder.mark = (ImageView) convertView.findViewById(R.id.image_mark);

                viewHolder.thumbnail.setLayoutParams(itemLayoutParams);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ThumbnailViewHolder) convertView.getTag();
            }

            // A recycled row whose height differs from the current thumbnail height gets the cell
            // params again.
            if (viewHolder.thumbnail.getLayoutParams().height != thumbHeight) {
                viewHolder.thumbnail.setLayoutParams(itemLayoutParams);
            }

            LocalWallpaperInfo wallpaperInfo = localWallpapers.get(position);

            // The mark is set both ways because a recycled row may still show it from another
            // item.
            if (wallpaperInfo.storyFlag == 1) {
                viewHolder.mark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mark.setVisibility(View.GONE);
            }

            // Shortcut cells take bitmaps from the host. Any other type, photos included, loads
            // from its path through the thumbnail loader, which shows the placeholder until then.
            if (wallpaperInfo.type == LocalWallpaperInfo.LocalWallpaperType.GALLERY) {
                viewHolder.thumbnail.setImageBitmap(getGalleryBitmap());
            } else if (wallpaperInfo.type == LocalWallpaperInfo.LocalWallpaperType.LIVE_WALLPAPER) {
                viewHolder.thumbnail.setImageBitmap(getLiveWallpaperBitmap());
            } else {
                imageLoader.loadImage(wallpaperInfo.path, viewHolder.thumbnail);
            }

            return convertView;
        }
    }


    static class ThumbnailViewHolder {
        ThumbnailsImage thumbnail;
        ImageView mark;
    }
}
