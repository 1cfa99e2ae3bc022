package it.caltatia.icar.inf3.error;

/**
 * Used to signal that the request of an object is done but the
 * object is expired.
 */
public class ExpiredObjectInCacheException extends Exception {

	/**
	 * This is a checked exception, so callers must catch or declare it, unlike the unchecked
	 * ICARException family.
	 */
	public ExpiredObjectInCacheException() {
	}

	public ExpiredObjectInCacheException(String message) {
		super(message);
	}

	public ExpiredObjectInCacheException(Throwable cause) {
		super(cause);
	}

	public ExpiredObjectInCacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
