/*
 * Declares a list model that reports changes to observers; implementations return observers as
 * weak references, and copyFrom takes over another model's items and observers.
 */
package com.pridevan.fw.list.model;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A list whose observers are notified about list operations.
 *   
 * @param <T> The item type of the model
 */
public interface ObservableModel<T> extends ModelEvents {

	public void addObserver(Observer<T> observer);
	
	public void removeObserver(Observer<T> observer);

	public List<WeakReference<Observer<T>>> getObservers();

	public List<T> getItems();

	public T getItem(int index);

	public int indexOf(T object);

	public int size();
		
	public void copyFrom(ObservableModel<T> list);

	/**
	 * Each callback matches one kind of change; onEmpty comes from EmptyListener, and
	 * ObservableList sends it through notifyEmpty.
	 */
	public static interface Observer<T> extends EmptyListener {

		public void onItemInserted(T newItem, int index);

		public void onItemChanged(T oldItem, T newItem);

		public void onItemsRemoved(List<T> removed);

		public void onItemsAdded(List<T> added);

		public void onItemsReplaced(List<T> added);

		public void onDataSetChanged();

		public void onItemRemoved(T removedItem, int index);
	}
}
