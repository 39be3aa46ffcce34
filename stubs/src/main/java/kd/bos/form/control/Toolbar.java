// Stand-in for the host platform's API (kd.bos.*): a toolbar; its items' clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Container {
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	/** Fires beforeItemClick then itemClick; false when a listener cancels. */
	public boolean itemClick(String itemKey, String operationKey) {
		BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
		for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.beforeItemClick(before);
			if (before.isCancel()) {
				return false;
			}
		}
		for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
		}
		return true;
	}
}
