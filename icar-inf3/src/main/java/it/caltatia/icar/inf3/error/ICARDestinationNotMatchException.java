/*
 * Unchecked ICARException subtype with no extra state; each constructor forwards its message and
 * cause.
 */
package it.caltatia.icar.inf3.error;

public class ICARDestinationNotMatchException extends ICARException {

	public ICARDestinationNotMatchException() {
	}

	public ICARDestinationNotMatchException(String message) {
		super(message);
	}

	public ICARDestinationNotMatchException(Throwable cause) {
		super(cause);
	}

	public ICARDestinationNotMatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
