/*
 * Carries the result of user authentication, which upstream components place in the request
 * attribute "authResponseBean". The servlet fills its missing fields from the session request
 * bean, then builds, signs and posts the assertion and the response from these values.
 */
package it.caltatia.icar.idp.beans;

import java.io.Serializable;
import java.util.Map;

public class AuthnResponseBean implements Serializable{

	protected String relayState;
	/**
	 * Passed to both the assertion and response builders and used as the form action.
	 */
	protected String destination;
	protected String authnMethod;
	protected String authnRequestID;
	/**
	 * A null value is replaced with the unspecified format. Other values must appear among the
	 * formats in the local metadata, or InvalidNameIdFormatException is thrown. Unspecified itself
	 * is accepted without that check only when a request bean is in session.
	 */
	protected String nameIDFormat;
	protected String requesterEntityID;
	protected String authnStatus;
	protected String authnStatusCode;
	protected String subject;

	// user's attributes as a Map
	// key: attribute name, value: value
	protected Map attributeMap;
	// optional map associating the attribute name to the friendly name
	// key: attribute name, value: friendly name
	protected Map attributeFriendlyNamesMap;

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getAuthnMethod() {
		return authnMethod;
	}

	public void setAuthnMethod(String authnMethod) {
		this.authnMethod = authnMethod;
	}

	public String getAuthnStatus() {
		return authnStatus;
	}

	public void setAuthnStatus(String authnStatus) {
		this.authnStatus = authnStatus;
	}

	public Map getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map attributeMap) {
		this.attributeMap = attributeMap;
	}

	public Map getAttributeFriendlyNamesMap() {
		return attributeFriendlyNamesMap;
	}

	public void setAttributeFriendlyNamesMap(Map attributeFriendlyNamesMap) {
		this.attributeFriendlyNamesMap = attributeFriendlyNamesMap;
	}

	public String getAuthnStatusCode() {
		return authnStatusCode;
	}

	public void setAuthnStatusCode(String authnStatusCode) {
		this.authnStatusCode = authnStatusCode;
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

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getNameIDFormat() {
		return nameIDFormat;
	}

	public void setNameIDFormat(String nameIDFormat) {
		this.nameIDFormat = nameIDFormat;
	}
	
}
