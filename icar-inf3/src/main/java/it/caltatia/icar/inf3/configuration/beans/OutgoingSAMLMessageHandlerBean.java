/*
 * Mutable holder for a destination entity ID and a message signature flag, both set by the only
 * constructor and changeable through setters. The explicit extends Object has no effect.
 */
package it.caltatia.icar.inf3.configuration.beans;

public class OutgoingSAMLMessageHandlerBean extends Object{
	
	protected String destinationEntityID;
	protected boolean messageSignatureEnabled = false;
	
	public OutgoingSAMLMessageHandlerBean(String destinationEntityID, boolean messageSignatureEnabled) {
		this.destinationEntityID = destinationEntityID;
		this.messageSignatureEnabled = messageSignatureEnabled;
	}
	
	public String getDestinationEntityID() {
		return destinationEntityID;
	}
	
	public void setDestinationEntityID(String destinationEntityID) {
		this.destinationEntityID = destinationEntityID;
	}
	
	public boolean isMessageSignatureEnabled() {
		return messageSignatureEnabled;
	}
	
	public void setMessageSignatureEnabled(boolean messageSignatureEnabled) {
		this.messageSignatureEnabled = messageSignatureEnabled;
	}
	
}
