package com.pridevan.fw.list;

import android.view.View;
import android.view.ViewGroup;

import com.pridevan.fw.exception.FrameworkException;
import com.pridevan.fw.view.adapter.ViewBinder;

/**
 * A base class that implements ViewBinder<T> and
 * <br/>1. caches the T model in bindView() so it can be refreshed later
 * <br/>2. creates the view only once in createView()
 * 
 * @param <T> The model type.
 */
public abstract class BaseHolder<T> implements ViewBinder<T> {
	protected T model;
	private boolean bound;
	protected View itemView;
	
	@Override
	public void bindView(T model) {
		// Identity check only; an equal but distinct model still replaces the cached one.
		if (this.model != model) {
			this.model = model;
		}
		
		// Refreshing on every bind also re-renders when the same model instance was mutated.
		refresh();
	}

	public void refresh()
	{
		// Before createView has run there is no view, so binding only caches the model and
		// rendering waits.
		if (bound) {
			onPrepare();
			onBind();
		}
	}
	
	/**
	 * This is an optional method. 
	 * It is called right before {@link #onBind()}.
	 */
	protected void onPrepare() {
		//nothing by default;
	}
	
	public final T getModel() {
		return model;
	}
	
	@Override
	public View createView(ViewGroup parent, boolean attachToParent) {
		// The view is created once; later calls return the cached view and ignore the new parent
		// and attach flag.
		if(!bound) {
			itemView = createView2(parent, attachToParent);
			// A null view would leave bound false, so the check fails fast instead of retrying
			// creation on every call.
			if (itemView == null) {
				throw new FrameworkException("Created a null view!");
			}
			this.bound = true;
		}
		return itemView;
	}
	
	protected abstract View createView2(ViewGroup parent, boolean attachToParent);	
	
	/**
	 * Bind the newest model to the view. 
	 */
	protected abstract void onBind();
}
