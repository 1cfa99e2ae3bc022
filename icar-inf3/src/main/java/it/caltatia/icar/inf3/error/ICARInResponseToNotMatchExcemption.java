/*
 * Unchecked subtype of ICARException that adds no state; each constructor passes its arguments to
 * the parent.
 */
package it.caltatia.icar.inf3.error;

public class ICARInResponseToNotMatchExcemption extends ICARException {

	public ICARInResponseToNotMatchExcemption() {
	}

	public ICARInResponseToNotMatchExcemption(String message) {
		super(message);
	}

	public ICARInResponseToNotMatchExcemption(Throwable cause) {
		super(cause);
	}

	public ICARInResponseToNotMatchExcemption(String message, Throwable cause) {
		super(message, cause);
	}
}
