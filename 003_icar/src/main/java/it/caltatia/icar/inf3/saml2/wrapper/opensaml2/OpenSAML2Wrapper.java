package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.TrustException;
import it.caltatia.icar.inf3.web.beans.ContactPersonBean;
import it.caltatia.icar.inf3.web.beans.OrganizationBean;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.joda.time.DateTime;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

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
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSAMLObjectsTrusted(String samlObject, KeyStore trustStore) throws TrustException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSigned(String samlObject) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String signSAMLString(String xmlString, KeyStore keyStore, String password, String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void signSAMLFile(String inputFile, String outputFile, String sigAlgorithm, KeyStore keyStore, String password, String alias) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verifySignedSAMLString(String samlXml, List certificates) throws ICARException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean verifyAuthnRequestSignature(HttpServletRequest request, List certificates) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String changeAttributeConsumingServiceIndex(String authnRequest, Integer index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getACSURLFromLocalSPMetadata(String localSPID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getACSURLFromLocalSPMetadata(String localSPID, String serviceIndex) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, int metadataIndex, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, String proxyURL, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, String proxyURL) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeConsumingServiceNameFromLocalSPMetadata(String localSPID, Integer attributeConsumingServiceIndex) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeConsumingServiceNameFromSPMetadata(String spName, Integer attributeConsumingServiceIndex, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeConsumingServiceNameFromSPMetadata (String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeConsumingServiceXMLFromSPMetadata(String spName, Integer attributeConsumingServiceIndex, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAttributeConsumingServiceXMLFromSPMetadata (String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String addAttributeConsumingServiceToLPMetadata(String localIdPID, String friendlyName, int atcIndex, String language) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(String aaEntityID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public URL getAttributeServiceURLFromAAMetadata(String aaEntityID, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public URL getAttributeServiceURLFromAAMetadata(String aaEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getCertificateListFromAAMetadata(String aaEntityID, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getCertificateListFromAAMetadata(String aaEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getCertificateListFromIdPMetadata(String idpEntityID, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getCertificateListFromIdPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean verifySignature) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getCertificateListFromSPMetadata(String spEntityID, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getCertificateListFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore keyStore, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEntityDescriptorFromLocalMetadata(String entityID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEntityIDFromMetadata(String entityID, int aaMetadataIndex, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEntityIDFromMetadata (String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEntityIDFromLocalMetadata(String localIdPID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getSupportedNameIDFormatsFromLocalIDPMetadata(String idpID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getSupportedNameIDFormatsFromLocalSPMetadata(String spID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getWantAuthnRequestsSignedFromLocalMetadata(String entityID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getWantAuthnRequestsSignedFromIDPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getWantAssertionsSignedFromLocalMetadata(String entityID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map getRequestedAttributeNamesFromSPMetadata(String spName, Integer attrConsServiceIndex, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map getRequestedAttributeNamesFromSPMetadata(String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map getRequestedAttributeNamesFromLocalSPMetadata(String ssoAuthnRequest, Integer attrConsServiceIndex) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata(String issuerID, int index, String metadataBinding, String serviceBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata (String idpEntityID, int index, String metadataBinding, String serviceBinding, KeyStore ks, boolean logDiffs) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String deleteAttributeConsumingServiceToLPMetadata(String localIdPID, int attributeIndex, int index, String language) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(String localSpID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getSupportedNameIDFormatsFromIdPMetadata(String issuerID, int index, String metadataBinding) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List getSupportedNameIDFormatsFromIdPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, String> getOrganizationDisplaynameFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public OrganizationBean getOrganizationFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ContactPersonBean> getContactPersonsFromSPMetadata(String spEntityID, String contactType, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void verifyReceivedSAMLObjectSignature(Object samlObject, AuthorityInfoBean authorityInfo, int index, String metadataProtocol, KeyStore trustStore, boolean verifyInMetadata) throws ICARException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void verifyReceivedSAMLObjectSignature(Object samlObject, String entityID, String signatureMode, int index, String metadataProtocol, KeyStore trustStore, boolean verifyInMetadata) throws ICARException {
		throw new UnsupportedOperationException();
	}
}
