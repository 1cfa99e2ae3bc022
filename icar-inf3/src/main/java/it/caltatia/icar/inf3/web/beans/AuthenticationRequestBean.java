package it.caltatia.icar.inf3.web.beans;

import java.io.Serializable;

/**
 * What the postAuthnRequestPage needs to send an AuthnRequest with the HTTP-POST binding: the form
 * action (destination), the Base64 SAMLRequest, the RelayState and the language.
 */
public class AuthenticationRequestBean implements Serializable {

	/**
	 * Every field stays null until set; the page sees null for anything not set before the
	 * forward.
	 */
	protected String relayState = null;
	protected String samlRequest = null;
	/**
	 * Used as the form action, so the request is posted to this URL.
	 */
	protected String destination = null;
	protected String language = null;

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String getSamlRequest() {
		return samlRequest;
	}

	public void setSamlRequest(String samlRequest) {
		this.samlRequest = samlRequest;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
