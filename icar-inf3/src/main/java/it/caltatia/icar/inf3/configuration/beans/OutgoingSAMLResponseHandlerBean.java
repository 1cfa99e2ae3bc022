package it.caltatia.icar.inf3.configuration.beans;

/**
 * Adds a bearer assertion signature flag to the destination and message signature settings that
 * the parent holds.
 */
public class OutgoingSAMLResponseHandlerBean extends OutgoingSAMLMessageHandlerBean {

	public OutgoingSAMLResponseHandlerBean(String destinationEntityID, boolean messageSignatureEnabled,
			boolean bearerAssertionSignatureEnabled) {
		super(destinationEntityID, messageSignatureEnabled);
		this.bearerAssertionSignatureEnabled = bearerAssertionSignatureEnabled;
	}
	
	/**
	 * The initializer runs before the constructor body, so the value assigned in the constructor
	 * wins.
	 */
	protected boolean bearerAssertionSignatureEnabled = false;
	
	public boolean isBearerAssertionSignatureEnabled() {
		return bearerAssertionSignatureEnabled;
	}
	
	public void setBearerAssertionSignatureEnabled(boolean bearerAssertionSignatureEnabled) {
		this.bearerAssertionSignatureEnabled = bearerAssertionSignatureEnabled;
	}
}
