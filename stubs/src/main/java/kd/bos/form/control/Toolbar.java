// Stand-in for the host platform's API (kd.bos.*): a toolbar; its items' clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Container {
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
	private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	/** A listener of one item's clicks (an item that a plug-in may add later). */
	public void addItemClickListener(String itemKey, ItemClickListener listener) {
		itemListeners.computeIfAbsent(itemKey, k -> new ArrayList<>()).add(listener);
	}

	/** Fires beforeItemClick then itemClick; false when a listener cancels. */
	public boolean itemClick(String itemKey, String operationKey) {
		BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
		Set<ItemClickListener> listeners = new LinkedHashSet<>(itemClickListeners);
		listeners.addAll(itemListeners.getOrDefault(itemKey, new ArrayList<>()));
		for (ItemClickListener l : listeners) {
			l.beforeItemClick(before);
			if (before.isCancel()) {
				return false;
			}
		}
		for (ItemClickListener l : listeners) {
			l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
		}
		return true;
	}
}
