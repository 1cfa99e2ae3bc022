package it.caltatia.icar.inf3.error;

/**
 * Used to signal that the request to an authenticating authority failed because the NameID format
 * was invalid.
 */
public class InvalidNameIdFormatException extends Exception {

	/**
	 * Checked, unlike the unchecked ICARInvalidNameIDPolicyException; callers must catch or
	 * declare it.
	 */
	public InvalidNameIdFormatException() {
	}

	public InvalidNameIdFormatException(String message) {
		super(message);
	}

	public InvalidNameIdFormatException(Throwable cause) {
		super(cause);
	}

	public InvalidNameIdFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
