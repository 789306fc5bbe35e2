/*
 * An ImageView that takes part in the folder callbacks without acting on them: show and hide do
 * nothing, it always reports the folder as hidden and gives no folder info.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorritec.launcher.launcher.FolderCallbackBase;
import com.lorritec.launcher.mode.info.FolderInfo;

public class TestImageView extends ImageView implements FolderCallbackBase {

	public TestImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TestImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public void onFolderShow() {
		
	}

	@Override
	public void onFolderHide() {
		
	}

	@Override
	public boolean isFolderShowing() {
		return false;
	}

	@Override
	public FolderInfo getFolderInfo() {
		return null;
	}
}
