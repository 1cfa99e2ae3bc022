/*
 * Unchecked ICARException subtype that adds no state; its four constructors mirror the parent's
 * message and cause forms.
 */
package it.caltatia.icar.inf3.error;

public class ICARInvalidRequestedAuthnContextException extends ICARException {

	public ICARInvalidRequestedAuthnContextException() {
		super();
	}

	public ICARInvalidRequestedAuthnContextException(String message) {
		super(message);
	}

	public ICARInvalidRequestedAuthnContextException(Throwable cause) {
		super(cause);
	}

	public ICARInvalidRequestedAuthnContextException(String message, Throwable cause) {
		super(message, cause);
	}

}
