/*
 * Acts as the WorkspacePlacer callback that sorts apps into lists as the placer decides their
 * positions, then moves some of them onto free cells of the first page. init, setPositions and
 * layoutItems run the placer. commitRecord, moveRecord and commitRecordInSlot copy the new
 * position into the app and file it in pendingItems, appItems or rejectedApps, while placeWidget
 * puts the app into the given folder. LayoutBuilder later reads pendingItems and appItems.
 */
package com.lorritec.launcher.mode.layout2;

import android.content.Context;

import com.lorritec.launcher.mode.cache.UsageRecorder;
import com.lorritec.launcher.mode.cache.WorkspacePlacer;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.mode.layout3.CellGrid;

import java.util.ArrayList;
import java.util.List;

public class ItemLayout extends AbstractPlacer implements WorkspacePlacer.Callback {

	private WorkspacePlacer layoutHelper;

	private List<ItemInfo> positions;

	private UsageRecorder iconCache;

	final List<ItemInfo> pendingItems = new ArrayList<ItemInfo>(4);
	final List<AppInfo> appItems = new ArrayList<AppInfo>(4);

	final List<AppInfo> rejectedApps = new ArrayList<AppInfo>(4);
	final List<FolderInfo> folderList = new ArrayList<FolderInfo>(4);

	public ItemLayout(Context context) {
		super(context);
	}

	void setPositions(List<ItemInfo> positions) {
		this.positions = positions;
	}

	final FolderInfo getFolder(int position) {
		return layoutHelper.getWidget(position);
	}

	protected void init() {
		iconCache = UsageRecorder.getInstance();
		iconCache.restoreIfEmpty(); 
		layoutHelper = new WorkspacePlacer();
	}

	protected void layoutItems(List<AppInfo> appInfos, CellGrid grid) {
		layoutHelper.placeItems(appInfos, positions.size(), grid, this);
	}

	/**
	 * Walks appItems from the end, searching page 0 from column 0 of the second-to-last row; the
	 * first app with no free cell stops the loop, and the remaining apps keep their earlier
	 * positions.
	 */
	protected void placeItems(CellGrid grid) {
		int N = appItems.size();
		for (int i = N - 1; i >= 0; i--) {
			AppInfo info = appItems.get(i);
			final ItemInfo newPlace = new ItemInfo(info);
			newPlace.cellX = 0;
			newPlace.cellY = grid.getRows() - 2;
			int[] result = new int[] { -1, -1 };
			if (grid.tryPlaceOnPage(newPlace, 0, result)) {
				grid.markFree(0, info.cellX, info.spanX, info.cellY,
						info.spanY);
				grid.markOccupied(0, result[0], info.spanX, result[1],
						info.spanY);
				info.cellX = result[0];
				info.cellY = result[1];
			} else {
				// no more free cells
				break;
			}
		}
	}

	protected void release() {
		folderList.clear();
		pendingItems.clear();
		appItems.clear();
		rejectedApps.clear();

		// help GC
		positions.clear();
		positions = null;
		iconCache = null;
		layoutHelper.clear();
		layoutHelper = null;
	}

	@Override
	public boolean commitRecord(AppInfo info, ItemInfo newPlace) {
		info.copyPositionFrom(newPlace);
		pendingItems.add(info);
		return true;
	}

	@Override
	public boolean moveRecord(AppInfo info, ItemInfo newPlace) {
		info.copyPositionFrom(newPlace);
		appItems.add(info);
		return true;
	}

	@Override
	public boolean commitRecordInSlot(AppInfo info,
			ItemInfo newPlace, CellGrid grid, boolean tryReplace) {
		info.copyPositionFrom(newPlace);
		rejectedApps.add(info);
		return true;
	}

	@Override
	public boolean placeWidget(AppInfo info,
			FolderInfo lostWidget, boolean tryCommit, boolean tryReplace,
			CellGrid grid, boolean placeAt) {
		// The folder is recorded only when both tryCommit and tryReplace are set, but the app is
		// added to it in every case.
		if (tryCommit && tryReplace) {
			folderList.add(lostWidget);
		}

		lostWidget.addWithoutNotify(info);

		return true;
	}

}
