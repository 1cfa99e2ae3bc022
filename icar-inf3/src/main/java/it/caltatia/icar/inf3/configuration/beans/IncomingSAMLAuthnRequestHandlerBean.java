/*
 * Adds nothing to its parent; the constructor only forwards the issuer entity ID and both flags.
 */
package it.caltatia.icar.inf3.configuration.beans;

public class IncomingSAMLAuthnRequestHandlerBean extends IncomingSAMLMessageHandlerBean {

	public IncomingSAMLAuthnRequestHandlerBean(String issuerEntityID, boolean signatureVerificationEnabled, boolean structureValidationEnabled) {
		super(issuerEntityID, signatureVerificationEnabled, structureValidationEnabled);
	}
}
