/*
 * Contract for a list row: createView builds the view, and bindView fills it from one item.
 */
package com.pridevan.fw.view.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface ViewBinder<T> {
    public View createView(ViewGroup parent, boolean isRecycled);
    public void bindView(T item);
}
