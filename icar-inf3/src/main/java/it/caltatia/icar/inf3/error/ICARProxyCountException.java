/*
 * Unchecked ICARException subtype with no added state; each constructor forwards to the parent.
 */
package it.caltatia.icar.inf3.error;

public class ICARProxyCountException extends ICARException {

	public ICARProxyCountException() {
	}

	public ICARProxyCountException(String message) {
		super(message);
	}

	public ICARProxyCountException(Throwable cause) {
		super(cause);
	}

	public ICARProxyCountException(String message, Throwable cause) {
		super(message, cause);
	}
}
