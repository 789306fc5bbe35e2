/*
 * Keeps the update badge in step across up to three badge targets. Each setter takes the badge off
 * the target it replaces, then gives the new target either the badge or a cleared badge according
 * to the current visibility flag. onInstallStateChanged stores a new flag and pushes it to every
 * target held. The corner drawable and icon bitmap are loaded once in the constructor and shared
 * by all targets.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.lorritec.launcher.R;
import com.lorritec.launcher.launcher.BadgeTarget;
import com.lorritec.launcher.launcher.ToastUtils;

public class FolderBadgeHelper {


	private BadgeTarget mainTarget = null;
	private BadgeTarget folderTarget = null;
	private BadgeTarget extraTarget = null;
	private Drawable cornerDrawable = null;
	private Bitmap newVersionIcon = null;
	private boolean badgeVisible = false;

	public FolderBadgeHelper(Context context) {
		cornerDrawable =  context.getResources().getDrawable(R.drawable.update_corner);
		newVersionIcon = ToastUtils.createIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.update_icon_new_version), context);
	}
	
	public void setMainTarget(BadgeTarget btarget) {
		// Passing the target already held does nothing; passing null clears the old target's badge
		// and leaves no main target.
		if (mainTarget != btarget) {
			
			if (mainTarget != null) {
				mainTarget.setBadge(null, null);
			}
			
			mainTarget = btarget;
			
			if (mainTarget != null) {
				if (isBadgeVisible()) {
					mainTarget.setBadge(cornerDrawable	, newVersionIcon);
				} else {
					mainTarget.setBadge(null, null);					
				}
			}
		}
	}

	public void onFolderIconDragged(BadgeTarget btarget) {
		// Same swap rule as setMainTarget, applied to the folder slot.
		if (folderTarget != btarget) {

			if (folderTarget != null) {
				folderTarget.setBadge(null, null);
			}

			folderTarget = btarget;

			if (folderTarget != null) {
				if (isBadgeVisible()) {
					folderTarget.setBadge(cornerDrawable, newVersionIcon);
				} else {
					folderTarget.setBadge(null, null);
				}
			}
		}
	}

	public void setExtraTarget(BadgeTarget btarget) {
		if (extraTarget != btarget) {

			if (extraTarget != null) {
				extraTarget.setBadge(null, null);
			}

			extraTarget = btarget;

			if (extraTarget != null) {
				if (isBadgeVisible()) {
					extraTarget.setBadge(cornerDrawable, newVersionIcon);
				} else {
					extraTarget.setBadge(null, null);
				}
			}
		}
	}

	public void onInstallStateChanged(boolean b) {
		badgeVisible = b;
		applyBadge();
	}

	/**
	 * Null slots are skipped, so the flag can change before any target is set.
	 */
	private void applyBadge() {
		if (isBadgeVisible()) {
			if (mainTarget != null) {
				mainTarget.setBadge(cornerDrawable, newVersionIcon);
			}
			if (folderTarget != null) {
				folderTarget.setBadge(cornerDrawable, newVersionIcon);
			}
			if (extraTarget != null) {
				extraTarget.setBadge(cornerDrawable, newVersionIcon);
			}
		} else {
			if (mainTarget != null) {
				mainTarget.setBadge(null, null);
			}
			if (folderTarget != null) {
				folderTarget.setBadge(null, null);
			}
			if (extraTarget != null) {
				extraTarget.setBadge(null, null);
			}
		}
	}

	public boolean isBadgeVisible() {
		return badgeVisible;
	}

	public void clearTargets() {
		// Only forgets the three references; the badges already set on those views stay as they
		// are.
		extraTarget = null;
		folderTarget = null;
		mainTarget = null;
	}

}
