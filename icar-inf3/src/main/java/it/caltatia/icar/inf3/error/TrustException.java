/*
 * Unchecked, but it extends RuntimeException directly, so catching ICARException does not catch
 * it.
 */
package it.caltatia.icar.inf3.error;

public class TrustException extends RuntimeException {

	public TrustException() {
		super();
	}

	public TrustException(String message) {
		super(message);
	}

	public TrustException(Throwable cause) {
		super(cause);
	}

	public TrustException(String message, Throwable cause) {
		super(message, cause);
	}
}
