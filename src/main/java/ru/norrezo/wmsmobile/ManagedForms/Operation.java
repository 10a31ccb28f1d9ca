/*
 * Holds one operation decoded from an Smp.Operation message: its start operation name and step,
 * optional attributes, and the forms it owns, resolved through a ProxyObjectResolver. The named
 * values are not stored on the object. They live in static storage on MainActivity, so clear() and
 * fromSmp wipe and refill that shared store, and every Operation reads and writes the same values.
 * Forms hand template substitution, value lookup and form deletion back to their Operation.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.communication.Bcl;
import ru.norrezo.wmsmobile.communication.Smp;

public class Operation extends ResolvedObject {
	String _startOperation;
	int _startStep;
	ItemAttributes _attributes;
	List<OperationForm> _forms = new ArrayList<>();

	public String getStartOperation() {
		return _startOperation;
	}

	public int getStartStep() {
		return _startStep;
	}

	public boolean hasAttributes() {
		return _attributes != null;
	}

	public ItemAttributes getAttributes() {
		return _attributes;
	}

	public void setValues(Map<String,String> values)
	{
		MainActivity.setValues(values);
	}

	public List<OperationForm> forms() {
		return _forms;
	}

	/**
	 * Constructing an Operation clears the shared value store, so creating one also discards any
	 * values another Operation was using.
	 */
	public Operation() {
		clear();
	}

	private void clear(){
		_resolveException = null;
		_startOperation = "";
		_startStep = 0;
		_attributes = null;

		MainActivity.clearValues();

		_forms.clear();
	}

	public Operation fromSmp(Smp.Operation data)
	{
		return fromSmp(new ProxyObjectResolver(), data);
	}

	/**
	 * Fields absent from the message keep the defaults set by clear(). The resolver is passed on
	 * so that forms referring to objects already decoded in the same message get those same
	 * instances.
	 */
	public Operation fromSmp(ProxyObjectResolver resolver, Smp.Operation data) {
		clear();
		
		if (data.hasStartOperation()) {
			_startOperation = data.getStartOperation();
		}
		
		if (data.hasStartStep()) {
			_startStep = data.getStartStep();
		}
		
		if (data.hasAttributes()) {
			_attributes = new ItemAttributes().fromSmp(data.getAttributes());
		}

		for (Smp.KeyValuePair_String_String item : data.getValuesList())
		{
			MainActivity.putValue(item);
		}

		MainActivity.debugDumpData("Operation.fromSmp");

		// A form payload that fails to parse resolves to null, and that null is still added, so
		// _forms may hold null entries; deleteOperationForms skips them.
		for (Bcl.NetObjectProxy objectProxy : data.getFormsList()) {
			_forms.add(resolver.ResolveOperationForm(objectProxy));
		}
		
		return this;
	}

	// Substitutes [##name##] placeholders repeatedly until none of the known values match
	public String replaceTemplateString(String source){
		boolean anyActions = true;
		// Loops because a substituted value may itself contain a placeholder. A chain of values
		// resolves within one pass per value, so values that refer to each other in a cycle stop
		// after that many passes, their placeholders left in.
		int passesLeft = MainActivity.getValues().size() + 1;
		while (anyActions && passesLeft-- > 0){
			anyActions = false;
			for (String itemName: MainActivity.getValues().keySet()){
				String value = MainActivity.getValues().get(itemName);
				// Example: with a="[##b##]" and b="x", the source "[##a##]" becomes "[##b##]" and
				// then "x", within the 2 + 1 = 3 passes allowed.
				if (source.contains("[##" + itemName + "##]")){
					// A null value erases the placeholder instead of leaving it in place.
					if (value == null)
						source = source.replace("[##" + itemName + "##]", "");
					else
						source = source.replace("[##" + itemName + "##]", value);
					anyActions = true;
				}
			}
		}
		return source;
	}

	public String getItemValue(String itemName){
		return MainActivity.getItemValue(itemName);
	}

	public void setFormItemValue(String name, String value) {
		MainActivity.setFormItemValue(name, value);
	}

	public void deleteOperationForms(String formName) {
		// Matches are collected first because removing from _forms while iterating it would throw
		// ConcurrentModificationException; a null formName deletes nothing.
		List<OperationForm> toDel = new ArrayList<>();
		for (OperationForm formElement : _forms) {
			if (formElement != null && formName != null && formName.equals(formElement.getName())) {
				toDel.add(formElement);
			}
		}
		for (OperationForm formElement : toDel) {
			_forms.remove(formElement);
		}
	}

	public void eraseOperationForms() {
		_forms.clear();
	}
}
