/*
 * Extends the outgoing message settings, a destination and a signature flag, with scoping and
 * NameID policy switches. The parent constructor sets the first two values and this constructor
 * sets the two new flags.
 */
package it.caltatia.icar.inf3.configuration.beans;

public class OutgoingSAMLAuthnRequestHandlerBean extends OutgoingSAMLMessageHandlerBean{

	
	/**
	 * The false defaults are always replaced by the constructor arguments.
	 */
	protected boolean scopingEnabled = false;
	protected boolean nameIDPolicyEnabled = false;
	
	public OutgoingSAMLAuthnRequestHandlerBean(String destinationEntityID, boolean messageSignatureEnabled, boolean scopingEnabled, boolean nameIDPolicyEnabled) {
		super(destinationEntityID, messageSignatureEnabled);
		this.scopingEnabled = scopingEnabled;
		this.nameIDPolicyEnabled = nameIDPolicyEnabled;
	}

	public boolean isScopingEnabled() {
		return scopingEnabled;
	}
	
	public void setScopingEnabled(boolean scopingEnabled) {
		this.scopingEnabled = scopingEnabled;
	}
	
	public boolean isNameIDPolicyEnabled() {
		return nameIDPolicyEnabled;
	}
	
	public void setNameIDPolicyEnabled(boolean nameIDPolicyEnabled) {
		this.nameIDPolicyEnabled = nameIDPolicyEnabled;
	}

}
