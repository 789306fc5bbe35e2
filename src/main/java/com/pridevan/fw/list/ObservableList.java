/*
 * Holds items in an ArrayList and notifies observers held through weak references, so the list
 * does not keep them alive. addAll runs each item through addIfAbsent, which skips items already
 * present by equals. notifyItemsAdded then calls the onItemAdded hook for each item before sending
 * one onItemsAdded event. Every notification goes through dispatch, which drops observers that
 * have been collected. Cloning needs a subclass createEmptyModel, and copyFrom then fills the new
 * instance.
 */
package com.pridevan.fw.list;

import com.pridevan.fw.list.model.ObservableModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple implementation of ObservableModel.
 * <br/>All target methods can be overridden if need be.
 * <br/>Derived classes have to implement
 * {@linkplain #createEmptyModel(ObservableModel)} for {@linkplain #clone()} to work.
 * 
 * @param <T> The item type of the list.
 * 
 */
public class ObservableList<T> implements ObservableModel<T>, Cloneable {
	
	private ArrayList<T> items = new ArrayList<T>();
	/**
	 * Observers are held weakly, so callers must keep their own strong reference or they stop
	 * receiving events.
	 */
	private List<WeakReference<Observer<T>>> observers = new ArrayList<WeakReference<Observer<T>>>();
	private ArrayList<T> snapshotBuffer = null;
	private final Map<Integer, Object> tags = new LinkedHashMap<Integer, Object>();
	
	public ObservableList() {
	}
	
	/**
	 * Defaults to the end of the list; addIfAbsent and addObject each call this for the same item,
	 * so an override must give the same index both times.
	 */
	protected int insertionIndex(T newItem) {
		return items.size();
	}

	/**
	 * Called after items are added to the list 
	 * @param newItem
	 */
	protected void onItemAdded(T newItem) {
		//nothing by default. 
	}
	
	public final boolean contains(T potential) {
		return items.contains(potential);
	}
	
	@SuppressWarnings("unchecked")
	public final void addObserver(Observer<T> observer) {
		// Null observers are ignored; the same observer added twice gets two entries and two
		// notifications per event.
		if (observer != null)
			observers.add(new WeakReference<Observer<T>>(observer));
	}
	
	public final void removeObserver(Observer<T> observer) {
		for (WeakReference<Observer<T>> ref : observers) {
			if (ref.get() == observer) {
				observers.remove(ref);
				// Leaving the loop right after the removal avoids advancing an iterator over a
				// list that has just changed.
				break;
			}
		}
	}
	
	@Override
	public void copyFrom(ObservableModel<T> list) {
		// Replaces both lists with new ones rather than clearing them, so lists previously
		// returned by getItems or getObservers keep their old contents.
		items = snapshot();		
		observers = new ArrayList<WeakReference<Observer<T>>>();
		for (T item : list.getItems()) {
			items.add(item);
		}
		for (WeakReference<Observer<T>> ref : list.getObservers()) {
			if (ref.get() != null)
				observers.add(new WeakReference<Observer<T>>(ref.get()));
		}
	}
	
	protected ArrayList<T> snapshot() {
		if (snapshotBuffer == null) {
			snapshotBuffer = new ArrayList<T>(128);
		}
		// The buffer never receives items in the shown code, so each call returns a new empty
		// list.
		return (ArrayList<T>) snapshotBuffer.clone();
	}
	
	protected ObservableModel<T> createEmptyModel(ObservableModel<T> model) {
		throw new RuntimeException("The derived class didn't implement createEmptyModel() method!");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The default createEmptyModel throws a RuntimeException, while a null result becomes
		// CloneNotSupportedException.
		ObservableModel<T> results = createEmptyModel(this);
		if (results == null) {
			throw new CloneNotSupportedException("Can't create empty instance!");
		}								 
		results.copyFrom(this);
		return results;
	}
	
	
	@Override
	public T getItem(int index) {
		return items.get(index);
	}

	@Override
	public List<T> getItems() {
		// Returns the live backing list, so changes made through it bypass observer notification.
		return items;
	}

	@Override
	public List<WeakReference<Observer<T>>> getObservers() {
		return observers;
	}

	@Override
	public int indexOf(T object) {
		return items.indexOf(object);
	}
		
	public boolean isEmpty() {
		return size()<1;
	}
	
	public void notifyEmpty() {
		dispatch(emptyDispatch, null, null, 0, null);
	}
	
	interface Dispatch<T> {
		void dispatch(Observer<T> observer, T oldItem, T newItem, int index, List<T> newItems);
	}
	
	protected void dispatch(Dispatch<T> dispatch, T oldItem, T newItem, 
			int index, List<T> newItems) {
		
		// The index only advances for kept observers: with [a, cleared, b], a is notified at 0,
		// the cleared entry is removed at 1, and b, now at 1, is notified next.
		for (int i=0; i<observers.size();) {
			WeakReference<Observer<T>> observerRef = observers.get(i);
			if (observerRef.get() == null){
				observers.remove(i);
			}
			else {
				dispatch.dispatch(observerRef.get(), oldItem, newItem, index, newItems);
				i++;
			}
		}		
	}
	
	private final Dispatch<T> itemInsertedDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			// The inserted item arrives in the oldItem argument.
			observer.onItemInserted(oldItem, index);
		}
	};
	
	private final Dispatch<T> itemChangedDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			observer.onItemChanged(oldItem, newItem);
		}
	};
	
	private final Dispatch<T> itemsAddedDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			observer.onItemsAdded(newItems);
		}
	};
	
	private final Dispatch<T> itemsRemovedDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			observer.onItemsRemoved(newItems);
		}
	};
	
	private final Dispatch<T> itemsReplacedDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			observer.onItemsReplaced(newItems);
		}
	};
	
	private final Dispatch<T> itemRemovedDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			observer.onItemRemoved(oldItem, index);
		}
	};
	
	private final Dispatch<T> dataSetDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			observer.onDataSetChanged();
		}
	};
		
	private final Dispatch<T> emptyDispatch = new Dispatch<T>() {
		@Override
		public void dispatch(Observer<T> observer, T oldItem, T newItem,
				int index, List<T> newItems) {
			observer.onEmpty();
		}
	};
	
	public <TItem extends T, TCollection extends Collection<TItem>> void addAll(TCollection items) {
		// Only items that addIfAbsent actually added are collected, so adding [x, y] to a list
		// holding x reports just [y]; an empty result still dispatches.
		List<T> result = snapshot();
		for (TItem item : items){
			int inserted = addIfAbsent(item);
			if (-1 != inserted){
				result.add(item);
			}
		}
		notifyItemsAdded(result);
	}
	
	protected void notifyItemsAdded(List<T> newItems){
		for (int i = 0, size = newItems.size(); i < size; i++) {
			T newItem = newItems.get(i);
			onItemAdded(newItem);
		}
		dispatch(itemsAddedDispatch, null, null, 0, newItems);
	}
	
	protected final int addIfAbsent(T newItem) {
		// Returns the index the item was placed at, or -1 when an equal item is already present.
		int index = -1;
		if (!contains(newItem)) {
			index = insertionIndex(newItem);
			addObject(newItem);
		}
		return index;
	}

	/**
	 * Puts a new item at its insertion index; subclasses may override to index it as well.
	 */
	protected void addObject(T newItem) {
		items.add(insertionIndex(newItem), newItem);
	}
	
	@Override
	public final int size() {
		return items.size();
	}
}
