/*
 * Represents a menu entry decoded from Smp.WmsMenuItem, with a name, child entries and the form
 * whose onClick handles it. OperationForm.FillMenu turns entries with children into submenus and
 * leaf entries into clickable items.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.communication.Smp;

public class WmsMenuItem {
	List<WmsMenuItem> _items = new ArrayList<WmsMenuItem>();
	private String _itemName;
	OperationForm _curStep;

	public WmsMenuItem() {
		clear();
	}

	public void clear() {
		_items.clear();
		_curStep = null;
		_itemName = "";
	}

	public List<WmsMenuItem> items() {
		return _items;
	}

	public String getItemName() {
		return _itemName;
	}

	public boolean hasCurStep() {
		return _curStep != null;
	}

	public OperationForm getCurStep() {
		return _curStep;
	}


	public WmsMenuItem fromSmp(Smp.WmsMenuItem data){
		return fromSmp(new ProxyObjectResolver(), data);
	}

	/**
	 * Children and _curStep are decoded with the shared resolver, so _curStep can be an
	 * existing-key reference to the form that contains this entry.
	 */
	public WmsMenuItem fromSmp(ProxyObjectResolver resolver, Smp.WmsMenuItem data) {
		clear();

		for (Smp.WmsMenuItem itemElement : data.getItemsList()) {
			_items.add(new WmsMenuItem().fromSmp(resolver, itemElement));
		}

		if (data.hasItemName()) {
			_itemName = data.getItemName();
		}

		if (data.hasCurStep()) {
			_curStep = resolver.ResolveOperationForm(data.getCurStep());
		}

		return this;
	}
}
