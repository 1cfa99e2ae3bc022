/*
 * Adds no fields or behaviour; the constructor passes the issuer entity ID and both flags to the
 * parent.
 */
package it.caltatia.icar.inf3.configuration.beans;

public class IncomingSAMLResponseHandlerBean extends IncomingSAMLMessageHandlerBean {

	public IncomingSAMLResponseHandlerBean(String issuerEntityID, boolean signatureVerificationEnabled, boolean structureValidationEnabled) {
		super(issuerEntityID, signatureVerificationEnabled, structureValidationEnabled);
	}

}
