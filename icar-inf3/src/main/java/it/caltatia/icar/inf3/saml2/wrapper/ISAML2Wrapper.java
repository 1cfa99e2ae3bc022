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
 * SAML messages are passed in and returned as XML strings. Many methods declare no checked
 * exception. The rest declare ICARException, TrustException, Exception, or the metadata-related
 * set on the KeyStore overloads.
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
     * @param paramsMap            	the Map with additional attributes to be added to the assertion
     * @param nameIdFormat          the nameid format to which the user identifier refers to
     * @param validityMinutes       the validity of the assertion from now in minutes
     *
     * @return the assertion in the form of a XML String
     */
    public String createAssertion(String issuer, String entityAudience, String subjectNameID, Map paramsMap, String nameIdFormat, int validityMinutes);

    /**
     * Unlike most builders here, this one declares ICARException.
     */
    public String createAttributeQuery(String issuer, String destination, Map attributesMap, String nameID,  String nameIDFormat) throws ICARException;

    /**
     * Creates an AuthnRequest document with the parameters passed. The following keys are read from the paramsMap: <br />
     * <code>AssertionConsumerServiceURL</code> : URL of the service that will process the Response <br />
     * <code>Destination</code> : URL to which the AuthnRequest is sent <br />
     * <code>AttributeConsumingServiceIndex</code> : index of the attribute consuming service in SP Metadata <br />
     * <code>NameIDFormat</code> : the NameIDFormat sent in the <code>AuthnRequest</code> <br />
     *
     * @param providerName         the SP's providerName.
     * @param paramsMap         Map containing additional attributes to be added to the request
     * @param idpList           an optional list of IDPEntry instances to be set as scoping in order to enable proxying
     *
     * @return the Authentication Request in XML format
     */
    public String createAuthnRequest(String providerName, Map paramsMap, List idpList) throws Exception;

    /**
     * Same as the overload below, without the customAttributes map. Both take validityMinutes as
     * whole minutes and a raw attributes Map.
     */
    public String createBearerAssertion(String issuer, String subjectNameID, String subjectConfirmationNameID, String subjectQualifier, String destination, String inResponseTo, String nameIDFormat, Map attributes, String authMethod, int validityMinutes);

    /**
     * Extends <code>createBearerAssertion</code> with an additional map argument that specifies possible custom attributes in the assertion.
     * The first map is the usual attribute map that specifies the common attributes - that is the ones the container knows when creating the token and
     * which don't need a special xml encoding. The second map specifies the custom attributes which need a special encoding.
     * <p/>
     * The map has key/value pairs where the key is  <code>{namespace}::{attribute name}</code> because we need also to know the namespace at decoding time in order to re-create the dom object (just a simple string representing the attribute value
     * such as &lt;PersonalAttribute Name="Nationality" type="string"&gt;AT&lt;/PersonalAttribute&gt;. If we know the "PersonalAttribute" namespace, we can correctly re-create the dom.
     *
     * @param issuer
     * @param subjectNameID
     * @param subjectConfirmationNameID
     * @param subjectQualifier
     * @param destination
     * @param inResponseTo
     * @param nameIDFormat
     * @param attributes
     * @param customAttributes
     * @param authMethod
     * @param validityMinutes
     * @return the bearer assertion in XML format
     */
    public String createBearerAssertion(String issuer, String subjectNameID, String subjectConfirmationNameID, String subjectQualifier, String destination, String inResponseTo, String nameIDFormat, Map attributes, Map customAttributes, String authMethod, int validityMinutes);

    /**
     * Takes destination and audienceUri as separate arguments, and declares Exception.
     */
    public String createContainerAssertion(String issuer, String subjectNameID, String nameIDFormat, String destination, String inResponseTo, String audienceUri, int validityMinutes, List pairs, Map attributes) throws Exception;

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
     * @param issuer                the issuer of the Response
     * @param inResponseTo          the ID of the request triggering this response
     * @param destination           the destination url where to send the Response
     * @param destinationResponsible the entity responsible for the destination
     * @param statusCode            one of the top level code in &lt;samlp:Status&gt;
     * @param assertions            the list of assertions to bind to this Response
     *
     * @return the response string
     */
    public String createResponse(String issuer, String inResponseTo, String destination, String destinationResponsible, String statusCode, List assertions);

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

    /**
     * Raw Map; the key and value types are not fixed by the signature.
     */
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

    /**
     * Unlike getSubjectNameIDFormatFromBearerAssertion, this one declares Exception.
     */
    public String getSubjectNameIDFormatFromResponse(String response) throws Exception;

    /**
     * The Assertion variants return java.util.Date and the AuthnAssertion variants return Joda
     * DateTime. Convert one to the other before comparing them.
     */
    public Date getNotBeforeFromAssertion(String stringAssertion);

    public DateTime getNotBeforeFromAuthnAssertion(String authenticationAssertion);

	public Date getNotOnOrAfterFromAssertion(String stringAssertion);
     
	public DateTime getNotOnOrAfterFromAuthnAssertion(String authnAssertion);
	
    /**
     * Declares Exception, unlike getAttributeConsumingServiceIndexFromAuthnRequest, which declares
     * none. Both return Integer.
     */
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
     * Proxies a SAML2 <code>Response</code>, adding a <code>RequesterID</code> and adding or modifying a proxy count.
     *
     * @param response        	the response to be proxied
     * @param issuer            the proxy public name
     * @param destinationURL    the URL where the response is directed to
     * @param responseURL  		the original SP response URL
     * @param relayState        the relay state
     * @param inResponseTo      the original response ID
     * @param nameIdFormat      the original name ID format
     * @param passCount         controls how the proxy count is handled
     * @param keyStore          the keystore containing the private key
     * @param pk_alias          the alias of the private key
     * @param pk_password       the password of the private key
     *
     * @return the proxied response
     */
    public String proxyAuthnResponse(String response, String issuer, String destinationURL, String responseURL, String relayState, String inResponseTo, String nameIdFormat, int passCount, KeyStore keyStore, String pk_alias, String pk_password) throws Exception;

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
     * @param password                   the password of the private key
     * @param alias                      the alias of the private key
     *
     * @return the XML string containing the specified XML with a signature located in it
     */
    public String signSAMLString(String xmlString, KeyStore keyStore, String password, String alias);

    /**
     * Key arguments come as keyStore, password, alias, the same order as signSAMLString. The proxy
     * methods take pk_alias before pk_password. All are Strings, so a swap still compiles. Unlike
     * signSAMLString, this takes the signature algorithm explicitly.
     */
    public void signSAMLFile(String inputFile, String outputFile, String sigAlgorithm, KeyStore keyStore, String password, String alias) throws Exception;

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
     * Basic response SAML check - It checks the response status, the response ID and the assertion ID.
     *
     * @param responseString                  the SAML2 response to be checked
     * @param idpIssuer                       the identity provider issuer
     * @param assertionConsumerServiceURL     the SP assertion consumer service url
     *
     * @exception ICARException raised if any of the above check fails
     */
    public void processSAMLResponse(String responseString, String idpIssuer, String assertionConsumerServiceURL) throws ICARException;

    /**
     * Processes the SAML2 Authentication Request
     *
     * @param samlRequest					the saml2 request
     * @param entityID                 		the entity ID
     *
     * @exception Exception raised if processing fails
     */
    public void processSAMLAuthnRequest(String samlRequest, String entityID) throws Exception;

    /**
     * Processes the SAML2 Authentication Request
     *
     * @param samlRequest					the saml2 request
     * @param entityID                 		the entity ID
     * @param providerName                 	the provider name
     *
     * @exception Exception raised if processing fails
     */
    public void processSAMLAuthnRequest(String samlRequest, String entityID, String providerName) throws Exception;

    /**
     * Changes the AttributeConsumingServiceIndex attribute value to the specified one in the authentication request
     *
     * @param authnRequest				The AuthnRequest to be changing the attribute consumingservice Index
     * @param index						The new attribute consuming service index
     * @return							The modified authentication request
     */
    public String changeAttributeConsumingServiceIndex(String authnRequest, Integer index);

    /**
     * From here the interface repeats metadata lookups that IMetadataManagerWrapper also declares.
     * A class implementing both must satisfy both declarations of any shared signature.
     */
    public String getACSURLFromLocalSPMetadata(String localSPID) throws Exception;

    /**
     * The second argument is a String here, while the SP lookups below take an int index.
     */
    public String getACSURLFromLocalSPMetadata(String localSPID, String serviceIndex) throws Exception;

    public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding) throws Exception;

    /**
     * The overloads that take a KeyStore and logDiffs declare specific checked exceptions. The
     * others declare Exception.
     */
    public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, int metadataIndex, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    /**
     * Differs from the previous overload only in the fourth argument, a String proxyURL instead of
     * an int. A null there selects this overload.
     */
    public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, String proxyURL, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String getACSURLFromSPMetadata (String spEntityID, int index, String metadataBinding, String proxyURL) throws Exception;

    public String getAttributeConsumingServiceNameFromLocalSPMetadata(String localSPID, Integer attributeConsumingServiceIndex) throws Exception;

    public String getAttributeConsumingServiceNameFromSPMetadata(String spName, Integer attributeConsumingServiceIndex, int index, String metadataBinding) throws Exception;

    /**
     * The raw-Exception form above omits the KeyStore and logDiffs arguments.
     */
    public String getAttributeConsumingServiceNameFromSPMetadata (String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String getAttributeConsumingServiceXMLFromSPMetadata(String spName, Integer attributeConsumingServiceIndex, int index, String metadataBinding) throws Exception;

    public String getAttributeConsumingServiceXMLFromSPMetadata (String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String addAttributeConsumingServiceToLPMetadata(String localIdPID, String friendlyName, int atcIndex, String language) throws Exception;

    public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(String aaEntityID) throws Exception;

    public URL getAttributeServiceURLFromAAMetadata(String aaEntityID, int index, String metadataBinding) throws Exception;

    public URL getAttributeServiceURLFromAAMetadata(String aaEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws Exception;

    public List getCertificateListFromAAMetadata(String aaEntityID, int index, String metadataBinding) throws Exception;

    public List getCertificateListFromAAMetadata(String aaEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException;

    public List getCertificateListFromIdPMetadata(String idpEntityID, int index, String metadataBinding) throws Exception;

    /**
     * The trailing boolean is named verifySignature here and logDiffs in the sibling overloads.
     */
    public List getCertificateListFromIdPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean verifySignature) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException;

    public List getCertificateListFromSPMetadata(String spEntityID, int index, String metadataBinding) throws Exception;

    public List getCertificateListFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore keyStore, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException;

    public String getEntityDescriptorFromLocalMetadata(String entityID) throws Exception;

    public String getEntityIDFromMetadata(String entityID, int aaMetadataIndex, String metadataBinding) throws Exception;

    public String getEntityIDFromMetadata (String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    public String getEntityIDFromLocalMetadata(String localIdPID) throws Exception;

    public List getSupportedNameIDFormatsFromLocalIDPMetadata(String idpID) throws Exception;

    public List getSupportedNameIDFormatsFromLocalSPMetadata(String spID) throws Exception;

    public boolean getWantAuthnRequestsSignedFromLocalMetadata(String entityID) throws Exception;
    
    /**
     * Retrieves whether the WantAuthnRequestsSigned attribute is set to true in the IdP metadata for the specified entity.
     * 
     * @param idpEntityID		The IdP entity ID
     * @param index				The index
     * @param metadataBinding	The binding of the required metadata
     * @param ks					The keystore
     * @param logDiffs			Whether different metadata contents must be logged
     * @return					True if the attribute is set to true, false otherwise	
     * @throws Exception
     */
    public boolean getWantAuthnRequestsSignedFromIDPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws Exception;
    
    public boolean getWantAssertionsSignedFromLocalMetadata(String entityID) throws Exception;
    
	public Map getRequestedAttributeNamesFromSPMetadata(String spName, Integer attrConsServiceIndex, int index, String metadataBinding) throws Exception;

    public Map getRequestedAttributeNamesFromSPMetadata(String spEntityID, Integer attributeConsumingServiceIndex, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    /**
     * Takes no metadata index or binding, unlike the SP overloads above.
     */
    public Map getRequestedAttributeNamesFromLocalSPMetadata(String ssoAuthnRequest, Integer attrConsServiceIndex) throws Exception;

    public String getSSOServiceURLFromIdPMetadata(String issuerID, int index, String metadataBinding, String serviceBinding) throws Exception;

    public String getSSOServiceURLFromIdPMetadata (String idpEntityID, int index, String metadataBinding, String serviceBinding, KeyStore ks, boolean logDiffs) throws Exception;

    /**
     * As in IMetadataManagerWrapper, attributeIndex and index are both int, so swapping them still
     * compiles.
     */
    public String deleteAttributeConsumingServiceToLPMetadata(String localIdPID, int attributeIndex, int index, String language) throws Exception;

    public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(String localSpID) throws Exception;

    public List getSupportedNameIDFormatsFromIdPMetadata(String issuerID, int index, String metadataBinding) throws Exception;
    
    /**
     * Unlike the four-argument form, this one declares specific checked exceptions rather than
     * Exception.
     */
    public List getSupportedNameIDFormatsFromIdPMetadata(String idpEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;
    
    /**
     * Returns a typed Map<String, String>, unlike the raw maps elsewhere in this interface.
     */
    public Map<String, String> getOrganizationDisplaynameFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;
    
    public OrganizationBean getOrganizationFromSPMetadata(String spEntityID, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    /**
     * contactType is a free String, so its value is not checked at compile time.
     */
    public List<ContactPersonBean> getContactPersonsFromSPMetadata(String spEntityID, String contactType, int index, String metadataBinding, KeyStore ks, boolean logDiffs) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException;

    /**
     * Checks if the signature of a received SAML2 object (assertion or response) is trusted
     * <p/>
     *
     * @param samlObject    		The object to verify
     * @param authorityInfo    		Information about the authority that signed the object
     * @param index                index of the certificate to be used in SAML Metadata
     * @param metadataProtocol     protocol of the metadata protocol to be used to check service
     * @param trustStore           the trust store
     * @param verifyInMetadata     whether the verification uses the metadata
     *
     * @exception ICARException     thrown when any error regarding the verification happens
	 */
	public void verifyReceivedSAMLObjectSignature(Object samlObject, AuthorityInfoBean authorityInfo, int index, String metadataProtocol, KeyStore trustStore, boolean verifyInMetadata) throws ICARException;

	/**
	 * Takes the entity ID and signature mode directly instead of an AuthorityInfoBean. samlObject
	 * is an Object in both forms, so its type is not checked at compile time.
	 */
	public void verifyReceivedSAMLObjectSignature(Object samlObject, String entityID, String signatureMode, int index, String metadataProtocol, KeyStore trustStore, boolean verifyInMetadata) throws ICARException;

}
