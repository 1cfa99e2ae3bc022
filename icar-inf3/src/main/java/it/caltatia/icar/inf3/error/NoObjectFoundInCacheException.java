package it.caltatia.icar.inf3.error;

/**
 * Used to signal that the request of an object in
 * the cache failed because it was not in it.
 */
public class NoObjectFoundInCacheException extends Exception {

	/**
	 * Checked. Neither this nor ExpiredObjectInCacheException extends the other, so catching one
	 * misses the other.
	 */
	public NoObjectFoundInCacheException() {
	}

	public NoObjectFoundInCacheException(String message) {
		super(message);
	}

	public NoObjectFoundInCacheException(Throwable cause) {
		super(cause);
	}

	public NoObjectFoundInCacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
