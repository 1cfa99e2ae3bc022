/*
 * Carries the details of an incoming authentication request. The transfer servlet reads it from
 * the session attribute "authRequestBean" and copies its values into the response bean before
 * building the SAML response.
 */
package it.caltatia.icar.idp.beans;

import java.io.Serializable;

public class AuthnRequestBean implements Serializable{
	
	protected String authnType = null; // authentication type
	/**
	 * When this bean is in session, this must be non-null, or merging throws and the user is
	 * forwarded to the error page.
	 */
	protected String relayState = null;
	/**
	 * Copied to the response destination, which becomes the SAML Response destination and the POST
	 * form action.
	 */
	protected String acsURL = null;
	protected String language = null;
	protected String authnRequestID = null;
	protected String nameIDPolicyFormat = null;
	protected String requesterEntityID = null;
	
	public String getRelayState() {
		return relayState;
	}
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}
	public String getAcsURL() {
		return acsURL;
	}
	public void setAcsURL(String acsURL) {
		this.acsURL = acsURL;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getAuthnType() {
		return authnType;
	}
	public void setAuthnType(String authnType) {
		this.authnType = authnType;
	}
	
	public String getAuthnRequestID() {
		return authnRequestID;
	}
	public void setAuthnRequestID(String authnRequestID) {
		this.authnRequestID = authnRequestID;
	}
	public String getRequesterEntityID() {
		return requesterEntityID;
	}
	public void setRequesterEntityID(String requesterEntityID) {
		this.requesterEntityID = requesterEntityID;
	}
	public String getNameIDPolicyFormat() {
		return nameIDPolicyFormat;
	}
	public void setNameIDPolicyFormat(String nameIDPolicyFormat) {
		this.nameIDPolicyFormat = nameIDPolicyFormat;
	}

}
