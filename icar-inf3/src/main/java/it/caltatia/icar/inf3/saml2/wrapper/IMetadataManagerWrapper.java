/*
 * Declares the metadata queries and edits as one interface: single values such as ACS and SSO
 * URLs, entity IDs and flags, lists of certificates and NameID formats, maps of service names, and
 * edits that return rewritten XML as a String. Every method declares throws Exception, so each
 * call site needs a catch or a propagating throws clause. Collections come back as raw List and
 * Map, so callers must cast their elements.
 */
package it.caltatia.icar.inf3.saml2.wrapper;

import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

/**
 * Metadata lookups. The "Local" and "...ToLPMetadata" methods read a local metadata file;
 * changeAttributeConsumingServiceIndex only rewrites the given AttributeConsumingService XML; the
 * others fetch the metadata at a URL, with a connection timeout and a cache folder, and the
 * "Trusted" ones also check its signature against a KeyStore.
 */
public interface IMetadataManagerWrapper {

	public String getACSURLFromLocalSPMetadata(String metadataFilename) throws Exception;
	
	/**
	 * Overload that adds a returnBinding argument after the file name; the one-argument form takes
	 * no binding at all.
	 */
	public String getACSURLFromLocalSPMetadata(String metadataFilename, String returnBinding) throws Exception;
	
	/**
	 * The remote lookups take metadataConnectionTimeout as an int followed by
	 * metadataCacheLocation as a String, and that pair keeps the same order in every URL-based
	 * method below.
	 */
	public String getACSURLFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String getACSURLFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String returnBinding) throws Exception;
	
	public String getAttributeConsumingServiceNameFromLocalSPMetadata(String metadataFilename, Integer attributeConsumingServiceIndex) throws Exception;
	
	/**
	 * The Integer index sits before the int timeout here, and autoboxing lets a call with the two
	 * swapped still compile, so check argument order when editing callers.
	 */
	public String getAttributeConsumingServiceNameFromSPMetadata(String spMetadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String getAttributeConsumingServiceXMLFromSPMetadata(String spMetadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String changeAttributeConsumingServiceIndex(String acsXml, Integer newIndex) throws Exception;
	
	/**
	 * Its acsXml has the same String form that getAttributeConsumingServiceXMLFromSPMetadata
	 * returns and changeAttributeConsumingServiceIndex takes and returns, so the three can be
	 * chained.
	 */
	public String addAttributeConsumingServiceToLPMetadata(String metadataProviderFile, String acsXml, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(String metadataFilename) throws Exception;
	
	/**
	 * Returns a java.net.URL, whereas the ACS and SSO lookups return a String; callers that need
	 * text must convert it.
	 */
	public URL getAttributeServiceURLFromAAMetadata(String attributeAuthorityMetadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public List getCertificateListFromAAMetadata(String aaMetadataUrl, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public List getCertificateListFromIdPMetadata(String idpMetadataUrl, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public List getCertificateListFromSPMetadata(String spMetadataUrl, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String getEntityDescriptorFromLocalMetadata(String metadataFilename) throws Exception;
	
	public String getEntityIDFromMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String getEntityIDFromLocalMetadata(String metadataFilename) throws Exception;
	
	public List getSupportedNameIDFormatsFromLocalIDPMetadata(String metadataFilename) throws Exception;
	
	public List getSupportedNameIDFormatsFromLocalSPMetadata(String metadataFilename) throws Exception;
	
	/**
	 * Returns a primitive boolean, so it cannot report absent data as null; that case can only
	 * come back as true, false or an exception.
	 */
	public boolean getWantAuthnRequestsSignedFromLocalMetadata(String metadataFilename) throws Exception;
	
	public boolean getWantAssertionsSignedFromLocalMetadata(String metadataFilename) throws Exception;
	
	public Map getRequestedAttributeNamesFromSPMetadata(String spMetadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	/**
	 * Looks up the SSO endpoint whose binding ends with the given binding (case-insensitive). The
	 * overload without a binding looks it up for the HTTP-Redirect binding.
	 */
	public String getSSOServiceURLFromIdPMetadata(String idpMetadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String binding) throws Exception;
	
	public String getSSOServiceURLFromIdPMetadata(String idpMetadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	/**
	 * The Trusted variants put the KeyStore right after the metadata URL, ahead of the timeout and
	 * cache arguments.
	 */
	public String getACSURLFromTrustedSPMetadata(String metadataProviderURL, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String getACSURLFromTrustedSPMetadata(String metadataProviderURL, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation, String returnBinding) throws Exception;
	
	public String getAttributeConsumingServiceNameFromTrustedSPMetadata(String spMetadataProviderURL, KeyStore truststore, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public URL getAttributeServiceURLFromTrustedAAMetadata(String attributeAuthorityMetadataProviderURL, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public List getCertificateListFromTrustedAAMetadata(String aaMetadataUrl, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public List getCertificateListFromTrustedIdPMetadata(String idpMetadataUrl, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public List getCertificateListFromTrustedSPMetadata(String spMetadataUrl, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String getEntityIDFromTrustedMetadata(String metadataProviderURL, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	public String getSSOServiceURLFromTrustedIdPMetadata(String idpMetadataProviderURL, KeyStore truststore, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	/**
	 * Takes the ACS index as a primitive int, unlike the Integer index elsewhere, so passing a
	 * null Integer here throws NullPointerException during unboxing at the call site.
	 */
	public String deleteAttributeConsumingServiceToLPMetadata(String lpMetadataProviderFile, int acsIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
	
	/**
	 * Also returns a primitive int, so a missing default index cannot be signalled by null.
	 */
	public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(String metadataFilename) throws Exception;
	
	public List getSupportedNameIDFormatsFromIdPMetadata(String idpMetadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
}
