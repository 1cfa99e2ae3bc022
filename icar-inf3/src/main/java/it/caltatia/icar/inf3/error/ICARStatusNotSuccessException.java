/*
 * Unchecked ICARException subtype that adds nothing; its constructors only forward their message
 * and cause.
 */
package it.caltatia.icar.inf3.error;

public class ICARStatusNotSuccessException extends ICARException {
	
	public ICARStatusNotSuccessException() {
        super();
    }

    public ICARStatusNotSuccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public ICARStatusNotSuccessException(String message) {
        super(message);
    }

    public ICARStatusNotSuccessException(Throwable cause) {
        super(cause);
    }
}
