package com.pridevan.fw.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridevan.fw.exception.FrameworkException;
import com.pridevan.fw.list.BaseHolder;

/**
 * A convenient base class where you can use an android layout resource id to create
 * <br/>the view. 
 *
 * @param <T> The model type.
 */
public abstract class ItemViewHolder<T> extends BaseHolder<T> {
	private final int layoutResId;
	
	public ItemViewHolder(int layoutResId){
		this.layoutResId = layoutResId;
		
		// Ids of zero or less are rejected here, before any view is inflated.
		if (layoutResId <= 0) {
			throw new FrameworkException("You have to provide a layout resource id for ItemViewHolder");
		}
	}
	
	@Override
	protected View createView2(ViewGroup parent, boolean attachToParent) {
		// Passing the parent lets the layout's own layout parameters apply even when not attached.
		View newView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, 
						parent, 
						attachToParent);
		onViewCreated(newView);
		return newView;
	}

	protected abstract void onViewCreated(View newView);
}
