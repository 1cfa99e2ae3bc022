/*
 * Unchecked ICARException subtype adding no state; each constructor forwards its arguments.
 */
package it.caltatia.icar.inf3.error;

public class ICARTimeConditionException extends ICARException {

	public ICARTimeConditionException() {
	}

	public ICARTimeConditionException(String message) {
		super(message);
	}

	public ICARTimeConditionException(Throwable cause) {
		super(cause);
	}

	public ICARTimeConditionException(String message, Throwable cause) {
		super(message, cause);
	}
}
