package it.caltatia.icar.inf3.error;

/**
 * The class name is spelled this way; catch clauses must use it unchanged.
 */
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
