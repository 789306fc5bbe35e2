/*
 * EditText that treats the back key, checked before the input method sees it, as the end of name
 * entry: on key release it hands the current text to the registered listener.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class FolderEditText extends EditText {

	private FolderNameEditListener listener;
	public interface FolderNameEditListener {
		void onNameEntered(String name);
	}
	public FolderEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FolderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public FolderEditText(Context context) {
		super(context);
	}
	public void setFolderNameEditListener(FolderNameEditListener listener) {
		this.listener = listener;
	}

	/**
	 * Both down and up back events are consumed, so neither the input method nor later handlers
	 * get them; a listener must be set before a back key arrives.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean flag;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				listener.onNameEntered(getText().toString());
			}
			flag = true;
		} else {
			flag = super.onKeyPreIme(keyCode, event);
		}
		return flag;
	}
}
