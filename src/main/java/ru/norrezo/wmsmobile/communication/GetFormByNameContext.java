/*
 * Context that carries an operation name, an int index and an OperationForm. The form and the name
 * start null and the index starts at 0. Each setter simply replaces the stored value.
 */
package ru.norrezo.wmsmobile.communication;

import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.common.BaseContext;

public class GetFormByNameContext extends BaseContext {

	private OperationForm _operationForm;
	private String _operation;
	private int _index;
	
	public OperationForm getOperationForm(){
		return _operationForm;
	}
	
	public void setOperationForm(OperationForm form){
		_operationForm = form;
	}
	
	public String getOperation(){
		return _operation;
	}
	
	public void setOperation(String operation){
		_operation = operation;
	}
	
	public int getIndex(){
		return _index;
	}
	
	public void setIndex(int index){
		_index = index;
	}
	
}
