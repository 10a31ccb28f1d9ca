/*
 * Client contract: report connection state, initialize (may throw IOException), and fetch device
 * registration info.
 */
package ru.norrezo.wmsmobile.communication;

import java.io.IOException;

public interface ISmpClient {

	public boolean getConnectedState();
	
	public boolean initialize() throws IOException;
	
	public DeviceRegistrationInfo getDeviceRegistrationRequest() throws CommunicationException;
	
}
