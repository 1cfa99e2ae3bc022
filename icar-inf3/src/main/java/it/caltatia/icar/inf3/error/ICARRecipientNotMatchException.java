/*
 * Unchecked ICARException subtype with no extra state; each constructor passes its message and
 * cause on.
 */
package it.caltatia.icar.inf3.error;

public class ICARRecipientNotMatchException extends ICARException {

	public ICARRecipientNotMatchException() {
	}

	public ICARRecipientNotMatchException(String message) {
		super(message);
	}

	public ICARRecipientNotMatchException(Throwable cause) {
		super(cause);
	}

	public ICARRecipientNotMatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
