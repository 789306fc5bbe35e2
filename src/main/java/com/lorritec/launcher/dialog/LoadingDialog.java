/*
 * Full-screen progress dialog that neither back nor an outside touch can close, so the code that
 * shows it must dismiss it.
 */
package com.lorritec.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager.LayoutParams;

import com.lorritec.launcher.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.loading_progress);
		setCanceledOnTouchOutside(false);
		setCancelable(false);// 加载时 无法取消
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
	}

}
