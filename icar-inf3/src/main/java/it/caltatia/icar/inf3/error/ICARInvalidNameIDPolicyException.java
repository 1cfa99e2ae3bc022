/*
 * Unchecked ICARException subtype with no extra fields; the explicit super() call matches the
 * implicit default.
 */
package it.caltatia.icar.inf3.error;

public class ICARInvalidNameIDPolicyException extends ICARException {

	public ICARInvalidNameIDPolicyException() {
		super();
	}

	public ICARInvalidNameIDPolicyException(String message) {
		super(message);
	}

	public ICARInvalidNameIDPolicyException(Throwable cause) {
		super(cause);
	}

	public ICARInvalidNameIDPolicyException(String message, Throwable cause) {
		super(message, cause);
	}

}
