/*
 * Moves apps whose packages appear in a compressed asset list into one target folder. During the
 * first layout, prepareFolders and then attachApps pull matching apps out of the candidate list.
 * bindFolders instead regroups apps already sitting in folders, on the desktop or in the text
 * cache, and puts them back when the folder ends up with only one item. Whenever the folder does
 * not end up isRootWithItems, its grid cells are freed.
 */
package com.lorritec.launcher.mode.layout2;

import android.content.Context;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.InfoCaches;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.mode.layout3.QuickSwitchLookup;
import com.lorritec.launcher.provider.FavoritesDbHelper;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import com.lorritec.launcher.wallpaper.crop.CropUtils;

public class FolderLayout extends AbstractPlacer {

	private final String folderDbName = "t_folder.db";

	private final List<String> packageList = new ArrayList<String>();

	private FolderInfo folder = null;

	/**
	 * Count of disabled or new folder items, set by prepareFolders; attachApps inserts new apps
	 * ahead of that many trailing slots.
	 */
	private int folderItemCount = 0;

	private List<FolderInfo> folders;

	public FolderLayout(Context context, FolderInfo folder) {
		super(context);
		this.folder = folder;
	}

	public FolderLayout(Context context, List<FolderInfo> folders,
			FolderInfo folderInfo) {
		this(context, folderInfo);
		this.folders = folders;
	}

	/**
	 * Appends to packageList without clearing it; bindFolders and reset are where it gets cleared.
	 */
	private void loadPackageList(Context context) {
		// 从 assets 读取压缩的列表文件，每行第二列为包名
		InflaterInputStream inflaterInputStream = null;
		try {
			// Inflater(true) reads raw deflate data with no zlib header; if the asset cannot be
			// opened, the list stays as it was and no error is reported.
			inflaterInputStream = new InflaterInputStream(context.getAssets()
					.open(folderDbName), new Inflater(true));
		} catch (Exception e) {
		}
		if (null != inflaterInputStream) {
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;
			try {
				inputStreamReader = new InputStreamReader(
						inflaterInputStream, "UTF-8");
				bufferedReader = new BufferedReader(inputStreamReader);
				String packageItem = null;
				while (null != (packageItem = bufferedReader.readLine())) {
					// Lines with fewer than two comma-separated fields are skipped; for "a,b,c"
					// the package taken is "b".
					String[] tmp = packageItem.trim().split(",");
					if (tmp.length >= 2) {
						packageList.add(tmp[1]);
					}
				}
			} catch (Exception e) {
			} finally {
				// Closing the BufferedReader also closes the reader and inflater stream beneath
				// it; a read error ends the loop but keeps the packages read so far.
				CropUtils.closeQuietly(bufferedReader);
				CropUtils.closeQuietly(inputStreamReader);
			}
		}
	}

	protected void prepareFolders() {
		loadPackageList(context);
		int N = folder.size();
		for (int i = N - 1; i >= 0; i--) {
			AppInfo info = folder.get(i);
			if (info.isDisabled() || info.isNew()) {
				folderItemCount++;
			}
		}
	}

	protected void attachApps(List<AppInfo> appInfos, CellGrid grid) {
		if (null != folder && null != packageList) {
			for (String packageName : packageList) {
				int length = appInfos.size();
				for (int i = length - 1; i >= 0; i--) {
					if (packageName.equals(appInfos.get(i).packageName)) {
						// Inserting at size - folderItemCount keeps matches in package-list order:
						// with 5 items and a count of 2, the first match goes to index 3, the
						// folder grows to 6, and the next match goes to index 4.
						if (folder.size() >= folderItemCount) {
							folder.addAtWithoutNotify(folder.size()
									- folderItemCount, appInfos.get(i));
						} else {
							folder.addWithoutNotify(appInfos.get(i));
						}
						appInfos.remove(i);
					}
				}
			}
		}

		// A folder that is not isRootWithItems gives up its cells and leaves the folders list; if
		// it holds exactly one app, that app returns to the candidate list.
		if (null != folder && !folder.isRootWithItems()) {
			if (folder.size() == 1) {
				appInfos.add(folder.get(0));
			}

			grid.markFree(LauncherIdManager.getScreenIndex(folder.screen),
					folder.cellX, folder.spanX, folder.cellY, folder.spanY);
			folders.remove(folder);
		}
	}

	protected void placeFixed(CellGrid grid) {

	}

	protected void reset() {
		folder = null;
		folders = null;
		if (null != packageList) {
			packageList.clear();
		}
	}

	private void addFolderApp(List<AppInfo> appInfos, FolderInfo folderInfo,
			String packageName) {

		// The looked-up app is added both to appInfos and to the folder, at the folder's cell,
		// with the folder's itemId as its container.
		AppInfo info = QuickSwitchLookup.findQuickSwitchApp(
				context, packageName);
		info.cellX = folderInfo.cellX;
		info.cellY = folderInfo.cellY;
		info.container = folderInfo.itemId;
		appInfos.add(info);
		folderInfo.addWithoutNotify(info);
	}

	/**
	 * 将列表中的应用移入文件夹，成功时返回 true
	 */
	public boolean bindFolders(
            List<AppInfo> appInfoList, InfoCaches host, CellGrid grid) {
		boolean result = false;
		loadPackageList(context);
		if (null != folder && null != packageList) {
			HashMap<AppInfo, ItemInfo> tmpStorage = new HashMap<AppInfo, ItemInfo>();
			Set<FolderInfo> tmpFolders = new HashSet<FolderInfo>();
			for (String packageName : packageList) {
				int length = appInfoList.size();
				for (int i = length - 1; i >= 0; i--) {
					AppInfo info = appInfoList.get(i);
					if (packageName.equals(info.packageName)) {
						// Each matched app's old position is saved in tmpStorage before it is
						// detached, so a one-item result can be put back; apps in any other
						// container stay where they are.
						if (info.isInContainer()) {
							FolderInfo srcFolder = host.iconCache
									.findItemById(info.container);
							if (null != srcFolder) {
								tmpStorage.put(info, new ItemInfo(info));
								srcFolder.removeWithoutNotify(info);
								folder.addWithoutNotify(info);
								tmpFolders.add(srcFolder);
							}
						} else if (info.container == -100L) {
							tmpStorage.put(info, new ItemInfo(info));
							host.widgetPool.detachItem(info);
							folder.addWithoutNotify(info);
						} else if (info.container == -101L) {
							tmpStorage.put(info, new ItemInfo(info));
							host.textCache.detachItem(info);
							folder.addWithoutNotify(info);
						}
					}
				}
			}

			// 添加壁纸和更新工具项
			addFolderApp(appInfoList, folder, "jwan_tools_wallpaper");
			addFolderApp(appInfoList, folder, "jwan_tools_update");

			// Emptied source folders that are no longer isRootWithItems are dissolved. A lone
			// remaining app takes the folder's container, screen and cell and goes to textCache
			// for container -101L or to widgetPool otherwise, and the folder leaves iconCache and
			// the favorites database.
			if (folder.isRootWithItems()) {
				for (FolderInfo tmpFolder : tmpFolders) {
					if (!tmpFolder.isRootWithItems()) {
						if (tmpFolder.size() == 1) {
							AppInfo info = tmpFolder.get(0);
							copyFrom(info, tmpFolder);
							if (info.container == -101L) {
								host.textCache.addItem(info);
							} else {
								host.widgetPool.addItem(info);
							}
						}
						host.iconCache.detachItem(tmpFolder);
						FavoritesDbHelper.deleteItem(
								context, tmpFolder.itemId);
						if (tmpFolder.container == -101L) {
							host.textCache.detachItem(tmpFolder);
						}
					}
				}
				host.iconCache.addItem(folder);
				result = true;
			} else if (folder.size() == 1) {
				// find the original places of the app
				AppInfo appInfo = folder.get(0);
				// ori is the position saved before the move; copyFrom restores it, and the app
				// goes back to its source folder at index cellX, to textCache, or to widgetPool.
				ItemInfo ori = tmpStorage.get(appInfo);
				if (ori.isInContainer()) {
					FolderInfo oriFolder = host.iconCache
							.findItemById(ori.container);
					copyFrom(appInfo, ori);
					oriFolder.addAtWithoutNotify(appInfo.cellX, appInfo);
				} else if (ori.container == -101L) {
					copyFrom(appInfo, ori);
					host.textCache.addItem(appInfo);
				} else if (ori.container == -100L) {
					copyFrom(appInfo, ori);
					host.widgetPool.addItem(appInfo);
				}
			}

			packageList.clear();
			tmpStorage.clear();
			tmpFolders.clear();
		}

		// When the folder did not become isRootWithItems, its cells are freed in the grid.
		if (!result && null != folder) {
			grid.markFree(LauncherIdManager.getScreenIndex(folder.screen),
					folder.cellX, folder.spanX, folder.cellY, folder.spanY);
		}
		return result;
	}

	/**
	 * Copies only container, screen and cell position; spans, title and icon are left untouched.
	 */
	private final void copyFrom(ItemInfo dst, ItemInfo src) {
		dst.container = src.container;
		dst.screen = src.screen;
		dst.cellX = src.cellX;
		dst.cellY = src.cellY;
	}
}
