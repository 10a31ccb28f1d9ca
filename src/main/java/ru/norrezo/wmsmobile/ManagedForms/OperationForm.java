/*
 * Represents one step of an operation decoded from Smp.OperationForm: its input items, events and
 * menu entries, plus display flags. ShowStep lays the item controls out top to bottom and rebuilds
 * a submenu from the menu entries. Clicks, key presses and barcode scans are matched against the
 * form's events, and the matches run on AsyncTask's thread pool. Two flags gate input:
 * _skipKeyPress is held while a task runs, and _controlsEnabled drops input when false. Value
 * access goes through the owning Operation, so one must be set through the message or setOperation
 * before these methods are used.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Point;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.ManagedForms.Common.IFormOperations;
import ru.norrezo.wmsmobile.common.FinishCallback;
import ru.norrezo.wmsmobile.common.KeyConverter;
import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class OperationForm extends ResolvedObject {
	ItemAttributes _attributes;
	List<IItemStep> _items = new ArrayList<IItemStep>();
	List<FormEvent> _events = new ArrayList<FormEvent>();
	List<WmsMenuItem> _menuItems = new ArrayList<WmsMenuItem>();
	Operation _operation;
	private int _index;
	private boolean _isHeader;
	private String _name;
	private boolean _scannerOn;
	private boolean _voiceOn;
	private int _grammaticNumber;
	private int _confidenceLevel;
	IFormOperations operations;
	/**
	 * When false, menu clicks, clicks, key presses and scans are ignored, and queued tasks return
	 * without running events.
	 */
	private boolean _controlsEnabled = true;
	/**
	 * Set while an event task is pending or running, so further clicks and key presses are dropped
	 * until it finishes.
	 */
	boolean _skipKeyPress = false;

	public boolean hasAttributes() {
		return _attributes != null;
	}

	public ItemAttributes getAttributes() {
		return _attributes;
	}

	public List<IItemStep> items() {
		return _items;
	}

	public List<FormEvent> events() {
		return _events;
	}

	public List<WmsMenuItem> menuItems() {
		return _menuItems;
	}

	public boolean hasOperation() {
		return _operation != null;
	}

	public Operation getOperation() {
		return _operation;
	}

	public void setOperation(Operation val) {
		_operation = val;
	}

	public int getIndex() {
		return _index;
	}

	public boolean getIsHeader() {
		return _isHeader;
	}

	public String getName() {
		return _name;
	}

	public boolean getScannerOn() {
		return _scannerOn;
	}

	public boolean getVoiceOn() {
		return _voiceOn;
	}

	public int getGrammaticNumber() {
		return _grammaticNumber;
	}

	public int getConfidenceLevel() {
		return _confidenceLevel;
	}


	public OperationForm() {
		clear();
	}

	private void clear() {
		_attributes = null;
		_items.clear();
		_events.clear();
		_menuItems.clear();
		_operation = null;
		_index = 0;
		_isHeader = false;
		_name = "";
		_scannerOn = false;
		_voiceOn = false;
		_grammaticNumber = 0;
		_confidenceLevel = 0;
	}

	public OperationForm fromSmp(Smp.OperationForm data) {
		return fromSmp(new ProxyObjectResolver(), data);
	}

	/**
	 * ResolveOperationForm registers this instance before calling here. A nested menu item's
	 * _curStep or event reference with an existing key therefore resolves back to this same form.
	 */
	public OperationForm fromSmp(ProxyObjectResolver resolver, Smp.OperationForm data) {
		clear();

		if (data.hasAttributes()) {
			_attributes = new ItemAttributes().fromSmp(data.getAttributes());
		}

		// Items of an unknown type come back null and are left out.
		for (Smp.IItemStep stepElement : data.getArrFormItemsList()) {
			IItemStep item = ItemStep.fromSmp(resolver, stepElement);
			if (item != null)
				_items.add(item);
		}

		for (Smp.FormEvent eventElement : data.getArrEventsList()) {
			_events.add(new FormEvent().fromSmp(resolver, eventElement));
		}

		for (Smp.WmsMenuItem menuItemElement : data.getArrMenuItemsList()) {
			_menuItems.add(new WmsMenuItem().fromSmp(resolver, menuItemElement));
		}

		if (data.hasOperation()) {
			_operation = resolver.ResolveOperation(data.getOperation());
		}

		if (data.hasIndex()) {
			_index = data.getIndex();
		}

		if (data.hasIsHeader()) {
			_isHeader = data.getIsHeader();
		}

		if (data.hasName()) {
			_name = data.getName();
		}

		if (data.hasScannerOn()) {
			_scannerOn = data.getScannerOn();
		}

		if (data.hasVoiceOn()) {
			_voiceOn = data.getVoiceOn();
		}

		if (data.hasGrammaticNumber()) {
			_grammaticNumber = data.getGrammaticNumber();
		}

		if (data.hasConfidenceLevel()) {
			_confidenceLevel = data.getConfidenceLevel();
		}

		return this;
	}

	public void bindFormOpeations(IFormOperations operations) {
		this.operations = operations;
	}

	/**
	 * Each item is placed at x 0, two pixels below controlTop, and returns the point after it;
	 * controlTop advances only when that y differs. Example: with controlTop 10, an item placed at
	 * 12 that returns y 40 puts the next item at 42. If an item returns 12, controlTop stays 10.
	 * The caller gets the final controlTop back to continue the layout.
	 */
	public int ShowStep(MainActivity activity, MenuItem menuItem, RelativeLayout relativeLayout, int controlTop) {
		for (IItemStep item : _items) {
			Point point = item.addFormControl(activity, relativeLayout, 0, controlTop + 2);
			if (point.y != controlTop + 2)
				controlTop = point.y;
		}

		if (menuItem != null) {
			Menu menu = menuItem.getSubMenu();
			if (menu != null) {
				menu.clear();
				FillMenu(menu, this.menuItems());
			}
		}
		return controlTop;
	}

	/**
	 * Recurses over the tree: entries without children become clickable items, and entries with
	 * children become submenus filled the same way. A click is routed to the form stored as the
	 * entry's _curStep, while the enabled check uses this form's flag.
	 */
	private void FillMenu(Menu menu, List<WmsMenuItem> menuItems) {
		for (final WmsMenuItem _menuItem : menuItems) {
			if (_menuItem.items().size() == 0) {
				MenuItem menuSubItem = menu.add(_menuItem.getItemName());
				menuSubItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						if (!_controlsEnabled) {
							Logger.traceDebug("MenuItem", "Пропускаю нажатие на пункт меню " + _menuItem + ", форма отключена. Index: " + getIndex());
							return false;
						}
						_menuItem._curStep.onClick(_menuItem.getItemName());
						return true;
					}
				});
				menuSubItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				Menu subMenu = menu.addSubMenu(_menuItem.getItemName());
				FillMenu(subMenu, _menuItem.items());
			}
		}
	}

	/**
	 * This method and the delegates below dereference getOperation() and so need an operation set.
	 */
	public String replaceTemplateString(String source) {
		return getOperation().replaceTemplateString(source);
	}

    public String getItemValue(String itemName) {
        return getOperation().getItemValue(itemName);
    }

	public void setFormItemValue(String name, String value) {
		getOperation().setFormItemValue(name, value);
	}

    public void deleteOperationForms(String formName) {
		getOperation().deleteOperationForms(formName);
	}

	public void eraseOperationForm() {
		getOperation().eraseOperationForms();
	}

	/**
	 * Every OnClick event bound to itemName runs in list order inside one task. The task
	 * constructor sets _skipKeyPress on the calling thread before the task is queued.
	 */
	public void onClick(final String itemName) {
		if (_skipKeyPress)
			return;
		if (!_controlsEnabled)
			return;

		List<FormEvent> toExecute = new ArrayList<>();
		for (FormEvent eventElement : _events) {
			if (eventElement.getTypeEvent() == Smp.EventType.OnClick && eventElement.getItem().equals(itemName)) {
				toExecute.add(eventElement);
			}
		}

		new OnClickTask(this, toExecute).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void ignoreKey(boolean mode) {
		_skipKeyPress = mode;
	}

	/**
	 * The typed value is stored before the events run so they can read it. The result tells the
	 * caller whether any event matched, before that event has actually run. KeyPressTask executes
	 * only the first match.
	 */
	public boolean onKeyPress(String itemName, int keyCode, KeyEvent event, String itemValue) {
		if (_skipKeyPress) return false;
		if (!_controlsEnabled) {
			Logger.traceDebug("onKeyPress", "Пропускаю нажатие клавиши " + keyCode + " со значением " + itemValue+ ", форма отключена. Index: " + getIndex());
			return false;
		}

		// Modifier states come from the raw event, while the key code is compared after
		// KeyConverter has converted it.
		boolean altPress = event.isAltPressed();
		boolean ctrlPress = event.isCtrlPressed();
		boolean shiftPress = event.isShiftPressed();
		setFormItemValue(itemName, itemValue);

		keyCode = KeyConverter.convert(keyCode, event);
		List<FormEvent> toExecute = new ArrayList<FormEvent>();
		for (FormEvent eventElement : _events) {
			if (eventElement.getTypeEvent() == Smp.EventType.OnKeyPress
					&& eventElement.getItem().equals(itemName)
					&& eventElement.getKey() == keyCode
					&& eventElement.getAlt() == altPress
					&& eventElement.getCtrl() == ctrlPress
					&& eventElement.getShift() == shiftPress) {
				toExecute.add(eventElement);
			}
		}

		new KeyPressTask(this, toExecute).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return toExecute.size() > 0;
	}

	/**
	 * The callback fires when the task finishes, or at once if starting it fails, which also lifts
	 * the task's key block; a disabled form returns early without calling it.
	 */
	public void onScanBarcode(String value, String barcodeType, final FinishCallback callback) {
		// Scan events fire regardless of item, and the code and its type are stored under
		// "barcode" and "barcodetype" first. If collecting events throws, the task still runs with
		// whatever was collected.
		List<FormEvent> toExecute = new ArrayList<FormEvent>();
		try {
			if (!_controlsEnabled)
				return;
			setFormItemValue("barcode", value);
			setFormItemValue("barcodetype", barcodeType);
			for (FormEvent eventElement : _events) {
				if (eventElement.getTypeEvent() == Smp.EventType.OnScanBarcode) {
					toExecute.add(eventElement);
				}
			}
		} catch (Exception e) {
			Logger.traceError(this.getClass().getSimpleName(), e);
		}
		try {
			OnClickTask clickTask = new OnClickTask(this, toExecute);
			clickTask.setFinishCallback(callback);
			clickTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			Logger.traceError(this.getClass().getSimpleName(), e);
			// The task constructor already set the skip flag, so a failed execute must clear it
			// here.
			ignoreKey(false);
			callback.onFinish();
		}
	}

	public void setControlsEnabled(boolean mode) {
		_controlsEnabled = mode;
	}

	/**
	 * Sets the skip flag in onPreExecute on the UI thread and clears it in onPostExecute, so key
	 * presses are dropped while the task runs.
	 */
	private class KeyPressTask extends AsyncTask<Void, Void, Boolean> {
		private OperationForm form;
		private List<FormEvent> events;

		public KeyPressTask(OperationForm form, List<FormEvent> events) {
			this.form = form;
			this.events = events;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ignoreKey(true);
		}

		// Only the first matching event is executed
		@Override
		protected Boolean doInBackground(Void... params) {
			// The enabled flag is read again in the background because the form may be disabled
			// between queueing and running.
			if (!_controlsEnabled)
				return false;
			for (FormEvent event:events) {
				try {
					if (!_controlsEnabled)
						return false;
					event.execute(form);
				}
				catch (Throwable e) {
					Logger.traceError("KeyPressTask", e);
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			ignoreKey(false);
		}
	}

	/**
	 * Runs every event even after one throws, and returns false if any failed.
	 */
	private class OnClickTask extends AsyncTask<Void, Void, Boolean> {
		private OperationForm form;
		private List<FormEvent> events;
		private FinishCallback _callback;

		public OnClickTask(OperationForm form, List<FormEvent> events) {
			this.form = form;
			this.events = events;

			ignoreKey(true);
		}

		public void setFinishCallback(FinishCallback finishCallback) {
			_callback = finishCallback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (form == null)
				return false;
			if (!_controlsEnabled)
				return false;
			boolean hasError = false;
			for (FormEvent event : events) {
				try {
					event.execute(form);
				} catch (Throwable e) {
					Logger.traceError("OnClickTask", e);
					hasError = true;
				}
			}
			return !hasError;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ignoreKey(false);
			// onPostExecute runs on the UI thread, so the callback fires there after the skip flag
			// is cleared. It fires even when doInBackground returned early.
			if (_callback != null)
				_callback.onFinish();
		}
	}
}
