/*
 * Read-only access to the identifying-attribute settings, a default and a per-entity lookup, and
 * to four maps of handler beans for incoming and outgoing messages.
 */
package it.caltatia.icar.inf3.configuration;

import java.util.Map;

public interface IConfiguration {
	
	public String getDefaultIndentifyingAttribute();
	
	public String getIdentyfingAttribute(String entityID);
	
	public Map<String, String> getIdentifyingAttributeMap();
	
	public Map getIncomingAuthnRequestHandlerBeanMap();
	
	public Map getIncomingResponseHandlerBeanMap();
	
	public Map getOutgoingAuthnRequestHandlerBeanMap();
	
	public Map getOutgoingResponseHandlerBeanMap();
}
