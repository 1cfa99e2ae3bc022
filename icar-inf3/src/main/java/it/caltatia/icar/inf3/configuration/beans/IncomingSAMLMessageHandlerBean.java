/*
 * Mutable holder for an issuer entity ID and two switches, signature verification and structure
 * validation. The only constructor sets all three values, and the setters can change them
 * afterwards.
 */
package it.caltatia.icar.inf3.configuration.beans;

public class IncomingSAMLMessageHandlerBean{
	
	protected String issuerEntityID;
	/**
	 * These false initializers never remain in effect, because the sole constructor always assigns
	 * both flags.
	 */
	protected boolean signatureVerificationEnabled = false;
	protected boolean structureValidationEnabled = false;
	
	public IncomingSAMLMessageHandlerBean(String issuerEntityID, boolean signatureVerificationEnabled, boolean structureValidationEnabled) { 
		this.issuerEntityID = issuerEntityID;
		this.signatureVerificationEnabled = signatureVerificationEnabled;
		this.structureValidationEnabled = structureValidationEnabled;
	}
	
	public String getIssuerEntityID() {
		return issuerEntityID;
	}
	
	public void setIssuerEntityID(String issuerEntityID) {
		this.issuerEntityID = issuerEntityID;
	}
	
	public boolean isSignatureVerificationEnabled() {
		return signatureVerificationEnabled;
	}
	
	public void setSignatureVerificationEnabled(
			boolean signatureVerificationEnabled) {
		this.signatureVerificationEnabled = signatureVerificationEnabled;
	}
	
	public boolean isStructureValidationEnabled() {
		return structureValidationEnabled;
	}
	
	public void setStructureValidationEnabled(boolean structureValidationEnabled) {
		this.structureValidationEnabled = structureValidationEnabled;
	}
}
