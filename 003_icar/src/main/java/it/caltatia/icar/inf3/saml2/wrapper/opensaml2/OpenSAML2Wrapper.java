package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.common.CommonUtils;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.TrustException;
import it.caltatia.icar.inf3.web.beans.ContactPersonBean;
import it.caltatia.icar.inf3.web.beans.OrganizationBean;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSBooleanValue;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;

import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;

/**
 * OpenSAML 2 implementation of ISAML2Wrapper: SAML messages go in and out as XML strings,
 * built and read with OpenSAML2Utils, OpenSAML2Proxy, OpenSAML2MetadataManager,
 * OpenSAML2MetadataManagerWrapper and OpenSAML2SignatureManager.
 */
public class OpenSAML2Wrapper implements ISAML2Wrapper {

	private static final Logger logger = Logger.getLogger(OpenSAML2Wrapper.class);

	protected static OpenSAML2Wrapper instance = null;

	/**
	 * @return the instance of this class; OpenSAML is bootstrapped when it is first created
	 */
	public static synchronized OpenSAML2Wrapper getInstance() {
		if(instance == null)
			instance = new OpenSAML2Wrapper();
		return instance;
	}

	private OpenSAML2Wrapper() {
		super();
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			logger.error(e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Messages: building, reading, SOAP, processing and proxying
	// ---------------------------------------------------------------------------------------

	@Override
	public String addAdviceToAssertion(String assertion, String advice) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String addFriendlyNamesToAttributesInAssertion(String assertion, Map friendlyNames) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String addAuthenticatingAuthority(String assertion, String authenticatingAuthority) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getAuthenticatingAuthorities(String assertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String addIdPListToAuthenticationRequest(String authnRequest, List idpEntries) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createAssertion(String issuer, String entityAudience, String subjectNameID, Map paramsMap, String nameIdFormat, int validityMinutes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createAttributeQuery(String issuer, String destination, Map attributesMap, String nameID, String nameIDFormat) throws ICARException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createAuthnRequest(String providerName, Map paramsMap, List idpList) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createBearerAssertion(String issuer, String subjectNameID, String subjectConfirmationNameID, String subjectQualifier, String destination, String inResponseTo, String nameIDFormat, Map attributes, String authMethod, int validityMinutes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createBearerAssertion(String issuer, String subjectNameID, String subjectConfirmationNameID, String subjectQualifier, String destination, String inResponseTo, String nameIDFormat, Map attributes, Map customAttributes, String authMethod, int validityMinutes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createContainerAssertion(String issuer, String subjectNameID, String nameIDFormat, String destination, String inResponseTo, String audienceUri, int validityMinutes, List pairs, Map attributes) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createEmptyResponse(String issuer, String inResponseTo, String destination, String destinationAudience, String statusCode) throws ICARException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createResponse(String issuer, String inResponseTo, String destination, String destinationResponsible, String statusCode, List assertions) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String createSOAPEnvelope(String theSoapBody) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getACSURLFromAuthnRequest (String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIssuerFromAssertion(String stringAssertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getAssertionListFromResponse(String response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer getAttributeConsumingServiceIndexFromAuthnRequest(String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map getAttributeMapFromAttributeQuery(String attributeQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map getAttributeMapFromResponse(String response) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map getAttributeFriendlyNameMapFromResponse(String response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeQueryFromSOAPEnvelope(String envelope) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeResponseFromSOAPEnvelope(String envelope) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeValueFromAttributeQuery(String attributeQuery, String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthenticationAssertionFromResponse(String response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthenticationMethodFromAuthenticationAssertion(String authenticationAssertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getAuthenticationMethodsFromAuthnRequest(String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIssuerFromAuthnRequest(String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDestinationFromAttributeQuery(String attributeQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDestinationFromAuthnRequest (String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDestinationFromResponse (String response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIDFromAssertion(String stringAssertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIDPURLFromAuthnRequest (String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIssuerFromAttributeQuery(String attributeQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getNameIDPolicyFormatFromAuthnRequest(String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSubjectNameIDFormatFromBearerAssertion(String assertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSubjectNameIDFormatFromResponse(String response) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getNotBeforeFromAssertion(String stringAssertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DateTime getNotBeforeFromAuthnAssertion(String authenticationAssertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getNotOnOrAfterFromAssertion(String stringAssertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DateTime getNotOnOrAfterFromAuthnAssertion(String authnAssertion) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer getProxyCountFromAuthnRequest(String authnRequest) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRequesterIDFromAuthnRequest(String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getRequesterIDListFromAuthnRequest(String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIDFromRequest(String authnRequest) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIssuerFromResponse(String response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStatusFromAuthnResponse(String response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSubjectFromAttributeQuery(String attributeQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSubjectNameQualifierFromAttributeQuery(String attributeQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSubjectFromResponse(String response) throws ICARException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String insertAssertionsInResponse(String theResponse, List assertionList) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String proxyAttributeQuery(String attributeQueryString, String issuer, String destinationURL, String subjectNameQualifier, KeyStore keystore, String pk_alias, String pk_password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String proxyAttributeResponse(String attributeResponseString, String issuer, String destinationURL, KeyStore keystore, String pk_alias, String pk_password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String proxyAuthnRequest(String authnReqString, String issuer, String destinationURL, String responseURL, String relayState) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String proxyAuthnResponse(String response, String issuer, String destinationURL, String responseURL, String relayState, String inResponseTo, String nameIdFormat, int passCount, KeyStore keyStore, String pk_alias, String pk_password) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String setAttributeConsumingServiceIndexInAuthnRequest(String authnRequest, Integer attrConsumingServiceIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void processSAMLResponse(String responseString, String idpIssuer, String assertionConsumerServiceURL) throws ICARException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void processSAMLAuthnRequest(String samlRequest, String entityID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void processSAMLAuthnRequest(String samlRequest, String entityID, String providerName) throws Exception {
		throw new UnsupportedOperationException();
	}

	// ---------------------------------------------------------------------------------------
	// Metadata lookups, signatures and checks
	// ---------------------------------------------------------------------------------------

	@Override
	public void validateSAMLObject(String samlObject) throws Exception {
		SignableSAMLObject signableObject = (SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(samlObject);
		OpenSAML2Utils.validateSAMLObjectSchema(signableObject);
		OpenSAML2Utils.validateSAMLObjectSpecification(signableObject);
	}

	@Override
	public boolean isSAMLObjectsTrusted(String samlObject, KeyStore trustStore) throws TrustException {
		return OpenSAML2SignatureManager.isSAMLObjectsTrusted((SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(samlObject), trustStore);
	}

	@Override
	public boolean isSigned(String samlObject) {
		return ((SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(samlObject)).isSigned();
	}

	/**
	 * Signs the SAML message with RSA-SHA1. Callers pass the alias before the password.
	 *
	 * @throws ICARException if the message cannot be signed
	 */
	@Override
	public String signSAMLString(String xmlString, KeyStore keyStore, String alias, String password) {
		SignableSAMLObject samlObject = (SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(xmlString);
		try {
			OpenSAML2SignatureManager.signSAMLObject(samlObject, keyStore, alias, password);
		} catch (Exception e) {
			logger.error(e);
			throw new ICARException("Could not sign the SAML object", e);
		}
		return OpenSAML2Utils.xmlObjectToXml(samlObject);
	}

	/**
	 * Signs the SAML document of inputFile into outputFile; the key arguments come in the order
	 * of signSAMLString (alias, then password).
	 */
	@Override
	public void signSAMLFile(String inputFile, String outputFile, String sigAlgorithm, KeyStore keyStore, String alias, String password) throws Exception {
		SignableSAMLObject samlObject = (SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(
				new String(CommonUtils.readRawBytesFromFilename(inputFile), "UTF-8"));
		OpenSAML2SignatureManager.signSAMLObject(samlObject, keyStore, alias, password, sigAlgorithm);
		OutputStream out = new FileOutputStream(outputFile);
		try {
			out.write(OpenSAML2Utils.xmlObjectToXml(samlObject).getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * @return true when the signature is made with the key of one of the certificates
	 * @throws ICARException when it is not (callers rely on the exception)
	 */
	@Override
	public boolean verifySignedSAMLString(String samlXml, List certificates) throws ICARException {
		if (!OpenSAML2SignatureManager.verifySignature((SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(samlXml), certificates))
			throw new ICARException("The signature of the SAML object could not be verified");
		return true;
	}

	/**
	 * Verifies the HTTP-Redirect binding signature of the request: Signature over
	 * <code>SAMLRequest=..&amp;RelayState=..&amp;SigAlg=..</code>, each value URL-encoded as
	 * AuthenticationFilter encodes it.
	 */
	@Override
	public boolean verifyAuthnRequestSignature(HttpServletRequest request, List certificates) {
		String samlRequest = request.getParameter("SAMLRequest");
		String relayState = request.getParameter("RelayState");
		String sigAlg = request.getParameter("SigAlg");
		String signature = request.getParameter("Signature");
		if (samlRequest == null || sigAlg == null || signature == null)
			return false;
		try {
			StringBuffer signedContent = new StringBuffer("SAMLRequest=").append(URLEncoder.encode(samlRequest, "UTF-8"));
			if (relayState != null)
				signedContent.append("&RelayState=").append(URLEncoder.encode(relayState, "UTF-8"));
			signedContent.append("&SigAlg=").append(URLEncoder.encode(sigAlg, "UTF-8"));
			return OpenSAML2SignatureManager.verifySignature(Base64.decodeBase64(signature.getBytes("UTF-8")),
					signedContent.toString().getBytes("UTF-8"), sigAlg, certificates);
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
			return false;
		}
	}

	@Override
	public String changeAttributeConsumingServiceIndex(String authnRequest, Integer index) {
		return OpenSAML2MetadataManagerWrapper.getInstance().changeAttributeConsumingServiceIndex(authnRequest, index);
	}

	// The metadata lookups below take (metadata URL, connection timeout, cache folder, ...) and,
	// in the KeyStore overloads, (truststore, trustCheckEnabled); the "Local" ones take the local
	// metadata file name.

	@Override
	public String getACSURLFromLocalSPMetadata(String localSPID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromLocalSPMetadata(localSPID);
	}

	@Override
	public String getACSURLFromLocalSPMetadata(String localSPID, String serviceIndex) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromLocalSPMetadata(localSPID, serviceIndex);
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromSPMetadata(spEntityID, index, metadataBinding);
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, int metadataIndex, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS), metadataIndex);
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, String proxyURL, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS), proxyURL);
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, String proxyURL) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromSPMetadata(spEntityID, index, metadataBinding, proxyURL);
	}

	@Override
	public String getAttributeConsumingServiceNameFromLocalSPMetadata(String localSPID, Integer attributeConsumingServiceIndex) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceNameFromLocalSPMetadata(localSPID, attributeConsumingServiceIndex);
	}

	@Override
	public String getAttributeConsumingServiceNameFromSPMetadata(String spName, Integer attributeConsumingServiceIndex, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceNameFromSPMetadata(spName, attributeConsumingServiceIndex, index, metadataBinding);
	}

	@Override
	public String getAttributeConsumingServiceNameFromSPMetadata (String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getAttributeConsumingServiceNameFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attributeConsumingServiceIndex);
	}

	@Override
	public String getAttributeConsumingServiceXMLFromSPMetadata(String spName, Integer attributeConsumingServiceIndex, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceXMLFromSPMetadata(spName, attributeConsumingServiceIndex, index, metadataBinding);
	}

	@Override
	public String getAttributeConsumingServiceXMLFromSPMetadata (String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getAttributeConsumingServiceXMLFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attributeConsumingServiceIndex);
	}

	@Override
	public String addAttributeConsumingServiceToLPMetadata(String localIdPID, String friendlyName, int atcIndex, String language) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().addAttributeConsumingServiceToLPMetadata(localIdPID, friendlyName, atcIndex, language);
	}

	@Override
	public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(String aaEntityID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceNamesMapFromLocalAAMetadata(aaEntityID);
	}

	@Override
	public URL getAttributeServiceURLFromAAMetadata(String aaEntityID, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeServiceURLFromAAMetadata(aaEntityID, index, metadataBinding);
	}

	@Override
	public URL getAttributeServiceURLFromAAMetadata(String aaEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws Exception {
		if (logDiffs)
			return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeServiceURLFromTrustedAAMetadata(aaEntityID, ks, index, metadataBinding);
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeServiceURLFromAAMetadata(aaEntityID, index, metadataBinding);
	}

	@Override
	public List getCertificateListFromAAMetadata(String aaEntityID, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getCertificateListFromAAMetadata(aaEntityID, index, metadataBinding);
	}

	@Override
	public List getCertificateListFromAAMetadata(String aaEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		return OpenSAML2MetadataManager.getCertificateListFromAAMetadata(retrieveEntityDescriptor(aaEntityID, index, metadataBinding, ks, logDiffs).getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public List getCertificateListFromIdPMetadata(String idpEntityID, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getCertificateListFromIdPMetadata(idpEntityID, index, metadataBinding);
	}

	@Override
	public List getCertificateListFromIdPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean verifySignature) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		return OpenSAML2MetadataManager.getCertificateListFromIdPMetadata(retrieveEntityDescriptor(idpEntityID, index, metadataBinding, ks, verifySignature).getIDPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public List getCertificateListFromSPMetadata(String spEntityID, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getCertificateListFromSPMetadata(spEntityID, index, metadataBinding);
	}

	@Override
	public List getCertificateListFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore keyStore, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		return OpenSAML2MetadataManager.getCertificateListFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, keyStore, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public String getEntityDescriptorFromLocalMetadata(String entityID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getEntityDescriptorFromLocalMetadata(entityID);
	}

	@Override
	public String getEntityIDFromMetadata(String entityID, int aaMetadataIndex, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getEntityIDFromMetadata(entityID, aaMetadataIndex, metadataBinding);
	}

	@Override
	public String getEntityIDFromMetadata (String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getEntityID();
	}

	@Override
	public String getEntityIDFromLocalMetadata(String localIdPID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getEntityIDFromLocalMetadata(localIdPID);
	}

	@Override
	public List getSupportedNameIDFormatsFromLocalIDPMetadata(String idpID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSupportedNameIDFormatsFromLocalIDPMetadata(idpID);
	}

	@Override
	public List getSupportedNameIDFormatsFromLocalSPMetadata(String spID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSupportedNameIDFormatsFromLocalSPMetadata(spID);
	}

	@Override
	public boolean getWantAuthnRequestsSignedFromLocalMetadata(String entityID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getWantAuthnRequestsSignedFromLocalMetadata(entityID);
	}

	/**
	 * As for the local metadata, an absent WantAuthnRequestsSigned is read as true.
	 */
	@Override
	public boolean getWantAuthnRequestsSignedFromIDPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws Exception {
		XSBooleanValue wantAuthnRequestsSigned = retrieveEntityDescriptor(idpEntityID, index, metadataBinding, ks, logDiffs)
				.getIDPSSODescriptor(SAMLConstants.SAML20P_NS).getWantAuthnRequestsSignedXSBoolean();
		return wantAuthnRequestsSigned == null || wantAuthnRequestsSigned.getValue().booleanValue();
	}

	@Override
	public boolean getWantAssertionsSignedFromLocalMetadata(String entityID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getWantAssertionsSignedFromLocalMetadata(entityID);
	}

	@Override
	public Map getRequestedAttributeNamesFromSPMetadata(String spName, Integer attrConsServiceIndex, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getRequestedAttributeNamesFromSPMetadata(spName, attrConsServiceIndex, index, metadataBinding);
	}

	@Override
	public Map getRequestedAttributeNamesFromSPMetadata(String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getRequestedAttributeNamesFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attributeConsumingServiceIndex);
	}

	@Override
	public Map getRequestedAttributeNamesFromLocalSPMetadata(String ssoAuthnRequest, Integer attrConsServiceIndex) throws Exception {
		return OpenSAML2MetadataManager.getRequestedAttributeNamesFromSPMetadata(OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(ssoAuthnRequest).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attrConsServiceIndex);
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata(String issuerID, int index, String metadataBinding, String serviceBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSSOServiceURLFromIdPMetadata(issuerID, index, metadataBinding, serviceBinding);
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata (String idpEntityID, int index, String metadataBinding, String serviceBinding, KeyStore ks, boolean logDiffs) throws Exception {
		// getSSOServiceURLFromTrustedIdPMetadata takes no binding, so the binding is applied here
		return OpenSAML2MetadataManager.getSSOServiceURLFromIdPMetadata(retrieveEntityDescriptor(idpEntityID, index, metadataBinding, ks, logDiffs).getIDPSSODescriptor(SAMLConstants.SAML20P_NS), serviceBinding);
	}

	@Override
	public String deleteAttributeConsumingServiceToLPMetadata(String localIdPID, int attributeIndex, int index, String language) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().deleteAttributeConsumingServiceToLPMetadata(localIdPID, attributeIndex, index, language);
	}

	@Override
	public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(String localSpID) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(localSpID);
	}

	@Override
	public List getSupportedNameIDFormatsFromIdPMetadata(String issuerID, int index, String metadataBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSupportedNameIDFormatsFromIdPMetadata(issuerID, index, metadataBinding);
	}

	@Override
	public List getSupportedNameIDFormatsFromIdPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getSupportedNameIDFormatsFromIdPMetadata(retrieveEntityDescriptor(idpEntityID, index, metadataBinding, ks, logDiffs).getIDPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public Map<String, String> getOrganizationDisplaynameFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getOrganizationDisplayNameFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public OrganizationBean getOrganizationFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getOrganizationFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public List<ContactPersonBean> getContactPersonsFromSPMetadata(String spEntityID, String contactType, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getContactPersonsFromSPMetadata(retrieveEntityDescriptor(spEntityID, index, metadataBinding, ks, logDiffs).getSPSSODescriptor(SAMLConstants.SAML20P_NS), contactType);
	}

	/**
	 * Verifies the signature of a received AuthnRequest (XML string, or the HttpServletRequest of
	 * the HTTP-Redirect binding) with the SP keys, or of a Response with the IdP keys, of the
	 * issuer's metadata (at its MetadataProviderURL).
	 *
	 * @exception ICARException when the signature does not verify or the keys cannot be read
	 */
	@Override
	public void verifyReceivedSAMLObjectSignature(Object samlObject, AuthorityInfoBean authorityInfo, int index, String metadataProtocol, KeyStore trustStore, boolean verifyInMetadata) throws ICARException {
		verifyReceivedSAMLObjectSignature(samlObject, authorityInfo.getMetadataProviderURL(), null, index, metadataProtocol, trustStore, verifyInMetadata);
	}

	/**
	 * As the AuthorityInfoBean form, with the issuer's metadata URL in entityID. The signature
	 * mode is not read: the type of samlObject gives it.
	 */
	@Override
	public void verifyReceivedSAMLObjectSignature(Object samlObject, String entityID, String signatureMode, int index, String metadataProtocol, KeyStore trustStore, boolean verifyInMetadata) throws ICARException {
		try {
			if (samlObject instanceof HttpServletRequest) {
				if (!verifyAuthnRequestSignature((HttpServletRequest) samlObject,
						getCertificateListFromSPMetadata(entityID, index, metadataProtocol, trustStore, verifyInMetadata)))
					throw new ICARException("The signature of the AuthnRequest could not be verified");
				return;
			}
			XMLObject xmlObject = OpenSAML2Utils.xmlToXmlObject((String) samlObject);
			List certificates;
			if (xmlObject instanceof AuthnRequest)
				certificates = getCertificateListFromSPMetadata(entityID, index, metadataProtocol, trustStore, verifyInMetadata);
			else if (xmlObject instanceof Response)
				certificates = getCertificateListFromIdPMetadata(entityID, index, metadataProtocol, trustStore, verifyInMetadata);
			else
				throw new ICARException("Unexpected SAML object: " + xmlObject.getElementQName());
			if (!OpenSAML2SignatureManager.verifySignature((SignableSAMLObject) xmlObject, certificates))
				throw new ICARException("The signature of the " + xmlObject.getElementQName().getLocalPart() + " could not be verified");
		} catch (ICARException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new ICARException("Could not verify the signature: " + e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the metadata at metadataURL; when trustCheckEnabled, its signature must be trusted
	 * by the truststore, as in the "Trusted" lookups of OpenSAML2MetadataManagerWrapper.
	 */
	private EntityDescriptor retrieveEntityDescriptor(String metadataURL, int metadataConnectionTimeout, String metadataCacheLocation,
			KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, MetadataProviderException {
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(metadataURL, metadataConnectionTimeout, metadataCacheLocation);
		if (trustCheckEnabled && !OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor, truststore))
			throw new TrustException("The metadata at " + metadataURL + " is not trusted");
		return descriptor;
	}
}
