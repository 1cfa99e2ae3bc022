package it.caltatia.icar.inf3.saml2.wrapper;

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

/**
 * SAML messages are passed in and returned as XML strings.
 */
public interface ISAML2Wrapper {

    /**
     * Adds a new optional Advice element, containing additional semantical information of the assertion.
     * An advice is an XML element validated by the SAML schema.
     *
     * @param assertion             the assertion in XML format to be modified
     * @param advice            	a string containing the full advice XML Element
     *
     * @return 						the modified assertion with the inserted advice element
     */
    public String addAdviceToAssertion(String assertion, String advice);

    /**
     * Adds the FriendlyName attribute to the attributes in the AttributeStatement of an assertion.
     * The friendlyNames Map must contain as keys the attribute names used in the assertion, and as values the corresponding friendly names.
     *
     * @param assertion             the SAML assertion to be modified
     * @param friendlyNames         a Map with keys being the attribute names in assertion, and values the corresponding friendly names
     *
     * @return 						the modified assertion with the added friendly names
     */
    public String addFriendlyNamesToAttributesInAssertion(String assertion, Map friendlyNames);

    /**
     * Adds an Authenticating Authority to an assertion, inserting an additional 'saml2:AuthenticatingAuthority' element in its AuthenticationStatement.
     *
     * @param assertion             	the assertion in XML format to be modified
     * @param authenticatingAuthority	the entityID of the authenticating authority
     *
     * @return 							the modified assertion with the inserted authenticating authority
     */
    public String addAuthenticatingAuthority(String assertion, String authenticatingAuthority);

    /**
     * Retrieves the list of authenticating authorities present in the received assertion.
     *
     * @param assertion             the assertion in XML format from which list of authenticating authorities must be taken
     *
     * @return 						the list of authenticating authorities present in the assertion
     */
    public List getAuthenticatingAuthorities(String assertion);

    /**
     * Adds an IDPList instance containing the idpEntries to the received authentication request to be used for proxying in scoping.
     *
     * @param authnRequest                  	the saml2 authentication request
     * @param idpEntries							list of idpEntry instances
     * @return 								Authentication request with added idp list
     */
    public String addIdPListToAuthenticationRequest(String authnRequest, List idpEntries);

    /**
     * Creates an assertion with the parameters passed.
     *
     * @param issuer                the assertion's issuer
     * @param entityAudience        the destination entityID
     * @param subjectNameID         the name identifier of the subject
     * @param attributesMap         the Map with the attributes to be added to the assertion
     * @param nameIdFormat          the nameid format to which the user identifier refers to
     * @param validityMinutes       the validity of the assertion from now in minutes
     *
     * @return the assertion in the form of a XML String
     */
    public String createAssertion(String issuer, String entityAudience, String subjectNameID, Map attributesMap, String nameIdFormat, int validityMinutes);

    public String createAttributeQuery(String subjectID, String subjectNameQualifier, Map attributesMap, String destination, String issuer) throws ICARException;

    /**
     * Creates an AuthnRequest document with the parameters passed. The following keys are read from the paramsMap: <br />
     * <code>AssertionConsumerServiceURL</code> : URL of the service that will process the Response <br />
     * <code>Destination</code> : URL to which the AuthnRequest is sent <br />
     * <code>AttributeConsumingServiceIndex</code> : index of the attribute consuming service in SP Metadata <br />
     * <code>NameIDFormat</code> : the NameIDFormat sent in the <code>AuthnRequest</code> <br />
     *
     * @param issuerEntityID    the entityID of the SP issuing the request
     * @param paramsMap         Map containing the request parameters, with the keys listed above
     * @param authnContextClassRefs the requested authentication context class references (null or empty for none)
     *
     * @return the Authentication Request in XML format
     */
    public String createAuthnRequest(String issuerEntityID, Map paramsMap, List authnContextClassRefs) throws Exception;

    /**
     * Same as the overload below, without the customAttributes map.
     */
    public String createBearerAssertion(String requestID, String audienceEntityID, String acsURL, String subject, String nameQualifier, String nameIDFormat, String authnMethod, Map attributesMap, String issuer, int validityMinutes);

    /**
     * Extends <code>createBearerAssertion</code> with an additional map argument that specifies possible custom attributes in the assertion.
     * The first map is the usual attribute map that specifies the common attributes - that is the ones the container knows when creating the token and
     * which don't need a special xml encoding. The second map specifies the custom attributes which need a special encoding.
     * <p/>
     * The map has key/value pairs where the key is  <code>{namespace}::{attribute name}</code> because we need also to know the namespace at decoding time in order to re-create the dom object (just a simple string representing the attribute value
     * such as &lt;PersonalAttribute Name="Nationality" type="string"&gt;AT&lt;/PersonalAttribute&gt;. If we know the "PersonalAttribute" namespace, we can correctly re-create the dom.
     *
     * @param requestID             the ID of the request the assertion answers
     * @param audienceEntityID      the entityID of the audience of the assertion
     * @param acsURL                the assertion consumer service URL, the recipient of the assertion
     * @param subject               the name identifier of the subject
     * @param nameQualifier         the NameQualifier of the subject's name identifier
     * @param nameIDFormat          the format of the subject's name identifier
     * @param authnMethod           the authentication method, or null for no authentication statement
     * @param attributesMap         the Map with the common attributes
     * @param customAttributes      the Map with the custom attributes
     * @param issuer                the assertion's issuer
     * @param validityMinutes       the validity of the assertion from now in minutes
     * @return the bearer assertion in XML format
     */
    public String createBearerAssertion(String requestID, String audienceEntityID, String acsURL, String subject, String nameQualifier, String nameIDFormat, String authnMethod, Map attributesMap, Map customAttributes, String issuer, int validityMinutes);

    public String createContainerAssertion(String issuer, String subjectNameQualifier, String nameIDFormat, String destination, String inResponseTo, String audienceUri, int validityMinutes, List assertions, Map attributes) throws Exception;

    /**
     * Creates an empty Response object with the specified parameters
     *
     * @param issuer                the issuer of the Response
     * @param inResponseTo          the ID of the request triggering this response
     * @param destination           the destination url where to send the Response
     * @param destinationAudience   the audience of the Response
     * @param statusCode            one of the top level code in &lt;samlp:Status&gt;
     *
     * @return the response string
     */
    public String createEmptyResponse(String issuer, String inResponseTo, String destination, String destinationAudience, String statusCode) throws ICARException;

    /**
     * Creates a new Response object with the specified assertions and parameters
     *
     * @param inResponseTo          the ID of the request triggering this response
     * @param destination           the destination url where to send the Response
     * @param topLevelStatus        one of the top level code in &lt;samlp:Status&gt;
     * @param secondLevelStatus     the second level status code, or null
     * @param issuer                the issuer of the Response
     * @param assertionXmlList      the list of assertions in XML format to bind to this Response
     *
     * @return the response string
     */
    public String createResponse(String inResponseTo, String destination, String topLevelStatus, String secondLevelStatus, String issuer, List assertionXmlList);

    /**
     * Pairs with getAttributeQueryFromSOAPEnvelope and getAttributeResponseFromSOAPEnvelope, which
     * take an envelope string.
     */
    public String createSOAPEnvelope(String theSoapBody);

    public String getACSURLFromAuthnRequest (String authnRequest);

    public String getIssuerFromAssertion(String stringAssertion);

    public List getAssertionListFromResponse(String response);

    /**
     * Returns Integer rather than int, so callers should allow for null.
     */
    public Integer getAttributeConsumingServiceIndexFromAuthnRequest(String authnRequest);

    public Map getAttributeMapFromAttributeQuery(String attributeQuery);

    /**
     * Parses the received SAML Response and retrieves all attributes in assertions with corresponding values. In the returned map the keys are attribute Names and the values the lists of corresponding values.
     *
     * @param response                  SAML Response sent from IdP to SP
     *
     * @return The map with attributes names and their values
     */
    public Map getAttributeMapFromResponse(String response) throws Exception;

    /**
     * 	Gets attributes names and friendly names from a SAML2 response.
     *
     * @param response   the SAML2 response
     * @return the map of attribute names and friendly names
     */
    public Map getAttributeFriendlyNameMapFromResponse(String response);

    public String getAttributeQueryFromSOAPEnvelope(String envelope);

    public String getAttributeResponseFromSOAPEnvelope(String envelope);

    public String getAttributeValueFromAttributeQuery(String attributeQuery, String name);

    public String getAuthenticationAssertionFromResponse(String response);

    public String getAuthenticationMethodFromAuthenticationAssertion(String authenticationAssertion);

    public List getAuthenticationMethodsFromAuthnRequest(String authnRequest);

    /**
     * Gets the issuer from the AuthnRequest message <saml2:Issuer> element
     *
     * @param authnRequest             the AuthnRequest in xml format
     *
     * @return the AuthnRequest issuer in the form of an EntityID
     */
    public String getIssuerFromAuthnRequest(String authnRequest);

    public String getDestinationFromAttributeQuery(String attributeQuery);

    public String getDestinationFromAuthnRequest (String authnRequest);

    public String getDestinationFromResponse (String response);

    public String getIDFromAssertion(String stringAssertion);

    public String getIDPURLFromAuthnRequest (String authnRequest);

    public String getIssuerFromAttributeQuery(String attributeQuery);

    public String getNameIDPolicyFormatFromAuthnRequest(String authnRequest);

    public String getSubjectNameIDFormatFromBearerAssertion(String assertion);

    public String getSubjectNameIDFormatFromResponse(String response) throws Exception;

    /**
     * The Assertion variants return java.util.Date and the AuthnAssertion variants return Joda
     * DateTime. Convert one to the other before comparing them.
     */
    public Date getNotBeforeFromAssertion(String stringAssertion);

    public DateTime getNotBeforeFromAuthnAssertion(String authenticationAssertion);

	public Date getNotOnOrAfterFromAssertion(String stringAssertion);
     
	public DateTime getNotOnOrAfterFromAuthnAssertion(String authnAssertion);
	
    public Integer getProxyCountFromAuthnRequest(String authnRequest) throws Exception;

    /**
     * Gets the RequesterID from the AuthnRequest message.
     *
     * @param authnRequest             the AuthnRequest in xml format
     *
     * @return the AuthnRequest RequesterID as a string
     */
    public String getRequesterIDFromAuthnRequest(String authnRequest);

    /**
     *
     * Returns the list of Requester IDs present in the received AuthnRequest
     *
     * @param authnRequest		the received authentication request
     *
     * @return					the list of Requester IDs found in the authentication request
     */
    public List getRequesterIDListFromAuthnRequest(String authnRequest);

    /**
     * Gets the request ID
     *
     * @param authnRequest       the request
     *
     * @return the request ID
     */
    public String getIDFromRequest(String authnRequest);

    public String getIssuerFromResponse(String response);

    public String getStatusFromAuthnResponse(String response);

    public String getSubjectFromAttributeQuery(String attributeQuery);

    public String getSubjectNameQualifierFromAttributeQuery(String attributeQuery);

    /**
     * Gets the name identifier of the subject from the received SAML2 Response containing an Assertion with an AuthnStatement
     *
     * @param response		The saml2 response
     *
     * @return the string with the name identifier of the subject
     */
    public String getSubjectFromResponse(String response) throws ICARException;

    /**
     * Inserts assertions into an existing response, inserting each item
     *
     * @param theResponse             the response message, to be unmarshalled
     * @param assertionList             the list of assertions
     *
     * @return the modified response message
     */
    public String insertAssertionsInResponse(String theResponse, List assertionList);

    /**
     * Validates the received assertion or response against the schema
     *
     * @param samlObject  The object to be verified
     *
     * @exception Exception Raised if schema validation fails
     */
    public void validateSAMLObject(String samlObject) throws Exception;

    /**
     * Returns a boolean and also declares TrustException, so callers must handle both a false
     * result and the exception.
     */
    public boolean isSAMLObjectsTrusted(String samlObject, KeyStore trustStore) throws TrustException;
    
    /**
     * Takes no keystore or certificates, so it cannot say who signed. The verify methods take the
     * keys for that.
     */
    public boolean isSigned(String samlObject);
    
    /**
     * Proxies an AttributeQuery using the passed parameters.
     *
     * @param attributeQueryString    The attribute query to be proxied
     * @param issuer					The issuer of this new attribute query
     * @param destinationURL		The destination URL for this query
     * @param subjectNameQualifier	The SP namequalifier
     * @param keystore				The keystore containing the private key
     * @param pk_alias				The alias of the private key
     * @param pk_password			The password of the private key
     *
     * @return the proxied attribute query
     */
    public String proxyAttributeQuery(String attributeQueryString, String issuer, String destinationURL, String subjectNameQualifier, KeyStore keystore, String pk_alias, String pk_password);

    /**
     * Proxies a Response using the passed parameters.
     *
     * @param attributeResponseString    The response to be proxied
     * @param issuer                    the attribute responder
     * @param destinationURL 		    the destination URL
     * @param keystore				The keystore containing the private key
     * @param pk_alias				The alias of the private key
     * @param pk_password			The password of the private key
     *
     * @return the proxied response
     */
    public String proxyAttributeResponse(String attributeResponseString, String issuer, String destinationURL, KeyStore keystore, String pk_alias, String pk_password);

    /**
     * Proxies an AuthnRequest using the passed parameters.
     *
     * @param authnReqString    	The AuthnRequest to be proxied
     * @param issuer				The proxy issuer of this new AuthnRequest
     * @param destinationURL		The destination URL for this AuthnRequest
     * @param responseURL			The SP responseURL
     * @param relayState			The relay state
     *
     * @return the proxied AuthnRequest
     */
    public String proxyAuthnRequest(String authnReqString, String issuer, String destinationURL, String responseURL, String relayState);

    /**
     *
     * Proxies a SAML2 <code>Response</code>, re-issuing and signing its assertions.
     *
     * @param response        	the response to be proxied
     * @param issuer            the proxy public name
     * @param audienceEntityID  the entityID of the audience the assertions are restricted to
     * @param responseURL  		the original SP response URL
     * @param relayState        the relay state
     * @param inResponseTo      the ID of the request the response answers
     * @param nameIdFormat      the name ID format given to the assertions' subjects
     * @param validityMinutes   the validity of the proxied assertions from now in minutes
     * @param keyStore          the keystore containing the private key
     * @param pk_alias          the alias of the private key
     * @param pk_password       the password of the private key
     *
     * @return the proxied response
     */
    public String proxyAuthnResponse(String response, String issuer, String audienceEntityID, String responseURL, String relayState, String inResponseTo, String nameIdFormat, int validityMinutes, KeyStore keyStore, String pk_alias, String pk_password) throws Exception;

    /**
     *
     * Changes the AttributeConsumingServiceIndex attribute value to the specified one in the authentication request
     *
     * @param authnRequest				The AuthnRequest to be changing the attribute consumingservice Index
     * @param attrConsumingServiceIndex	The new attribute consuming service index
     * @return							The modified authentication request
     */
    public String setAttributeConsumingServiceIndexInAuthnRequest(String authnRequest, Integer attrConsumingServiceIndex);

    /**
     *
     * Signs the xml in xmlString XML format with a signature located in the xml. The string must not contain the signature that the method will generate.
     * This method is used to ensure authenticity and integrity in protocol messages, such as AuthnRequests, AttributeQueries and Responses.
     *
     * @param xmlString                  the SAML message to be signed
     * @param keyStore                   the keystore containing the private key used to generate the signature
     * @param alias                      the alias of the private key
     * @param password                   the password of the private key
     *
     * @return the XML string containing the specified XML with a signature located in it
     */
    public String signSAMLString(String xmlString, KeyStore keyStore, String alias, String password);

    public void signSAMLFile(String inputFile, String outputFile, String sigAlgorithm, KeyStore keyStore, String alias, String password) throws Exception;

    /**
     *
     * Verifies a signature contained within a SAML object using the passed certificates.
     *
     * @param samlXml               SAML Object, to be unmarshalled
     * @param certificates          the certificates used to verify the signature
     *
     * @return true if the signature was successfully verified
     */
    public boolean verifySignedSAMLString(String samlXml, List certificates) throws ICARException;

    /**
     * Verifies a signature contained within a SAML authentication request using the passed certificates.
     *
     * @param request               The http request
     * @param certificates          the certificates used to verify the signature
     *
     * @return true if the signature was successfully verified
     */
    public boolean verifyAuthnRequestSignature(HttpServletRequest request, List certificates);

    /**
     * Basic response SAML check - It checks the response Destination, its InResponseTo and its status.
     *
     * @param responseString                  the SAML2 response to be checked
     * @param expectedDestination             the expected Destination, the SP assertion consumer service url
     * @param expectedInResponseTo            the expected InResponseTo, the ID of the request sent
     *
     * @exception ICARException raised if any of the above check fails
     */
    public void processSAMLResponse(String responseString, String expectedDestination, String expectedInResponseTo) throws ICARException;

    /**
     * Processes the SAML2 Authentication Request
     *
     * @param samlRequest					the saml2 request
     * @param expectedDestination      		the expected Destination of the request
     *
     * @exception Exception raised if processing fails
     */
    public void processSAMLAuthnRequest(String samlRequest, String expectedDestination) throws Exception;

    /**
     * Processes the SAML2 Authentication Request
     *
     * @param samlRequest					the saml2 request
     * @param expectedDestination      		the expected Destination of the request
     * @param localIdPMetadataFile         	the local IdP metadata file with the supported NameID formats, or null
     *
     * @exception Exception raised if processing fails
     */
    public void processSAMLAuthnRequest(String samlRequest, String expectedDestination, String localIdPMetadataFile) throws Exception;

    /**
     * Changes the index attribute value of an AttributeConsumingService to the specified one
     *
     * @param acsXml					The AttributeConsumingService in XML format
     * @param newIndex					The new attribute consuming service index
     * @return							The modified AttributeConsumingService
     */
    public String changeAttributeConsumingServiceIndex(String acsXml, Integer newIndex);

    public String getACSURLFromLocalSPMetadata(String metadataFilename) throws Exception;

    public String getACSURLFromLocalSPMetadata(String metadataFilename, String returnBinding) throws Exception;

    public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, int acsIndex, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String returnBinding, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String returnBinding) throws Exception;

    public String getAttributeConsumingServiceNameFromLocalSPMetadata(String metadataFilename, Integer attributeConsumingServiceIndex) throws Exception;

    public String getAttributeConsumingServiceNameFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public String getAttributeConsumingServiceNameFromSPMetadata (String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String getAttributeConsumingServiceXMLFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public String getAttributeConsumingServiceXMLFromSPMetadata (String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String addAttributeConsumingServiceToLPMetadata(String metadataFilename, String acsXml, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(String metadataFilename) throws Exception;

    public URL getAttributeServiceURLFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public URL getAttributeServiceURLFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws Exception;

    public List getCertificateListFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public List getCertificateListFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException;

    public List getCertificateListFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public List getCertificateListFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException;

    public List getCertificateListFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public List getCertificateListFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException;

    public String getEntityDescriptorFromLocalMetadata(String metadataFilename) throws Exception;

    public String getEntityIDFromMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public String getEntityIDFromMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String getEntityIDFromLocalMetadata(String metadataFilename) throws Exception;

    public List getSupportedNameIDFormatsFromLocalIDPMetadata(String metadataFilename) throws Exception;

    public List getSupportedNameIDFormatsFromLocalSPMetadata(String metadataFilename) throws Exception;

    public boolean getWantAuthnRequestsSignedFromLocalMetadata(String metadataFilename) throws Exception;
    
    /**
     * Retrieves whether the WantAuthnRequestsSigned attribute is set to true in the IdP metadata for the specified entity.
     * 
     * @param metadataProviderURL		The URL of the IdP metadata
     * @param metadataConnectionTimeout	The metadata connection timeout
     * @param metadataCacheLocation		The location of the metadata cache
     * @param truststore					The truststore that must trust the metadata signature
     * @param trustCheckEnabled			Whether the metadata signature must be trusted by the truststore
     * @return					True if the attribute is set to true, false otherwise	
     * @throws Exception
     */
    public boolean getWantAuthnRequestsSignedFromIDPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws Exception;
    
    public boolean getWantAssertionsSignedFromLocalMetadata(String metadataFilename) throws Exception;
    
	public Map getRequestedAttributeNamesFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public Map getRequestedAttributeNamesFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public Map getRequestedAttributeNamesFromLocalSPMetadata(String metadataFilename, Integer attributeConsumingServiceIndex) throws Exception;

    public String getSSOServiceURLFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String binding) throws Exception;

    public String getSSOServiceURLFromIdPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String binding, KeyStore truststore, boolean trustCheckEnabled) throws Exception;

    public String deleteAttributeConsumingServiceToLPMetadata(String metadataFilename, int acsIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;

    public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(String metadataFilename) throws Exception;

    public List getSupportedNameIDFormatsFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception;
    
    public List getSupportedNameIDFormatsFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;
    
    public Map<String, String> getOrganizationDisplaynameFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;
    
    public OrganizationBean getOrganizationFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public List<ContactPersonBean> getContactPersonsFromSPMetadata(String metadataProviderURL, String contactType, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    /**
     * Checks if the signature of a received SAML2 object (assertion or response) is trusted
     * <p/>
     *
     * @param samlObject    		The object to verify
     * @param authorityInfo    		Information about the authority that signed the object
     * @param metadataConnectionTimeout  the metadata connection timeout
     * @param metadataCacheLocation      the location of the metadata cache
     * @param truststore                 the truststore that must trust the metadata signature
     * @param trustCheckEnabled          whether the metadata signature must be trusted by the truststore
     *
     * @exception ICARException     thrown when any error regarding the verification happens
	 */
	public void verifyReceivedSAMLObjectSignature(Object samlObject, AuthorityInfoBean authorityInfo, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws ICARException;

	public void verifyReceivedSAMLObjectSignature(Object samlObject, String metadataProviderURL, String signatureMode, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws ICARException;

}
