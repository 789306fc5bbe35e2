package com.pridevan.fw.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pridevan.fw.list.model.ObservableModel;
import com.pridevan.fw.view.adapter.ViewBinder;

import java.util.List;

/**
 * A list adapter over an ObservableModel: one ViewBinder per row view, redrawn on every change the
 * model reports.
 *
 * @param <T> The item type of the model.
 */
public abstract class ModelAdapter<T> extends BaseAdapter implements ObservableModel.Observer<T> {
	private final ObservableModel<T> model;

	public ModelAdapter(ObservableModel<T> model) {
		this.model = model;
		if (model != null) {
			model.addObserver(this);
		}
	}

	protected abstract ViewBinder<T> createItemHolder();

	/**
	 * Called before the row's binder is bound to its item.
	 */
	protected void bindItem(ViewBinder<T> binder, int position, View convertView, ViewGroup parent) {
	}

	public ObservableModel<T> getDataModel() {
		return model;
	}

	public ObservableModel<T> getModel() {
		return model;
	}

	@Override
	public int getCount() {
		return model == null ? 0 : model.size();
	}

	@Override
	public T getItem(int position) {
		return model.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewBinder<T> binder;
		if (convertView == null) {
			binder = createItemHolder();
			convertView = binder.createView(parent, false);
			convertView.setTag(binder);
		} else {
			binder = (ViewBinder<T>) convertView.getTag();
		}
		bindItem(binder, position, convertView, parent);
		binder.bindView(getItem(position));
		return convertView;
	}

	@Override
	public void onEmpty() {
		notifyDataSetChanged();
	}

	@Override
	public void onItemInserted(T newItem, int index) {
		notifyDataSetChanged();
	}

	@Override
	public void onItemChanged(T oldItem, T newItem) {
		notifyDataSetChanged();
	}

	@Override
	public void onItemsRemoved(List<T> removed) {
		notifyDataSetChanged();
	}

	@Override
	public void onItemsAdded(List<T> added) {
		notifyDataSetChanged();
	}

	@Override
	public void onItemsReplaced(List<T> added) {
		notifyDataSetChanged();
	}

	@Override
	public void onDataSetChanged() {
		notifyDataSetChanged();
	}

	@Override
	public void onItemRemoved(T removedItem, int index) {
		notifyDataSetChanged();
	}
}
