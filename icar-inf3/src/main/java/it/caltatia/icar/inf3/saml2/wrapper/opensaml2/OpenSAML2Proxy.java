/*
 * Builds forwardable copies of SAML 2.0 attribute queries, attribute responses, authentication
 * requests and authentication responses, using OpenSAML builders reached through OpenSAML2Utils
 * and IDs from ICARSAML2Utils. The methods are static and keep no state between calls, so each
 * result depends only on its arguments and the current clock. proxyAuthnResponse hands the
 * incoming assertions to proxyAssertionList, which rewrites each assertion for the new audience,
 * then serialises, re-parses and signs it with the supplied keystore entry. Requests are rebuilt
 * mostly element by element, while some child elements are taken over unchanged from the input.
 */
package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import it.caltatia.icar.inf3.saml2.ICARSAML2Utils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.RequesterID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Scoping;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;

/**
 * Static helpers that rebuild an incoming SAML 2.0 message for forwarding. Each rebuilt message
 * gets a fresh ID, the current time as IssueInstant, and this proxy's issuer and, except in
 * proxyAttributeResponse, a new destination; selected fields are carried over from the input.
 * proxyAssertionList keeps each assertion's own ID and IssueInstant.
 */
public class OpenSAML2Proxy {
	
	/**
	 * Creates an AttributeQuery to be sent to the Identity Provider in order to obtain user's data
	 * 
	 * @param attributeQuery
	 * @param issuerValue
	 * @param newDestination
	 * @param service
	 * @return
	 */
	public static AttributeQuery proxyAttributeQuery(AttributeQuery attributeQuery, String issuerValue, String newDestination, String service){
		// A new element is built instead of editing the incoming query, so the original stays
		// intact for the caller; only consent is carried over as is.
		AttributeQuery proxiedAttributeQuery = (AttributeQuery) OpenSAML2Utils.buildObject(AttributeQuery.DEFAULT_ELEMENT_NAME);
		DateTime now = new DateTime();
		proxiedAttributeQuery.setConsent(attributeQuery.getConsent());
		proxiedAttributeQuery.setDestination(newDestination);
		proxiedAttributeQuery.setID(ICARSAML2Utils.generateID());
		proxiedAttributeQuery.setIssueInstant(now);
		// The incoming query must have an Issuer and a Subject with a NameID, because all three
		// are read here without null checks.
		String originalIssuer=attributeQuery.getIssuer().getValue();
		String originalSubjectNameQualifier=attributeQuery.getSubject().getNameID().getNameQualifier();
		String originalSubjectValue=attributeQuery.getSubject().getNameID().getValue();
		Issuer issuer = (Issuer) OpenSAML2Utils.buildObject(Issuer.DEFAULT_ELEMENT_NAME);

		// For example, with issuerValue "P" and service "S", an original issuer containing '#'
		// gives the new issuer "P#S", and an original issuer without '#' gives just "P".
		if(originalIssuer.indexOf ("#") >=0 && originalIssuer.indexOf("#")<originalIssuer.length()){
			//Original issuer contains '#': append the service to the new issuer
			issuer.setValue(issuerValue+"#"+service);
		} else {
			issuer.setValue(issuerValue);
		}
		proxiedAttributeQuery.setIssuer(issuer);
		// The subject is recreated from the original NameID's qualifier and value only, so any
		// other NameID fields or subject confirmations of the query are not forwarded.
		proxiedAttributeQuery.setSubject(OpenSAML2Utils.createSubject(originalSubjectNameQualifier, originalSubjectValue));
		proxiedAttributeQuery.setVersion(SAMLVersion.VERSION_20);
		// The attributes go through copyAttributes instead of being added directly, so the new
		// query gets its own attribute elements.
		proxiedAttributeQuery.getAttributes().addAll(OpenSAML2Utils.copyAttributes(attributeQuery.getAttributes()));
		
		return proxiedAttributeQuery;
	}
	
	
	/**
	 * Creates a Response containing user's attributes. 
	 * 
	 * @param attributeResponse
	 * @param inResponseTo
	 * @param issuerValue
	 * @return
	 */
	public static Response proxyAttributeResponse(Response attributeResponse, String inResponseTo, String issuerValue) {

		// No destination is set on this response; the caller supplies inResponseTo, which links it
		// to the request this proxy received.
		Response proxiedAttributeResponse = (Response) OpenSAML2Utils.buildObject(Response.DEFAULT_ELEMENT_NAME);
		DateTime now = new DateTime();
		proxiedAttributeResponse.setID(ICARSAML2Utils.generateID());
		proxiedAttributeResponse.setVersion(SAMLVersion.VERSION_20);
		proxiedAttributeResponse.setIssueInstant(now);
		proxiedAttributeResponse.setStatus(OpenSAML2Utils.copyStatus(attributeResponse.getStatus()));
		proxiedAttributeResponse.setIssuer(OpenSAML2Utils.createIssuer(issuerValue));
		proxiedAttributeResponse.setInResponseTo(inResponseTo);
		// The assertions are copied as they are; unlike proxyAuthnResponse, they are not re-issued
		// or re-signed here.
		proxiedAttributeResponse.getAssertions().addAll(OpenSAML2Utils.copyAssertionList( attributeResponse.getAssertions()));
		
		return proxiedAttributeResponse;

	}

	/**
	 * Creates the AuthenticationRequest to be sent to the IdP
	 * 
	 * @param authnRequest
	 * @param acsURL
	 * @param issuer
	 * @param newNameIDPolicyFormat
	 * @param newDestination
	 * @return
	 */
	public static AuthnRequest proxyAuthnRequest(AuthnRequest authnRequest, String acsURL, String issuer, 
			String newNameIDPolicyFormat, String newDestination) {

		AuthnRequest proxiedAuthnRequest = (AuthnRequest) OpenSAML2Utils.buildObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		DateTime now = new DateTime();
		// The NameIDPolicy is rebuilt so the format can be replaced by newNameIDPolicyFormat while
		// AllowCreate and SPNameQualifier keep their incoming values; the incoming request must
		// carry a NameIDPolicy.
		NameIDPolicy newNameIDPolicy = (NameIDPolicy) OpenSAML2Utils.buildObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
		newNameIDPolicy.setAllowCreate(authnRequest.getNameIDPolicy().getAllowCreate());
		newNameIDPolicy.setSPNameQualifier(authnRequest.getNameIDPolicy().getSPNameQualifier());
		newNameIDPolicy.setFormat(newNameIDPolicyFormat);

		//copy RequestedAuthnContext from original AuthnRequest
		if( authnRequest.getRequestedAuthnContext() != null ){
			// Each AuthnContextClassRef is rebuilt one by one in the original order, keeping the
			// comparison type, so the forwarded request asks for the same authentication contexts.
			RequestedAuthnContext newRequestedAuthnContext = (RequestedAuthnContext) OpenSAML2Utils.buildObject(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
			newRequestedAuthnContext.setComparison(authnRequest.getRequestedAuthnContext().getComparison());
			for(int j=0;j<authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs().size();j++){
				AuthnContextClassRef authnContextClassRef=authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs().get(j);
				AuthnContextClassRef newAuthnContextClassRef=(AuthnContextClassRef)OpenSAML2Utils.buildObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
				newAuthnContextClassRef.setAuthnContextClassRef(authnContextClassRef.getAuthnContextClassRef());
				newRequestedAuthnContext.getAuthnContextClassRefs().add(newAuthnContextClassRef);
			}
			proxiedAuthnRequest.setRequestedAuthnContext(newRequestedAuthnContext);
		}

		
		proxiedAuthnRequest.setAssertionConsumerServiceIndex(authnRequest.getAssertionConsumerServiceIndex());
		proxiedAuthnRequest.setAttributeConsumingServiceIndex(authnRequest.getAttributeConsumingServiceIndex());
		// Conditions, extensions and subject are set from the original request's own objects
		// instead of being rebuilt like NameIDPolicy and RequestedAuthnContext.
		proxiedAuthnRequest.setConditions(authnRequest.getConditions());
		proxiedAuthnRequest.setConsent(authnRequest.getConsent());
		proxiedAuthnRequest.setDestination(newDestination);
		proxiedAuthnRequest.setExtensions(authnRequest.getExtensions());
		proxiedAuthnRequest.setForceAuthn(authnRequest.isForceAuthn());
		proxiedAuthnRequest.setID(ICARSAML2Utils.generateID());
		proxiedAuthnRequest.setIsPassive(authnRequest.isPassive());
		proxiedAuthnRequest.setIssueInstant(now);
		if( authnRequest.getScoping() != null ) {
			// This proxy's issuer is inserted at index 0, ahead of the copied RequesterIDs; for
			// example, incoming RequesterIDs [A, B] become [issuer, A, B]. A request without
			// Scoping gets no RequesterID.
			Scoping newScoping = OpenSAML2Utils.copyScoping(authnRequest.getScoping());			
			RequesterID newRequesterID = (RequesterID) OpenSAML2Utils.buildObject(RequesterID.DEFAULT_ELEMENT_NAME);
			newRequesterID.setRequesterID(issuer);
			newScoping.getRequesterIDs().add(0, newRequesterID);
			proxiedAuthnRequest.setScoping(newScoping);
		}
		proxiedAuthnRequest.setSubject(authnRequest.getSubject());
		proxiedAuthnRequest.setVersion(authnRequest.getVersion());
		proxiedAuthnRequest.setProtocolBinding(authnRequest.getProtocolBinding());
		proxiedAuthnRequest.setProviderName(authnRequest.getProviderName());
		proxiedAuthnRequest.setNameIDPolicy(newNameIDPolicy);
		proxiedAuthnRequest.setIssuer(OpenSAML2Utils.createIssuer(issuer));
		// The assertion consumer URL is replaced by acsURL, while the incoming
		// AssertionConsumerServiceIndex set above is still copied over.
		proxiedAuthnRequest.setAssertionConsumerServiceURL(acsURL);

		return proxiedAuthnRequest;
	}

	/**
	 * Create the authenticationResponse to be sent to the Service Provider
	 * 
	 * @param response
	 * @param assertionDurationMinutes
	 * @param issuerSubjectNameQualifier
	 * @param newNameIdFormat
	 * @param issuerValue
	 * @param inResponseTo
	 * @param destinationEntityID
	 * @param destinationURL
	 * @param keyStore
	 * @param keystoreAlias
	 * @param keystorePassword
	 * @return
	 * @throws Exception
	 */
	public static Response proxyAuthnResponse(Response response, int assertionDurationMinutes, 
			String issuerSubjectNameQualifier, String newNameIdFormat, String issuerValue, 
			String inResponseTo, String destinationEntityID, String destinationURL,
			KeyStore keyStore, String keystoreAlias, String keystorePassword) throws Exception{
		// The outgoing response is addressed to destinationURL and answers inResponseTo; status,
		// consent, extensions and version come from the incoming response.
		Response proxiedAuthnResponse = (Response) OpenSAML2Utils.buildObject(Response.DEFAULT_ELEMENT_NAME);
		DateTime now = new DateTime();
		proxiedAuthnResponse.setID(ICARSAML2Utils.generateID());
		proxiedAuthnResponse.setInResponseTo(inResponseTo);
		proxiedAuthnResponse.setIssueInstant(now);
		proxiedAuthnResponse.setConsent(response.getConsent());
		proxiedAuthnResponse.setDestination(destinationURL);
		proxiedAuthnResponse.setExtensions(response.getExtensions());
		proxiedAuthnResponse.setStatus(OpenSAML2Utils.copyStatus(response.getStatus()));
		proxiedAuthnResponse.setVersion(response.getVersion());
		proxiedAuthnResponse.setIssuer(OpenSAML2Utils.createIssuer(issuerValue));
		// The same now used for IssueInstant is handed on as the base time for each assertion's
		// Conditions, so the response and its assertions share one reference instant.
		proxiedAuthnResponse.getAssertions().addAll(proxyAssertionList(now, assertionDurationMinutes, 
				response.getAssertions(), issuerSubjectNameQualifier, newNameIdFormat, issuerValue, 
				inResponseTo, destinationEntityID, destinationURL, keyStore, keystoreAlias, keystorePassword));
		
		return proxiedAuthnResponse;
	}
	
	/**
	 * Proxies each Assertion in the authentication response to be sent to the Service Provider
	 * 
	 * @param issueInstant
	 * @param assertionDurationMinutes
	 * @param assertionList
	 * @param issuerSubjectNameQualifier
	 * @param newNameIdFormat
	 * @param issuerValue
	 * @param inResponseTo
	 * @param destinationEntityID
	 * @param destinationURL
	 * @param keyStore
	 * @param keystoreAlias
	 * @param keystorePassword
	 * @return
	 * @throws Exception
	 */
	public static List proxyAssertionList(DateTime issueInstant, int assertionDurationMinutes, 
			List assertionList, String issuerSubjectNameQualifier, String newNameIdFormat, 
			String issuerValue, String inResponseTo, String destinationEntityID, String destinationURL,
			KeyStore keyStore, String keystoreAlias, String keystorePassword) throws Exception{
		
		// The assertions in assertionList are edited in place before being copied, so the caller's
		// incoming response is changed by this method.
		List proxiedAssertionList = new ArrayList();
		Assertion assertion;
		Iterator assertionIterator = assertionList.iterator();
		
		while(assertionIterator.hasNext()){
			assertion = (Assertion)assertionIterator.next();
			// The original issuer is recorded as an authenticating authority before it is
			// overwritten by this proxy's issuer on the next line, which is why the order of these
			// two calls matters.
			OpenSAML2Utils.addAuthenticatingAuthority(assertion, assertion.getIssuer().getValue());
			assertion.setIssuer(OpenSAML2Utils.createIssuer(issuerValue));
			Subject subject = assertion.getSubject();
			if(subject!=null){
				// The NameID is re-qualified for the target: NameQualifier becomes
				// issuerSubjectNameQualifier, SPNameQualifier becomes destinationEntityID, and the
				// format becomes newNameIdFormat.
				subject.getNameID().setNameQualifier(issuerSubjectNameQualifier);
				subject.getNameID().setSPNameQualifier(destinationEntityID);
				subject.getNameID().setFormat(newNameIdFormat);
				// Only for the transient format is the NameID value replaced by getOpaque; any
				// other format keeps the identifier from the identity provider.
				if (newNameIdFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient"))
					subject.getNameID().setValue(OpenSAML2Utils.getOpaque());
				List subjConfList = subject.getSubjectConfirmations();
				if (subjConfList != null || subjConfList.size() > 0) {
					for (int i=0; i<subjConfList.size();i++) {
						SubjectConfirmation subjConf = (SubjectConfirmation) subjConfList.get(i);
						// Only bearer confirmations are retargeted, with their data pointing at
						// the new InResponseTo and the destination URL, so they match the response
						// built by proxyAuthnResponse.
						if (subjConf.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")) {
							SubjectConfirmationData subjConfData = subjConf.getSubjectConfirmationData();
							if(subjConfData!=null){
								subjConfData.setInResponseTo(inResponseTo);
								subjConfData.setRecipient(destinationURL);
							}
						}
					}		
				}
			}
			
			// Any existing Conditions are replaced by new ones built from the issue instant, the
			// duration in minutes and destinationEntityID.
			assertion.setConditions(OpenSAML2Utils.createConditions(issueInstant, assertionDurationMinutes,
					destinationEntityID));
			//Serialize and re-parse the assertion so the signature is computed on a fresh copy
			String assertionString = OpenSAML2Utils.xmlObjectToXml(assertion);
			Assertion copiedAssertion = (Assertion) OpenSAML2Utils.xmlToXmlObject(assertionString);
			OpenSAML2SignatureManager.signSAMLObject(copiedAssertion, keyStore, keystoreAlias, keystorePassword); 
			// The signed copy is what is returned; the edited original in assertionList is left
			// unsigned.
			proxiedAssertionList.add(copiedAssertion);
		}
		
		// An empty input list gives an empty result, and the result keeps the order of the input.
		return proxiedAssertionList;
	}

}
