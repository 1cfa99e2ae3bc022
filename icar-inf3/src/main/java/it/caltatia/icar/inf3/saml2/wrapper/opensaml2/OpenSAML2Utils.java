/*
 * Static helpers that build, copy, read and check OpenSAML 2 objects for SAML assertions,
 * authentication requests, responses and SOAP envelopes. Elements built from scratch go through
 * buildObject, which asks OpenSAML's global Configuration for a builder, so the library must be
 * bootstrapped before any call. Copies are made either field by field with fresh builders or by a
 * round trip through xmlObjectToXml and xmlToXmlObject, which yields new parentless objects.
 * createAssertion, createBearerAssertion and createContainerAssertion assemble issuer, subject,
 * conditions and statements from the smaller create methods, while the get methods parse XML
 * strings and pull out single fields. Besides OpenSAML's global Configuration, the only shared
 * state is the logger.
 */
package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.saml2.ICARSAML2Utils;
import it.caltatia.icar.inf3.util.ICARUtil;

import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Advice;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.IDPEntry;
import org.opensaml.saml2.core.IDPList;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.RequesterID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Scoping;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSAnyImpl;
import org.opensaml.xml.schema.impl.XSStringImpl;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpenSAML2Utils {

	/**
	 * Receives the exceptions caught in the validation, marshalling and parsing helpers before
	 * they are rethrown as other exception types.
	 */
	private static final Logger logger = Logger.getLogger(OpenSAML2Utils.class);

	/**
	 * Looks up the builder registered for the element name and builds an element of that name;
	 * when no builder is registered for the name the lookup yields null and the call fails with a
	 * NullPointerException.
	 */
	public static XMLObject buildObject(QName objectName){
		return Configuration.getBuilderFactory().getBuilder(objectName).buildObject(objectName);
	}

	/**
	 * Chooses the builder by schema type rather than by element name, so an element can get a
	 * typed implementation: AttributeValue with XSString.TYPE_NAME produces an XSString object
	 * named AttributeValue, which the copy and create methods below rely on when they cast the
	 * result.
	 */
	public static XMLObject buildObject(QName objectName, QName type){
		return Configuration.getBuilderFactory().getBuilder(type).buildObject(objectName, type);
	}

	/**
	 * Adds a new AuthenticatingAuthority with the given URI to the AuthnContext of every
	 * AuthnStatement and returns the same, modified assertion. It returns null, with nothing
	 * changed, when the assertion has no AuthnStatement, so callers must tell that case from
	 * success by the return value. Each statement must already have an AuthnContext, since it is
	 * dereferenced without a check.
	 */
	public static Assertion addAuthenticatingAuthority(Assertion authenticationAssertion, String authenticatingAuthorityID){

		List<AuthnStatement> authnStatements = authenticationAssertion.getAuthnStatements();
		if (authnStatements == null || authnStatements.size() == 0)
			return null;
		Iterator<AuthnStatement> authnStatementsIterator = authnStatements.iterator();
		while (authnStatementsIterator.hasNext()) {
			AuthnStatement authnStatement = authnStatementsIterator.next();
			AuthenticatingAuthority authenticatingAuthority = (AuthenticatingAuthority) buildObject(AuthenticatingAuthority.DEFAULT_ELEMENT_NAME);
			authenticatingAuthority.setURI(authenticatingAuthorityID);
			authnStatement.getAuthnContext().getAuthenticatingAuthorities().add(authenticatingAuthority);
		}

		return authenticationAssertion;
	}

	/**
	 * Sets in the request's Scoping (created when missing) an IDPList of the given provider IDs.
	 */
	public static AuthnRequest addIdPListToAuthnRequest(AuthnRequest authnRequest, List idpList){
		if(authnRequest.getScoping() == null)
			authnRequest.setScoping((Scoping)buildObject(Scoping.DEFAULT_ELEMENT_NAME));
		// Any IDPList already in the Scoping is replaced, not merged, while the Scoping's other
		// children are kept; each element of idpList must be a String, as it is cast for
		// setProviderID, and an empty list yields an empty IDPList.
		IDPList newIDPList = (IDPList)buildObject(IDPList.DEFAULT_ELEMENT_NAME);
		Iterator it = idpList.iterator();
		while(it.hasNext()){
			IDPEntry idpEntry = (IDPEntry)buildObject(IDPEntry.DEFAULT_ELEMENT_NAME);
			idpEntry.setProviderID((String)it.next());
			newIDPList.getIDPEntrys().add(idpEntry);
		}
		authnRequest.getScoping().setIDPList(newIDPList);
		return authnRequest;
	}

	/**
	 * Deep-copies each assertion by marshalling it to an XML string and unmarshalling that string,
	 * so the copies are new objects without a parent; the order of the input list is kept. A
	 * marshalling or parsing failure stops the copy with an ICARException from the helpers.
	 */
	public static List copyAssertionList(List assertionList){
		List newAssertionList = new ArrayList();
		Iterator it = assertionList.iterator();
		while(it.hasNext()){
			Assertion assertion = (Assertion)it.next();
			String assertionString = xmlObjectToXml(assertion);
			Assertion copiedAssertion = (Assertion)xmlToXmlObject(assertionString);
			newAssertionList.add(copiedAssertion);
		}
		return newAssertionList;
	}

	/**
	 * Rebuilds each Attribute with the same name, name format and friendly name, copying its
	 * values through copyAttributeValues; every value must therefore be an XSString.
	 */
	public static List copyAttributes(List attributeList){
		List newAttributeList = new ArrayList();
		Iterator it = attributeList.iterator();
		while(it.hasNext()){
			Attribute attribute = (Attribute)it.next();
			Attribute newAttribute = (Attribute)buildObject(Attribute.DEFAULT_ELEMENT_NAME);
			newAttribute.setFriendlyName(attribute.getFriendlyName());
			newAttribute.setName(attribute.getName());
			newAttribute.setNameFormat(attribute.getNameFormat());
			newAttribute.getAttributeValues().addAll(copyAttributeValues(attribute.getAttributeValues()));
			newAttributeList.add(newAttribute);
		}
		return newAttributeList;
	}

	/**
	 * Each value is cast to XSString, so a value of another type, such as an XSAny, fails with a
	 * ClassCastException; each copy is rebuilt as an AttributeValue element of type xs:string that
	 * holds only the string content.
	 */
	public static List copyAttributeValues(List attributeValues){
		List newAttributeValuesList = new ArrayList();
		Iterator it = attributeValues.iterator();
		while(it.hasNext()){
			XSString attributeValue = (XSString)it.next();
			XSString newAttributeValue = (XSString)buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			newAttributeValue.setValue(attributeValue.getValue());
			newAttributeValuesList.add(newAttributeValue);
		}
		return newAttributeValuesList;
	}

	/**
	 * Copies each AudienceRestriction with a fresh Audience for every audience URI, keeping the
	 * order of both lists; an empty input gives an empty list.
	 */
	public static List copyAudienceRestrictions(List audienceRestrictions){
		List newAudienceRestrictions = new ArrayList();
		for(int i=0; i<audienceRestrictions.size(); i++){
			AudienceRestriction audienceRestriction = (AudienceRestriction)audienceRestrictions.get(i);
			AudienceRestriction newAudienceRestriction = (AudienceRestriction)buildObject(AudienceRestriction.DEFAULT_ELEMENT_NAME);
			for(int j=0; j<audienceRestriction.getAudiences().size(); j++){
				Audience newAudience = (Audience)buildObject(Audience.DEFAULT_ELEMENT_NAME);
				Audience audience = audienceRestriction.getAudiences().get(j);
				newAudience.setAudienceURI(audience.getAudienceURI());
				newAudienceRestriction.getAudiences().add(newAudience);
			}
			newAudienceRestrictions.add(newAudienceRestriction);

		}
		return newAudienceRestrictions;
	}

	/**
	 * The new Conditions holds just the NotBefore and NotOnOrAfter instants and rebuilt copies of
	 * the audience restrictions.
	 */
	public static Conditions copyConditions(Conditions conditions){
		Conditions newConditions = (Conditions)buildObject(Conditions.DEFAULT_ELEMENT_NAME);
		newConditions.setNotBefore(conditions.getNotBefore());
		newConditions.setNotOnOrAfter(conditions.getNotOnOrAfter());
		newConditions.getAudienceRestrictions().addAll(copyAudienceRestrictions(conditions.getAudienceRestrictions()));
		return newConditions;
	}

	/**
	 * IDP entries and requester IDs are rebuilt one by one, and the proxy count, when present, is
	 * lowered by one, so a count of 2 becomes 1 in the copy. An absent IDPList or proxy count
	 * stays absent in the copy.
	 */
	public static Scoping copyScoping(Scoping scoping){
		Scoping newScoping = (Scoping)buildObject(Scoping.DEFAULT_ELEMENT_NAME);
		IDPList newIDPList = (IDPList)buildObject(IDPList.DEFAULT_ELEMENT_NAME);
		IDPList idpList = scoping.getIDPList();
		if(idpList != null){
			Iterator it = idpList.getIDPEntrys().iterator();
			while(it.hasNext()){
				IDPEntry idpEntry = (IDPEntry)it.next();
				IDPEntry newIDPEntry = (IDPEntry)buildObject(IDPEntry.DEFAULT_ELEMENT_NAME);
				newIDPEntry.setProviderID(idpEntry.getProviderID());
				newIDPList.getIDPEntrys().add(newIDPEntry);
			}
			newScoping.setIDPList(newIDPList);
		}
		if(scoping.getProxyCount() != null)
			newScoping.setProxyCount(new Integer(scoping.getProxyCount().intValue()-1));
		
		// Requester IDs are rebuilt as new objects so they can be attached to the new Scoping.
		List newRequesterIdList = new ArrayList();
		List requesterIdList = scoping.getRequesterIDs();
		if(requesterIdList != null){
			Iterator it = requesterIdList.iterator();
			while(it.hasNext()){
				RequesterID requesterID = (RequesterID)it.next();
				RequesterID newRequesterID = (RequesterID)buildObject(RequesterID.DEFAULT_ELEMENT_NAME);
				newRequesterID.setRequesterID(requesterID.getRequesterID());
				newRequesterIdList.add(newRequesterID);
			}
			newScoping.getRequesterIDs().addAll(newRequesterIdList);
		}
		return newScoping;
	}

	/**
	 * Rebuilds the top-level StatusCode value and, when present, the StatusMessage text; the
	 * StatusDetail object is handed to the setter directly instead of being rebuilt. The source
	 * Status must have a StatusCode, which is dereferenced without a check.
	 */
	public static Status copyStatus(Status status){
		Status newStatus = (Status)buildObject(Status.DEFAULT_ELEMENT_NAME);
		StatusCode newStatusCode = (StatusCode)buildObject(StatusCode.DEFAULT_ELEMENT_NAME);
		newStatusCode.setValue(status.getStatusCode().getValue());
		newStatus.setStatusCode(newStatusCode);
		newStatus.setStatusDetail(status.getStatusDetail());
		if(status.getStatusMessage() != null){
			StatusMessage newStatusMessage = (StatusMessage)buildObject(StatusMessage.DEFAULT_ELEMENT_NAME);
			newStatusMessage.setMessage(status.getStatusMessage().getMessage());
			newStatus.setStatusMessage(newStatusMessage);
		}
		return newStatus;
	}

	/**
	 * Rebuilds the NameID and every SubjectConfirmation with its data, copying address,
	 * InResponseTo, validity and recipient; BaseID, EncryptedID and a confirmation's NameID are
	 * handed to the setters directly. The subject must have a NameID and every confirmation must
	 * have SubjectConfirmationData, since both are dereferenced without checks.
	 */
	public static Subject copySubject(Subject subject){
		Subject newSubject = (Subject)buildObject(Subject.DEFAULT_ELEMENT_NAME);
		newSubject.setBaseID(subject.getBaseID());
		newSubject.setEncryptedID(subject.getEncryptedID());
		NameID nameID = subject.getNameID();
		NameID newNameID = (NameID)buildObject(NameID.DEFAULT_ELEMENT_NAME);
		newNameID.setFormat(nameID.getFormat());
		newNameID.setSPProvidedID(nameID.getSPProvidedID());
		newNameID.setValue(nameID.getValue());
		newNameID.setNameQualifier(nameID.getNameQualifier());
		newNameID.setSPNameQualifier(nameID.getSPNameQualifier());
		List subConfirms = subject.getSubjectConfirmations();
		List newSubConfirms = new ArrayList();
		for(int i=0; i<subConfirms.size(); i++){
			SubjectConfirmation subConfirm = (SubjectConfirmation)subConfirms.get(i);
			SubjectConfirmation newSubConfirm = (SubjectConfirmation)buildObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
			newSubConfirm.setBaseID(subConfirm.getBaseID());
			newSubConfirm.setEncryptedID(subConfirm.getEncryptedID());
			newSubConfirm.setMethod(subConfirm.getMethod());
			newSubConfirm.setNameID(subConfirm.getNameID());
			SubjectConfirmationData subConfData = subConfirm.getSubjectConfirmationData();
			SubjectConfirmationData newSubConfData = (SubjectConfirmationData)buildObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
			newSubConfData.setAddress(subConfData.getAddress());
			newSubConfData.setInResponseTo(subConfData.getInResponseTo());
			newSubConfData.setNotBefore(subConfData.getNotBefore());
			newSubConfData.setNotOnOrAfter(subConfData.getNotOnOrAfter());
			newSubConfData.setRecipient(subConfData.getRecipient());
			newSubConfirm.setSubjectConfirmationData(newSubConfData);
			newSubConfirms.add(newSubConfirm);
		}
		// Confirmations are collected first and added in one step, keeping their original order.
		newSubject.getSubjectConfirmations().addAll(newSubConfirms);
		newSubject.setNameID(newNameID);
		return newSubject;
	}

	/**
	 * Takes assertions as XML strings, parses each in order and returns the Conditions of the
	 * first one whose subject has a bearer SubjectConfirmation. The search ends with null as soon
	 * as an assertion has no subject or no confirmations, even if a later one would match; it also
	 * returns null for an empty list or when no bearer assertion is found.
	 */
	public static Conditions getConditionsFromBearerAssertion(List assertionList){

		for(int i=0; i<assertionList.size(); i++){
			// Each list element must be an XML string, not an Assertion object, since it is cast
			// to String and parsed here.
			Assertion assertion = (Assertion)xmlToXmlObject((String)assertionList.get(i));
			Subject subject = assertion.getSubject();
			if(subject == null)
				return null;
			List subjConfList = subject.getSubjectConfirmations();
			if(subjConfList==null || subjConfList.size()==0)
				return null;
			boolean bearerFound = false;
			for(int j=0; j<subjConfList.size(); j++){
				SubjectConfirmation subjConf = (SubjectConfirmation)subjConfList.get(j);
				// Every confirmation must have a method, as equals is called on it; the comparison
				// is on the exact URI string.
				if(subjConf.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")){
					bearerFound = true;
					break;
				}
			}
			if(bearerFound)
				return assertion.getConditions();
		}
		return null;
	}

	/**
	 * Builds a SAML 2.0 assertion with a fresh ID, one issue instant shared by the assertion, the
	 * validity window and the AuthnStatement, a subject holding only a NameID, and conditions
	 * without an audience. The AuthnStatement is added only when authnMethod is not null, and the
	 * AttributeStatement whenever attributesMap is not null, even if it is empty. Example: a
	 * duration of 10 minutes with an issue instant of 12:00 gives NotBefore 12:00 and NotOnOrAfter
	 * 12:10.
	 */
	public static Assertion createAssertion(String userID, String nameQualifier, String authnMethod, String issuerValue,
			Map attributesMap, int assertionDurationMinutes){

		//Create assertion element for the response
		Assertion assertion	= (Assertion)buildObject(Assertion.DEFAULT_ELEMENT_NAME);
		DateTime issueInstant = new DateTime();

		// Assertion: version
		assertion.setVersion(SAMLVersion.VERSION_20);
		// Assertion: ID
		assertion.setID(ICARSAML2Utils.generateID());
		// Assertion: issue instant
		assertion.setIssueInstant(issueInstant);
		// Assertion: issuer
		assertion.setIssuer(createIssuer(issuerValue));

		//Assertion: Subject
		assertion.setSubject(createSubject(nameQualifier, userID));

		//Assertion: Conditions
		assertion.setConditions(createConditions(issueInstant,assertionDurationMinutes));

		//Assertion: AuthnStatement
		if(authnMethod!=null)
			assertion.getAuthnStatements().add(createAuthnStatement(authnMethod, issueInstant));

		//Assertion: AttributeStatement
		if(attributesMap != null)
			assertion.getAttributeStatements().add(createAttributeStatement(attributesMap));

		return assertion;

	}

	/**
	 * Like createAssertion, but the subject gets a bearer SubjectConfirmation tied to requestID
	 * and acsUrl, and the conditions restrict the audience to audienceEntityID. nameIDFormat picks
	 * how the NameID value is made (see createSubject) and must not be null. An AttributeStatement
	 * is added only for a non-empty attributesMap, with friendly names set when
	 * attributeFriendlyNameMap is given.
	 */
	public static Assertion createBearerAssertion(String requestID, String audienceEntityID, String acsUrl, String userID, String nameQualifier,
			String nameIDFormat, String authnMethod, String issuerValue, Map attributesMap, Map attributeFriendlyNameMap,
			int assertionDurationMinutes){


		//Create assertion element for the response
		Assertion assertion = (Assertion)buildObject(Assertion.DEFAULT_ELEMENT_NAME);
		// This single instant feeds the issue instant, the confirmation's expiry, the conditions
		// and the AuthnInstant, so all of them line up to the same moment.
		DateTime issueInstant = new DateTime();

		// Assertion: version
		assertion.setVersion(SAMLVersion.VERSION_20);
		// Assertion: ID
		assertion.setID(ICARSAML2Utils.generateID());
		// Assertion: issue instant
		assertion.setIssueInstant(issueInstant);
		// Assertion: issuer
		assertion.setIssuer(createIssuer(issuerValue));

		//Assertion: Subject
		assertion.setSubject(createSubject(nameQualifier, nameIDFormat, userID, requestID, acsUrl, issueInstant,assertionDurationMinutes));

		//Assertion: Conditions
		assertion.setConditions(createConditions(issueInstant,assertionDurationMinutes,audienceEntityID));

		//Assertion: AuthnStatement
		if(authnMethod!=null)
			assertion.getAuthnStatements().add(createAuthnStatement(authnMethod, issueInstant));

		//Assertion: AttributeStatement
		if(attributesMap != null && attributesMap.size() > 0){
			if(attributeFriendlyNameMap != null)
				assertion.getAttributeStatements().add(createAttributeStatement(attributesMap, attributeFriendlyNameMap));
			else
				assertion.getAttributeStatements().add(createAttributeStatement(attributesMap));
		}

		return assertion;
	}

	/**
	 * Creates an assertion with version, fresh ID, the given issue instant and issuer, and copies
	 * of subject and conditions made by an XML round trip, so the objects passed in are not
	 * attached to it and the assertion gets its own instances. No statements are added.
	 */
	public static Assertion createEmptyAssertion(DateTime issueInstant, Subject subject, Conditions conditions, String issuerValue){
		Assertion assertion = (Assertion)buildObject(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setID(ICARSAML2Utils.generateID());
		assertion.setIssueInstant(issueInstant);
		assertion.setIssuer(createIssuer(issuerValue));
		String subjectString = xmlObjectToXml(subject);
		assertion.setSubject((Subject)xmlToXmlObject(subjectString));
		String conditionsString = xmlObjectToXml(conditions);
		assertion.setConditions((Conditions)xmlToXmlObject(conditionsString));
		return assertion;
	}

	/**
	 * Wraps several assertions about one user into a single new assertion: it checks that they
	 * share a subject, rewrites that subject's NameID and confirmations, merges all
	 * AuthnStatements and attributes, and places copies of the original assertions in the Advice.
	 * It returns null when the list is empty or issuerValue or acsUrl is null, and throws
	 * ICARException when no subject confirmation is found or the subjects differ. The subject of
	 * the first assertion in the input list is modified in place.
	 */
	public static Assertion createContainerAssertion(	String requestID,
														String issuerValue,
														String issuerSubjectNameQualifier,
														String nameIDPolicyFormat,
														String originalRequestIssuer,
														String acsUrl,
														int assertionDurationMinutes,
														List assertionList,
														Map identifyingAttributeMap) throws Exception{

		if(assertionList==null || assertionList.size()==0 || issuerValue==null || acsUrl == null)
			return null;

		// The copies are taken before the subject is changed below, so the Advice keeps the
		// assertions as received, while the NameID and confirmation rewrites act on the originals.
		List copyOfAssertionList = copyAssertionList(assertionList);

		DateTime now = new DateTime();

		// Returns the subject object of the first input assertion, still attached to it; it is
		// edited in place and copied into the container later by createEmptyAssertion.
		Subject subject = getUniqueSubjectInAssertionList(assertionList, identifyingAttributeMap);
		// The validity window starts now and the only audience is the original request issuer.
		Conditions conditions = createConditions(now, assertionDurationMinutes, originalRequestIssuer);

		if(subject == null)
			throw new ICARException("No subject found in assertion");
		subject.getNameID().setNameQualifier(issuerSubjectNameQualifier);
		subject.getNameID().setSPNameQualifier(originalRequestIssuer);

		// For a transient policy the NameID value becomes a new random identifier (or null if the
		// generator cannot be created); for persistent it becomes the value getPersistentID
		// computes from issuerSubjectNameQualifier and the current value; any other or null policy
		// marks the format unspecified and keeps the existing value.
		if(nameIDPolicyFormat!=null && nameIDPolicyFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient")){
			subject.getNameID().setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
			subject.getNameID().setValue(getOpaque());
		} else if (nameIDPolicyFormat!=null && nameIDPolicyFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")){
			subject.getNameID().setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
			subject.getNameID().setValue(getPersistentID(issuerSubjectNameQualifier, subject.getNameID().getValue()));
		} else {
			subject.getNameID().setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		}

		List subjectConfirmations = subject.getSubjectConfirmations();
		if(subjectConfirmations == null || subjectConfirmations.isEmpty())
			throw new ICARException("No subjectConfirmation found in assertion");

		// Every confirmation is pointed at acsUrl and this requestID, replacing the recipient and
		// InResponseTo from the source assertion; each must already have SubjectConfirmationData.
		for(int i=0; i<subjectConfirmations.size(); i++){
			SubjectConfirmation subjectConfirmation = (SubjectConfirmation)subjectConfirmations.get(i);
			subjectConfirmation.getSubjectConfirmationData().setRecipient(acsUrl);
			subjectConfirmation.getSubjectConfirmationData().setInResponseTo(requestID);
		}
		
		// The container receives its own copies of the edited subject and the new conditions;
		// statements and Advice are added afterwards.
		Assertion containerAssertion = createEmptyAssertion(now, subject, conditions, issuerValue);

		AttributeStatement containerAssertionAttributeStatement = (AttributeStatement)buildObject(AttributeStatement.DEFAULT_ELEMENT_NAME);
		Advice containerAssertionAdvice = createAdviceFromAssertionList(copyOfAssertionList);

		// Iterates the original assertions, not the copies, and re-parses each AuthnStatement and
		// Attribute so the new objects have no parent and can be attached to the container. All
		// attributes land in one AttributeStatement in list order, and duplicates are kept: two
		// assertions that both carry an attribute named mail give two separate Attribute elements.
		Iterator assertionIterator = assertionList.iterator();
		while(assertionIterator.hasNext()){
			Assertion assertion = (Assertion)assertionIterator.next();
			List authnStatements = assertion.getAuthnStatements();
			Iterator authnStatementIterator = authnStatements.iterator();
			while(authnStatementIterator.hasNext()){
				AuthnStatement authnStatement = (AuthnStatement)authnStatementIterator.next();
				String authnStatementString = xmlObjectToXml(authnStatement);
				AuthnStatement newAuthnStatement = (AuthnStatement)xmlToXmlObject(authnStatementString);
				containerAssertion.getAuthnStatements().add(newAuthnStatement);
			}
			List attributeStatements = assertion.getAttributeStatements();
			Iterator attributeStatementIterator = attributeStatements.iterator();
			while(attributeStatementIterator.hasNext()){
				AttributeStatement attributeStatement = (AttributeStatement)attributeStatementIterator.next();
				Iterator attributesIterator = attributeStatement.getAttributes().iterator();
				while(attributesIterator.hasNext()){
					Attribute attribute = (Attribute)attributesIterator.next();
					String attributeString = xmlObjectToXml(attribute);
					Attribute newAttribute = (Attribute)xmlToXmlObject(attributeString);
					containerAssertionAttributeStatement.getAttributes().add(newAttribute);
				}
			}
		}
		// The merged statement is attached only when it gathered at least one attribute; otherwise
		// the container's statement list is cleared so the assertion carries no empty
		// AttributeStatement.
		if(containerAssertionAttributeStatement.getAttributes() != null && containerAssertionAttributeStatement.getAttributes().size()>0){
			containerAssertion.getAttributeStatements().add(containerAssertionAttributeStatement);
		}else{
			//There were no attribute statement with attributes in it
			containerAssertion.getAttributeStatements().clear();
		}

		// The Advice holds the copies taken before the subject was rewritten.
		containerAssertion.setAdvice(containerAssertionAdvice);
		return containerAssertion;

	}
	
	/**
	 * Adds the given assertion objects to a new Advice directly, in list order, rather than
	 * rebuilding them; createContainerAssertion passes it parentless copies.
	 */
	public static Advice createAdviceFromAssertionList(List assertionList){
		Advice advice =	(Advice)buildObject(Advice.DEFAULT_ELEMENT_NAME);
		
		Iterator assertionIterator = assertionList.iterator();
		while(assertionIterator.hasNext()){
			
			Assertion assertion = (Assertion)assertionIterator.next();
			advice.getAssertions().add(assertion);
		}
		return advice;
	}

	/**
	 * Turns each map entry into an Attribute named by the key, with one xs:string AttributeValue
	 * per value: a String gives one value, a String[] or List one value per element in order. A
	 * value of any other type, or null, still yields an Attribute with the name but no values.
	 * Example: key mail mapped to a list of two addresses gives one Attribute mail with two
	 * values. Keys must be Strings, and the attribute order follows the map's key order.
	 */
	public static List createAttributeList(Map attributesMap){
		List attributeList = new ArrayList();

		Iterator mapIterator = attributesMap.keySet().iterator();
		while (mapIterator.hasNext()){
			Attribute samlAttr = (Attribute) buildObject(Attribute.DEFAULT_ELEMENT_NAME);
			String attrName = (String) mapIterator.next();
			Object attrObject = attributesMap.get(attrName);
			if (attrObject instanceof String) {
				String attrValue = (String) attrObject;

				XSString attributeValue = (XSString) buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				attributeValue.setValue(attrValue);
				samlAttr.getAttributeValues().add(attributeValue);
			} else if (attrObject instanceof String[]) {
				String[] attrValues = (String[]) attrObject;
				for (int i=0; i<attrValues.length; i++){
					String attrValue = attrValues[i];

					XSString attributeValue = (XSString) buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
					attributeValue.setValue(attrValue);
					samlAttr.getAttributeValues().add(attributeValue);
				}
			} else if (attrObject instanceof List){
				List<String> attrValues = (List) attrObject;
				for (String attrValue : attrValues) {

					XSString attributeValue = (XSString) buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
					attributeValue.setValue(attrValue);
					samlAttr.getAttributeValues().add(attributeValue);
				}
			}
			samlAttr.setName(attrName);
			attributeList.add(samlAttr);
		}
		return attributeList;
	}

	/**
	 * Same conversion as the single-map version, with the friendly name looked up by attribute
	 * name in attributeFriendlyNameMap; a name with no entry there sets the friendly name to null.
	 */
	public static List createAttributeList(Map attributesMap, Map attributeFriendlyNameMap){
		List attributeList = new ArrayList();

		Iterator mapIterator = attributesMap.keySet().iterator();
		while (mapIterator.hasNext()){
			Attribute samlAttr = (Attribute) buildObject(Attribute.DEFAULT_ELEMENT_NAME);
			String attrName = (String) mapIterator.next();
			Object attrObject = attributesMap.get(attrName);
			if (attrObject instanceof String) {
				String attrValue = (String) attrObject;

				XSString attributeValue = (XSString) buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				attributeValue.setValue(attrValue);
				samlAttr.getAttributeValues().add(attributeValue);
			} else if (attrObject instanceof String[]) {
				String[] attrValues = (String[]) attrObject;
				for (int i=0; i<attrValues.length; i++){
					String attrValue = attrValues[i];

					XSString attributeValue = (XSString) buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
					attributeValue.setValue(attrValue);
					samlAttr.getAttributeValues().add(attributeValue);
				}
			} else if (attrObject instanceof List){
				List<String> attrValues = (List) attrObject;
				for (String attrValue : attrValues) {

					XSString attributeValue = (XSString) buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
					attributeValue.setValue(attrValue);
					samlAttr.getAttributeValues().add(attributeValue);
				}
			}
			samlAttr.setName(attrName);
			samlAttr.setFriendlyName((String)attributeFriendlyNameMap.get(attrName));
			attributeList.add(samlAttr);
		}
		return attributeList;
	}

	/**
	 * Wraps the attributes built from the map in one AttributeStatement; an empty map gives a
	 * statement with no attributes.
	 */
	public static AttributeStatement createAttributeStatement(Map attributesMap) {

		AttributeStatement attributeStatement = (AttributeStatement)buildObject(AttributeStatement.DEFAULT_ELEMENT_NAME);
		attributeStatement.getAttributes().addAll(createAttributeList(attributesMap));

		return attributeStatement;
	}

	/**
	 * Same as the single-map version, adding friendly names from attributeFriendlyNameMap.
	 */
	public static AttributeStatement createAttributeStatement(Map attributesMap, Map attributeFriendlyNameMap) {

		AttributeStatement attributeStatement = (AttributeStatement)buildObject(AttributeStatement.DEFAULT_ELEMENT_NAME);
		attributeStatement.getAttributes().addAll(createAttributeList(attributesMap, attributeFriendlyNameMap));

		return attributeStatement;
	}

	/**
	 * Builds an AuthnStatement whose AuthnContext names authMethod as its class reference and
	 * whose AuthnInstant is issueInstant; no session index or locality is set.
	 */
	public static AuthnStatement createAuthnStatement(String authMethod, DateTime issueInstant){

		AuthnStatement authnStatement = (AuthnStatement)buildObject(AuthnStatement.DEFAULT_ELEMENT_NAME);

		// Authentication Statement: authentication context
		AuthnContext authnContext = (AuthnContext)buildObject(AuthnContext.DEFAULT_ELEMENT_NAME);

		// Authentication Statement: authentication context class reference
		AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef)buildObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		authnContextClassRef.setAuthnContextClassRef(authMethod);
		authnContext.setAuthnContextClassRef(authnContextClassRef);

		authnStatement.setAuthnContext(authnContext);
		authnStatement.setAuthnInstant(issueInstant);

		return authnStatement;
	}

	/**
	 * Builds the same structure as createAuthnStatement, with authMethod as the context class
	 * reference and issueInstant as the AuthnInstant.
	 */
	public static AuthnStatement createBearerAuthnStatement(String requestID, String acsURL, String authMethod, DateTime issueInstant){

		AuthnStatement authnStatement = (AuthnStatement)buildObject(AuthnStatement.DEFAULT_ELEMENT_NAME);

		// Authentication Statement: authentication context
		AuthnContext authnContext = (AuthnContext)buildObject(AuthnContext.DEFAULT_ELEMENT_NAME);

		// Authentication Statement: authentication context class reference
		AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef)buildObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		authnContextClassRef.setAuthnContextClassRef(authMethod);
		authnContext.setAuthnContextClassRef(authnContextClassRef);

		authnStatement.setAuthnContext(authnContext);
		authnStatement.setAuthnInstant(issueInstant);

		return authnStatement;
	}

	/**
	 * Sets a validity window of assertionDurationMinutes starting at issueInstant, with no
	 * audience restriction; 12:00 and 30 minutes give NotBefore 12:00 and NotOnOrAfter 12:30, and
	 * a negative duration puts the end before the start.
	 */
	public static Conditions createConditions(DateTime issueInstant, int assertionDurationMinutes) {

		Conditions conditions = (Conditions)buildObject(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(issueInstant);
		conditions.setNotOnOrAfter(issueInstant.plusMinutes(assertionDurationMinutes));
		return conditions;
	}

	/**
	 * Same window as the two-argument version plus one AudienceRestriction holding a single
	 * Audience with destinationEntityID as its URI.
	 */
	public static Conditions createConditions(DateTime issueInstant, int assertionDurationMinutes, String destinationEntityID) {

		Conditions conditions = (Conditions)buildObject(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(issueInstant);
		conditions.setNotOnOrAfter(issueInstant.plusMinutes(assertionDurationMinutes));

		// Audience Restriction
		AudienceRestriction audienceRestriction = (AudienceRestriction)buildObject(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		Audience audience = (Audience)buildObject(Audience.DEFAULT_ELEMENT_NAME);
		audience.setAudienceURI(destinationEntityID);
		audienceRestriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(audienceRestriction);

		return conditions;
	}

	/**
	 * Creates an Issuer whose value is issuerValue; no format is set.
	 */
	public static Issuer createIssuer(String issuerValue) {

		Issuer issuer = (Issuer)buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(issuerValue);

		return issuer;
	}

	/**
	 * Builds a Scoping with one RequesterID and a proxy count parsed from the string, so "2"
	 * becomes 2; a null or non-numeric proxyCount throws NumberFormatException before anything is
	 * returned.
	 */
	public static Scoping createScoping(String entityID, String proxyCount){

		Scoping scoping = (Scoping)buildObject(Scoping.DEFAULT_ELEMENT_NAME);
		scoping.setProxyCount(new Integer(proxyCount));
		RequesterID requesterID = (RequesterID)buildObject(RequesterID.DEFAULT_ELEMENT_NAME);
		requesterID.setRequesterID(entityID);
		scoping.getRequesterIDs().add(requesterID);

		return scoping;
	}

	/**
	 * Parses xmlContent into an OpenSAML object and adds it as the body's child; parse and
	 * unmarshalling errors surface as ICARException from xmlToXmlObject. Passing the result to
	 * createSOAPEnvelope gives a complete SOAP 1.1 message.
	 */
	public static Body createSOAPBody(String xmlContent) {
		Body body = (Body)buildObject(Body.DEFAULT_ELEMENT_NAME);
		body.getUnknownXMLObjects().add(xmlToXmlObject(xmlContent));
		return body;
	}

	public static Envelope createSOAPEnvelope(Body body){
		Envelope envelope = (Envelope)buildObject(Envelope.DEFAULT_ELEMENT_NAME);
		envelope.setBody(body);
		return envelope;
	}

	/**
	 * Builds a Status whose StatusCode carries topLevelstatusCodeValue and, when
	 * secondLevelStatusCodeValue is not null, a nested StatusCode with that value inside it.
	 */
	public static Status createStatus(String topLevelstatusCodeValue, String secondLevelStatusCodeValue) {
		Status status = (Status)buildObject(Status.DEFAULT_ELEMENT_NAME);
		StatusCode statusCode = (StatusCode)buildObject(StatusCode.DEFAULT_ELEMENT_NAME);

		if(secondLevelStatusCodeValue!=null) {
			StatusCode secondLevelStatusCode = (StatusCode)buildObject(StatusCode.DEFAULT_ELEMENT_NAME);
			secondLevelStatusCode.setValue(secondLevelStatusCodeValue);
			statusCode.setStatusCode(secondLevelStatusCode);
		}

		statusCode.setValue(topLevelstatusCodeValue);
		status.setStatusCode(statusCode);

		return status;
	}

	/**
	 * Builds a subject with only a NameID: nameQualifier plus a value that
	 * ICARUtil.getSubjectFromUserID derives from userID; no format and no confirmation are set.
	 */
	public static Subject createSubject(String nameQualifier, String userID){

		Subject subject = (Subject) buildObject(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameID = (NameID) buildObject(NameID.DEFAULT_ELEMENT_NAME);

		nameID.setNameQualifier(nameQualifier);
		nameID.setValue(ICARUtil.getSubjectFromUserID(userID));
		subject.setNameID(nameID);

		return subject;

	}

	/**
	 * Builds the bearer subject used by createBearerAssertion; nameIDFormat must not be null
	 * because equals is called on it. Transient gives a fresh random value, persistent the value
	 * getPersistentID computes from nameQualifier and userID, and any other format the value from
	 * ICARUtil.getSubjectFromUserID.
	 */
	public static Subject createSubject(String nameQualifier, String nameIDFormat, String userID, String authnRequestID, String acsUrl, DateTime issueInstant,int assertionDurationInMinutes) {

		// Subject
		Subject subject	= (Subject)buildObject(Subject.DEFAULT_ELEMENT_NAME);

		// Subject: NameID
		NameID nameID =	(NameID)buildObject(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setNameQualifier(nameQualifier);
		nameID.setFormat(nameIDFormat);
		if(nameIDFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient"))
			nameID.setValue(getOpaque());
		else if(nameIDFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"))
			nameID.setValue(getPersistentID(nameQualifier, userID));
		else
			nameID.setValue(ICARUtil.getSubjectFromUserID(userID));
		subject.setNameID(nameID);

		//Subject: SubjectConfirmation
		SubjectConfirmation	subConfirm = (SubjectConfirmation)buildObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		SubjectConfirmationData subConfData	= (SubjectConfirmationData)buildObject(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		// The bearer confirmation expires together with the assertion, at issueInstant plus
		// assertionDurationInMinutes, so 12:00 and 5 minutes give NotOnOrAfter 12:05; no NotBefore
		// is set, and the recipient is added only when acsUrl is not null.
		subConfirm.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		subConfData.setNotOnOrAfter(issueInstant.plusMinutes(assertionDurationInMinutes));
		subConfData.setInResponseTo(authnRequestID);
		if (acsUrl != null)
			subConfData.setRecipient(acsUrl);
		subConfirm.setSubjectConfirmationData(subConfData);
		subject.getSubjectConfirmations().add(subConfirm);

		return subject;
	}

	/**
	 * Parses an AuthnRequest string and returns the requested class reference URIs in document
	 * order, or null when the request has no RequestedAuthnContext; a context without class
	 * references gives an empty list.
	 */
	public static List getAuthnContextClassRef(String authnReqXmlString){
		AuthnRequest authRequest = (AuthnRequest)xmlToXmlObject(authnReqXmlString);
		if(authRequest.getRequestedAuthnContext() == null)
			return null;
		List authnContextClassRefs = new ArrayList();
		Iterator it = authRequest.getRequestedAuthnContext().getAuthnContextClassRefs().iterator();
		while(it.hasNext()){
			AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef)it.next();
			authnContextClassRefs.add(authnContextClassRef.getAuthnContextClassRef());
		}
		
		return authnContextClassRefs;
	}

	/**
	 * Maps the requested comparison to a lower-case word; the request must contain a
	 * RequestedAuthnContext, since it is dereferenced without a check. A value matching none of
	 * the four constants gives "unknown".
	 */
	public static String getAuthnContextComparison(String authnReqXmlString) {
		AuthnRequest authRequest = (AuthnRequest)xmlToXmlObject(authnReqXmlString);
		AuthnContextComparisonTypeEnumeration authContextEnumeration = authRequest.getRequestedAuthnContext().getComparison();
		// An absent Comparison attribute means "exact" (SAML 2.0 core).
		if(authContextEnumeration == null)
			return "exact";
		if(authContextEnumeration.equals(AuthnContextComparisonTypeEnumeration.BETTER))
			return "better";
		if(authContextEnumeration.equals(AuthnContextComparisonTypeEnumeration.EXACT))
			return "exact";
		if(authContextEnumeration.equals(AuthnContextComparisonTypeEnumeration.MINIMUM))
			return "minimum";
		if(authContextEnumeration.equals(AuthnContextComparisonTypeEnumeration.MAXIMUM))
			return "maximum";
		return "unknown";
	}

	/**
	 * Returns the subject of the first assertion in the parsed Response; a response without
	 * assertions throws NoSuchElementException, and an assertion without subject gives null.
	 */
	public static Subject getSubject(String responseXmlString){
		Response response = (Response)xmlToXmlObject(responseXmlString);
		
		return response.getAssertions().iterator().next().getSubject();
	}

	/**
	 * Runs the validator suite registered under this name in OpenSAML's Configuration; a failure
	 * is logged and rethrown as a plain Exception with a fixed message, without the
	 * ValidationException as its cause.
	 */
	public static void validateSAMLObjectSchema (SignableSAMLObject signedObject) throws Exception {
		try {
			ValidatorSuite validatorSuite = Configuration.getValidatorSuite("saml2-core-schema-validator");
			validatorSuite.validate(signedObject);
		} catch (ValidationException e) {
			logger.error(e);
			throw new Exception ("Could not validate the signable SAML object");
		}
	}
	
	/**
	 * Same as validateSAMLObjectSchema, but runs the suite registered under the specification
	 * validator name instead.
	 */
	public static void validateSAMLObjectSpecification (SignableSAMLObject signedObject) throws Exception {
		try {
			ValidatorSuite validatorSuite = Configuration.getValidatorSuite("saml2-core-spec-validator");
			validatorSuite.validate(signedObject);
		} catch (ValidationException e) {
			logger.error(e);
			throw new Exception ("Could not validate the signable SAML object");
		}
	}
	
	/**
	 * Checks that all assertions describe one user and returns the subject of the first one. A
	 * single assertion is returned at once with no attribute lookup. Otherwise a key is built per
	 * assertion: for transient, persistent, unspecified or missing NameID formats it is the first
	 * value of the identifying attribute configured for the assertion's issuer, and for other
	 * formats the NameID value. A key that differs from the first assertion's key throws
	 * ICARException naming both.
	 */
	public static Subject getUniqueSubjectInAssertionList(List assertionList, Map identifyingAttributeMap) throws Exception {
		if(assertionList==null || assertionList.size()==0)
			throw new Exception("Could not check for subject uniqueness in a null or empty list");
		Subject uniqueSubject = null;
		String uniqueSubjectString = null;
		if(assertionList.size() == 1)
		{
			Subject subject = ((Assertion)assertionList.get(0)).getSubject();
			if(subject == null)
				throw new ICARException("Found an Assertion without subject.");
			return subject;
		}
		String subjectString = null;
		Iterator assertionIterator = assertionList.iterator();
		while(assertionIterator.hasNext()){
			Assertion assertion = (Assertion)assertionIterator.next();
			Subject subject = assertion.getSubject();
			if(subject == null)
				throw new ICARException("Found an Assertion without subject.");
			subjectString =null;
			String nameIDFormat = subject.getNameID().getFormat();
			if(nameIDFormat == null)
				nameIDFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
			if(nameIDFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient") || nameIDFormat.equals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified") || nameIDFormat.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")){
				String entityID = assertion.getIssuer().getValue();
				// The map is keyed by issuer entity ID; every assertion needs an Issuer and
				// identifyingAttributeMap must not be null. If neither the issuer nor the
				// empty-string entry exists, identifyingAttribute stays null and no attribute name
				// can match, so the key comes from the unspecified fallback below or the method
				// throws.
				String identifyingAttribute = (String)identifyingAttributeMap.get(entityID);
				//If there is no custom configuration for the specific issuer, use the default value (with '' as key)
				if(identifyingAttribute==null)
					identifyingAttribute = (String)identifyingAttributeMap.get("");					
				List<AttributeStatement> attributeStatementList = assertion.getAttributeStatements();
				for(AttributeStatement attributeStatement : attributeStatementList){
					List<Attribute> attributelist = attributeStatement.getAttributes();
					for(Attribute attribute : attributelist){

						// Only the first attribute with the matching name is read, and only its
						// first value: XSString and XSAny values are collected, other types
						// skipped, and if none remain the key stays null. Example: an attribute
						// carrying values X and Y gives the key X.
						if(attribute.getName().equals(identifyingAttribute)){
							List<XMLObject> attributeValuesList = attribute.getAttributeValues();
							List<String> values = new ArrayList<String>();
							for(XMLObject attributeValue : attributeValuesList){	
								if (attributeValue  instanceof XSStringImpl){								    
									XSString valueString = (XSString) attributeValue;
									values.add(valueString.getValue());
								}
								else if (attributeValue  instanceof XSAnyImpl){
									XSAny valueAny = (XSAny) attributeValue;
									values.add(valueAny.getTextContent());
								}
							}
							subjectString = values.isEmpty() ? null : values.get(0);
							break;
						}
					}
					if(subjectString != null)
						break;
				}
				// Unspecified falls back to the NameID value. Transient and persistent cannot, because
				// their value differs for each assertion or issuer, so they throw instead.
				if(subjectString == null && nameIDFormat.equals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"))
					subjectString = subject.getNameID().getValue();
				else if(subjectString == null)
					throw new ICARException("Identifying Attribute not found.");
			}
			else
				subjectString = subject.getNameID().getValue();
			// The first assertion fixes the expected subject and key; later keys must equal it
			// exactly, so keys A, A, B throw on the third assertion with "found B, expecting A".
			if(uniqueSubject==null){
				uniqueSubject = subject;
				uniqueSubjectString = subjectString;
				continue;
			}
			if(!uniqueSubjectString.equals(subjectString)){
				throw new ICARException("Not Unique Subject: found "+subjectString+", expecting "+uniqueSubjectString);
			}
		}
		return uniqueSubject;
	}
	
	/**
	 * Returns the first assertion's subject without comparing it with the others; it throws only
	 * for a null or empty list.
	 */
	public static Subject getUniqueSubjectInAssertionList(List assertionList) throws Exception {
		if(assertionList==null || assertionList.size()==0)
			throw new Exception("Could not check for subject uniqueness in a null or empty list");
		
		return ((Assertion)assertionList.get(0)).getSubject();
	}
	
	/**
	 * Compares NameID format and value with nulls handled: two nulls count as equal, one null and
	 * one value do not. Example: both formats null and both values "abc" give true, while formats
	 * transient and persistent give false at once. Both subjects must have a NameID.
	 */
	public static boolean equalSubject (Subject s1, Subject s2) {
		String s1_format = s1.getNameID().getFormat();
		String s2_format = s2.getNameID().getFormat();
		if (s1_format != null) {
			if (s2_format == null || !s1_format.equals(s2_format))
				return false;
		} else
			if (s2_format != null)
				return false;
		
		String s1_value = s1.getNameID().getValue();
		String s2_value = s2.getNameID().getValue();
		if (s1_value != null) {
			if (s2_value == null || !s1_value.equals(s2_value))
				return false;
		} else
			if (s2_value != null)
				return false;
		
		return true;
	}

	/**
	 * Marshalls the object into a DOM element through the marshaller registered for it and
	 * serialises that element to a string. Any exception during marshalling is logged and rethrown
	 * as ICARException; because this method declares no checked exception, ICARException is
	 * unchecked and callers are not forced to handle it.
	 */
	public static String xmlObjectToXml(XMLObject xmlObject){
		// Get the marshaller for the object
		MarshallerFactory marshallerFactory =  org.opensaml.Configuration.getMarshallerFactory();
		Marshaller marshaller =	marshallerFactory.getMarshaller(xmlObject);

		Element newElement = null;

		try {
			newElement = marshaller.marshall(xmlObject);
		} catch (Exception e) {
			logger.error(e);
			throw new ICARException("Could not marshall the XML object", e);
		}
		return XMLHelper.nodeToString(newElement);
	}

	/**
	 * Parses the string with a new namespace-aware parser pool on each call and unmarshalls the
	 * root element into the OpenSAML object registered for its name. Malformed XML and input
	 * containing a DOCTYPE, which the parser feature set below rejects, raise ICARException, as
	 * does a root element with no registered unmarshaller. A null xmlString fails with a
	 * NullPointerException in the StringReader constructor.
	 */
	public static XMLObject xmlToXmlObject(String xmlString){

		// Instatiate a BasicParserPool object for parsing the request
		// and disable the loading of DTDs
		BasicParserPool parser = new BasicParserPool();
		// Namespace awareness is needed because unmarshallers are looked up by the element's
		// namespace and local name.
		parser.setNamespaceAware(true);
		Map<String, Boolean> builderFeatures = new HashMap<String, Boolean>();
		builderFeatures.put("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
		parser.setBuilderFeatures(builderFeatures);
		
		//Create a dom document object for the XML
		Document docXml	= null;
		try	{
			docXml = parser.parse(new StringReader(xmlString));
		} catch (XMLParserException	e) {
			logger.error(e);
			throw new ICARException("Could not parse the XML document", e);
		}

		// Get the root element
		Element	xmlObjectElement = docXml.getDocumentElement();

		UnmarshallerFactory unmarshallerFactory = org.opensaml.Configuration.getUnmarshallerFactory();
		Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(xmlObjectElement);
		// The exception names the root element so an unsupported document type can be identified
		// from the message.
		if (unmarshaller == null)
			throw new ICARException("No unmarshaller for the element " + xmlObjectElement.getNodeName());

		XMLObject xmlObject = null;

		try {
			xmlObject =	unmarshaller.unmarshall(xmlObjectElement);
		} catch (UnmarshallingException	e) {
			logger.error(e);
			throw new ICARException("Could not unmarshall the XML document", e);
		}

		return xmlObject;

	}
	
	/**
	 * Returns a random identifier from OpenSAML's SecureRandomIdentifierGenerator, used as a
	 * transient NameID value; it returns null when the generator's secure random algorithm is
	 * unavailable, so callers can end up with a NameID without a value.
	 */
	protected static String getOpaque(){
		try {
			SecureRandomIdentifierGenerator idGenerator = new SecureRandomIdentifierGenerator();
			return idGenerator.generateIdentifier();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	/**
	 * Builds a persistent identifier by joining entityID and userID with "#", passing the bytes to
	 * ICARUtil.getSHADigest with the algorithm name SHA-512, and Base64-encoding the result. A
	 * null argument is joined as the text "null" rather than failing, and the bytes of both
	 * strings use the platform default charset.
	 */
	protected static String getPersistentID(String entityID, String userID){
		byte[] digest = ICARUtil.getSHADigest((entityID+"#"+userID).getBytes(),"SHA-512");
		return new String(Base64.encodeBase64(digest));
	}

}
