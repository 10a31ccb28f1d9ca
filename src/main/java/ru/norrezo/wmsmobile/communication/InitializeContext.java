/*
 * Context that holds a single boolean result, false until setResult is called.
 */
package ru.norrezo.wmsmobile.communication;

import ru.norrezo.wmsmobile.common.BaseContext;

public class InitializeContext extends BaseContext {

	private boolean _result;
	
	public boolean getResult(){
		return _result;
	}
	
	public void setResult(boolean value){
		_result = value;
	}
	
}
