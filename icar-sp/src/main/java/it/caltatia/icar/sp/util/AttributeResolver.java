package it.caltatia.icar.sp.util;

import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;
import it.caltatia.icar.inf3.util.ICARUtil;
import it.caltatia.icar.inf3.web.beans.AuthenticationSessionBean;
import it.caltatia.icar.inf3.web.beans.HttpResponseBean;

import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class allows to query an external attribute authority to retrieve a set of attributes about the user currently
 * authenticated. These attributes are collected in an appropriate structure that mirrors the entity
 * AuthenticationSessionBean so that it can be collapsed to the original authentication bean returned by the IP at the
 * end of the usual SSO process.
 *
 */
public class AttributeResolver {

    private static final Logger logger = Logger.getLogger(AttributeResolver.class);

    /* Configuration parameters */
    // metadata specific parameters
    protected int metadataConnectionTimeout = 60000;
    /**
     * Set to the JVM temporary directory in the constructor and passed to every metadata lookup.
     */
    protected String metadataCacheLocation = null;
    // AA ProxyMetadataProvider
    protected String attributeAuthorityProxyMetadataProviderUrl = null;
    protected String attributeAuthoritySubjectNameQualifier = null;
    // the entityID of this SP
    protected String entityID = null;
    // keystore data (needed to sign SAML messages)
    protected KeyStore keystore = null;
    protected String keystoreAlias = null;
    protected String keystorePassword = null;
    // truststore data (needed to verify signatures)
    protected boolean trustCheckEnabled = false;
    protected KeyStore truststore = null;

    /**
     * The shared wrapper instance is used for all SAML building, signing, verifying and parsing
     * below.
     */
    protected ISAML2Wrapper saml2Wrapper = OpenSAML2Wrapper.getInstance();

    /**
     * This constructor allows to create the AttributeResolver.
     *
     * @param entityID the entityID of the service provider
     * @param metadataConnectionTimeout the connection timeout to be used while connecting to remote metadata URLs
     * @param keystoreRealPath the path of the keystore to be used to sign SAML messages
     * @param keystoreAlias the alias of the key to be used to sign SAML messages
     * @param keystorePassword the password of the key to be used to sign SAML messages
     * @param trustCheckEnabled boolean value indicating whether the signer trust check is enabled or not
     * @param truststoreRealPath the path of the truststore to verify signatures
     * @param truststorePassword the password of the truststore
     * @param attributeAuthorityProxyMetadataProviderUrl the url of the AA proxy metadata that is used to retrieve
     * the list of all the AAs know by this SP
     * @param attributeAuthoritySubjectNameQualifier the name qualifier of the subject used in the Attribute Query
     * to be sent to the AA proxy
     * @throws ICARException if there is an error during the initialization
     */
    public AttributeResolver(String entityID, int metadataConnectionTimeout, String keystoreRealPath,
                             String keystoreAlias, String keystorePassword, boolean trustCheckEnabled,
                             String truststoreRealPath, String truststorePassword,
                             String attributeAuthorityProxyMetadataProviderUrl,
                             String attributeAuthoritySubjectNameQualifier) throws ICARException {
        this.entityID = entityID;
        this.metadataConnectionTimeout = metadataConnectionTimeout;
        this.metadataCacheLocation = System.getProperty("java.io.tmpdir");
        // load the keystore to sign AttributeQuery messages
        this.keystoreAlias = keystoreAlias;
        this.keystorePassword = keystorePassword;
        try {
            this.keystore = KeyStore.getInstance("JKS");
            // Both stores are read as JKS; a wrong path, wrong password or a null password makes
            // construction fail with ICARException, so an instance never exists without a loaded
            // keystore.
            try (FileInputStream keystoreStream = new FileInputStream(keystoreRealPath)) {
                this.keystore.load(keystoreStream, keystorePassword.toCharArray());
            }
        } catch (Exception e) {
            logger.error("init() - Failed to load the keystore to be used to sign SAML messages. Cause: "
                    + e.getMessage());
            throw new ICARException("Failed to load the keystore to be used to sign SAML messages", e);
        }
        // load the trust store to verify signatures
        this.trustCheckEnabled = trustCheckEnabled;
        try {
            // The truststore is loaded even when trustCheckEnabled is false, so its path and
            // password must still be valid.
            this.truststore = KeyStore.getInstance("JKS");
            try (FileInputStream truststoreStream = new FileInputStream(truststoreRealPath)) {
                this.truststore.load(truststoreStream, truststorePassword.toCharArray());
            }
        } catch (Exception e) {
            logger.error("init() - Failed to load the truststore. Cause: " + e.getMessage());
            throw new ICARException("Failed to load the truststore", e);
        }

        this.attributeAuthorityProxyMetadataProviderUrl = attributeAuthorityProxyMetadataProviderUrl;
        this.attributeAuthoritySubjectNameQualifier = attributeAuthoritySubjectNameQualifier;
    }

    /**
     * Query the attribute authority and get the attributes specified in the list passed in input.
     *
     * @param attributeAuthorityEntityID the entityID of the attribute authority to be queried
     * @param attributesMap Map<String,List<String>> containing the names and values of the
     * attributes that are wanted by this service provider for the authenticated user.
     * For example:
     * | Map.Key | List<String>.get(0)
     * |-------------------------------|
     * | attribute_1 | (NULL)
     * | attribute_2 | "one"
     * The corresponding SAMLAttributes and SAMLAttributeValues are automatically generated.
     * In particular, a SAMLAttribute is generated for each Map.Key and, for each of them, the SAMLAttributeValues
     * are generated starting from the strings in the List (if the String is null or the List doesn't contain any
     * String for the corresponding Map.Key, then the SAMLAttributeValue is created with a null value).
     * @param userID String representing the id of the user whose attributes are being queried
     * @return an AuthenticationSessionBean containing the set of attributes returned by the AA in the
     * Map<String, List<String>> attributesMap element. If no attribute valued is returned (or the attributes
     * returned have all no value), the AuthenticationSessionBean returned will have a null attributesMap.
     * @throws ICARException if there are errors in the generation of the attribute query, sending it to the AA,
     * or processing the result
     */
    public AuthenticationSessionBean getAttributesFromAA(String attributeAuthorityEntityID,
                                                         Map<String, List<String>> attributesMap, String userID)
            throws ICARException {
        // AuthenticationSessionBean to be returned
        AuthenticationSessionBean authnBean = new AuthenticationSessionBean();
        authnBean.setUserID(userID);
        // 1. DYNAMIC PARAMETERS
        // Get the AttributeServiceURL from the metadata of the AA
        URL attributeQueryHandlerProxyURL = null;
        try {
            // The attribute service URL comes from the proxy metadata, not from the
            // attributeAuthorityEntityID argument; that entity ID only reaches the proxy as a
            // query parameter further down.
            attributeQueryHandlerProxyURL = saml2Wrapper.getAttributeServiceURLFromAAMetadata
                    (attributeAuthorityProxyMetadataProviderUrl, metadataConnectionTimeout, metadataCacheLocation,
                     truststore, trustCheckEnabled);
        } catch (Exception e) {
            logger.error("getAttributesFromAA() - Error while retrieving the Attribute Service URL. Cause: "
                    + e.getMessage());
            throw new ICARException("Failed to get AttributeServiceURL from Attribute Authority metadata", e);
        }
        // 2. QUERY CREATION
        // Create the SAML query
        String attributeQueryString = null;
        try {
            attributeQueryString = saml2Wrapper.createAttributeQuery(userID,
                                                                     attributeAuthoritySubjectNameQualifier,
                                                                     attributesMap,
                                                                     attributeQueryHandlerProxyURL.toString(),
                                                                     entityID);
            // The query is signed after creation because the signature covers the complete query
            // text; any change to the string after this point would break it.
            attributeQueryString = saml2Wrapper.signSAMLString(attributeQueryString, keystore, keystoreAlias,
                                                               keystorePassword);
        } catch (ICARException e) {
            logger.error("getAttributesFromAA() - Error while creating the AttributeQuery. Cause: " + e.getMessage());
            throw e;
        }
        // The signed query is wrapped in a SOAP envelope after signing, so the signature stays on
        // the SAML query alone.
        String soapMessage = saml2Wrapper.createSOAPEnvelope(attributeQueryString);
        if (logger.isDebugEnabled()) {
            logger.debug("getAttributesFromAA() - SOAP message produced:\n "
                    + ICARUtil.prettyPrintXML(soapMessage));
        }
        // 3. SEND query + parse response
        // Add the aaEntityID parameter to the URL
        String attributeQueryHandlerProxyURLStr = attributeQueryHandlerProxyURL.toString();
        if (attributeQueryHandlerProxyURLStr.indexOf("?") == -1) {
            attributeQueryHandlerProxyURLStr = attributeQueryHandlerProxyURLStr + "?aaEntityID="
                    + attributeAuthorityEntityID;
        } else {
            attributeQueryHandlerProxyURLStr = attributeQueryHandlerProxyURLStr + "&aaEntityID="
                    + attributeAuthorityEntityID;
        }
        // Send the query
        HttpResponseBean httpResponse = null;
        try {
            httpResponse = ICARUtil.sendThroughHttp(soapMessage, new URL(attributeQueryHandlerProxyURLStr));
        } catch (Exception e) {
            logger.error("getAttributesFromAA() - Error sending the AttributeQuery to "
                    + attributeQueryHandlerProxyURLStr);
            throw new ICARException("Error sending the AttributeQuery to " + attributeQueryHandlerProxyURLStr, e);
        }
        // Anything other than 200, including other 2xx codes, is treated as a failure before the
        // body is read.
        if (httpResponse.getReturnCode() != 200) {
            logger.error("getAttributesFromAA() - Error in the HTTP Response "
                    + "from the Attribute Authority. Return code: " + httpResponse.getReturnCode());
            throw new ICARException("Error in the HTTP Response from " +
                    "the Attribute Authority. Return code: " + httpResponse.getReturnCode());
        }

        // 7. GET response from SOAP message
        String soapResponse = new String(httpResponse.getResponse(), StandardCharsets.UTF_8);
        if (logger.isDebugEnabled()) {
            logger.debug("SOAP Response received:\n" + ICARUtil.prettyPrintXML(soapResponse));
        }
        String attributeResponseString = null;
        try {
            attributeResponseString = saml2Wrapper.getAttributeResponseFromSOAPEnvelope(soapResponse);
        } catch (Exception e) {
            logger.error("Failed to get the response from the soap envelope. Cause: " + e.getMessage());
            throw new ICARException("Failed to get the response from the soap envelope.", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SAML Response received:\n" + ICARUtil.prettyPrintXML(attributeResponseString));
        }
        // 8. VALIDATE response signature
        List certificateList = null;
        try {
            // The certificates come from the same proxy metadata source used for the service URL,
            // so signature checking depends on that metadata being reachable again here.
            certificateList = saml2Wrapper.getCertificateListFromAAMetadata(attributeAuthorityProxyMetadataProviderUrl,
                                                                            metadataConnectionTimeout,
                                                                            metadataCacheLocation,
                                                                            truststore,
                                                                            trustCheckEnabled);
        } catch (Exception e) {
            logger.error("Error while retrieving the certificate list. Cause: " + e.getMessage());
            throw new ICARException("Error while retrieving the certificate list", e);
        }
        try {
            // Verification runs before schema validation and attribute extraction, so no attribute
            // is read from a response whose signature fails.
            saml2Wrapper.verifySignedSAMLString(attributeResponseString, certificateList);
        } catch (Exception e) {
            logger.error("getAttributesFromAA() - Error while verifying response signature. Cause: " + e.getMessage());
            throw new ICARException("Error while verifying response signature", e);
        }
        // 9. VALIDATE response against schema
        Map<String, List<String>> responseAttributeMap;
        Map<String, String> responseAttributeFriendlyNameMap;
        try {
            saml2Wrapper.validateSAMLObject(attributeResponseString);
        } catch (Exception e) {
            logger.error("getAttributesFromAA() - Error during validation of response structure. Cause: " + e.getMessage());
            throw new ICARException("Error during validation of response structure", e);
        }
        // 10. GET map of attributes from the response
        try {
            responseAttributeMap = saml2Wrapper.getAttributeMapFromResponse(attributeResponseString);
            responseAttributeFriendlyNameMap = saml2Wrapper.getAttributeFriendlyNameMapFromResponse
                    (attributeResponseString);
        } catch (Exception e) {
            logger.error("getAttributesFromAA() - Failed to get the map of attributes from the SAML response message. Cause: "
                    + e.getMessage());
            throw new ICARException("Failed to get the map of attributes from the SAML response message.", e);
        }
        // 11. REMOVE attribute values with no values (and corresponding names)
        List attributesToRemove = new ArrayList();
        // Names are collected first and removed in a second pass, because removing from the map
        // while iterating its key set would throw ConcurrentModificationException.
        Iterator responseAttributeIterator = responseAttributeMap.keySet().iterator();
        while (responseAttributeIterator.hasNext()) {
            String attrName = (String) responseAttributeIterator.next();
            Object attrValue = responseAttributeMap.get(attrName);
            // remove the attribute if it has a null value or if it has a list with 0 elements
            // or if it has an empty string
            if (attrValue == null || (attrValue instanceof String && "".equals(attrValue)) ||
                    (attrValue instanceof List && ((List)attrValue).size() == 0)) {
                attributesToRemove.add(attrName);
            }
        }
        Iterator attributesToRemoveIterator = attributesToRemove.iterator();
        while (attributesToRemoveIterator.hasNext()) {
            String attrName = (String) attributesToRemoveIterator.next();
            responseAttributeMap.remove(attrName);
            // The friendly-name map is trimmed with the same names so the two maps stay aligned.
            responseAttributeFriendlyNameMap.remove(attrName);
        }
        // 12. SET the attributes in the AuthnBean
        if (responseAttributeMap.size() > 0) {
            authnBean.setAttributesMap(responseAttributeMap);
            authnBean.setAttributesFriendlyNamesMap(responseAttributeFriendlyNameMap);
        }
        return authnBean;
    }

}
