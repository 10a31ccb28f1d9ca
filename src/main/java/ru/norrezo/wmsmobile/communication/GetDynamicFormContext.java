/*
 * Context that pairs an initial string-to-string data map with an OperationForm. Both start null
 * and are stored and returned by reference through plain accessors.
 */
package ru.norrezo.wmsmobile.communication;

import java.util.Map;

import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.common.BaseContext;

public class GetDynamicFormContext extends BaseContext {
	
	private Map<String, String> _initialData;
	private OperationForm _operationForm;
	
	public Map<String, String> getInitialData(){
		return _initialData;
	}
	public void setInitialData(Map<String, String> value){
		_initialData = value;
	}
	
	public OperationForm getOperationForm(){
		return _operationForm;
	}
	
	public void setOperationForm(OperationForm value){
		_operationForm = value;
	}

}
