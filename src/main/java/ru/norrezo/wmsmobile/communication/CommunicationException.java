/*
 * Throwable with only a message; a catch (Exception) block will not catch it.
 */
package ru.norrezo.wmsmobile.communication;

public class CommunicationException extends Throwable {
	public CommunicationException(String message){
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
