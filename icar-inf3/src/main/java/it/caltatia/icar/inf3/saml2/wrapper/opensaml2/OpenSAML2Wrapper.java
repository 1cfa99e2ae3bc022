/*
 * Adapts OpenSAML 2 to a string-based SAML interface. Most methods parse their XML input with
 * OpenSAML2Utils.xmlToXmlObject, read or change the resulting object, and serialize it back with
 * xmlObjectToXml, so no parsed object is kept between calls. New messages are built here or by
 * OpenSAML2Utils and OpenSAML2Proxy, signed and checked through OpenSAML2SignatureManager.
 * Metadata lookups either go to OpenSAML2MetadataManagerWrapper or, in the overloads taking a
 * truststore, pass through retrieveEntityDescriptor and the static OpenSAML2MetadataManager
 * getters. The only shared state is the lazily created singleton, whose constructor bootstraps
 * OpenSAML before any parsing or building happens through it.
 */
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

import it.caltatia.icar.inf3.error.ICARDestinationNotMatchException;
import it.caltatia.icar.inf3.error.ICARInResponseToNotMatchExcemption;
import it.caltatia.icar.inf3.error.ICARInvalidNameIDPolicyException;
import it.caltatia.icar.inf3.error.ICARInvalidRequestedAuthnContextException;
import it.caltatia.icar.inf3.error.ICARProxyCountException;
import it.caltatia.icar.inf3.error.ICARStatusNotSuccessException;
import it.caltatia.icar.inf3.saml2.ICARSAML2Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Advice;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.RequesterID;
import org.opensaml.saml2.core.Scoping;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;

import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;

/**
 * OpenSAML 2 implementation of ISAML2Wrapper: SAML messages go in and out as XML strings,
 * built and read with OpenSAML2Utils, OpenSAML2Proxy, OpenSAML2MetadataManager,
 * OpenSAML2MetadataManagerWrapper and OpenSAML2SignatureManager.
 */
public class OpenSAML2Wrapper implements ISAML2Wrapper {

	private static final Logger logger = Logger.getLogger(OpenSAML2Wrapper.class);

	/**
	 * Null until the first successful getInstance call; from then on every call returns this same
	 * object.
	 */
	protected static OpenSAML2Wrapper instance = null;

	/**
	 * @return the instance of this class; OpenSAML is bootstrapped when it is first created
	 */
	public static synchronized OpenSAML2Wrapper getInstance() {
		// The method is synchronized, so two threads racing on the first call cannot both see null
		// and create two instances, which would run the bootstrap twice.
		if(instance == null)
			instance = new OpenSAML2Wrapper();
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the object, and the bootstrap in its body
	 * runs before any method of the instance can be used.
	 */
	private OpenSAML2Wrapper() {
		super();
		try {
			// DefaultBootstrap.bootstrap registers OpenSAML's builder, marshaller and unmarshaller
			// factories; the parsing, building and serializing done by the methods below look
			// objects up in those factories.
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			logger.error(e);
			// A failed bootstrap surfaces as an unchecked IllegalStateException from getInstance;
			// instance is then still null, so a later getInstance call tries the bootstrap again.
			throw new IllegalStateException("OpenSAML could not be bootstrapped", e);
		}
	}

	@Override
	public String addAdviceToAssertion(String assertion, String advice) {
		Assertion samlAssertion = (Assertion)OpenSAML2Utils.xmlToXmlObject(assertion);
		// setAdvice replaces any Advice the assertion already holds rather than merging into it.
		// The advice string must parse to an Advice element, or the cast throws a
		// ClassCastException.
		samlAssertion.setAdvice((Advice)OpenSAML2Utils.xmlToXmlObject(advice));
		return OpenSAML2Utils.xmlObjectToXml(samlAssertion);
	}

	@Override
	public String addFriendlyNamesToAttributesInAssertion(String assertion, Map friendlyNames) {
		// Only attributes whose Name is a key of friendlyNames get a FriendlyName, and an existing
		// one is overwritten. For example, the map {"mail" -> "Email"} changes the attribute named
		// "mail" in every attribute statement and leaves all other attributes as they were.
		Assertion samlAssertion = (Assertion)OpenSAML2Utils.xmlToXmlObject(assertion);
		Iterator statementIterator = samlAssertion.getAttributeStatements().iterator();
		while(statementIterator.hasNext()){
			Iterator attributeIterator = ((AttributeStatement)statementIterator.next()).getAttributes().iterator();
			while(attributeIterator.hasNext()){
				Attribute attribute = (Attribute)attributeIterator.next();
				if(friendlyNames.containsKey(attribute.getName()))
					attribute.setFriendlyName((String)friendlyNames.get(attribute.getName()));
			}
		}
		// The assertion is reserialized from the changed object, so the returned XML reflects the
		// new FriendlyName values.
		return OpenSAML2Utils.xmlObjectToXml(samlAssertion);
	}

	/**
	 * The assertion comes back unchanged when it has no authentication statement.
	 */
	@Override
	public String addAuthenticatingAuthority(String assertion, String authenticatingAuthority) {
		Assertion samlAssertion = (Assertion)OpenSAML2Utils.xmlToXmlObject(assertion);
		// OpenSAML2Utils changes the parsed assertion in place; the string passed in is never
		// modified, and only the returned XML carries the new authority.
		OpenSAML2Utils.addAuthenticatingAuthority(samlAssertion, authenticatingAuthority);
		return OpenSAML2Utils.xmlObjectToXml(samlAssertion);
	}

	@Override
	public List getAuthenticatingAuthorities(String assertion) {
		// Collects the AuthenticatingAuthority URIs of every AuthnStatement in document order. An
		// assertion with no AuthnStatement yields an empty list rather than null.
		List authorities = new ArrayList();
		Iterator statementIterator = ((Assertion)OpenSAML2Utils.xmlToXmlObject(assertion)).getAuthnStatements().iterator();
		while(statementIterator.hasNext()){
			Iterator authorityIterator = ((AuthnStatement)statementIterator.next()).getAuthnContext().getAuthenticatingAuthorities().iterator();
			while(authorityIterator.hasNext())
				authorities.add(((AuthenticatingAuthority)authorityIterator.next()).getURI());
		}
		return authorities;
	}

	/**
	 * idpEntries holds the provider IDs (Strings) of the IDPList.
	 */
	@Override
	public String addIdPListToAuthenticationRequest(String authnRequest, List idpEntries) {
		// The IDPList is added by OpenSAML2Utils to the parsed request, and the returned request
		// object is what gets serialized.
		AuthnRequest request = (AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnRequest);
		return OpenSAML2Utils.xmlObjectToXml(OpenSAML2Utils.addIdPListToAuthnRequest(request, idpEntries));
	}

	/**
	 * attributesMap maps attribute names to values; the assertion has no authentication statement.
	 */
	@Override
	public String createAssertion(String issuer, String entityAudience, String subjectNameID, Map attributesMap, String nameIdFormat, int validityMinutes) {
		// The NameID format and the Conditions are set on the returned object in the next two
		// steps, overriding whatever createAssertion put there.
		Assertion assertion = OpenSAML2Utils.createAssertion(subjectNameID, null, null, issuer, attributesMap, validityMinutes);
		assertion.getSubject().getNameID().setFormat(nameIdFormat);
		// The Conditions start from the assertion's own IssueInstant, so the validity window and
		// the issue time come from the same instant, and they carry entityAudience and
		// validityMinutes.
		assertion.setConditions(OpenSAML2Utils.createConditions(assertion.getIssueInstant(), validityMinutes, entityAudience));
		return OpenSAML2Utils.xmlObjectToXml(assertion);
	}

	/**
	 * attributesMap names the requested attributes (name to value list, possibly empty).
	 */
	@Override
	public String createAttributeQuery(String subjectID, String subjectNameQualifier, Map attributesMap, String destination, String issuer) throws ICARException {
		// Each call builds a new query with a freshly generated ID and the current time as
		// IssueInstant, so two calls never produce the same message.
		AttributeQuery attributeQuery = (AttributeQuery)OpenSAML2Utils.buildObject(AttributeQuery.DEFAULT_ELEMENT_NAME);
		attributeQuery.setID(ICARSAML2Utils.generateID());
		attributeQuery.setVersion(SAMLVersion.VERSION_20);
		attributeQuery.setIssueInstant(new DateTime());
		attributeQuery.setDestination(destination);
		attributeQuery.setIssuer(OpenSAML2Utils.createIssuer(issuer));
		// The subject's NameID carries subjectID with subjectNameQualifier;
		// getSubjectFromAttributeQuery and getSubjectNameQualifierFromAttributeQuery read these
		// two values back on the receiving side.
		attributeQuery.setSubject(OpenSAML2Utils.createSubject(subjectNameQualifier, subjectID));
		// Whatever createAttributeList builds from attributesMap becomes the requested attributes.
		// In SAML, a query with no Attribute element asks for every attribute the authority will
		// release.
		attributeQuery.getAttributes().addAll(OpenSAML2Utils.createAttributeList(attributesMap));
		return OpenSAML2Utils.xmlObjectToXml(attributeQuery);
	}

	/**
	 * paramsMap comes from ICARSAML2Utils.createParamsMap; the authentication context class
	 * references become a RequestedAuthnContext with exact comparison, and the ProxyCount
	 * parameter a Scoping.
	 */
	@Override
	public String createAuthnRequest(String issuerEntityID, Map paramsMap, List authnContextClassRefs) throws Exception {
		// Builds the request from paramsMap. Destination, ProtocolBinding and the ACS URL are
		// copied as they are, and the optional parameters are added only when present.
		AuthnRequest authnRequest = (AuthnRequest)OpenSAML2Utils.buildObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		authnRequest.setID(ICARSAML2Utils.generateID());
		authnRequest.setVersion(SAMLVersion.VERSION_20);
		authnRequest.setIssueInstant(new DateTime());
		authnRequest.setIssuer(OpenSAML2Utils.createIssuer(issuerEntityID));
		authnRequest.setDestination(ICARSAML2Utils.getParameter(paramsMap, "Destination"));
		authnRequest.setProtocolBinding(ICARSAML2Utils.getParameter(paramsMap, "binding"));
		authnRequest.setAssertionConsumerServiceURL(ICARSAML2Utils.getParameter(paramsMap, "AssertionConsumerServiceURL"));
		String attributeConsumingServiceIndex = ICARSAML2Utils.getParameter(paramsMap, "AttributeConsumingServiceIndex");
		// A missing AttributeConsumingServiceIndex leaves the attribute off the request. A value
		// that is not an integer, such as "two", makes new Integer throw a NumberFormatException
		// out of this method.
		if(attributeConsumingServiceIndex != null)
			authnRequest.setAttributeConsumingServiceIndex(new Integer(attributeConsumingServiceIndex));
		String proxyCount = ICARSAML2Utils.getParameter(paramsMap, "ProxyCount");
		// A Scoping element, with the issuer and the ProxyCount, is added only when the ProxyCount
		// parameter is present; getProxyCountFromAuthnRequest later reads it back from this
		// element.
		if(proxyCount != null)
			authnRequest.setScoping(OpenSAML2Utils.createScoping(issuerEntityID, proxyCount));
		// A NameIDPolicy is always attached, even when the NameIDFormat parameter is missing and
		// its format is therefore null.
		NameIDPolicy nameIDPolicy = (NameIDPolicy)OpenSAML2Utils.buildObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
		nameIDPolicy.setFormat(ICARSAML2Utils.getParameter(paramsMap, "NameIDFormat"));
		authnRequest.setNameIDPolicy(nameIDPolicy);
		// The RequestedAuthnContext is added only when there is at least one class reference.
		// processSAMLAuthnRequest rejects a RequestedAuthnContext that holds no
		// AuthnContextClassRef, so an empty one must never be emitted.
		if(authnContextClassRefs != null && !authnContextClassRefs.isEmpty()){
			RequestedAuthnContext requestedAuthnContext = (RequestedAuthnContext)OpenSAML2Utils.buildObject(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
			// With EXACT comparison, the identity provider must authenticate with one of the
			// listed classes itself, not a stronger or weaker one.
			requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
			Iterator it = authnContextClassRefs.iterator();
			while(it.hasNext()){
				AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef)OpenSAML2Utils.buildObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
				// The list elements must be Strings, or the cast throws a ClassCastException. They
				// are added in list order, and that order is kept in the XML.
				authnContextClassRef.setAuthnContextClassRef((String)it.next());
				requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);
			}
			authnRequest.setRequestedAuthnContext(requestedAuthnContext);
		}
		return OpenSAML2Utils.xmlObjectToXml(authnRequest);
	}

	@Override
	public String createBearerAssertion(String requestID, String audienceEntityID, String acsURL, String subject, String nameQualifier, String nameIDFormat, String authnMethod, Map attributesMap, String issuer, int validityMinutes) {
		return OpenSAML2Utils.xmlObjectToXml(OpenSAML2Utils.createBearerAssertion(requestID, audienceEntityID, acsURL, subject,
				nameQualifier, nameIDFormat, authnMethod, issuer, attributesMap, null, validityMinutes));
	}

	/**
	 * Each key of customAttributes is "{namespace}::{attribute name}", the namespace becoming the
	 * attribute's NameFormat.
	 */
	@Override
	public String createBearerAssertion(String requestID, String audienceEntityID, String acsURL, String subject, String nameQualifier, String nameIDFormat, String authnMethod, Map attributesMap, Map customAttributes, String issuer, int validityMinutes) {
		Assertion assertion = OpenSAML2Utils.createBearerAssertion(requestID, audienceEntityID, acsURL, subject,
				nameQualifier, nameIDFormat, authnMethod, issuer, attributesMap, null, validityMinutes);
		if(customAttributes != null && customAttributes.size() > 0){
			// When the assertion has no attribute statement, one is created so that get(0) below
			// always finds a statement. All custom attributes go into the first statement.
			if(assertion.getAttributeStatements().isEmpty())
				assertion.getAttributeStatements().add((AttributeStatement)OpenSAML2Utils.buildObject(AttributeStatement.DEFAULT_ELEMENT_NAME));
			Iterator it = customAttributes.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				Map valueMap = new HashMap();
				// The attribute name is the text after the first "::". For example, the key
				// "urn:ns:x::email" gives the name "email". The one-entry map makes
				// createAttributeList build exactly that attribute.
				valueMap.put(key.substring(key.indexOf("::") + 2), customAttributes.get(key));
				Attribute attribute = (Attribute)OpenSAML2Utils.createAttributeList(valueMap).get(0);
				// The NameFormat is the text before the first "::", which is "urn:ns:x" in the
				// example. With a key lacking "::", indexOf returns -1, and substring(0, -1)
				// throws a StringIndexOutOfBoundsException.
				attribute.setNameFormat(key.substring(0, key.indexOf("::")));
				assertion.getAttributeStatements().get(0).getAttributes().add(attribute);
			}
		}
		return OpenSAML2Utils.xmlObjectToXml(assertion);
	}

	/**
	 * assertions holds the assertions (XML) to wrap, attributes the identifying attribute per
	 * issuer; audienceUri is the original requester.
	 */
	@Override
	public String createContainerAssertion(String issuer, String subjectNameQualifier, String nameIDFormat, String destination, String inResponseTo, String audienceUri, int validityMinutes, List assertions, Map attributes) throws Exception {
		// Each wrapped assertion is parsed from its XML before being handed to OpenSAML2Utils, in
		// the order of the input list.
		List assertionList = new ArrayList();
		Iterator it = assertions.iterator();
		while(it.hasNext())
			assertionList.add(OpenSAML2Utils.xmlToXmlObject((String)it.next()));
		Assertion containerAssertion = OpenSAML2Utils.createContainerAssertion(inResponseTo, issuer, subjectNameQualifier, nameIDFormat,
				audienceUri, destination, validityMinutes, assertionList, attributes);
		// A null from createContainerAssertion is passed on to the caller as null instead of being
		// serialized.
		return containerAssertion == null ? null : OpenSAML2Utils.xmlObjectToXml(containerAssertion);
	}

	/**
	 * A Response without assertions; a Response has no audience, so destinationAudience is unused.
	 */
	@Override
	public String createEmptyResponse(String issuer, String inResponseTo, String destination, String destinationAudience, String statusCode) throws ICARException {
		// The Response carries no second-level status and no assertions, because null is passed
		// for both. destinationAudience is not used at all.
		return OpenSAML2Utils.xmlObjectToXml(buildResponse(inResponseTo, destination, statusCode, null, issuer, null));
	}

	/**
	 * secondLevelStatus may be null; signed assertions keep their signature.
	 */
	@Override
	public String createResponse(String inResponseTo, String destination, String topLevelStatus, String secondLevelStatus, String issuer, List assertionXmlList) {
		return OpenSAML2Utils.xmlObjectToXml(buildResponse(inResponseTo, destination, topLevelStatus, secondLevelStatus, issuer, assertionXmlList));
	}

	@Override
	public String createSOAPEnvelope(String theSoapBody) {
		// The given XML becomes the only content of a SOAP Body, which is then wrapped in an
		// Envelope. getSOAPBodyContent performs the reverse step.
		return OpenSAML2Utils.xmlObjectToXml(OpenSAML2Utils.createSOAPEnvelope(OpenSAML2Utils.createSOAPBody(theSoapBody)));
	}

	@Override
	public String getACSURLFromAuthnRequest (String authnRequest) {
		return ((AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getAssertionConsumerServiceURL();
	}

	@Override
	public String getIssuerFromAssertion(String stringAssertion) {
		// Reads the Issuer value of the assertion. An assertion without an Issuer element makes
		// getValue be called on null, which throws a NullPointerException.
		return ((Assertion)OpenSAML2Utils.xmlToXmlObject(stringAssertion)).getIssuer().getValue();
	}

	/**
	 * @return the assertions of the response in XML, signatures included
	 */
	@Override
	public List getAssertionListFromResponse(String response) {
		List assertionList = new ArrayList();
		Iterator it = ((Response)OpenSAML2Utils.xmlToXmlObject(response)).getAssertions().iterator();
		while(it.hasNext())
			assertionList.add(OpenSAML2Utils.xmlObjectToXml((Assertion)it.next()));
		return assertionList;
	}

	@Override
	public Integer getAttributeConsumingServiceIndexFromAuthnRequest(String authnRequest) {
		// Returns null when the request has no AttributeConsumingServiceIndex, because the Integer
		// is passed through without unboxing.
		return ((AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getAttributeConsumingServiceIndex();
	}

	/**
	 * @return attribute name to the List of its String values
	 */
	@Override
	public Map getAttributeMapFromAttributeQuery(String attributeQuery) {
		// When the query names the same attribute twice, the later occurrence replaces the earlier
		// one's value list in the map.
		Map attributeMap = new HashMap();
		Iterator it = ((AttributeQuery)OpenSAML2Utils.xmlToXmlObject(attributeQuery)).getAttributes().iterator();
		while(it.hasNext()){
			Attribute attribute = (Attribute)it.next();
			attributeMap.put(attribute.getName(), getAttributeValues(attribute));
		}
		return attributeMap;
	}

	/**
	 * @return attribute name to the List of its String values, over every assertion of the response
	 */
	@Override
	public Map getAttributeMapFromResponse(String response) throws Exception {
		// Unlike the query form, values are merged across all assertions and statements. For
		// example, "Domain" with ["a"] in one assertion and ["b"] in another gives "Domain" ->
		// ["a", "b"]. AuthorityRegistrySAMLClientAdapter builds its AuthorityInfoBean from this
		// map.
		Map attributeMap = new HashMap();
		Iterator it = getAttributes(response).iterator();
		while(it.hasNext()){
			Attribute attribute = (Attribute)it.next();
			if(!attributeMap.containsKey(attribute.getName()))
				attributeMap.put(attribute.getName(), new ArrayList());
			((List)attributeMap.get(attribute.getName())).addAll(getAttributeValues(attribute));
		}
		return attributeMap;
	}

	/**
	 * @return attribute name to friendly name (null when the attribute has none)
	 */
	@Override
	public Map getAttributeFriendlyNameMapFromResponse(String response) {
		// When several attributes share a name, the one found last decides the friendly name, and
		// a null FriendlyName can overwrite an earlier non-null one.
		Map friendlyNameMap = new HashMap();
		Iterator it = getAttributes(response).iterator();
		while(it.hasNext()){
			Attribute attribute = (Attribute)it.next();
			friendlyNameMap.put(attribute.getName(), attribute.getFriendlyName());
		}
		return friendlyNameMap;
	}

	@Override
	public String getAttributeQueryFromSOAPEnvelope(String envelope) {
		// Attribute queries and attribute responses share one extraction path, which returns the
		// first element inside the SOAP Body.
		return getSOAPBodyContent(envelope);
	}

	@Override
	public String getAttributeResponseFromSOAPEnvelope(String envelope) {
		return getSOAPBodyContent(envelope);
	}

	/**
	 * @return the first value of the named attribute, null when the query does not hold one
	 */
	@Override
	public String getAttributeValueFromAttributeQuery(String attributeQuery, String name) {
		// Returns the first value in document order. When the attribute is absent or has no
		// readable value, the result is null.
		List values = (List)getAttributeMapFromAttributeQuery(attributeQuery).get(name);
		return values == null || values.isEmpty() ? null : (String)values.get(0);
	}

	/**
	 * @return the first assertion holding an authentication statement, in XML; null when none
	 */
	@Override
	public String getAuthenticationAssertionFromResponse(String response) {
		// Assertions that hold only attribute statements are skipped. The first one holding at
		// least one AuthnStatement is serialized and returned.
		Iterator it = ((Response)OpenSAML2Utils.xmlToXmlObject(response)).getAssertions().iterator();
		while(it.hasNext()){
			Assertion assertion = (Assertion)it.next();
			if(!assertion.getAuthnStatements().isEmpty())
				return OpenSAML2Utils.xmlObjectToXml(assertion);
		}
		return null;
	}

	/**
	 * @return the AuthnContextClassRef of the first authentication statement, null when none
	 */
	@Override
	public String getAuthenticationMethodFromAuthenticationAssertion(String authenticationAssertion) {
		List authnStatements = ((Assertion)OpenSAML2Utils.xmlToXmlObject(authenticationAssertion)).getAuthnStatements();
		if(authnStatements.isEmpty())
			return null;
		// Only the first AuthnStatement is read. An AuthnContext that uses a declaration instead
		// of a class reference gives null.
		AuthnContextClassRef authnContextClassRef = ((AuthnStatement)authnStatements.get(0)).getAuthnContext().getAuthnContextClassRef();
		return authnContextClassRef == null ? null : authnContextClassRef.getAuthnContextClassRef();
	}

	@Override
	public List getAuthenticationMethodsFromAuthnRequest(String authnRequest) {
		return OpenSAML2Utils.getAuthnContextClassRef(authnRequest);
	}

	@Override
	public String getIssuerFromAuthnRequest(String authnRequest) {
		return ((RequestAbstractType)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getIssuer().getValue();
	}

	@Override
	public String getDestinationFromAttributeQuery(String attributeQuery) {
		return ((RequestAbstractType)OpenSAML2Utils.xmlToXmlObject(attributeQuery)).getDestination();
	}

	@Override
	public String getDestinationFromAuthnRequest (String authnRequest) {
		return ((RequestAbstractType)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getDestination();
	}

	@Override
	public String getDestinationFromResponse (String response) {
		return ((StatusResponseType)OpenSAML2Utils.xmlToXmlObject(response)).getDestination();
	}

	@Override
	public String getIDFromAssertion(String stringAssertion) {
		return ((Assertion)OpenSAML2Utils.xmlToXmlObject(stringAssertion)).getID();
	}

	/**
	 * @return the request's Destination, the identity provider's URL
	 */
	@Override
	public String getIDPURLFromAuthnRequest (String authnRequest) {
		// The Destination of an AuthnRequest is the identity provider's SSO endpoint, so this
		// method only forwards to getDestinationFromAuthnRequest.
		return getDestinationFromAuthnRequest(authnRequest);
	}

	@Override
	public String getIssuerFromAttributeQuery(String attributeQuery) {
		return ((RequestAbstractType)OpenSAML2Utils.xmlToXmlObject(attributeQuery)).getIssuer().getValue();
	}

	/**
	 * @return the NameIDPolicy format, null when the request has no NameIDPolicy or no format
	 */
	@Override
	public String getNameIDPolicyFormatFromAuthnRequest(String authnRequest) {
		NameIDPolicy nameIDPolicy = ((AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getNameIDPolicy();
		// The NameIDPolicy element is optional, hence the null check before its format is read.
		return nameIDPolicy == null ? null : nameIDPolicy.getFormat();
	}

	@Override
	public String getSubjectNameIDFormatFromBearerAssertion(String assertion) {
		return ((Assertion)OpenSAML2Utils.xmlToXmlObject(assertion)).getSubject().getNameID().getFormat();
	}

	@Override
	public String getSubjectNameIDFormatFromResponse(String response) throws Exception {
		return OpenSAML2Utils.getSubject(response).getNameID().getFormat();
	}

	@Override
	public Date getNotBeforeFromAssertion(String stringAssertion) {
		// The Joda DateTime from the Conditions is converted to a java.util.Date. An assertion
		// without Conditions makes the call chain throw a NullPointerException.
		return getNotBeforeFromAuthnAssertion(stringAssertion).toDate();
	}

	@Override
	public DateTime getNotBeforeFromAuthnAssertion(String authenticationAssertion) {
		return ((Assertion)OpenSAML2Utils.xmlToXmlObject(authenticationAssertion)).getConditions().getNotBefore();
	}

	@Override
	public Date getNotOnOrAfterFromAssertion(String stringAssertion) {
		return getNotOnOrAfterFromAuthnAssertion(stringAssertion).toDate();
	}

	@Override
	public DateTime getNotOnOrAfterFromAuthnAssertion(String authnAssertion) {
		return ((Assertion)OpenSAML2Utils.xmlToXmlObject(authnAssertion)).getConditions().getNotOnOrAfter();
	}

	/**
	 * @return the Scoping ProxyCount, null when the request has none
	 */
	@Override
	public Integer getProxyCountFromAuthnRequest(String authnRequest) throws Exception {
		// A request without Scoping gives null. A Scoping without a ProxyCount also gives null,
		// because the getter's Integer is passed through as it is.
		Scoping scoping = ((AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getScoping();
		return scoping == null ? null : scoping.getProxyCount();
	}

	/**
	 * @return the first RequesterID (the last proxy's), null when there is none
	 */
	@Override
	public String getRequesterIDFromAuthnRequest(String authnRequest) {
		List requesterIDs = getRequesterIDListFromAuthnRequest(authnRequest);
		return requesterIDs.isEmpty() ? null : (String)requesterIDs.get(0);
	}

	@Override
	public List getRequesterIDListFromAuthnRequest(String authnRequest) {
		List requesterIDs = new ArrayList();
		// RequesterIDs are read only from a Scoping element; without one, the result is an empty
		// list, and getRequesterIDFromAuthnRequest then returns null.
		Scoping scoping = ((AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getScoping();
		if(scoping != null){
			Iterator it = scoping.getRequesterIDs().iterator();
			while(it.hasNext())
				requesterIDs.add(((RequesterID)it.next()).getRequesterID());
		}
		return requesterIDs;
	}

	@Override
	public String getIDFromRequest(String authnRequest) {
		return ((RequestAbstractType)OpenSAML2Utils.xmlToXmlObject(authnRequest)).getID();
	}

	@Override
	public String getIssuerFromResponse(String response) {
		return ((StatusResponseType)OpenSAML2Utils.xmlToXmlObject(response)).getIssuer().getValue();
	}

	/**
	 * @return the top-level status code
	 */
	@Override
	public String getStatusFromAuthnResponse(String response) {
		// Only the top-level StatusCode value is returned; any nested second-level code is
		// ignored.
		return ((StatusResponseType)OpenSAML2Utils.xmlToXmlObject(response)).getStatus().getStatusCode().getValue();
	}

	@Override
	public String getSubjectFromAttributeQuery(String attributeQuery) {
		// Reads the NameID value of the query's subject, which createAttributeQuery filled with
		// subjectID.
		return ((AttributeQuery)OpenSAML2Utils.xmlToXmlObject(attributeQuery)).getSubject().getNameID().getValue();
	}

	@Override
	public String getSubjectNameQualifierFromAttributeQuery(String attributeQuery) {
		return ((AttributeQuery)OpenSAML2Utils.xmlToXmlObject(attributeQuery)).getSubject().getNameID().getNameQualifier();
	}

	@Override
	public String getSubjectFromResponse(String response) throws ICARException {
		return OpenSAML2Utils.getSubject(response).getNameID().getValue();
	}

	/**
	 * assertionList holds assertions in XML.
	 */
	@Override
	public String insertAssertionsInResponse(String theResponse, List assertionList) {
		// Each given assertion is appended after those the response already holds, in list order.
		// Nothing is replaced or removed.
		Response response = (Response)OpenSAML2Utils.xmlToXmlObject(theResponse);
		Iterator it = assertionList.iterator();
		while(it.hasNext())
			response.getAssertions().add((Assertion)OpenSAML2Utils.xmlToXmlObject((String)it.next()));
		return OpenSAML2Utils.xmlObjectToXml(response);
	}

	/**
	 * The proxied query gets subjectNameQualifier on its subject and is signed; an original issuer
	 * "entity#service" makes the new issuer "issuer#service".
	 */
	@Override
	public String proxyAttributeQuery(String attributeQueryString, String issuer, String destinationURL, String subjectNameQualifier, KeyStore keystore, String pk_alias, String pk_password) {
		AttributeQuery attributeQuery = (AttributeQuery)OpenSAML2Utils.xmlToXmlObject(attributeQueryString);
		// The part after the first "#" of the original issuer is passed to the proxy. For example,
		// "spA#svc1" gives "svc1". When the issuer has no "#", indexOf returns -1, so the whole
		// value "spA" is passed.
		String originalIssuer = attributeQuery.getIssuer().getValue();
		AttributeQuery proxiedQuery = OpenSAML2Proxy.proxyAttributeQuery(attributeQuery, issuer, destinationURL,
				originalIssuer.substring(originalIssuer.indexOf("#") + 1));
		// The NameQualifier is set after OpenSAML2Proxy has built the query, so this value
		// replaces any qualifier the proxy copied.
		proxiedQuery.getSubject().getNameID().setNameQualifier(subjectNameQualifier);
		// Signing has to be the last change: the signature covers the DOM built at that moment, so
		// any later change to the object would make it stop verifying.
		return signAndSerialize(proxiedQuery, keystore, pk_alias, pk_password);
	}

	/**
	 * The proxied response keeps the original InResponseTo, goes to destinationURL and is signed.
	 */
	@Override
	public String proxyAttributeResponse(String attributeResponseString, String issuer, String destinationURL, KeyStore keystore, String pk_alias, String pk_password) {
		Response attributeResponse = (Response)OpenSAML2Utils.xmlToXmlObject(attributeResponseString);
		// The InResponseTo of the incoming response is reused, so the proxied answer still points
		// to the query that the final requester sent.
		Response proxiedResponse = OpenSAML2Proxy.proxyAttributeResponse(attributeResponse, attributeResponse.getInResponseTo(), issuer);
		// The Destination is set before signAndSerialize for the same reason as in
		// proxyAttributeQuery: the signature must cover it.
		proxiedResponse.setDestination(destinationURL);
		return signAndSerialize(proxiedResponse, keystore, pk_alias, pk_password);
	}

	/**
	 * The proxied request keeps the original NameIDPolicy format and requested context, asks for
	 * the response at responseURL and gains issuer as first RequesterID; relayState travels apart.
	 */
	@Override
	public String proxyAuthnRequest(String authnReqString, String issuer, String destinationURL, String responseURL, String relayState) {
		AuthnRequest authnRequest = (AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnReqString);
		// The NameIDPolicy format is copied from the incoming request, so a request without a
		// NameIDPolicy makes getNameIDPolicy() return null here, and the chained call throws a
		// NullPointerException. relayState is not passed on.
		return OpenSAML2Utils.xmlObjectToXml(OpenSAML2Proxy.proxyAuthnRequest(authnRequest, responseURL, issuer,
				authnRequest.getNameIDPolicy().getFormat(), destinationURL));
	}

	/**
	 * The proxied response goes to responseURL (Destination and Recipient), its assertions are
	 * restricted to the audience audienceEntityID, last validityMinutes minutes, get issuer as
	 * issuer and NameQualifier and are signed; relayState travels apart.
	 */
	@Override
	public String proxyAuthnResponse(String response, String issuer, String audienceEntityID, String responseURL, String relayState, String inResponseTo, String nameIdFormat, int validityMinutes, KeyStore keyStore, String pk_alias, String pk_password) throws Exception {
		// issuer is passed twice, once as the issuer and once in the later position for the
		// NameQualifier. Signing happens inside OpenSAML2Proxy with the given key, after which the
		// result is serialized.
		return OpenSAML2Utils.xmlObjectToXml(OpenSAML2Proxy.proxyAuthnResponse((Response)OpenSAML2Utils.xmlToXmlObject(response),
				validityMinutes, issuer, nameIdFormat, issuer, inResponseTo, audienceEntityID, responseURL, keyStore, pk_alias, pk_password));
	}

	@Override
	public String setAttributeConsumingServiceIndexInAuthnRequest(String authnRequest, Integer attrConsumingServiceIndex) {
		AuthnRequest request = (AuthnRequest)OpenSAML2Utils.xmlToXmlObject(authnRequest);
		// The index is replaced on the parsed request. A null index removes it, because the
		// Integer is set as it is.
		request.setAttributeConsumingServiceIndex(attrConsumingServiceIndex);
		return OpenSAML2Utils.xmlObjectToXml(request);
	}

	/**
	 * Destination and InResponseTo (the ID of the request sent) are checked in that order, then
	 * the top-level status must be Success.
	 */
	@Override
	public void processSAMLResponse(String responseString, String expectedDestination, String expectedInResponseTo) throws ICARException {
		Response response = (Response)OpenSAML2Utils.xmlToXmlObject(responseString);
		// The Destination check comes first, so a response meant for another endpoint is rejected
		// before its InResponseTo or status is looked at.
		if(!expectedDestination.equals(response.getDestination()))
			throw new ICARDestinationNotMatchException("Expected destination "+expectedDestination+", found "+response.getDestination());
		// A null expectedInResponseTo always fails this check. An unsolicited response, which has
		// no InResponseTo, is therefore never accepted here.
		if(expectedInResponseTo == null || !expectedInResponseTo.equals(response.getInResponseTo()))
			throw new ICARInResponseToNotMatchExcemption("Expected InResponseTo "+expectedInResponseTo+", found "+response.getInResponseTo());
		String status = response.getStatus().getStatusCode().getValue();
		// The comparison is against the SAML Success URI, so any other top-level code, such as
		// Requester or Responder, raises ICARStatusNotSuccessException.
		if(!StatusCode.SUCCESS_URI.equals(status))
			throw new ICARStatusNotSuccessException("Response status: "+status);
	}

	/**
	 * As the overload below, without the NameIDPolicy check.
	 */
	@Override
	public void processSAMLAuthnRequest(String samlRequest, String expectedDestination) throws Exception {
		// Passing null as the metadata file skips the NameIDPolicy check below; the other checks
		// still run.
		processSAMLAuthnRequest(samlRequest, expectedDestination, null);
	}

	/**
	 * The checks run in this order, the ProxyCount last because a caller may go on after it:
	 * Destination (ICARDestinationNotMatchException), NameIDPolicy format among the metadata's
	 * NameIDFormats (ICARInvalidNameIDPolicyException), a RequestedAuthnContext holds
	 * AuthnContextClassRefs (ICARInvalidRequestedAuthnContextException), ProxyCount not 0
	 * (ICARProxyCountException).
	 */
	@Override
	public void processSAMLAuthnRequest(String samlRequest, String expectedDestination, String localIdPMetadataFile) throws Exception {
		AuthnRequest authnRequest = (AuthnRequest)OpenSAML2Utils.xmlToXmlObject(samlRequest);
		if(!expectedDestination.equals(authnRequest.getDestination()))
			throw new ICARDestinationNotMatchException("Expected destination "+expectedDestination+", found "+authnRequest.getDestination());
		NameIDPolicy nameIDPolicy = authnRequest.getNameIDPolicy();
		// The format check runs only when a metadata file is given and the request carries a
		// NameIDPolicy with a format. A policy without a format is accepted without looking at the
		// metadata.
		if(localIdPMetadataFile != null && nameIDPolicy != null && nameIDPolicy.getFormat() != null){
			List supportedFormats = OpenSAML2MetadataManagerWrapper.getInstance().getSupportedNameIDFormatsFromLocalIDPMetadata(localIdPMetadataFile);
			// A metadata file that yields no format list, so null, rejects every requested format.
			if(supportedFormats == null || !supportedFormats.contains(nameIDPolicy.getFormat()))
				throw new ICARInvalidNameIDPolicyException("Unsupported NameIDPolicy format: "+nameIDPolicy.getFormat());
		}
		RequestedAuthnContext requestedAuthnContext = authnRequest.getRequestedAuthnContext();
		// An absent RequestedAuthnContext is accepted; only one present but empty is rejected.
		// createAuthnRequest never emits such an empty element.
		if(requestedAuthnContext != null && requestedAuthnContext.getAuthnContextClassRefs().isEmpty())
			throw new ICARInvalidRequestedAuthnContextException("RequestedAuthnContext without AuthnContextClassRef");
		Scoping scoping = authnRequest.getScoping();
		// Only a ProxyCount of exactly 0 is rejected. A missing Scoping, a missing ProxyCount or
		// any other value such as 1 passes.
		if(scoping != null && scoping.getProxyCount() != null && scoping.getProxyCount().intValue() == 0)
			throw new ICARProxyCountException("ProxyCount is 0: the request may not be proxied");
	}

	/**
	 * Builds a Response with a fresh ID, version 2.0, the current IssueInstant, and the given
	 * status, issuer and correlation values. createResponse and createEmptyResponse share this
	 * helper.
	 */
	private static Response buildResponse(String inResponseTo, String destination, String topLevelStatus, String secondLevelStatus, String issuer, List assertionXmlList) {
		Response response = (Response)OpenSAML2Utils.buildObject(Response.DEFAULT_ELEMENT_NAME);
		response.setID(ICARSAML2Utils.generateID());
		response.setVersion(SAMLVersion.VERSION_20);
		response.setIssueInstant(new DateTime());
		response.setInResponseTo(inResponseTo);
		response.setDestination(destination);
		response.setIssuer(OpenSAML2Utils.createIssuer(issuer));
		response.setStatus(OpenSAML2Utils.createStatus(topLevelStatus, secondLevelStatus));
		// A null list leaves the response without assertions, which is how createEmptyResponse
		// builds its message.
		if(assertionXmlList != null){
			Iterator it = assertionXmlList.iterator();
			while(it.hasNext())
				response.getAssertions().add((Assertion)OpenSAML2Utils.xmlToXmlObject((String)it.next()));
		}
		return response;
	}

	/**
	 * Flattens the attributes of every attribute statement of every assertion into one list,
	 * keeping document order. The attribute-map and friendly-name-map readers depend on that
	 * order.
	 */
	private static List getAttributes(String response) {
		List attributes = new ArrayList();
		Iterator assertionIterator = ((Response)OpenSAML2Utils.xmlToXmlObject(response)).getAssertions().iterator();
		while(assertionIterator.hasNext()){
			Iterator statementIterator = ((Assertion)assertionIterator.next()).getAttributeStatements().iterator();
			while(statementIterator.hasNext())
				attributes.addAll(((AttributeStatement)statementIterator.next()).getAttributes());
		}
		return attributes;
	}

	/**
	 * Values typed xs:string and untyped ones are read as text.
	 */
	private static List getAttributeValues(Attribute attribute) {
		// Values typed as xs:string come back as XSString, and untyped ones as XSAny. A value of
		// any other type is skipped, so it is missing from the returned list without raising an
		// error.
		List values = new ArrayList();
		Iterator it = attribute.getAttributeValues().iterator();
		while(it.hasNext()){
			XMLObject value = (XMLObject)it.next();
			if(value instanceof XSString)
				values.add(((XSString)value).getValue());
			else if(value instanceof XSAny)
				values.add(((XSAny)value).getTextContent());
		}
		return values;
	}

	private static String getSOAPBodyContent(String envelope) {
		Envelope soapEnvelope = (Envelope)OpenSAML2Utils.xmlToXmlObject(envelope);
		// Only the first child of the Body is returned. An empty Body makes get(0) throw an
		// IndexOutOfBoundsException.
		return OpenSAML2Utils.xmlObjectToXml(soapEnvelope.getBody().getUnknownXMLObjects().get(0));
	}

	/**
	 * Signs with RSA-SHA1 through the four-argument signSAMLObject and returns the signed XML. Any
	 * signing failure is logged and rethrown as an ICARException.
	 */
	private static String signAndSerialize(SignableSAMLObject samlObject, KeyStore keystore, String alias, String password) {
		try {
			OpenSAML2SignatureManager.signSAMLObject(samlObject, keystore, alias, password);
		} catch (Exception e) {
			logger.error(e);
			throw new ICARException("Could not sign the SAML object", e);
		}
		// Serializing after signing keeps the Signature element in the output; serializing before
		// would lose it.
		return OpenSAML2Utils.xmlObjectToXml(samlObject);
	}

	@Override
	public void validateSAMLObject(String samlObject) throws Exception {
		// The input must parse to a signable SAML object, or the cast throws a ClassCastException.
		// The schema is validated first and then the SAML specification rules.
		SignableSAMLObject signableObject = (SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(samlObject);
		OpenSAML2Utils.validateSAMLObjectSchema(signableObject);
		OpenSAML2Utils.validateSAMLObjectSpecification(signableObject);
	}

	@Override
	public boolean isSAMLObjectsTrusted(String samlObject, KeyStore trustStore) throws TrustException {
		// Checks the signature by PKIX path validation against the truststore's certificates. An
		// unsigned object gives false rather than an exception.
		return OpenSAML2SignatureManager.isSAMLObjectsTrusted((SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(samlObject), trustStore);
	}

	@Override
	public boolean isSigned(String samlObject) {
		// Reports only whether a Signature element is present, not whether it verifies.
		return ((SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(samlObject)).isSigned();
	}

	/**
	 * Signs the SAML message with RSA-SHA1.
	 *
	 * @throws ICARException if the message cannot be signed
	 */
	@Override
	public String signSAMLString(String xmlString, KeyStore keyStore, String alias, String password) {
		// Uses the RSA-SHA1 default. signSAMLFile is the variant that lets the caller choose the
		// algorithm.
		return signAndSerialize((SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(xmlString), keyStore, alias, password);
	}

	/**
	 * Signs the SAML document of inputFile into outputFile.
	 */
	@Override
	public void signSAMLFile(String inputFile, String outputFile, String sigAlgorithm, KeyStore keyStore, String alias, String password) throws Exception {
		// The input file is read as raw bytes and decoded as UTF-8 before parsing.
		SignableSAMLObject samlObject = (SignableSAMLObject) OpenSAML2Utils.xmlToXmlObject(
				new String(CommonUtils.readRawBytesFromFilename(inputFile), "UTF-8"));
		OpenSAML2SignatureManager.signSAMLObject(samlObject, keyStore, alias, password, sigAlgorithm);
		// The output file is opened only after signing has succeeded, so a signing failure leaves
		// no empty or partial output file.
		OutputStream out = new FileOutputStream(outputFile);
		try {
			out.write(OpenSAML2Utils.xmlObjectToXml(samlObject).getBytes("UTF-8"));
		} finally {
			// The stream is closed in finally, so it is released even when the write fails.
			out.close();
		}
	}

	/**
	 * @return true when the signature is made with the key of one of the certificates
	 * @throws ICARException when it is not (callers rely on the exception)
	 */
	@Override
	public boolean verifySignedSAMLString(String samlXml, List certificates) throws ICARException {
		// The method either returns true or throws; it never returns false. A caller testing only
		// the return value would therefore never see a failed check, because the failure arrives
		// as the exception.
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
		// A request missing SAMLRequest, SigAlg or Signature gives false rather than an exception.
		// RelayState is optional.
		if (samlRequest == null || sigAlg == null || signature == null)
			return false;
		try {
			// getParameter returns decoded values, so each one is URL-encoded again to rebuild the
			// exact bytes that were signed. An encoding that differs from the sender's makes the
			// check fail even when the signature is genuine.
			StringBuffer signedContent = new StringBuffer("SAMLRequest=").append(URLEncoder.encode(samlRequest, "UTF-8"));
			// When there is no RelayState, the "&RelayState=" part is left out entirely, because
			// the signed string is built the same way on the sending side.
			if (relayState != null)
				signedContent.append("&RelayState=").append(URLEncoder.encode(relayState, "UTF-8"));
			signedContent.append("&SigAlg=").append(URLEncoder.encode(sigAlg, "UTF-8"));
			// The Signature parameter is Base64-decoded into the raw signature bytes. SigAlg is
			// both part of the signed string and the algorithm used to check it.
			return OpenSAML2SignatureManager.verifySignature(Base64.decodeBase64(signature.getBytes("UTF-8")),
					signedContent.toString().getBytes("UTF-8"), sigAlg, certificates);
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
			return false;
		}
	}

	@Override
	public String changeAttributeConsumingServiceIndex(String acsXml, Integer newIndex) {
		// This method and the metadata lookups below that take no truststore pass their work on to
		// OpenSAML2MetadataManagerWrapper unchanged.
		return OpenSAML2MetadataManagerWrapper.getInstance().changeAttributeConsumingServiceIndex(acsXml, newIndex);
	}

	@Override
	public String getACSURLFromLocalSPMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromLocalSPMetadata(metadataFilename);
	}

	@Override
	public String getACSURLFromLocalSPMetadata(String metadataFilename, String returnBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromLocalSPMetadata(metadataFilename, returnBinding);
	}

	@Override
	public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromSPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, int acsIndex, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		// The truststore forms of the metadata lookups fetch the EntityDescriptor through
		// retrieveEntityDescriptor, which applies the trust check, and then read the SAML 2.0
		// protocol role descriptor, here the SP one.
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS), acsIndex);
	}

	@Override
	public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String returnBinding, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		// Same path as the index form, with the assertion consumer service chosen by binding
		// instead of by index.
		return OpenSAML2MetadataManager.getACSURLFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS), returnBinding);
	}

	@Override
	public String getACSURLFromSPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String returnBinding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getACSURLFromSPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, returnBinding);
	}

	@Override
	public String getAttributeConsumingServiceNameFromLocalSPMetadata(String metadataFilename, Integer attributeConsumingServiceIndex) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceNameFromLocalSPMetadata(metadataFilename, attributeConsumingServiceIndex);
	}

	@Override
	public String getAttributeConsumingServiceNameFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceNameFromSPMetadata(metadataProviderURL, attributeConsumingServiceIndex, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public String getAttributeConsumingServiceNameFromSPMetadata (String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getAttributeConsumingServiceNameFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attributeConsumingServiceIndex);
	}

	@Override
	public String getAttributeConsumingServiceXMLFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceXMLFromSPMetadata(metadataProviderURL, attributeConsumingServiceIndex, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public String getAttributeConsumingServiceXMLFromSPMetadata (String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getAttributeConsumingServiceXMLFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attributeConsumingServiceIndex);
	}

	@Override
	public String addAttributeConsumingServiceToLPMetadata(String metadataFilename, String acsXml, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().addAttributeConsumingServiceToLPMetadata(metadataFilename, acsXml, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public Map getAttributeConsumingServiceNamesMapFromLocalAAMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeConsumingServiceNamesMapFromLocalAAMetadata(metadataFilename);
	}

	@Override
	public URL getAttributeServiceURLFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeServiceURLFromAAMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public URL getAttributeServiceURLFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws Exception {
		// With the trust check on, the wrapper's trusted lookup uses the truststore. With it off,
		// the truststore is never read and may be null.
		if (trustCheckEnabled)
			return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeServiceURLFromTrustedAAMetadata(metadataProviderURL, truststore, metadataConnectionTimeout, metadataCacheLocation);
		return OpenSAML2MetadataManagerWrapper.getInstance().getAttributeServiceURLFromAAMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public List getCertificateListFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getCertificateListFromAAMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public List getCertificateListFromAAMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		// Returns the certificates of the attribute authority role.
		// AuthorityRegistrySAMLClientAdapter verifies the registry's responses against them.
		return OpenSAML2MetadataManager.getCertificateListFromAAMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getAttributeAuthorityDescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public List getCertificateListFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getCertificateListFromIdPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public List getCertificateListFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		// The IdP role's certificates; verifyReceivedSAMLObjectSignature uses them for Responses.
		return OpenSAML2MetadataManager.getCertificateListFromIdPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getIDPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public List getCertificateListFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getCertificateListFromSPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public List getCertificateListFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException, CertificateException {
		// The SP role's certificates; verifyReceivedSAMLObjectSignature uses them for
		// AuthnRequests.
		return OpenSAML2MetadataManager.getCertificateListFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public String getEntityDescriptorFromLocalMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getEntityDescriptorFromLocalMetadata(metadataFilename);
	}

	@Override
	public String getEntityIDFromMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getEntityIDFromMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public String getEntityIDFromMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		// Only the entityID attribute of the descriptor is read, once the trust check has passed.
		return retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getEntityID();
	}

	@Override
	public String getEntityIDFromLocalMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getEntityIDFromLocalMetadata(metadataFilename);
	}

	@Override
	public List getSupportedNameIDFormatsFromLocalIDPMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSupportedNameIDFormatsFromLocalIDPMetadata(metadataFilename);
	}

	@Override
	public List getSupportedNameIDFormatsFromLocalSPMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSupportedNameIDFormatsFromLocalSPMetadata(metadataFilename);
	}

	@Override
	public boolean getWantAuthnRequestsSignedFromLocalMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getWantAuthnRequestsSignedFromLocalMetadata(metadataFilename);
	}

	/**
	 * As for the local metadata, an absent WantAuthnRequestsSigned is read as true.
	 */
	@Override
	public boolean getWantAuthnRequestsSignedFromIDPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws Exception {
		XSBooleanValue wantAuthnRequestsSigned = retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled)
				.getIDPSSODescriptor(SAMLConstants.SAML20P_NS).getWantAuthnRequestsSignedXSBoolean();
		// An absent attribute means true. For example, an IdP role without WantAuthnRequestsSigned
		// returns true, and one with the value "false" returns false.
		return wantAuthnRequestsSigned == null || wantAuthnRequestsSigned.getValue().booleanValue();
	}

	@Override
	public boolean getWantAssertionsSignedFromLocalMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getWantAssertionsSignedFromLocalMetadata(metadataFilename);
	}

	@Override
	public Map getRequestedAttributeNamesFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getRequestedAttributeNamesFromSPMetadata(metadataProviderURL, attributeConsumingServiceIndex, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public Map getRequestedAttributeNamesFromSPMetadata(String metadataProviderURL, Integer attributeConsumingServiceIndex, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getRequestedAttributeNamesFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attributeConsumingServiceIndex);
	}

	@Override
	public Map getRequestedAttributeNamesFromLocalSPMetadata(String metadataFilename, Integer attributeConsumingServiceIndex) throws Exception {
		// Local metadata is read from the file with no trust check, unlike the remote truststore
		// form above.
		return OpenSAML2MetadataManager.getRequestedAttributeNamesFromSPMetadata(OpenSAML2MetadataManager.retrieveLocalEntityDescriptor(metadataFilename).getSPSSODescriptor(SAMLConstants.SAML20P_NS), attributeConsumingServiceIndex);
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String binding) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSSOServiceURLFromIdPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, binding);
	}

	@Override
	public String getSSOServiceURLFromIdPMetadata (String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, String binding, KeyStore truststore, boolean trustCheckEnabled) throws Exception {
		// getSSOServiceURLFromTrustedIdPMetadata takes no binding, so the binding is applied here
		return OpenSAML2MetadataManager.getSSOServiceURLFromIdPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getIDPSSODescriptor(SAMLConstants.SAML20P_NS), binding);
	}

	@Override
	public String deleteAttributeConsumingServiceToLPMetadata(String metadataFilename, int acsIndex, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().deleteAttributeConsumingServiceToLPMetadata(metadataFilename, acsIndex, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public int getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(String metadataFilename) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getDefaultAttributeConsumingServiceIndexFromLocalSPMetadata(metadataFilename);
	}

	@Override
	public List getSupportedNameIDFormatsFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation) throws Exception {
		return OpenSAML2MetadataManagerWrapper.getInstance().getSupportedNameIDFormatsFromIdPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation);
	}

	@Override
	public List getSupportedNameIDFormatsFromIdPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getSupportedNameIDFormatsFromIdPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getIDPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public Map<String, String> getOrganizationDisplaynameFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getOrganizationDisplayNameFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public OrganizationBean getOrganizationFromSPMetadata(String metadataProviderURL, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getOrganizationFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS));
	}

	@Override
	public List<ContactPersonBean> getContactPersonsFromSPMetadata(String metadataProviderURL, String contactType, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, KeyStoreException, MetadataProviderException {
		return OpenSAML2MetadataManager.getContactPersonsFromSPMetadata(retrieveEntityDescriptor(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled).getSPSSODescriptor(SAMLConstants.SAML20P_NS), contactType);
	}

	/**
	 * Verifies the signature of a received AuthnRequest (XML string, or the HttpServletRequest of
	 * the HTTP-Redirect binding) with the SP keys, or of a Response with the IdP keys, of the
	 * issuer's metadata (at its MetadataProviderURL).
	 *
	 * @exception ICARException when the signature does not verify or the keys cannot be read
	 */
	@Override
	public void verifyReceivedSAMLObjectSignature(Object samlObject, AuthorityInfoBean authorityInfo, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws ICARException {
		// The signature mode is passed as null, which the other form never reads, and the metadata
		// location is the MetadataProviderURL held by the authority information.
		verifyReceivedSAMLObjectSignature(samlObject, authorityInfo.getMetadataProviderURL(), null, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
	}

	/**
	 * As the AuthorityInfoBean form. The signature mode is not read: the type of samlObject
	 * gives it.
	 */
	@Override
	public void verifyReceivedSAMLObjectSignature(Object samlObject, String metadataProviderURL, String signatureMode, int metadataConnectionTimeout, String metadataCacheLocation, KeyStore truststore, boolean trustCheckEnabled) throws ICARException {
		try {
			// A servlet request means the HTTP-Redirect binding: the signature travels in the
			// query parameters and is checked against the SP keys of the metadata.
			if (samlObject instanceof HttpServletRequest) {
				if (!verifyAuthnRequestSignature((HttpServletRequest) samlObject,
						getCertificateListFromSPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled)))
					throw new ICARException("The signature of the AuthnRequest could not be verified");
				return;
			}
			// Anything that is not a servlet request is treated as an XML String. Another type
			// fails the cast, and the last catch turns that into an ICARException.
			XMLObject xmlObject = OpenSAML2Utils.xmlToXmlObject((String) samlObject);
			List certificates;
			// The type of the parsed message chooses the role whose keys are used: SP keys for an
			// AuthnRequest, IdP keys for a Response. Every other element is refused.
			if (xmlObject instanceof AuthnRequest)
				certificates = getCertificateListFromSPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
			else if (xmlObject instanceof Response)
				certificates = getCertificateListFromIdPMetadata(metadataProviderURL, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
			else
				throw new ICARException("Unexpected SAML object: " + xmlObject.getElementQName());
			if (!OpenSAML2SignatureManager.verifySignature((SignableSAMLObject) xmlObject, certificates))
				throw new ICARException("The signature of the " + xmlObject.getElementQName().getLocalPart() + " could not be verified");
		} catch (ICARException e) {
			// ICARExceptions thrown inside the try are rethrown unchanged, so their specific
			// messages are not wrapped by the generic catch below.
			throw e;
		} catch (Exception e) {
			logger.error(e);
			// Any other failure, such as a metadata, trust or parsing error, is logged and
			// wrapped, so callers only have to handle ICARException.
			throw new ICARException("Could not verify the signature: " + e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the metadata at metadataURL; when trustCheckEnabled, its signature must be trusted
	 * by the truststore, as in the "Trusted" lookups of OpenSAML2MetadataManagerWrapper.
	 */
	private EntityDescriptor retrieveEntityDescriptor(String metadataURL, int metadataConnectionTimeout, String metadataCacheLocation,
			KeyStore truststore, boolean trustCheckEnabled) throws TrustException, UnsupportedEncodingException, MetadataProviderException {
		// The metadata at the URL is fetched first, with its connection timeout and cache folder,
		// whether or not the trust check is enabled.
		EntityDescriptor descriptor = OpenSAML2MetadataManager.retrieveEntityDescriptor(metadataURL, metadataConnectionTimeout, metadataCacheLocation);
		// The EntityDescriptor's own signature must pass PKIX validation against the truststore.
		// Unsigned metadata also fails, because isSAMLObjectsTrusted returns false for an object
		// with no Signature.
		if (trustCheckEnabled && !OpenSAML2SignatureManager.isSAMLObjectsTrusted(descriptor, truststore))
			throw new TrustException(new ICARException("The metadata at " + metadataURL + " is not trusted"));
		return descriptor;
	}
}
