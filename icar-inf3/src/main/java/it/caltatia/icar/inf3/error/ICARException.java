/*
 * Unchecked base exception that all the ICAR exceptions here extend, so callers need not declare
 * them.
 */
package it.caltatia.icar.inf3.error;

/**
 * Generic exception class for ICAR.
 */
public class ICARException extends RuntimeException {

	public ICARException() {
	}

	public ICARException(String message) {
		super(message);
	}

	public ICARException(Throwable cause) {
		super(cause);
	}

	public ICARException(String message, Throwable cause) {
		super(message, cause);
	}
}
