/*
 * Builds SAML messages in the test itself and drives OpenSAML2Wrapper and OpenSAML2Utils over
 * them: an AuthnRequest made from ICARSAML2Utils.createParamsMap, a Response with one bearer
 * assertion, an attribute query and a response carried in SOAP envelopes, and a proxied request
 * and response. Each test reads fields back or runs the process checks, changing one input at a
 * time to raise each ICAR exception. The wrapper is the singleton from getInstance, and the
 * proxied response is signed with the "icar" key of the test keystore.
 */
package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import it.caltatia.icar.inf3.error.ICARDestinationNotMatchException;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.ICARInResponseToNotMatchExcemption;
import it.caltatia.icar.inf3.error.ICARInvalidNameIDPolicyException;
import it.caltatia.icar.inf3.error.ICARInvalidRequestedAuthnContextException;
import it.caltatia.icar.inf3.error.ICARProxyCountException;
import it.caltatia.icar.inf3.error.ICARStatusNotSuccessException;
import it.caltatia.icar.inf3.saml2.ICARSAML2Utils;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureValidator;

/**
 * Builds, reads, checks, wraps and proxies messages with OpenSAML2Wrapper.
 */
public class OpenSAML2WrapperMessagesTest {

	/**
	 * LP is the issuer and entity ID of every message here; SSO and ACS are the endpoints that the
	 * process checks compare with the Destination.
	 */
	private static final String LP = "http://localhost:8080/icar";
	private static final String SSO = LP + "/SSOService";
	private static final String ACS = LP + "/AssertionConsumerService";
	private static final String PASSWORD_CLASS = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
	private static final String TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	/**
	 * Both the subject NameID and the CodiceFiscale attribute value of every assertion built here.
	 */
	private static final String CF = "RSSMRA80A01H501U";

	private final OpenSAML2Wrapper wrapper = OpenSAML2Wrapper.getInstance();

	/**
	 * Only the Destination, the ProxyCount and the NameIDPolicy format vary between tests: true
	 * gives transient, false gives the unspecified format.
	 */
	private String authnRequest(String destination, String proxyCount, boolean transientFormat) throws Exception {
		Map paramsMap = ICARSAML2Utils.createParamsMap("/icar/protected/", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST",
				ACS, destination, "0", proxyCount, transientFormat);
		// The request asks for the single PasswordProtectedTransport class.
		return wrapper.createAuthnRequest(LP, paramsMap, Collections.singletonList(PASSWORD_CLASS));
	}

	/**
	 * The Response answers inResponseTo, is sent to ACS with the given top-level status, and wraps
	 * one bearer assertion carrying CodiceFiscale.
	 */
	private String response(String inResponseTo, String topLevelStatus) {
		Map attributes = new HashMap();
		attributes.put("CodiceFiscale", CF);
		String assertion = wrapper.createBearerAssertion(inResponseTo, LP, ACS, CF, LP, TRANSIENT, PASSWORD_CLASS, attributes, LP, 5);
		return wrapper.createResponse(inResponseTo, ACS, topLevelStatus, null, LP, Collections.singletonList(assertion));
	}

	@Test
	public void authnRequestReadsBack() throws Exception {
		String request = authnRequest(SSO, "2", true);
		assertEquals(LP, wrapper.getIssuerFromAuthnRequest(request));
		// The generated request ID is expected to be exactly 40 characters long.
		assertEquals(40, wrapper.getIDFromRequest(request).length());
		assertEquals(ACS, wrapper.getACSURLFromAuthnRequest(request));
		assertEquals(TRANSIENT, wrapper.getNameIDPolicyFormatFromAuthnRequest(request));
		assertEquals(Collections.singletonList(PASSWORD_CLASS), wrapper.getAuthenticationMethodsFromAuthnRequest(request));
		assertEquals("exact", OpenSAML2Utils.getAuthnContextComparison(request));
		// Comparison is optional, and exact when absent
		assertEquals("exact", OpenSAML2Utils.getAuthnContextComparison(request.replace(" Comparison=\"exact\"", "")));
		// The ProxyCount text "2" given to createParamsMap comes back as Integer 2.
		assertEquals(new Integer(2), wrapper.getProxyCountFromAuthnRequest(request));
	}

	@Test
	public void processSAMLAuthnRequestChecks() throws Exception {
		// processSAMLAuthnRequest takes a file path, so the classpath resource is turned into one.
		String metadata = new File(getClass().getResource("/metadata.xml").toURI()).getPath();
		// The baseline request passes every check; each case below changes one input.
		wrapper.processSAMLAuthnRequest(authnRequest(SSO, "2", true), SSO, metadata);
		assertThrows(ICARDestinationNotMatchException.class,
				() -> wrapper.processSAMLAuthnRequest(authnRequest(LP + "/other", "2", true), SSO, metadata));
		// unspecified is not among the metadata's NameIDFormats
		assertThrows(ICARInvalidNameIDPolicyException.class,
				() -> wrapper.processSAMLAuthnRequest(authnRequest(SSO, "2", false), SSO, metadata));
		// replaceAll renames both the opening and closing tags, so the request keeps its method
		// but no AuthnContextClassRef is left.
		String declRefOnly = authnRequest(SSO, "2", true).replaceAll("AuthnContextClassRef", "AuthnContextDeclRef");
		assertThrows(ICARInvalidRequestedAuthnContextException.class,
				() -> wrapper.processSAMLAuthnRequest(declRefOnly, SSO, metadata));
		// A ProxyCount of "0" is refused with ICARProxyCountException.
		assertThrows(ICARProxyCountException.class,
				() -> wrapper.processSAMLAuthnRequest(authnRequest(SSO, "0", true), SSO, metadata));
	}

	@Test
	public void responseWithBearerAssertion() throws Exception {
		String response = response("s2request", SUCCESS);
		// Passes because the Destination is ACS and InResponseTo is the expected request ID.
		wrapper.processSAMLResponse(response, ACS, "s2request");
		assertThrows(ICARDestinationNotMatchException.class, () -> wrapper.processSAMLResponse(response, SSO, "s2request"));
		// Only the expected request ID differs, so the InResponseTo check alone fails.
		assertThrows(ICARInResponseToNotMatchExcemption.class, () -> wrapper.processSAMLResponse(response, ACS, "s2other"));
		// A Responder top-level status is refused even though the assertion is the same.
		assertThrows(ICARStatusNotSuccessException.class,
				() -> wrapper.processSAMLResponse(response("s2request", "urn:oasis:names:tc:SAML:2.0:status:Responder"), ACS, "s2request"));
		// Attribute values come back as a list, even a single value.
		assertEquals(Collections.singletonList(CF), wrapper.getAttributeMapFromResponse(response).get("CodiceFiscale"));
		String authnAssertion = wrapper.getAuthenticationAssertionFromResponse(response);
		// The authentication method read from the assertion is the class given to
		// createBearerAssertion.
		assertEquals(PASSWORD_CLASS, wrapper.getAuthenticationMethodFromAuthenticationAssertion(authnAssertion));
		assertEquals(TRANSIENT, wrapper.getSubjectNameIDFormatFromBearerAssertion(authnAssertion));
		assertEquals(5 * 60000L, wrapper.getNotOnOrAfterFromAuthnAssertion(authnAssertion).getMillis()
				- wrapper.getNotBeforeFromAuthnAssertion(authnAssertion).getMillis());
	}

	@Test
	public void unreadableMessagesThrowICARException() {
		// Text that is not XML and well-formed XML that is not an AuthnRequest are both reported
		// as ICARException.
		assertThrows(ICARException.class, () -> wrapper.getIssuerFromAuthnRequest("not XML"));
		assertThrows(ICARException.class, () -> wrapper.getIssuerFromAuthnRequest("<Unknown/>"));
	}

	@Test
	public void uniqueSubjectNeedsTheIdentifyingAttribute() throws Exception {
		String persistent = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
		String unspecified = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
		// Maps to CodiceFiscale, the attribute that identifies the subject.
		Map identifying = Collections.singletonMap("", "CodiceFiscale");
		Map withCF = Collections.singletonMap("CodiceFiscale", CF);
		Map withoutCF = Collections.singletonMap("Nome", "Mario");
		// With persistent NameIDs, one assertion lacking CodiceFiscale is enough to make the
		// lookup throw.
		assertThrows(ICARException.class, () -> OpenSAML2Utils.getUniqueSubjectInAssertionList(
				Arrays.asList(assertion(persistent, withoutCF), assertion(persistent, withCF)), identifying));
		// An identifying attribute with no value: unspecified falls back to the NameID value
		Map emptyCF = Collections.singletonMap("CodiceFiscale", Collections.emptyList());
		List assertions = Arrays.asList(assertion(unspecified, emptyCF), assertion(unspecified, withCF));
		// The Subject object of the first assertion itself is returned.
		assertSame(((Assertion) assertions.get(0)).getSubject(), OpenSAML2Utils.getUniqueSubjectInAssertionList(assertions, identifying));
	}

	@Test
	public void copiesKeepStatusMessageAndNameQualifiers() {
		// xmlToXmlObject parses the text into an OpenSAML Status object with a StatusMessage, so
		// the copy can be checked to keep it.
		Status status = (Status) OpenSAML2Utils.xmlToXmlObject("<samlp:Status xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<samlp:StatusCode Value=\"" + SUCCESS + "\"/><samlp:StatusMessage>done</samlp:StatusMessage></samlp:Status>");
		assertEquals("done", OpenSAML2Utils.copyStatus(status).getStatusMessage().getMessage());
		// The assertion is built with no attributes, since only its Subject is used.
		Subject subject = assertion(TRANSIENT, null).getSubject();
		// The NameQualifier is LP, set by the assertion; the SPNameQualifier is set here so the
		// copy can be checked to keep both.
		subject.getNameID().setSPNameQualifier(ACS);
		NameID copy = OpenSAML2Utils.copySubject(subject).getNameID();
		assertEquals(LP, copy.getNameQualifier());
		assertEquals(ACS, copy.getSPNameQualifier());
	}

	private static Assertion assertion(String nameIDFormat, Map attributes) {
		// Unlike wrapper.createBearerAssertion, this takes the attribute map after the authority
		// and a null before the validity, and returns an Assertion object, not text.
		return OpenSAML2Utils.createBearerAssertion("s2request", LP, ACS, CF, LP, nameIDFormat, PASSWORD_CLASS, LP, attributes, null, 5);
	}

	@Test
	public void soapEnvelopeRoundTrip() throws Exception {
		Map attributes = new HashMap();
		// An empty value list names the attribute without asking for any value.
		attributes.put("CodiceFiscale", Collections.emptyList());
		// The query's subject is CF, qualified by the attribute service's entity ID, with LP as
		// issuer.
		String query = wrapper.createAttributeQuery(CF, "http://localhost:8080/ar", attributes, "http://localhost:8080/ar/AttributeService", LP);
		// The query is wrapped in a SOAP envelope and taken out again before any field is read.
		String queryOut = wrapper.getAttributeQueryFromSOAPEnvelope(wrapper.createSOAPEnvelope(query));
		assertEquals(CF, wrapper.getSubjectFromAttributeQuery(queryOut));
		assertEquals("http://localhost:8080/ar", wrapper.getSubjectNameQualifierFromAttributeQuery(queryOut));
		assertEquals(LP, wrapper.getIssuerFromAttributeQuery(queryOut));
		// Only the attribute names are compared, since no values were requested.
		assertEquals(attributes.keySet(), wrapper.getAttributeMapFromAttributeQuery(queryOut).keySet());
		// A response passed through an envelope still passes processSAMLResponse for its request
		// ID and keeps its attribute.
		String responseOut = wrapper.getAttributeResponseFromSOAPEnvelope(wrapper.createSOAPEnvelope(response("s2query", SUCCESS)));
		wrapper.processSAMLResponse(responseOut, ACS, "s2query");
		assertEquals(Collections.singletonList(CF), wrapper.getAttributeMapFromResponse(responseOut).get("CodiceFiscale"));
	}

	@Test
	public void proxiedMessages() throws Exception {
		String proxy = "http://localhost:8080/proxy";
		// Proxying makes the proxy the requester ID, keeps the requested methods and lowers
		// ProxyCount from 2 to 1.
		String proxiedRequest = wrapper.proxyAuthnRequest(authnRequest(SSO, "2", true), proxy, "http://localhost:8080/idp/SSO", proxy + "/ACS", "rs");
		assertEquals(proxy, wrapper.getRequesterIDFromAuthnRequest(proxiedRequest));
		assertEquals(Collections.singletonList(PASSWORD_CLASS), wrapper.getAuthenticationMethodsFromAuthnRequest(proxiedRequest));
		assertEquals(new Integer(1), wrapper.getProxyCountFromAuthnRequest(proxiedRequest));

		KeyStore keystore = KeyStore.getInstance("JKS");
		// The keystore holds the "icar" key that signs the proxied assertion.
		keystore.load(getClass().getResourceAsStream("/keystore.jks"), "icarpass".toCharArray());
		// The IdP's response answers "s2idp"; the proxied one answers "s2sp" and is sent to ACS
		// with a new 5-minute transient assertion signed with the icar key.
		String proxiedResponse = wrapper.proxyAuthnResponse(response("s2idp", SUCCESS), proxy, LP, ACS, "rs", "s2sp", TRANSIENT, 5,
				keystore, "icar", "icarpass");
		// Passes only if the proxied response carries the SP's request ID and the ACS as
		// Destination.
		wrapper.processSAMLResponse(proxiedResponse, ACS, "s2sp");
		BasicX509Credential credential = new BasicX509Credential();
		// A credential holding only the icar certificate is enough to validate the assertion
		// signature.
		credential.setEntityCertificate((X509Certificate)keystore.getCertificate("icar"));
		List assertions = wrapper.getAssertionListFromResponse(proxiedResponse);
		// The proxied response carries exactly one assertion.
		assertEquals(1, assertions.size());
		for (Iterator it = assertions.iterator(); it.hasNext();) {
			Assertion assertion = (Assertion)OpenSAML2Utils.xmlToXmlObject((String)it.next());
			assertNotNull(assertion.getSignature());
			// SignatureValidator throws if the signature does not match the icar certificate,
			// which fails the test.
			new SignatureValidator(credential).validate(assertion.getSignature());
			// The authenticating authority listed is LP, the issuer of the response that was
			// proxied.
			assertEquals(Arrays.asList(LP), wrapper.getAuthenticatingAuthorities(OpenSAML2Utils.xmlObjectToXml(assertion)));
		}
	}
}
