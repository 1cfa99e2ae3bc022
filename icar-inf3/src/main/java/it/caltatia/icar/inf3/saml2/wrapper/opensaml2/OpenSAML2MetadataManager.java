package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import it.caltatia.icar.inf3.common.CommonUtils;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.TrustException;
import it.caltatia.icar.inf3.web.beans.ContactPersonBean;
import it.caltatia.icar.inf3.web.beans.OrganizationBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeAuthorityDescriptor;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.AttributeService;
import org.opensaml.saml2.metadata.Company;
import org.opensaml.saml2.metadata.ContactPerson;
import org.opensaml.saml2.metadata.EmailAddress;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.GivenName;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.OrganizationDisplayName;
import org.opensaml.saml2.metadata.OrganizationName;
import org.opensaml.saml2.metadata.OrganizationURL;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.SurName;
import org.opensaml.saml2.metadata.TelephoneNumber;
import org.opensaml.saml2.metadata.provider.FileBackedHTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.FilterException;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.SignatureValidationFilter;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.credential.StaticCredentialResolver;
import org.opensaml.xml.security.keyinfo.BasicProviderKeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.keyinfo.provider.DSAKeyValueProvider;
import org.opensaml.xml.security.keyinfo.provider.InlineX509DataProvider;
import org.opensaml.xml.security.keyinfo.provider.RSAKeyValueProvider;
import org.opensaml.xml.security.x509.BasicPKIXValidationInformation;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.PKIXValidationInformationResolver;
import org.opensaml.xml.security.x509.StaticPKIXValidationInformationResolver;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.opensaml.xml.signature.impl.PKIXSignatureTrustEngine;

/** Provides the functions for the handling of metadata files with the OpenSAML2
 *  security library.
 */
public class OpenSAML2MetadataManager {

	/** Constructor. */
	public OpenSAML2MetadataManager() {
		
	} 
	
	/** Retrieves, and optionally caches, the metadata file given at the metadataURL passed as a
	 *  parameter. If the metadata file is correctly retrieved, an EntityDescriptor object is returned.
	 *  
	 *  @param metadataURL the metadata URL
	 *  @param metadataConnectionTimeout the timeout, in milliseconds, of the HTTP request that fetches the metadata
	 *  @param cacheLocation the location of the cache
	 *  @return the {@link EntityDescriptor} object for the retrieved metadata document
	 *  @throws UnsupportedEncodingException 
	 *  @throws MetadataProviderException 
	 */
	public static EntityDescriptor retrieveEntityDescriptor(String metadataURL,
			int metadataConnectionTimeout,
			String cacheLocation)
			throws UnsupportedEncodingException,
			       MetadataProviderException {
		FileBackedHTTPMetadataProvider fbmd = new FileBackedHTTPMetadataProvider(metadataURL,
			metadataConnectionTimeout,
			cacheLocation + "/" + URLEncoder.encode(metadataURL, "UTF-8") + ".xml") {
			// The DOM is kept: the "Trusted" lookups check the signature of the returned
			// descriptor, and the signature cannot be validated once its DOM is released.
			protected void releaseMetadataDOM(org.opensaml.xml.XMLObject metadata) {
			}
		};

		// parser pool needed to parse document
		fbmd.setParserPool(new BasicParserPool());
		// The parser pool, and in the trusted variants the filter, must be set before
		// initialize(), because initialize() performs the first fetch and parse.
		try {
			fbmd.initialize();

			// The cast assumes the document root is a single EntityDescriptor. A document rooted in an
			// EntitiesDescriptor fails here with a ClassCastException.
			return (EntityDescriptor) fbmd.getMetadata();
		} finally {
			// The metadata is read once: destroy() stops the provider's refresh timer thread
			// (the returned descriptor keeps its DOM).
			fbmd.destroy();
		}
	} 
	
	/** Retrieves, from a local file, the metadata file given at the metadatafilename passed as a
	 *  parameter. If the metadata file is correctly retrieved, an EntityDescriptor object is returned.
	 *  
	 *  @param metadatafilename the metadata file name (local)
	 *  @return the {@link EntityDescriptor} object for the retrieved metadata document
	 *  @throws Exception general exception
	 */
	public static EntityDescriptor retrieveLocalEntityDescriptor(String metadatafilename)
			throws Exception {

		FilesystemMetadataProvider fsmd = new FilesystemMetadataProvider(new File(metadatafilename));

		// parser pool needed to parse document
		fsmd.setParserPool(new BasicParserPool());
		try {
			fsmd.initialize();
			return (EntityDescriptor) fsmd.getMetadata();
		} finally {
			fsmd.destroy();
		}
	} 
	
	/** Retrieves, from a local file, the metadata file given at the metadatafilename passed as a
	 *  parameter. The signature of the metadata is validated by using the public key of the trusted certificate.
	 *  If the metadata file is correctly retrieved, an EntityDescriptor object is returned.
	 *  
	 *  @param metadatafilename the metadata file name (local)
	 *  @param trustedCertificate the certificate that contains the public key used to validate the metadata signature
	 *  @return the {@link EntityDescriptor} object for the retrieved metadata document
	 *  @throws MetadataProviderException 
	 */
	public static EntityDescriptor retrieveTrustedLocalEntityDescriptor(String metadatafilename, X509Certificate trustedCertificate)
			throws MetadataProviderException {

		// Create a FilesystemMetadataProvider
		FilesystemMetadataProvider metadataProvider = new FilesystemMetadataProvider(new File(metadatafilename));

		// Create credential
		BasicX509Credential	credential = new BasicX509Credential();
		credential.setEntityCertificate(trustedCertificate);
		StaticCredentialResolver credResolver = new StaticCredentialResolver(credential);

		// Setup a KeyInfoCredentialResolver resolver
		List providers = new ArrayList();
		// These providers let the resolver extract a key from the signature's KeyInfo, whether it
		// is given as an RSA key value, a DSA key value or an inline X.509 certificate.
		providers.add(new RSAKeyValueProvider());
		providers.add(new DSAKeyValueProvider());
		providers.add(new InlineX509DataProvider());
		KeyInfoCredentialResolver keyInfoCredResolver = new BasicProviderKeyInfoCredentialResolver(providers);

		// Explicit key trust engine to validate signature on the metadata
		ExplicitKeySignatureTrustEngine trustEngine = new ExplicitKeySignatureTrustEngine(credResolver, keyInfoCredResolver);
				// Set the metadata validation filter
		try {
			SignatureValidationFilter filter = new SignatureValidationFilter(trustEngine);

			// Parser pool needed to parse document
			metadataProvider.setParserPool(new BasicParserPool());
			// Without this, a document with no signature at all would pass the filter unchecked.
			// With it, unsigned metadata is rejected just like badly signed metadata.
			filter.setRequireSignature(true);

			metadataProvider.setMetadataFilter( filter);
			metadataProvider.initialize();
			return (EntityDescriptor) metadataProvider.getMetadata();
		} catch (MetadataProviderException e) {
			// Only a failure whose cause is a FilterException, which is how the signature filter
			// reports a missing or untrusted signature, becomes a TrustException. Network, file
			// and parse errors are rethrown unchanged, so callers can tell a trust failure from a
			// retrieval failure.
			if (e.getCause() instanceof FilterException) {
				throw new TrustException(e); // Trust failure
			}
			throw e; // something else
		} finally {
			metadataProvider.destroy();
		}
	} 
	

	/** Retrieves, from a local file, the metadata file given at the metadatafilename passed as a
	 *  parameter. The signature of the metadata is validated by path validation against the certificates
	 *  contained in the trust store.
	 *  If the metadata file is correctly retrieved, an EntityDescriptor object is returned.
	 *  
	 *  @param metadatafilename  the metadata file name (local)
	 *  @param trustStore the key store that contains all certificates that are trusted 
	 *  @return the {@link EntityDescriptor} object for the retrieved metadata document
	 *  @throws MetadataProviderException 
	 *  @throws KeyStoreException 
	 */
	protected static EntityDescriptor retrieveTrustedLocalEntityDescriptor(String metadatafilename, KeyStore trustStore)
			throws KeyStoreException, MetadataProviderException {

		// Create a FilesystemMetadataProvider
		FilesystemMetadataProvider metadataProvider = new FilesystemMetadataProvider(new File(metadatafilename));

		// Setup a KeyInfoCredentialResolver resolver
		List providers = new ArrayList();
		providers.add(new RSAKeyValueProvider());
		providers.add(new DSAKeyValueProvider());
		providers.add(new InlineX509DataProvider());
		KeyInfoCredentialResolver keyInfoCredResolver = new BasicProviderKeyInfoCredentialResolver(providers);
		
		List certificateAnchors = CommonUtils.getCertificatesFromKeystore(trustStore);
		// Every certificate taken from the truststore is a trust anchor, no CRLs are supplied
		// (null), and certificate paths may be at most 10 deep.
		BasicPKIXValidationInformation information = new BasicPKIXValidationInformation(certificateAnchors, null, new Integer(10));
		List infoList = new ArrayList();
		infoList.add(information);
		PKIXValidationInformationResolver resolver = new StaticPKIXValidationInformationResolver(infoList, null);

		// PKIX trust engine to validate signature on the metadata
		PKIXSignatureTrustEngine signatureTrustEngine = new PKIXSignatureTrustEngine(resolver, keyInfoCredResolver);
				// Set the metadata validation filter

		try {
			SignatureValidationFilter filter = new SignatureValidationFilter(signatureTrustEngine);
			// Parser pool needed to parse document
			metadataProvider.setParserPool(new BasicParserPool());
			// Required signature: unsigned local metadata is refused instead of being returned
			// unverified.
			filter.setRequireSignature(true);

			metadataProvider.setMetadataFilter( filter);
			metadataProvider.initialize();
			return (EntityDescriptor) metadataProvider.getMetadata();
		} catch (MetadataProviderException e) {
			// Same split as the single-certificate variant: filter failures become TrustException
			// and everything else passes through unchanged.
			if (e.getCause() instanceof FilterException) {
				throw new TrustException(e); // Trust failure
			}
			throw e; // something else
		} finally {
			metadataProvider.destroy();
		}
	} 

	/** Retrieves, and optionally caches, the metadata file given at the metadataURL passed as a
	 *  parameter. If the metadata is trusted (i.e., the signature validation with the public key of the
	 *  given certificate succeeds), an EntityDescriptor object is returned
	 *  and the metadata content saved in the local cache.
	 *  
	 *  @param metadataURL the metadata URL
	 *  @param metadataConnectionTimeout the timeout, in milliseconds, of the HTTP request that fetches the metadata
	 *  @param cacheLocation the location of the cache
	 *  @param x509Certificate the certificate that has been used to sign the metadata
	 *  @return the {@link EntityDescriptor} object for the retrieved metadata document
	 *  @throws Exception general exception, {@link TrustException} if the signature is not trusted
	 */
	public static EntityDescriptor retrieveTrustedEntityDescriptor(String metadataURL,
			String cacheLocation,
			int metadataConnectionTimeout,
			X509Certificate x509Certificate)
			throws Exception {

		// Create a FileBackedHTTPMetadataProvider
		FileBackedHTTPMetadataProvider metadataProvider = new FileBackedHTTPMetadataProvider(metadataURL,
				metadataConnectionTimeout,
				cacheLocation + "/" + URLEncoder.encode(metadataURL, "UTF-8") + ".xml");

		// Create credential
		BasicX509Credential	credential = new BasicX509Credential();
		credential.setEntityCertificate(x509Certificate);
		StaticCredentialResolver credResolver = new StaticCredentialResolver(credential);

		// Setup a KeyInfoCredentialResolver resolver
		List providers = new ArrayList();
		providers.add(new RSAKeyValueProvider());
		providers.add(new DSAKeyValueProvider());
		providers.add(new InlineX509DataProvider());
		KeyInfoCredentialResolver keyInfoCredResolver = new BasicProviderKeyInfoCredentialResolver(providers);

		// Explicit key trust engine to validate signature on downloaded metadata
		ExplicitKeySignatureTrustEngine trustEngine = new ExplicitKeySignatureTrustEngine(credResolver, keyInfoCredResolver);
				// Set the metadata validation filter
		try {
			SignatureValidationFilter filter = new SignatureValidationFilter(trustEngine);
			// Unsigned metadata must be rejected here too. Otherwise a document with no signature
			// would be accepted and cached without any check.
			filter.setRequireSignature(true);

			// Parser pool needed to parse document
			metadataProvider.setParserPool(new BasicParserPool());
			metadataProvider.setMetadataFilter(filter);
			metadataProvider.initialize();
			return (EntityDescriptor) metadataProvider.getMetadata();
		} catch (MetadataProviderException e) {
			if (e.getCause() instanceof FilterException) {
				throw new TrustException(e); // Trust failure
			}
			throw e; // something else
		} finally {
			metadataProvider.destroy();
		}	
	} 
	
	/** Retrieves, and optionally caches, the metadata file given at the metadataURL passed as a
	 *  parameter. If the metadata is successfully retrieved, an EntityDescriptor object is returned.
	 *  
	 *  @param metadataURL the metadata URL
	 *  @param cacheLocation the location of the cache
	 *  @param metadataConnectionTimeout the timeout, in milliseconds, of the HTTP request that fetches the metadata
	 *  @param truststore the keystore containing the trusted certificates to use for path validation
	 *  @return the {@link EntityDescriptor} object for the retrieved metadata document if the
	 *          metadata trust is verified
	 *  @throws TrustException if the metadata signature is not trusted
	 *  @throws UnsupportedEncodingException 
	 *  @throws MetadataProviderException
	 *  @throws KeyStoreException 
	 */
	public static EntityDescriptor retrieveTrustedEntityDescriptor(String metadataURL,
			String cacheLocation,
			int metadataConnectionTimeout,
			KeyStore truststore)
			throws TrustException,
			       UnsupportedEncodingException,
			       MetadataProviderException, KeyStoreException {

		// Create a FileBackedHTTPMetadataProvider
		FileBackedHTTPMetadataProvider metadataProvider = new FileBackedHTTPMetadataProvider(metadataURL,
				metadataConnectionTimeout,
				cacheLocation + "/" + URLEncoder.encode(metadataURL, "UTF-8") + ".xml");

		// Setup a KeyInfoCredentialResolver resolver
		List providers = new ArrayList();
		providers.add(new RSAKeyValueProvider());
		providers.add(new DSAKeyValueProvider());
		providers.add(new InlineX509DataProvider());
		KeyInfoCredentialResolver keyInfoCredResolver = new BasicProviderKeyInfoCredentialResolver(providers);
		
		List certificateAnchors = CommonUtils.getCertificatesFromKeystore(truststore);
		BasicPKIXValidationInformation information = new BasicPKIXValidationInformation(certificateAnchors, null, new Integer(10));
		List infoList = new ArrayList();
		infoList.add(information);
		PKIXValidationInformationResolver resolver = new StaticPKIXValidationInformationResolver(infoList, null);

		// PKIX trust engine to validate signature on downloaded metadata
		PKIXSignatureTrustEngine signatureTrustEngine = new PKIXSignatureTrustEngine(resolver, keyInfoCredResolver);
				// Set the metadata validation filter

		try {
			SignatureValidationFilter filter = new SignatureValidationFilter(signatureTrustEngine);
			// Parser pool needed to parse document
			metadataProvider.setParserPool(new BasicParserPool());
			// Required signature: unsigned downloaded metadata is rejected rather than returned.
			filter.setRequireSignature(true);
			metadataProvider.setMetadataFilter(filter);
			metadataProvider.initialize();
			return (EntityDescriptor) metadataProvider.getMetadata();
		} catch (MetadataProviderException e) {
			if (e.getCause() instanceof FilterException) {
				throw new TrustException(e); // Trust failure
			}
			throw e; // something else
		} finally {
			metadataProvider.destroy();
		}	
	} 
	
	/** Extracts the Assertion Consumer Service (ACS) Url from the ServiceProviderMetadataDescriptor.
	 * 
	 * @param SPMetadataDescriptor The SP metadata descriptor from which the ACS has to be retrieved.
	 * @return The location of the last ACS listed (null if there is none).
	 */ 
	public static String getACSURLFromSPMetadata(SPSSODescriptor SPMetadataDescriptor) {

		String acsURL = null;
		Iterator assertionConsumerServicesIterator;
		AssertionConsumerService consumerService;

		// All services are visited and each overwrites the previous result, so the last ACS listed
		// wins. An empty list gives null.
		assertionConsumerServicesIterator =
			SPMetadataDescriptor.getAssertionConsumerServices().iterator();

		while(assertionConsumerServicesIterator.hasNext()) {
			consumerService = (AssertionConsumerService)assertionConsumerServicesIterator.next();
			acsURL = consumerService.getLocation();
		}
		return(acsURL);
	}
	
	/** Extracts the Assertion Consumer Service (ACS) Url from the ServiceProviderMetadataDescriptor
	 * for the assigned binding.
	 * 
	 * @param SPMetadataDescriptor The SP metadata descriptor from which the ACS has to be retrieved.
	 * @param returnBinding The binding of the ACS to be "looked for".
	 * @return The location of the ACS identified by the return binding (if found, null otherwise).
	 */
	public static String getACSURLFromSPMetadata(SPSSODescriptor SPMetadataDescriptor, String returnBinding) {

		String acsURL = null;
		Iterator assertionConsumerServicesIterator;
		List assertionConsumerServiceList;
		AssertionConsumerService consumerService;

		assertionConsumerServiceList =
			SPMetadataDescriptor.getAssertionConsumerServices();

		if (assertionConsumerServiceList == null)
			return(null);
		
		assertionConsumerServicesIterator =
			assertionConsumerServiceList.iterator();

		while(assertionConsumerServicesIterator.hasNext()) {
			consumerService = (AssertionConsumerService)assertionConsumerServicesIterator.next();
			// This is a case-sensitive suffix match, so a short name such as "HTTP-POST" matches
			// the full binding URI that ends with it. The first matching service wins.
			if (consumerService.getBinding().endsWith(returnBinding)) {
				acsURL = consumerService.getLocation();
				break;
			}
		}
		return(acsURL);
	}
	
	/** Extracts the Assertion Consumer Service (ACS) Url from the ServiceProviderMetadataDescriptor
	 * for the given index.
	 * 
	 * @param SPMetadataDescriptor The SP metadata descriptor for which the ACS referenced by index has to be retrieved.
	 * @param index The index of the ACS required.
	 * @return The location of the ACS identified by the index (if found, null otherwise).
	 */
	public static String getACSURLFromSPMetadata(SPSSODescriptor SPMetadataDescriptor, int index) {

		String acsURL = null;
		Iterator assertionConsumerServicesIterator;
		List assertionConsumerServiceList;
		AssertionConsumerService consumerService;

		assertionConsumerServiceList =
			SPMetadataDescriptor.getAssertionConsumerServices();

		if (assertionConsumerServiceList == null)
			return(null);
		
		assertionConsumerServicesIterator =
			assertionConsumerServiceList.iterator();

		while(assertionConsumerServicesIterator.hasNext()) {
			consumerService = (AssertionConsumerService)assertionConsumerServicesIterator.next();
			// The ACS index is compared as an int. The first service with that index wins, and
			// null is returned when none matches.
			if (consumerService.getIndex().intValue() == index) {
				acsURL = consumerService.getLocation();
				break;
			}
		}
		return(acsURL);
	}
	
	/** Extracts the Single Sign On Service (SSO) Url from the Identity Provider Meta Data Descriptor
	 * 
	 * @param IdPMetadataDescriptor The IdPMetaDataDescriptor from which to retrieve the SSO service URL 
	 * @param forwardBinding The binding that must be used in the retrieved SSO
	 * @return The location of the SSO URL
	 */
	public static String getSSOServiceURLFromIdPMetadata(	IDPSSODescriptor IdPMetadataDescriptor,
															String forwardBinding) {
		String ssoServiceURL = null;
		Iterator SSOIterator;
		SingleSignOnService SSOService;
		String SingleSignOnServiceBinding;

		SSOIterator = IdPMetadataDescriptor.getSingleSignOnServices().iterator();

		while(SSOIterator.hasNext()) {
			SSOService = (SingleSignOnService)SSOIterator.next();
			SingleSignOnServiceBinding = SSOService.getBinding();
			// This is a case-insensitive suffix match with no break, so when several services
			// match, the last one listed wins.
			if (SingleSignOnServiceBinding.toLowerCase().endsWith(forwardBinding.toLowerCase())) {
				ssoServiceURL = SSOService.getLocation();
			}
		}
		return(ssoServiceURL);
	}
	
	/** Extracts the Attribute Service URL from the AttributeAuthority Meta Data Descriptor
	 * 
	 * @param AAMetadataDescriptor The AAMetaDataDescriptor from which to retrieve the attribute service URL 
	 * @return The location of the last attribute service listed 
	 */
	public static String getAttributeServiceURLFromAAMetadata(	AttributeAuthorityDescriptor AAMetadataDescriptor
																){

		String attributeQueryHandlerProxyURL = null;
		Iterator attributeServicesIterator;
		AttributeService attributeService;

		attributeServicesIterator =
			AAMetadataDescriptor.getAttributeServices().iterator();

		while(attributeServicesIterator.hasNext()) {
			attributeService = (AttributeService)attributeServicesIterator.next();
			// Each service overwrites the previous result, so the last attribute service listed is
			// returned. With no services the result is null.
			attributeQueryHandlerProxyURL = attributeService.getLocation();
		}
		return(attributeQueryHandlerProxyURL);
	}
	
	/** Loads the X.509 certificates from the Identity Provider Meta-data.
	 * @param idpMetadataDescriptor The IdP metadata descriptor for which the certificates are to be retrieved.
	 * @return A list containing all the X.509 certificates.
	 * @throws CertificateException
	 */
	public static List getCertificateListFromIdPMetadata(IDPSSODescriptor idpMetadataDescriptor) throws CertificateException {

		List certificates = new ArrayList();

        List x509DataList;
        List x509CertList;
        Iterator x509DataIterator;
        Iterator certificateIterator;
        List keyDescriptors;
        Iterator keyDescriptorsIterator;
        KeyDescriptor keyDesc;
        KeyInfo keyInfo;
        X509Data x509Data;

        org.opensaml.xml.signature.X509Certificate x509Cert;
		X509Certificate jX509Cert;

		keyDescriptors = idpMetadataDescriptor.getKeyDescriptors();

		// Certificates are collected from every KeyDescriptor, whatever its declared use, and from
		// every X509Data in each KeyInfo. They keep their document order.
		for(keyDescriptorsIterator = keyDescriptors.iterator();
			keyDescriptorsIterator.hasNext(); 
		) {
			keyDesc = (KeyDescriptor)keyDescriptorsIterator.next();
			keyInfo = keyDesc.getKeyInfo();
			x509DataList = keyInfo.getX509Datas();
			for(x509DataIterator = x509DataList.iterator();
				x509DataIterator.hasNext(); 
				) {
				x509Data = (X509Data)x509DataIterator.next();
				x509CertList = x509Data.getX509Certificates();

				for (certificateIterator = x509CertList.iterator();
					certificateIterator.hasNext();) {
					x509Cert = (org.opensaml.xml.signature.X509Certificate) certificateIterator.next();
					// A certificate that cannot be decoded throws CertificateException, which
					// aborts the whole call. No partial list is returned.
					jX509Cert = KeyInfoHelper.getCertificate(x509Cert);
					// Add the x509certificate to the list
					certificates.add(jX509Cert);
				}
			}
		}
		return(certificates);
	}
	
	/** Loads the X.509 certificates from the Service Provider Meta-data.
	 * @param spMetadataDescriptor The SP metadata descriptor for which the certificates are to be retrieved.
	 * @return A list containing all the X.509 certificates.
	 * @throws CertificateException
	 */
	public static List getCertificateListFromSPMetadata(SPSSODescriptor spMetadataDescriptor) throws CertificateException {

		List certificates = new ArrayList();

        List x509DataList;
        List x509CertList;
        Iterator x509DataIterator;
        Iterator certificateIterator;
        List keyDescriptors;
        Iterator keyDescriptorsIterator;
        KeyDescriptor keyDesc;
        KeyInfo keyInfo;
        X509Data x509Data;

        org.opensaml.xml.signature.X509Certificate x509Cert;
		X509Certificate jX509Cert;

		keyDescriptors = spMetadataDescriptor.getKeyDescriptors();

		for(keyDescriptorsIterator = keyDescriptors.iterator();
			keyDescriptorsIterator.hasNext(); 
		) {
			keyDesc = (KeyDescriptor)keyDescriptorsIterator.next();
			keyInfo = keyDesc.getKeyInfo();
			x509DataList = keyInfo.getX509Datas();

			for(x509DataIterator = x509DataList.iterator();
				x509DataIterator.hasNext(); 
				) {
				x509Data = (X509Data)x509DataIterator.next();
				x509CertList = x509Data.getX509Certificates();

				for (certificateIterator = x509CertList.iterator();
					certificateIterator.hasNext();) {
					x509Cert = (org.opensaml.xml.signature.X509Certificate) certificateIterator.next();
					jX509Cert = KeyInfoHelper.getCertificate(x509Cert);
					// Add the x509certificate to the list
					certificates.add(jX509Cert);
				}
			}
		}
		return(certificates);
	}
	
	/** Loads the X.509 certificates from the Attribute Authority Meta-data.
	 * @param aaMetadataDescriptor The AA metadata descriptor for which the certificates are to be retrieved.
	 * @return A list containing all the X.509 certificates.
	 * @throws CertificateException
	 */
	public static List getCertificateListFromAAMetadata(AttributeAuthorityDescriptor aaMetadataDescriptor) throws CertificateException {

		List certificates = new ArrayList();

        List x509DataList;
        List<org.opensaml.xml.signature.X509Certificate> x509CertList;
        List keyDescriptors;
        Iterator<?> x509DataIterator;
        Iterator keyDescriptorsIterator;
        KeyDescriptor keyDesc;
        KeyInfo keyInfo;
        X509Data x509Data;

        X509Certificate jX509Cert;

		keyDescriptors = aaMetadataDescriptor.getKeyDescriptors();

		for(keyDescriptorsIterator = keyDescriptors.iterator();
			keyDescriptorsIterator.hasNext(); 
		) {
			keyDesc = (KeyDescriptor)keyDescriptorsIterator.next();
			keyInfo = keyDesc.getKeyInfo();
			x509DataList = keyInfo.getX509Datas();
			for(x509DataIterator = x509DataList.iterator();
				x509DataIterator.hasNext(); 
				) {
				x509Data = (X509Data)x509DataIterator.next();
				x509CertList = x509Data.getX509Certificates();

				// Unlike the IdP and SP variants, this one decodes the Base64 element text itself
				// and parses it with a standard X.509 CertificateFactory.
				CertificateFactory certFact = CertificateFactory.getInstance("X.509");
		
				ByteArrayInputStream input;
				
				// Decode the Base64 certificate value and parse it as X.509
				for (org.opensaml.xml.signature.X509Certificate cert:x509CertList) {
					input = new ByteArrayInputStream(Base64.decodeBase64(cert.getValue().getBytes()));
					// A malformed certificate throws CertificateException and abandons every
					// certificate gathered so far.
					jX509Cert = (X509Certificate)certFact.generateCertificate(input);
					// Add the x509certificate to the list
					certificates.add(jX509Cert);
				}
			}
		}
		return(certificates);
	}

	/** Gets the requested attributes of the service provider from the ServiceProviderMetadataDescriptor for the
	 * specific AttributeConsumingService index.
	 * 
	 * @param spDescriptor The SP metadata descriptor for which the ACS has to be retrieved.
	 * @param attributeConsumingServiceIndex The index of the AttributeConsumingService required.
	 * @return The map of names to friendly names of the attributes requested by the SP for the specified
	 * AttributeConsumingService index.
	 * @throws ICARException if no requested attributes are found for the index
	 */
	public static Map getRequestedAttributeNamesFromSPMetadata(	SPSSODescriptor spDescriptor,
			Integer attributeConsumingServiceIndex) throws ICARException {

		List attributeConsumingServiceList;
		Iterator acsIterator;
		List requestedAttributes;
		AttributeConsumingService attributeConsumingService;
		int acsIndex;
		Map requestedUserAttributeNames;

		requestedAttributes = null;
		attributeConsumingServiceList =
			spDescriptor.getAttributeConsumingServices();

		acsIterator = attributeConsumingServiceList.iterator();
		while(acsIterator.hasNext()) {
			attributeConsumingService =
				(AttributeConsumingService)acsIterator.next();
			// The caller's index must be non-null because it is unboxed below.
			acsIndex = attributeConsumingService.getIndex();

			// There is no break, so if several services share the index, the last one's requested
			// attributes are used. The result stays null only when no service has the index.
			if (attributeConsumingServiceIndex.intValue() == acsIndex) {
				requestedAttributes =
					attributeConsumingService.getRequestAttributes();
			}
		}
		
		if (requestedAttributes != null) {
			
			Iterator requestedAttributeIterator = requestedAttributes.iterator();
			requestedUserAttributeNames = new HashMap();
			while(requestedAttributeIterator.hasNext()) {
						RequestedAttribute requestedAttribute = 
								(RequestedAttribute) requestedAttributeIterator.next();
				
				// The map is keyed by attribute name. If a name repeats, the later friendly name
				// replaces the earlier one, and a missing friendly name is stored as null.
				requestedUserAttributeNames.put(requestedAttribute.getName(), requestedAttribute.getFriendlyName());
				
			}
			return(requestedUserAttributeNames);
		} else {
			// A matching service with an empty attribute list returns an empty map. Only a missing
			// index reaches this exception.
			throw new ICARException("No requested attributes found for index "+attributeConsumingServiceIndex.intValue());
		}
	}

	
	/** Gets the name of the AttributeConsumingService from the SP metadata for the specified
	 * AttributeConsumingService index.
	 * 
	 * @param spDescriptor The SP metadata descriptor for which the name of the ACS has to be
	 * retrieved.
	 * @param attributeConsumingServiceIndex The index of the AttributeConsumingService required.
	 * @return The name of the AttributeConsumingService for the specified
	 * AttributeConsumingService index.
	 */
	public static String getAttributeConsumingServiceNameFromSPMetadata(	SPSSODescriptor spDescriptor,
			Integer attributeConsumingServiceIndex) {
		List acsList;
		Iterator acsIterator;
		AttributeConsumingService acs;
		int acsIndex;
		String acsName;


		acsName = null;
		acsList = spDescriptor.getAttributeConsumingServices();

		acsIterator = acsList.iterator();
		while(acsIterator.hasNext()) {
			acs = (AttributeConsumingService)acsIterator.next();

			acsIndex = acs.getIndex();
			
			if (attributeConsumingServiceIndex.intValue() == acsIndex) {
				// Only the first ServiceName is used, whatever its language. A matching service
				// with no names throws NoSuchElementException from next().
				ServiceName serviceName = acs.getNames().iterator().next();
				acsName = serviceName.getName().getLocalString();
				break;
			}
		}
		return(acsName);
	}
	
	/** Gets the AttributeConsumingService from the SP metadata for the specified
	 * AttributeConsumingService index.
	 * 
	 * @param spDescriptor The SP metadata descriptor for which the name of the ACS has to be
	 * retrieved.
	 * @param attributeConsumingServiceIndex The index of the AttributeConsumingService required.
	 * @return the XML representation of the AttributeConsumingService for the specified
	 * AttributeConsumingService index.
	 */
	public static String getAttributeConsumingServiceXMLFromSPMetadata(	SPSSODescriptor spDescriptor,
			Integer attributeConsumingServiceIndex) {
		List acsList;
		Iterator acsIterator;
		AttributeConsumingService acs;
		int acsIndex;
		String acsXml;


		acsXml = null;
		acsList = spDescriptor.getAttributeConsumingServices();

		acsIterator = acsList.iterator();
		while(acsIterator.hasNext()) {
			acs = (AttributeConsumingService)acsIterator.next();

			acsIndex = acs.getIndex();
			if (attributeConsumingServiceIndex.intValue() == acsIndex) {
				// The first service with the index is serialized. With no match the result is
				// null.
				acsXml = OpenSAML2Utils.xmlObjectToXml(acs);
				break;
			}
		}
		return(acsXml);
	}

	
	/**
	 * Gets the list of the formats supported for the Name Identifiers from the Identity Provider Meta-data
	 * @param idpMetadataDescriptor The IdP metadata descriptor
	 * @return The list of supported Name Identifier formats
	 */
	public static List getSupportedNameIDFormatsFromIdPMetadata(IDPSSODescriptor idpMetadataDescriptor){
		return idpMetadataDescriptor.getNameIDFormats();
	}
	
	/**
	 * Gets the Organisation Display Names from the SP Meta-data. 
	 * The Organization Display Name is used as SP Name for the consent screen.
	 * @param spDescriptor The SP Meta-data for which the Organization Display Name is retrieved. 
	 * @return The Organization Display Names, null if no Organization is present.
	 */
	public static Map<String, String> getOrganizationDisplayNameFromSPMetadata(	SPSSODescriptor spDescriptor) {
		OrganizationBean organizationBean = getOrganizationFromSPMetadata(spDescriptor);
		// A missing Organization gives null here rather than an empty map.
		if (organizationBean == null) return null;
		return organizationBean.getOrganizationDisplayNames();
	}
	
	/**
	 * Gets the Contact Persons of the given type from the SP Meta-data.  
	 * @param contactPersonType the contact person type 
	 * @param spDescriptor The SP Meta-data from which the Contact Person List is retrieved. 
	 * @return The list of Contact Persons of the given type.
	 */	
	
	public static List<ContactPersonBean> getContactPersonsFromSPMetadata(	SPSSODescriptor spDescriptor, String contactPersonType) {
		List<ContactPersonBean> contactPersonsList = new ArrayList<ContactPersonBean> ();

		List<ContactPerson> contactPersons = spDescriptor.getContactPersons();

		for (ContactPerson contactPerson: contactPersons) {
			// The type is matched by exact, case-sensitive string comparison with the type's
			// toString(), so contactPersonType must be spelled exactly as it appears in the
			// metadata.
			if (!contactPerson.getType().toString().equals(contactPersonType))
				continue;
			ContactPersonBean contactPersonBean = new ContactPersonBean();
			contactPersonBean.setContactPersonType(contactPersonType);

			Company company = contactPerson.getCompany();
			if (company != null)
				contactPersonBean.setCompany(company.getName());

			GivenName givenName = contactPerson.getGivenName();
			if (givenName != null)
				contactPersonBean.setGivenName(givenName.getName());

			SurName surname = contactPerson.getSurName();
			if (surname != null)
				contactPersonBean.setSurName(surname.getName());

			List<EmailAddress> emailAddresses = contactPerson.getEmailAddresses();
			// Email and telephone lists are copied only when present. An empty source list still
			// produces an empty list on the bean.
			if (emailAddresses != null) {
				List<String> emailAddressesList = new ArrayList<String> ();
				for (EmailAddress emailaddress: emailAddresses) {
					emailAddressesList.add(emailaddress.getAddress());
				}
				contactPersonBean.setEmailAddresses(emailAddressesList);
			}
			
			List<TelephoneNumber> telephoneNumbers = contactPerson.getTelephoneNumbers();
			if (telephoneNumbers != null) {
				List<String> telephoneNumbersList = new ArrayList<String> ();
				for (TelephoneNumber telephoneNumber: telephoneNumbers) {
					telephoneNumbersList.add(telephoneNumber.getNumber());
				}
				contactPersonBean.setTelephoneNumbers(telephoneNumbersList);
			}
			contactPersonsList.add(contactPersonBean);
		}

		return contactPersonsList;
	}

	/**
	 * Gets the Organization from the SP Meta-data.  
	 * @param spDescriptor The SP Meta-data from which the Organization is retrieved. 
	 * @return The Organization, null if not present.
	 */	
	
	public static OrganizationBean getOrganizationFromSPMetadata(	SPSSODescriptor spDescriptor) {
		
		OrganizationBean organizationBean = new OrganizationBean();

		Organization organization = spDescriptor.getOrganization();
		
		// The bean is built first but discarded here. Callers get null, not an empty bean, when
		// the SP declares no Organization.
		if (organization == null) return null;
		
		/** get the organization names */
		List<OrganizationName> organizationNames = organization.getOrganizationNames();
		Map<String, String> organizationNamesMap = new HashMap<String,String>(); 
		for (OrganizationName organizationName: organizationNames) {
			LocalizedString localizedName = organizationName.getName();
			// Names are keyed by language, so two names with the same language keep only the last
			// one. For example, two "en" entries leave the second.
			organizationNamesMap.put(localizedName.getLanguage(), localizedName.getLocalString());
		}
		organizationBean.setOrganizationNames(organizationNamesMap);

		/** get the organization display names */
		List<OrganizationDisplayName> organizationDisplayNames = organization.getDisplayNames();
		Map<String, String> organizationDisplayNamesMap = new HashMap<String,String>(); 
		for (OrganizationDisplayName organizationDisplayName: organizationDisplayNames) {
			LocalizedString localizedName = organizationDisplayName.getName();
			// Display names follow the same rule: one per language, and the later entry wins.
			organizationDisplayNamesMap.put(localizedName.getLanguage(), localizedName.getLocalString());
		}
		organizationBean.setOrganizationDisplayNames(organizationDisplayNamesMap);

		/** get organization URLs*/
		List<OrganizationURL> organizationURLs = organization.getURLs();
		Map<String, String> organizationURLsMap = new HashMap<String,String>(); 
		for (OrganizationURL organizationURL: organizationURLs) {
			LocalizedString localizedName = organizationURL.getURL();
			// URLs are also keyed by language, so one URL is kept per language.
			organizationURLsMap.put(localizedName.getLanguage(), localizedName.getLocalString());
		}
		organizationBean.setOrganizationURLs(organizationURLsMap);

		return organizationBean;

		
	}
}
