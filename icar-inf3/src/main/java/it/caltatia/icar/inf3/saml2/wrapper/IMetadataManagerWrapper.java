package it.caltatia.icar.inf3.saml2.wrapper;

import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

/**
 * Metadata lookups by entity ID. "Local" methods take only the entity ID. The others also take an
 * int metadata index and a protocol string, and "Trusted" ones add a KeyStore. Every method throws
 * Exception, so callers must catch or declare it. The element types of the raw List and Map
 * results are not fixed by these signatures.
 */
public interface IMetadataManagerWrapper {

	public String getACSURLFromLocalSPMetadata(String entityID) throws Exception;
	
	public String getACSURLFromLocalSPMetadata(String entityID, String protocol) throws Exception;
	
	public String getACSURLFromSPMetadata(String entityID, int metadataIndex, String protocol) throws Exception;
	
	/**
	 * Same as the previous overload plus a trailing binding string.
	 */
	public String getACSURLFromSPMetadata(String entityID, int metadataIndex, String protocol, String binding) throws Exception;
	
	/**
	 * The service index is a boxed Integer, so null compiles here, while metadataIndex is a
	 * primitive int.
	 */
	public String getAttributeConsumingServiceNameFromLocalSPMetadata(String entityID, Integer attributeConsumingServiceIndex) throws Exception;
	
	public String getAttributeConsumingServiceNameFromSPMetadata(String entityID, Integer attributeConsumingServiceIndex, int metadataIndex, String protocol) throws Exception;
	
	public String getAttributeConsumingServiceXMLFromSPMetadata(String entityID, Integer attributeConsumingServiceIndex, int metadataIndex, String protocol) throws Exception;
	
	/**
	 * ISAML2Wrapper declares this same signature without a throws clause. A class implementing
	 * both interfaces therefore cannot throw a checked exception from it.
	 */
	public String changeAttributeConsumingServiceIndex(String authnRequest, Integer index) throws Exception;
	
	public String addAttributeConsumingServiceToLPMetadata(String metadataPath, String acsName, int attributeIndex, String destinationPath) throws Exception;
	
	public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(String entityID) throws Exception;
	
	public URL getAttributeServiceURLFromAAMetadata(String entityID, int metadataIndex, String protocol) throws Exception;
	
	public List getCertificateListFromAAMetadata(String entityID, int metadataIndex, String protocol) throws Exception;
	
	public List getCertificateListFromIdPMetadata(String entityID, int metadataIndex, String protocol) throws Exception;
	
	public List getCertificateListFromSPMetadata(String entityID, int metadataIndex, String protocol) throws Exception;
	
	public String getEntityDescriptorFromLocalMetadata(String entityID) throws Exception;
	
	public String getEntityIDFromMetadata(String entityID, int metadataIndex, String protocol) throws Exception;
	
	public String getEntityIDFromLocalMetadata(String entityID) throws Exception;
	
	public List getSupportedNameIDFormatsFromLocalIDPMetadata(String entityID) throws Exception;
	
	public List getSupportedNameIDFormatsFromLocalSPMetadata(String entityID) throws Exception;
	
	public boolean getWantAuthnRequestsSignedFromLocalMetadata(String entityID) throws Exception;
	
	public boolean getWantAssertionsSignedFromLocalMetadata(String entityID) throws Exception;
	
	public Map getRequestedAttributeNamesFromSPMetadata(String entityID, Integer attributeConsumingServiceIndex, int metadataIndex, String protocol) throws Exception;
	
	/**
	 * This overload takes both a protocol and a binding. The three-argument form below takes only
	 * a protocol.
	 */
	public String getSSOServiceURLFromIdPMetadata(String entityID, int metadataIndex, String bindingProtocol, String binding) throws Exception;
	
	public String getSSOServiceURLFromIdPMetadata(String issuerID, int metadataIndex, String protocol) throws Exception;
	
	public String getACSURLFromTrustedSPMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol) throws Exception;
	
	public String getACSURLFromTrustedSPMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol, String binding) throws Exception;
	
	public String getAttributeConsumingServiceNameFromTrustedSPMetadata(String entityID, KeyStore trustedKeystore, Integer attributeConsumingServiceIndex, int metadataIndex, String protocol) throws Exception;
	
	public URL getAttributeServiceURLFromTrustedAAMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol) throws Exception;
	
	public List getCertificateListFromTrustedAAMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol) throws Exception;
	
	public List getCertificateListFromTrustedIdPMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol) throws Exception;
	
	public List getCertificateListFromTrustedSPMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol) throws Exception;
	
	public String getEntityIDFromTrustedMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol) throws Exception;
	
	public String getSSOServiceURLFromTrustedIdPMetadata(String entityID, KeyStore trustedKeystore, int metadataIndex, String protocol) throws Exception;
	
	/**
	 * attributeIndex and index are both int, so swapping them still compiles.
	 */
	public String deleteAttributeConsumingServiceToLPMetadata(String metadataPath, int attributeIndex, int index, String destinationPath) throws Exception;
	
	public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(String entityID) throws Exception;
	
	public List getSupportedNameIDFormatsFromIdPMetadata(String issuerID, int metadataIndex, String bindingType) throws Exception;
}
