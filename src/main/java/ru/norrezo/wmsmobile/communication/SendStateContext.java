/*
 * Context that holds a single boolean state, false until setState is called.
 */
package ru.norrezo.wmsmobile.communication;

import ru.norrezo.wmsmobile.common.BaseContext;

public class SendStateContext extends BaseContext {

	private boolean _state;
	
	public boolean getState(){
		return _state;
	}
	
	public void setState(boolean value){
		_state = value;
	}
	
}
