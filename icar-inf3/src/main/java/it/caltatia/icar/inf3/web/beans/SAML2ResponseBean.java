package it.caltatia.icar.inf3.web.beans;

import java.io.Serializable;

/**
 * What the postResponsePage needs to send a SAML Response with the HTTP-POST binding: the form
 * action (the ACS URL), the Base64 SAMLResponse and the RelayState.
 */
public class SAML2ResponseBean implements Serializable {

	protected String formAction = null;
	/**
	 * null when the request came with no RelayState.
	 */
	protected String relayState = null;
	/**
	 * Base64 of the signed Response XML; not URL-encoded, since it goes in a POST form field.
	 */
	protected String samlResponse = null;

	public String getFormAction() {
		return formAction;
	}

	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String getSamlResponse() {
		return samlResponse;
	}

	public void setSamlResponse(String samlResponse) {
		this.samlResponse = samlResponse;
	}

}
