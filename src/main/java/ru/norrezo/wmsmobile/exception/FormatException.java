/*
 * Checked throwable carrying an optional message and cause; it extends Throwable directly, so
 * handlers that catch only Exception do not intercept it.
 */
package ru.norrezo.wmsmobile.exception;

public class FormatException extends Throwable {
	private static final long serialVersionUID = 1L;

	public FormatException() {
	}

	public FormatException(String message) {
		super(message);
	}

	public FormatException(Throwable cause) {
		super(cause);
	}

	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
