/*
 * Exposes SAML 2.0 metadata lookups and edits through the OpenSAML 2 library, behind a single
 * lazily created instance. Each operation first obtains an EntityDescriptor, either parsed from a
 * local file or fetched from a provider URL with a connection timeout and cache location. It then
 * selects the SP, IdP or attribute authority role for the SAML 2.0 protocol namespace and reads or
 * edits it, mostly by delegating to OpenSAML2MetadataManager. The "Trusted" variants check the
 * descriptor's signature against a caller-supplied KeyStore between retrieval and extraction, and
 * throw TrustException when the check fails. Methods that edit metadata return the changed
 * document, or element, serialized to an XML string through OpenSAML2Utils.
 */
package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.TrustException;
import it.caltatia.icar.inf3.saml2.wrapper.IMetadataManagerWrapper;

import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.metadata.AttributeAuthorityDescriptor;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.schema.XSBooleanValue;

/**
 * This class is a wrapper for OpenSAML2Utils and OpenSAML2MetadataManager
 * 
 */
public class OpenSAML2MetadataManagerWrapper implements IMetadataManagerWrapper {

	/**
	 * Shared logger; here it only records a bootstrap failure before that failure is rethrown.
	 */
	private static final Logger logger = Logger
			.getLogger(OpenSAML2MetadataManagerWrapper.class);
	
	/**
	 * Holds the lazily created instance; it is read and assigned only inside the synchronized
	 * getInstance, so two threads cannot run the bootstrap at the same time.
	 */
	protected static OpenSAML2MetadataManagerWrapper instance = null;
	
	/**
	 * 
	 * @return the instance of this class
	 */
	public static synchronized OpenSAML2MetadataManagerWrapper getInstance()
	{
		// The instance is created on the first call. If the constructor throws, the field stays
		// null and the next call tries the bootstrap again.
		if(instance == null) 
			instance = new OpenSAML2MetadataManagerWrapper();
		return instance;
	}
	
	/**
	 * Private, so every caller goes through getInstance and OpenSAML is bootstrapped before any
	 * metadata method can run.
	 */
	private OpenSAML2MetadataManagerWrapper(){
		super();
		try {
			// Registers OpenSAML's object builders, marshallers and unmarshallers; the parsing and
			// serialization done by every other method depend on this having run first.
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			logger.error(e);
			// The checked configuration failure becomes an unchecked exception, so getInstance can
			// propagate it without declaring it.
			throw new IllegalStateException("OpenSAML could not be bootstrapped", e);
		}
	}

	@Override
	public String getEntityDescriptorFromLocalMetadata(String metadataFilename) throws Exception{
		// The local metadata file is parsed and then serialized back as a whole, so the caller
		// gets the entity as an XML string rather than an OpenSAML object.
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);
		return OpenSAML2Utils.xmlObjectToXml(entityDescriptor);
	}
	
	@Override
	public List getCertificateListFromAAMetadata(
			String aaMetadataUrl,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		// The certificates are read from the attribute authority role for the SAML 2.0 protocol;
		// the result of the role lookup is passed straight to the manager.
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(
				aaMetadataUrl,
				metadataConnectionTimeout,
				metadataCacheLocation);
		return OpenSAML2MetadataManager.getCertificateListFromAAMetadata(
				descriptor.getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS));
	}
	
	@Override
	public List getCertificateListFromIdPMetadata(
			String idpMetadataUrl,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		// Follows the same retrieve-then-extract path as the attribute authority variant, but
		// reads the IdP SSO role.
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(
				idpMetadataUrl,
				metadataConnectionTimeout,
				metadataCacheLocation);
		return OpenSAML2MetadataManager.getCertificateListFromIdPMetadata(
				descriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS));
	}
	
	@Override
	public List getCertificateListFromSPMetadata(
			String spMetadataUrl,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		// Follows the same path again, but reads the SP SSO role.
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(
				spMetadataUrl,
				metadataConnectionTimeout,
				metadataCacheLocation);
		return OpenSAML2MetadataManager.getCertificateListFromSPMetadata(
				descriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}
	
	@Override
	public String getACSURLFromLocalSPMetadata(String metadataFilename) throws Exception {
		// Reads the local file. With no binding argument, the manager chooses which assertion
		// consumer service URL to return.
		EntityDescriptor entityDescriptor
			= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}
	
	@Override
	public String getACSURLFromSPMetadata(String metadataProviderURL,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		// Remote counterpart of the local lookup: the metadata comes from the provider URL,
		// honouring the timeout and cache location.
		EntityDescriptor entityDescriptor
			= OpenSAML2MetadataManager.retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}
	
	@Override
	public String getACSURLFromLocalSPMetadata(String metadataFilename, String returnBinding) throws Exception {
		// The returnBinding argument tells the manager which binding's assertion consumer service
		// endpoint to return.
		EntityDescriptor entityDescriptor
		= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS),
				returnBinding);
	}
	
	@Override
	public String getACSURLFromSPMetadata(String metadataProviderURL,
			int metadataConnectionTimeout,
			String metadataCacheLocation, String returnBinding) throws Exception {
		EntityDescriptor entityDescriptor
		= OpenSAML2MetadataManager.retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS),
				returnBinding);
	}
	
	@Override
	public String getEntityIDFromMetadata(
			String metadataProviderURL,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		// Only the entityID of the root descriptor is read, so no role descriptor has to be
		// present.
		EntityDescriptor descriptor
			= OpenSAML2MetadataManager.retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);	
		return descriptor.getEntityID();	
	}
	
	@Override
	public String getEntityIDFromLocalMetadata(String metadataFilename)
			throws Exception {
		EntityDescriptor entityDescriptor
			= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);
		return entityDescriptor.getEntityID();
	}
	
	@Override
	public List getSupportedNameIDFormatsFromLocalIDPMetadata(String metadataFilename)
			throws Exception {
		EntityDescriptor entityDescriptor
			= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);
		
		// This is null when the metadata has no IdP SSO role supporting SAML 2.0. That case is
		// reported as an ICARException instead of failing later on a null dereference.
		IDPSSODescriptor idpDescriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
		
		if(idpDescriptor == null)
		{
			throw new ICARException("IDPSSODescriptor required.");
		}

		List nameIDFormats = idpDescriptor.getNameIDFormats();
		// An absent list and an empty list both give null, so this method never returns an empty
		// list.
		if(nameIDFormats == null || nameIDFormats.size() == 0) return null;
		
		// Each NameIDFormat element is reduced to its format URI string, in document order, and
		// duplicates are kept.
		List formatList = new ArrayList();
		Iterator nameIDFormatsIterator = nameIDFormats.iterator();
		while(nameIDFormatsIterator.hasNext())
		{
			NameIDFormat format = (NameIDFormat) nameIDFormatsIterator.next();
			formatList.add(format.getFormat());
		}
		return formatList;
	}
	
	@Override
	public List getSupportedNameIDFormatsFromLocalSPMetadata(String metadataFilename)
			throws Exception {
		EntityDescriptor entityDescriptor
			= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);
		
		SPSSODescriptor spDescriptor = entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
		
		if(spDescriptor == null)
		{
			throw new ICARException("SPSSODescriptor required.");
		}

		List nameIDFormats = spDescriptor.getNameIDFormats();
		// Only a null list gives null here. An SP role with zero NameIDFormat elements yields an
		// empty ArrayList, whereas the IdP method above returns null for that case.
		if(nameIDFormats == null) return null;
		
		List formatList = new ArrayList();
		Iterator nameIDFormatsIterator = nameIDFormats.iterator();
		while(nameIDFormatsIterator.hasNext())
		{
			NameIDFormat format = (NameIDFormat) nameIDFormatsIterator.next();
			formatList.add(format.getFormat());
		}
		return formatList;
	}
	
	@Override
	public boolean getWantAssertionsSignedFromLocalMetadata(
			String metadataFilename) throws Exception {
		EntityDescriptor entityDescriptor
		= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);

		SPSSODescriptor spDescriptor = entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS);

		if(spDescriptor == null)
		{
			throw new ICARException("SPSSODescriptor needed.");
		}

		// The XSBoolean form tells an omitted attribute (null) apart from one that is explicitly
		// false.
		XSBooleanValue wantAssertionsSigned = spDescriptor.getWantAssertionsSignedXSBoolean();
		// When WantAssertionsSigned is omitted, the answer defaults to true, meaning signed
		// assertions are expected.
		if(wantAssertionsSigned == null) return true;
		return wantAssertionsSigned.getValue().booleanValue();
	}	

	@Override
	public boolean getWantAuthnRequestsSignedFromLocalMetadata(
			String metadataFilename) throws Exception {
		EntityDescriptor entityDescriptor
		= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);

		IDPSSODescriptor idpDescriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);

		if(idpDescriptor == null)
		{
			throw new ICARException("IDPSSODescriptor needed.");
		}

		XSBooleanValue wantAuthnRequestSigned = idpDescriptor.getWantAuthnRequestsSignedXSBoolean();
		// As with WantAssertionsSigned, an omitted WantAuthnRequestsSigned counts as true; only an
		// explicit value is read.
		if(wantAuthnRequestSigned == null) return true;
		return wantAuthnRequestSigned.getValue().booleanValue();
	}
	
	@Override
	public URL getAttributeServiceURLFromAAMetadata(
			String attributeAuthorityMetadataProviderURL,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(
				attributeAuthorityMetadataProviderURL,
				metadataConnectionTimeout,
				metadataCacheLocation);

		// The manager returns the attribute service location as a string. Wrapping it in
		// java.net.URL makes a malformed location fail here with MalformedURLException.
		return new URL(OpenSAML2MetadataManager.getAttributeServiceURLFromAAMetadata(
				descriptor.getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS)));
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata(
			String idpMetadataProviderURL,
			int metadataConnectionTimeout,
			String metadataCacheLocation,
			String binding) throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(
				idpMetadataProviderURL,
				metadataConnectionTimeout,
				metadataCacheLocation);

		// The binding argument selects which SingleSignOnService endpoint of the IdP role is
		// returned.
		return OpenSAML2MetadataManager.getSSOServiceURLFromIdPMetadata(
					descriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS),
					binding);
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata(
			String idpMetadataProviderURL,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(
				idpMetadataProviderURL,
				metadataConnectionTimeout,
				metadataCacheLocation);

		// When no binding is given, the lookup uses the HTTP-Redirect binding URI.
		return OpenSAML2MetadataManager.getSSOServiceURLFromIdPMetadata(
				descriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS),
				SAMLConstants.SAML2_REDIRECT_BINDING_URI);
	}
	
	@Override
	public Map getRequestedAttributeNamesFromSPMetadata(
			String spMetadataProviderURL,
			Integer attributeConsumingServiceIndex, int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(spMetadataProviderURL, metadataConnectionTimeout,
						metadataCacheLocation);

		// The SP role and the service index are passed on, and the manager selects the
		// AttributeConsumingService that matches the index.
		SPSSODescriptor descriptor = entityDescriptor
				.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
		return OpenSAML2MetadataManager.getRequestedAttributeNamesFromSPMetadata(
				descriptor,
				attributeConsumingServiceIndex);
	}

	@Override
	public String getAttributeConsumingServiceNameFromSPMetadata(
			String spMetadataProviderURL,
			Integer attributeConsumingServiceIndex, int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(spMetadataProviderURL, metadataConnectionTimeout,
						metadataCacheLocation);

		SPSSODescriptor descriptor = entityDescriptor
				.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
		// Same retrieval and index-based selection as above, but only the service's name is
		// returned.
		return OpenSAML2MetadataManager.getAttributeConsumingServiceNameFromSPMetadata(
				descriptor, attributeConsumingServiceIndex);
	}

	@Override
	public String getAttributeConsumingServiceXMLFromSPMetadata(
			String spMetadataProviderURL,
			Integer attributeConsumingServiceIndex, int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(spMetadataProviderURL, metadataConnectionTimeout,
						metadataCacheLocation);

		SPSSODescriptor descriptor = entityDescriptor
				.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
		// Same selection, but the chosen AttributeConsumingService is returned serialized as XML.
		return OpenSAML2MetadataManager.getAttributeConsumingServiceXMLFromSPMetadata(
				descriptor, attributeConsumingServiceIndex);
	}
	
	@Override
	public String getAttributeConsumingServiceNameFromLocalSPMetadata(
			String metadataFilename,
			Integer attributeConsumingServiceIndex) throws Exception {
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveLocalEntityDescriptor(metadataFilename);

		SPSSODescriptor descriptor = entityDescriptor
				.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
		// Local-file counterpart of the remote name lookup; the index is handled by the manager in
		// the same way.
		return OpenSAML2MetadataManager.getAttributeConsumingServiceNameFromSPMetadata(
				descriptor, attributeConsumingServiceIndex);
	}
	
	@Override
	public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(
			String metadataFilename)
			throws Exception {
		// The map is built from the attribute authority's declared Attribute elements, keyed by
		// attribute name, with the friendly name as value.
		Map attributeNamesMap = new HashMap();
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveLocalEntityDescriptor(metadataFilename);

		AttributeAuthorityDescriptor descriptor = entityDescriptor
				.getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS);
		Iterator attributeIterator = descriptor.getAttributes().iterator();
		Attribute attribute = null;
		while(attributeIterator.hasNext())
		{
			attribute = (Attribute) attributeIterator.next();
			// A repeated attribute name keeps the friendly name of its last occurrence. A missing
			// friendly name is stored as a null value, which HashMap accepts.
			attributeNamesMap.put(attribute.getName(), attribute.getFriendlyName());
		}
		return attributeNamesMap;
	}
	
	@Override
	public String getACSURLFromTrustedSPMetadata(String metadataProviderURL,
			java.security.KeyStore truststore, int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {

		// The metadata is fetched before any trust decision, so retrieval errors surface as their
		// own exceptions rather than as TrustException.
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(metadataProviderURL,
						metadataConnectionTimeout, metadataCacheLocation);

		// The ACS URL is read only after the descriptor passes the signature check against the
		// supplied truststore; otherwise TrustException is thrown and nothing is read.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(entityDescriptor,
				truststore)) {
			return OpenSAML2MetadataManager
					.getACSURLFromSPMetadata(entityDescriptor
							.getSPSSODescriptor(SAMLConstants.SAML20P_NS));
		} else
			throw new TrustException();
	}

	@Override
	public String getACSURLFromTrustedSPMetadata(String metadataProviderURL,
			java.security.KeyStore truststore, int metadataConnectionTimeout,
			String metadataCacheLocation, String returnBinding)
			throws Exception {
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(metadataProviderURL,
						metadataConnectionTimeout, metadataCacheLocation);

		// Same trust gate as the overload above; the binding is applied only after the check
		// passes.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(entityDescriptor,
				truststore)) {
			return OpenSAML2MetadataManager
					.getACSURLFromSPMetadata(entityDescriptor
							.getSPSSODescriptor(SAMLConstants.SAML20P_NS),
							returnBinding);
		} else
			throw new TrustException();
	}
	
	@Override
	public String getAttributeConsumingServiceNameFromTrustedSPMetadata(
			String spMetadataProviderURL, java.security.KeyStore truststore,
			Integer attributeConsumingServiceIndex, int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(spMetadataProviderURL, metadataConnectionTimeout,
						metadataCacheLocation);

		// The SP role is looked up only inside the trusted branch, so an untrusted descriptor is
		// never inspected.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(entityDescriptor,
				truststore)) {
			SPSSODescriptor descriptor = entityDescriptor
					.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
			return OpenSAML2MetadataManager
					.getAttributeConsumingServiceNameFromSPMetadata(descriptor,
							attributeConsumingServiceIndex);
		} else
			throw new TrustException();
	}

	@Override
	public URL getAttributeServiceURLFromTrustedAAMetadata(
			String attributeAuthorityMetadataProviderURL,
			java.security.KeyStore truststore, int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(attributeAuthorityMetadataProviderURL,
						metadataConnectionTimeout, metadataCacheLocation);

		// The URL is built only after the check passes, so a malformed location in untrusted
		// metadata leads to TrustException, not MalformedURLException.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor,
				truststore)) {
			return new URL(
					OpenSAML2MetadataManager
							.getAttributeServiceURLFromAAMetadata(descriptor
									.getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS)));
		} else
			throw new TrustException();
	}
	
	@Override
	public List getCertificateListFromTrustedAAMetadata(
			String aaMetadataUrl, java.security.KeyStore truststore,
			int metadataConnectionTimeout, String metadataCacheLocation)
			throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(aaMetadataUrl,
						metadataConnectionTimeout, metadataCacheLocation);

		// The certificates of an attribute authority are handed out only when its metadata is
		// signed by a key the truststore accepts.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor,
				truststore)) {
			return OpenSAML2MetadataManager
					.getCertificateListFromAAMetadata(descriptor
							.getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS));
		} else {
			throw new TrustException();
		}
	}

	@Override
	public List getCertificateListFromTrustedIdPMetadata(
			String idpMetadataUrl, java.security.KeyStore truststore,
			int metadataConnectionTimeout, String metadataCacheLocation)
			throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(idpMetadataUrl,
						metadataConnectionTimeout, metadataCacheLocation);

		// Same gate for the IdP role's certificates.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor,
				truststore)) {
			return OpenSAML2MetadataManager
					.getCertificateListFromIdPMetadata(descriptor
							.getIDPSSODescriptor(SAMLConstants.SAML20P_NS));
		} else {
			throw new TrustException();
		}
	}

	@Override
	public List getCertificateListFromTrustedSPMetadata(
			String spMetadataUrl, java.security.KeyStore truststore,
			int metadataConnectionTimeout, String metadataCacheLocation)
			throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(spMetadataUrl,
						metadataConnectionTimeout, metadataCacheLocation);

		// Same gate for the SP role's certificates.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor,
				truststore)) {
			return OpenSAML2MetadataManager
					.getCertificateListFromSPMetadata(descriptor
							.getSPSSODescriptor(SAMLConstants.SAML20P_NS));
		} else {
			throw new TrustException();
		}
	}
	
	@Override
	public String getEntityIDFromTrustedMetadata(
			String metadataProviderURL, java.security.KeyStore truststore,
			int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		EntityDescriptor descriptor
			= OpenSAML2MetadataManager.retrieveEntityDescriptor(metadataProviderURL,
					metadataConnectionTimeout, metadataCacheLocation);

		// Even the entity ID is withheld unless the signature check passes.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor,
				truststore)) {
			return descriptor.getEntityID();
		} else
			throw new TrustException();
	}
	
	@Override
	public String getSSOServiceURLFromTrustedIdPMetadata(
			String idpMetadataProviderURL, java.security.KeyStore truststore,
			int metadataConnectionTimeout, String metadataCacheLocation)
			throws Exception {
		EntityDescriptor descriptor = OpenSAML2MetadataManager
				.retrieveEntityDescriptor(idpMetadataProviderURL,
						metadataConnectionTimeout, metadataCacheLocation);

		// This overload takes no binding parameter; the binding used for the lookup is fixed
		// inside the trusted branch.
		if (OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor,
				truststore)) {
			// The SSO endpoint is looked up for the HTTP-POST binding.
			return OpenSAML2MetadataManager
					.getSSOServiceURLFromIdPMetadata(descriptor
							.getIDPSSODescriptor(SAMLConstants.SAML20P_NS),
							"HTTP-POST");
		} else
			throw new TrustException();
	}
	
	@Override
	public String changeAttributeConsumingServiceIndex(
			String acsXml, Integer newIndex) {
		// The fragment must be an AttributeConsumingService element; any other root element makes
		// this cast throw ClassCastException.
		AttributeConsumingService acs = (AttributeConsumingService) OpenSAML2Utils
				.xmlToXmlObject(acsXml);
		// Only the parsed element changes: the same service is returned as XML carrying the new
		// index, and no metadata document is involved.
		acs.setIndex(newIndex);
		return OpenSAML2Utils.xmlObjectToXml(acs);
	}
	
	@Override
	public String addAttributeConsumingServiceToLPMetadata(
			String metadataProviderFile,
			String acsXml,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {
		
		EntityDescriptor entityDescriptor 
			= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataProviderFile);
		
		// The incoming fragment is parsed with the same cast rule as above, so it must be an
		// AttributeConsumingService element.
		AttributeConsumingService acs = 
				(AttributeConsumingService) OpenSAML2Utils.xmlToXmlObject(acsXml);
		
		SPSSODescriptor spSSODescriptor =  entityDescriptor
				.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
		List acsList = spSSODescriptor.getAttributeConsumingServices();
		// The new service is appended after the existing ones in the SP role's list, with whatever
		// index the fragment carries.
		acsList.add(acs);
		
		// The whole entity descriptor, including the added service, is returned as XML, and the
		// caller decides where it is stored.
		return OpenSAML2Utils.xmlObjectToXml(entityDescriptor);
	}
	
	@Override
	public String deleteAttributeConsumingServiceToLPMetadata(
			String lpMetadataProviderFile, int acsIndex,
			int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {

		EntityDescriptor entityDescriptor = OpenSAML2MetadataManager
				.retrieveLocalEntityDescriptor(lpMetadataProviderFile);

		// The SP descriptor for SAML 2.0 is assumed to exist in the local metadata.
		List acsList = entityDescriptor
				.getSPSSODescriptor(SAMLConstants.SAML20P_NS)
				.getAttributeConsumingServices();

		// The search stops at the first service whose index matches. For example, with indexes 0,
		// 1, 1 and acsIndex 1, only the second entry is removed.
		Iterator acsIterator = acsList.iterator();
		AttributeConsumingService acs = null;
		while (acsIterator.hasNext()) {
			AttributeConsumingService candidate = (AttributeConsumingService) acsIterator.next();
			if (candidate.getIndex() == acsIndex) {
				acs = candidate;
				break;
			}
		}
		// Removal happens after the loop has ended, so the list is not changed while its iterator
		// is in use. If no index matches, the document is returned unchanged.
		if (acs != null) {
			entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS)
					.getAttributeConsumingServices().remove(acs);
		}
		
		return OpenSAML2Utils.xmlObjectToXml(entityDescriptor);
	}
	
	@Override
	public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(
			String metadataFilename) throws Exception {
		EntityDescriptor entityDescriptor
			= OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename);

		SPSSODescriptor descriptor
			= entityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
		
		List attributeConsumingServiceList = descriptor.getAttributeConsumingServices();
		
		// When the SP role lists no attribute consuming services, the result is 0.
		if(attributeConsumingServiceList == null || attributeConsumingServiceList.isEmpty())
			return 0;
		
		Iterator attributeConsumingServiceIterator = attributeConsumingServiceList.iterator();
		// The first service marked as default wins. For example, services with indexes 2 (not
		// default) and 5 (default) give 5; if none is marked, the result falls back to 0 below.
		while(attributeConsumingServiceIterator.hasNext())
		{
			AttributeConsumingService attributeConsumingService 
				= (AttributeConsumingService) attributeConsumingServiceIterator.next();
			if(attributeConsumingService.isDefault())
				return attributeConsumingService.getIndex();
		}
		return 0;
	}
	
	@Override
	public List getSupportedNameIDFormatsFromIdPMetadata(
			String idpMetadataProviderURL,
			int metadataConnectionTimeout,
			String metadataCacheLocation) throws Exception {

		// Unlike the local-file NameID methods above, converting the NameIDFormat elements,
		// including any empty-list handling, is left to the manager.
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(idpMetadataProviderURL,
				metadataConnectionTimeout,
				metadataCacheLocation);

		return OpenSAML2MetadataManager.getSupportedNameIDFormatsFromIdPMetadata(
				descriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS));
	}
}
