/*
 * Request context whose device id is fixed at construction. It receives a boolean result and
 * activation key bytes through setters. The result is false and the key is null until they are
 * set. The key field is also public, so it can be written without the setter.
 */
package ru.norrezo.wmsmobile.communication;

import ru.norrezo.wmsmobile.common.BaseContext;

public class DeviceRegistrationRequestContext extends BaseContext {

	public final String _deviceId;
	private boolean _result;
	public byte[] _activationKey;
	
	public String getDeviceId(){
		return _deviceId;
	}
	
	public boolean getResult(){
		return _result;
	}
	
	public void setResult(boolean value){
		_result = value;
	}
	
	public byte[] getActivationKey(){
		return _activationKey;
	}
	
	public void setActivationKey(byte[] value){
		_activationKey = value;
	}
	
	public DeviceRegistrationRequestContext(String deviceId){
		_deviceId = deviceId;
	}
	
}
