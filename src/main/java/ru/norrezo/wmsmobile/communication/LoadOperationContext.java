/*
 * Context that carries a new-session flag, a need-response flag and an Operation. Both flags are
 * false and the operation is null until their setters are called. Each value is stored as given.
 */
package ru.norrezo.wmsmobile.communication;

import ru.norrezo.wmsmobile.ManagedForms.Operation;
import ru.norrezo.wmsmobile.common.BaseContext;

public class LoadOperationContext extends BaseContext {

	private boolean _isNewSession;
	private boolean _needResponse;
	private Operation _operation;

	public boolean getIsNewSession(){
		return _isNewSession;
	}
	
	public void setIsNewSession(boolean value){
		_isNewSession = value;
	}

	public boolean getNeedResponse(){
		return _needResponse;
	}
	
	public void setNeedResponse(boolean value){
		_needResponse = value;
	}
	
	public Operation getOperation(){
		return _operation;
	}
	
	public void setOperation(Operation operation){
		_operation = operation;
	}

}
