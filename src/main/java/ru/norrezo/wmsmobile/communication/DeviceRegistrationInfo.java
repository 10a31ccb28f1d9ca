/*
 * Final fields hold an activation flag and key bytes; the array is stored as passed.
 */
package ru.norrezo.wmsmobile.communication;

public class DeviceRegistrationInfo {

	public final boolean IsActivated;
	public final byte[] ActivationKey;
	
	public DeviceRegistrationInfo(boolean isActivated, byte[] activationKey) {
		IsActivated = isActivated;
		ActivationKey = activationKey;
	}

}
