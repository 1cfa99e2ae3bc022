/*
 * Checked exception, unlike the ICAR exceptions, so callers must catch it or declare it.
 */
package it.caltatia.icar.inf3.error;

public class UnknownSubjectException extends Exception {

	public UnknownSubjectException() {
	}

	public UnknownSubjectException(String message) {
		super(message);
	}

	public UnknownSubjectException(Throwable cause) {
		super(cause);
	}

	public UnknownSubjectException(String message, Throwable cause) {
		super(message, cause);
	}
}
