package it.caltatia.icar.ar.client;

import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;
import it.caltatia.icar.inf3.util.ICARUtil;
import it.caltatia.icar.inf3.web.beans.HttpResponseBean;

import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Asks the Authority Registry, a SAML attribute authority, about an entity: a signed AttributeQuery
 * whose subject is the entityID, sent in a SOAP envelope to the AttributeService published in the
 * registry's metadata. The attributes of the signed answer (EntityID, Description, Type, Domain,
 * MetadataProviderURL) make the AuthorityInfoBean.
 */
public class AuthorityRegistrySAMLClientAdapter implements AuthorityRegistryClientInterface {

	/**
	 * One wrapper instance, taken once from OpenSAML2Wrapper.getInstance, serves every step of
	 * every query made by this client.
	 */
	private static final Logger logger = Logger.getLogger(AuthorityRegistrySAMLClientAdapter.class);

	// the URL of the Authority Registry metadata
	protected String authorityRegistryMetadataProviderURL = null;
	// keystore data (needed to sign the AttributeQuery)
	protected KeyStore keystore = null;
	protected String keystoreAlias = null;
	protected String keystorePassword = null;
	// the entityID of this entity, the issuer of the AttributeQuery
	protected String entityID = null;
	/**
	 * This default, like the trustCheckEnabled default below, is always replaced by the
	 * constructor arguments.
	 */
	protected int metadataConnectionTimeout = 60000;
	protected String metadataCacheLocation = null;
	// truststore data (needed to trust the Authority Registry metadata)
	protected KeyStore truststore = null;
	protected boolean trustCheckEnabled = true;
	// the name qualifier of the subject of the AttributeQuery
	protected String subjectNameQualifier = null;

	protected ISAML2Wrapper saml2Wrapper = OpenSAML2Wrapper.getInstance();

	/**
	 * Creates the client, loading the keystore and the truststore (JKS).
	 *
	 * @param authorityRegistryMetadataProviderURL the URL of the Authority Registry metadata
	 * @param keystorePath the path of the keystore holding the signing key
	 * @param keystoreAlias the alias of the signing key
	 * @param keystorePassword the password of the keystore and of the signing key
	 * @param entityID the entityID of this entity
	 * @param metadataConnectionTimeout the timeout of the metadata connections, in milliseconds
	 * @param metadataCacheLocation the folder where metadata is cached
	 * @param truststorePath the path of the truststore
	 * @param truststorePassword the password of the truststore
	 * @param trustCheckEnabled whether the Authority Registry metadata must be trusted
	 * @param subjectNameQualifier the name qualifier of the subject of the AttributeQuery
	 * @throws ICARException if a store cannot be loaded
	 */
	public AuthorityRegistrySAMLClientAdapter(String authorityRegistryMetadataProviderURL, String keystorePath,
			String keystoreAlias, char[] keystorePassword, String entityID, int metadataConnectionTimeout,
			String metadataCacheLocation, String truststorePath, char[] truststorePassword, boolean trustCheckEnabled,
			String subjectNameQualifier) throws ICARException {
		this.authorityRegistryMetadataProviderURL = authorityRegistryMetadataProviderURL;
		this.keystoreAlias = keystoreAlias;
		// The signing call in getAuthorityInfo takes the password as a String, so it is kept in
		// that form; the char[] still opens the keystore below. One password unlocks both the
		// keystore and the signing key.
		this.keystorePassword = new String(keystorePassword);
		this.entityID = entityID;
		this.metadataConnectionTimeout = metadataConnectionTimeout;
		this.metadataCacheLocation = metadataCacheLocation;
		this.trustCheckEnabled = trustCheckEnabled;
		this.subjectNameQualifier = subjectNameQualifier;
		try {
			// Both stores are always read as JKS. Any failure, such as a missing file or a wrong
			// password, comes out as ICARException with the cause attached.
			this.keystore = KeyStore.getInstance("JKS");
			try (FileInputStream keystoreStream = new FileInputStream(keystorePath)) {
				this.keystore.load(keystoreStream, keystorePassword);
			}
		} catch (Exception e) {
			logger.error("AuthorityRegistrySAMLClientAdapter() - Failed to load the keystore. Cause: " + e.getMessage());
			throw new ICARException("Failed to load the keystore", e);
		}
		try {
			// The truststore is handed to both metadata reads in getAuthorityInfo, together with
			// trustCheckEnabled.
			this.truststore = KeyStore.getInstance("JKS");
			try (FileInputStream truststoreStream = new FileInputStream(truststorePath)) {
				this.truststore.load(truststoreStream, truststorePassword);
			}
		} catch (Exception e) {
			logger.error("AuthorityRegistrySAMLClientAdapter() - Failed to load the truststore. Cause: " + e.getMessage());
			throw new ICARException("Failed to load the truststore", e);
		}
	}

	/**
	 * Asks the Authority Registry about an entity with a signed AttributeQuery, and checks the
	 * signature of the answer against the certificates in the registry's metadata.
	 *
	 * @param entityID the entityID of the entity
	 * @return the registry's data about the entity
	 * @throws ICARException if any step fails, or the answer lacks one of the five attributes
	 */
	public AuthorityInfoBean getAuthorityInfo(String entityID) throws ICARException {
		// 1. the AttributeService URL from the Authority Registry metadata
		URL attributeServiceURL = null;
		try {
			// The registry metadata gives the endpoint here. It is read again in step 4 for the
			// signing certificates.
			attributeServiceURL = saml2Wrapper.getAttributeServiceURLFromAAMetadata(authorityRegistryMetadataProviderURL,
					metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
		} catch (Exception e) {
			logger.error("getAuthorityInfo() - Error while retrieving the Attribute Service URL. Cause: " + e.getMessage());
			throw new ICARException("Failed to get AttributeServiceURL from Authority Registry metadata", e);
		}
		// 2. the signed AttributeQuery about the entity; no attribute named asks for all of them
		String attributeQuery = saml2Wrapper.createAttributeQuery(entityID, subjectNameQualifier, new HashMap(),
				attributeServiceURL.toString(), this.entityID);
		// Signing comes before the SOAP wrap, so the signature covers only the AttributeQuery. Any
		// change to the query after this call would break it.
		attributeQuery = saml2Wrapper.signSAMLString(attributeQuery, keystore, keystoreAlias, keystorePassword);
		String soapMessage = saml2Wrapper.createSOAPEnvelope(attributeQuery);
		if (logger.isDebugEnabled()) {
			logger.debug("getAuthorityInfo() - SOAP message produced:\n" + ICARUtil.prettyPrintXML(soapMessage));
		}
		// 3. send it
		HttpResponseBean httpResponse = null;
		try {
			httpResponse = ICARUtil.sendThroughHttp(soapMessage, attributeServiceURL);
		} catch (Exception e) {
			logger.error("getAuthorityInfo() - Error sending the AttributeQuery to " + attributeServiceURL);
			throw new ICARException("Error sending the AttributeQuery to " + attributeServiceURL, e);
		}
		// Only status 200 is accepted. Any other code, including other 2xx codes, ends the query
		// with the code in the message.
		if (httpResponse.getReturnCode() != 200) {
			logger.error("getAuthorityInfo() - Error in the HTTP Response from the Authority Registry. Return code: "
					+ httpResponse.getReturnCode());
			throw new ICARException("Error in the HTTP Response from the Authority Registry. Return code: "
					+ httpResponse.getReturnCode());
		}
		// 4. the Response in the SOAP envelope, its signature, its structure
		String attributeResponse = null;
		try {
			// The HTTP body is decoded as UTF-8 before the Response is taken out of the SOAP
			// envelope.
			attributeResponse = saml2Wrapper.getAttributeResponseFromSOAPEnvelope(new String(httpResponse.getResponse(), "UTF-8"));
		} catch (Exception e) {
			logger.error("getAuthorityInfo() - Failed to get the response from the soap envelope. Cause: " + e.getMessage());
			throw new ICARException("Failed to get the response from the soap envelope.", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getAuthorityInfo() - SAML Response received:\n" + ICARUtil.prettyPrintXML(attributeResponse));
		}
		boolean verified = false;
		try {
			// The certificates that must have signed the answer come from the registry metadata,
			// read with the same timeout, cache and trust settings as in step 1.
			List certificateList = saml2Wrapper.getCertificateListFromAAMetadata(authorityRegistryMetadataProviderURL,
					metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
			// The signature is checked before the structure is validated and before any attribute
			// is read. No value from an unverified answer reaches the bean.
			verified = saml2Wrapper.verifySignedSAMLString(attributeResponse, certificateList);
		} catch (Exception e) {
			logger.error("getAuthorityInfo() - Error while verifying response signature. Cause: " + e.getMessage());
			throw new ICARException("Error while verifying response signature", e);
		}
		// A check that returns false without throwing gets its own error here.
		if (!verified) {
			logger.error("getAuthorityInfo() - The response signature does not verify");
			throw new ICARException("The response signature does not verify");
		}
		try {
			saml2Wrapper.validateSAMLObject(attributeResponse);
		} catch (Exception e) {
			logger.error("getAuthorityInfo() - Error during validation of response structure. Cause: " + e.getMessage());
			throw new ICARException("Error during validation of response structure", e);
		}
		// 5. the AuthorityInfoBean from the returned attributes
		try {
			Map attributeMap = saml2Wrapper.getAttributeMapFromResponse(attributeResponse);
			// Any failure while building the bean from the attribute map, such as a missing
			// attribute, is reported with the entityID that was asked about.
			return new AuthorityInfoBean(attributeMap);
		} catch (Exception e) {
			logger.error("getAuthorityInfo() - Failed to get the data of " + entityID + " from the response. Cause: "
					+ e.getMessage());
			throw new ICARException("Failed to get the data of " + entityID + " from the response.", e);
		}
	}

}
