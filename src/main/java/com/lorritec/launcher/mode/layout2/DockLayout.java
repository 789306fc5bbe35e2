/*
 * Picks the apps that go into the dock row and places them on the first screen. open loads the
 * recommender, placeApps offers it every candidate and caps its picks at the free cells of the
 * grid's last rows, and placeGridItems puts the picks on the grid. close releases everything, and
 * LayoutBuilder calls these in that order.
 */
package com.lorritec.launcher.mode.layout2;

import android.content.Context;

import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.layout3.AppRecommender;
import com.lorritec.launcher.mode.layout3.CellGrid;
import com.lorritec.launcher.provider.LauncherIdManager;

import java.util.List;

public class DockLayout extends AbstractPlacer {

	private AppRecommender recommender;
	private List<AppInfo> leftoverApps;

	/**
	 * Recommended apps that placeGridItems kept; LayoutBuilder adds them to widgetPool.
	 */
	List<AppInfo> pendingApps;

	List<AppInfo> getLeftoverApps() {
		return leftoverApps;
	}

	public DockLayout(Context context) {
		super(context);
	}

	protected void open() {
		recommender = AppRecommender.getInstance(context);
		recommender.refreshLoaded(context);
	}

	protected void placeApps(List<AppInfo> appInfos, CellGrid grid) {
		int N = appInfos.size();
		// find all dock-qualified apps
		for (int i = N - 1; i >= 0; i--) {
			AppInfo info = appInfos.get(i);
			// Every candidate gets container -100L, including the ones that tryAdd rejects and
			// that stay in appInfos.
			info.container = -100L;
			if (recommender.tryAdd(context, info)) {
				appInfos.remove(i);
			}
		}

		int freeGrid = grid.countFreeInLastRows();
		recommender.setLimit(freeGrid);
		pendingApps = recommender.getRecommended();
		leftoverApps = recommender.collectAll();
	}

	protected void placeGridItems(CellGrid grid) {
		// place apps
		int N = pendingApps.size();
		for (int i = N - 1; i >= 0; i--) {
			AppInfo info = pendingApps.get(i);
			final int[] result = new int[] { -1, -1 };
			info.screen = LauncherIdManager.getScreenId(0);
			info.cellX = 0;
			// The search starts at column 0 of the second-to-last row; an app that finds no cell
			// moves to leftoverApps.
			info.cellY = grid.getRows() - 2;
			if (grid.tryPlace(info, result)) {
				info.cellX = result[0];
				info.cellY = result[1];
				info.spanX = 1;
				info.spanY = 1;
				grid.markOccupied(0, result[0], info.spanX, result[1],
						info.spanY);
			} else {
				pendingApps.remove(i);
				leftoverApps.add(info);
			}
		}
	}

	/**
	 * Both lists are cleared in place, so this must run after LayoutBuilder has read pendingApps
	 * and the leftover list.
	 */
	protected void close() {
		recommender.release();
		recommender = null;
		if (leftoverApps != null) {
			leftoverApps.clear();
			leftoverApps = null;
		}
		if (pendingApps != null) {
			pendingApps.clear();
			pendingApps = null;
		}
	}
}
