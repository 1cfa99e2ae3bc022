package it.caltatia.icar.idp.web;

import it.caltatia.icar.ar.client.AuthorityRegistryClientInterface;
import it.caltatia.icar.ar.client.AuthorityRegistrySAMLClientAdapter;
import it.caltatia.icar.idp.beans.AuthnRequestBean;
import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.error.ICARDestinationNotMatchException;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.ICARInvalidNameIDPolicyException;
import it.caltatia.icar.inf3.error.ICARInvalidRequestedAuthnContextException;
import it.caltatia.icar.inf3.error.ICARProxyCountException;
import it.caltatia.icar.inf3.error.TrustException;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Utils;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;
import it.caltatia.icar.inf3.util.ICARUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Class implementing the SSO Service profile of the SAML 2.0 specs
 */
public class SSOService extends HttpServlet {
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(SSOService.class);
	/**
	 * Path pointing to the XML metadata file associated to the IDP
	 */
	protected String metadataFilename = null;
	/**
	 * Timeout used when connecting to the metadata provider of a SP
	 */
	protected int metadataConnectionTimeout = 60000;
	/**
	 * Local folder where metadata is cached
	 */
	protected String metadataCacheLocation = null;
	/**
	 * Validity of the issued assertions, in minutes
	 */
	protected int assertionDurationMinutes;
	/**
	 * SP is required to sign the authentication requests
	 */
	protected boolean wantAuthnRequestSigned = true;
	/**
	 * The name IDs supported by this IDP
	 */
	protected List supportedNameIDFormats = null;
	/**
	 * The metadataURL of the Authority Registry
	 */
	protected String authorityRegistryMetadataProviderURL = null;
	/**
	 * The Authority Registry client for communicating with the Authority Registry
	 */
	protected AuthorityRegistryClientInterface authorityRegistry = null;
	/**
	 * The subject name qualifier used by the Authority Registry client
	 */
	protected String authorityRegistrySubjectNameQualifier = null;
	/**
	 * The path of the keystore used to sign AuthnResponse
	 */
	protected String keystorePath = null;
	/**
	 * The alias of the X509 certificate used for signing AuthnResponse
	 */
	protected String keystoreAlias = null;
	/**
	 * The password used to read the X509 private key used for signing AuthnResponse
	 */
	protected char[] keystorePassword = null;
	/**
	 * The keystore object
	 */
	protected KeyStore keystore = null;
	/**
	 * Enable SSL verification when retrieving metadata (e.g., from AR)
	 */
	protected boolean trustCheckEnabled = true;
	/**
	 * The truststore object
	 */
	protected KeyStore truststore = null;
	/**
	 * The URL of the page used to start a new POST request for delivering the SAMLResponse
	 * to the SP's ACS
	 */
	protected String postResponsePage = null;
	/**
	 * The URL of the page managing the IDP workflow
	 */
	protected String internalIDPForwardURL = null;
	/**
	 * The base URL prefix of the service (e.g., https://idp.example)
	 */
	protected String entityURLPrefix = null;
	/**
	 * EntityID (i.e., the URL of this service) of the SSO service
	 */
	protected String entityID = null;
	/**
	 * OpenSAML 2 wrapper class
	 */
	protected ISAML2Wrapper saml2Wrapper = null;

	/**
	 * HTTP POST methods
	 */
	public void doPost(HttpServletRequest request,
					   HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled())
			logger.debug("doPost() - start");
		// Retrieves all the relevant values from the request
		HttpSession session = request.getSession();
		String samlRequest = request.getParameter("SAMLRequest");
		String relayState = request.getParameter("RelayState");
		String language = request.getParameter("language");
		// Performs some sanity check
		if (samlRequest == null) {
			logger.error("doPost() - The SAMLRequest parameter is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The SAML request is missing.");
		}
		if (relayState == null) {
			logger.error("doPost() - The RelayState parameter is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The RelayState is missing.");
		}

		// Decodes the base64 input and gets the AuthnRequest XML
		String authnRequestXml = new String(Base64.decodeBase64(samlRequest.getBytes()));
		if (logger.isInfoEnabled())
			logger.info(new StringBuilder("doPost() - AuthnRequest received:\n").append(ICARUtil.prettyPrintXML(authnRequestXml)).toString());
		// Gets the ACS URL and the issuer from the request
		String acsURL = saml2Wrapper.getACSURLFromAuthnRequest(authnRequestXml);
		String issuerID = saml2Wrapper.getIssuerFromAuthnRequest(authnRequestXml);
		// The registry entry gives both the SP metadata URL used for the ACS lookup and the data
		// used to verify the request signature.
		AuthorityInfoBean issuer = authorityRegistry.getAuthorityInfo(issuerID);
		// Capture this before the metadata fallback below fills acsURL, because it decides whether
		// the ACS URL must later be checked against the SP metadata. If it were computed
		// afterwards, a URL taken from the metadata would be compared with itself.
		boolean acsURLFromRequest = (acsURL != null);
		// Checks whether the acsURL field is defined in the AuthnRequest
		// Otherwise, the ACS is retrieved from the metadata
		if (acsURL == null) {
			try {
				acsURL = saml2Wrapper.getACSURLFromSPMetadata(issuer.getMetadataProviderURL(),
						metadataConnectionTimeout, metadataCacheLocation, "HTTP-POST", truststore, trustCheckEnabled);
			} catch (TrustException e) {
				logger.error(new StringBuilder("doPost() - The metadata at URL " + issuer.getMetadataProviderURL() + " could not be trusted. Cause: ").append(e.getCause().getMessage()).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "The metadata at URL " + issuer.getMetadataProviderURL() + " could not be trusted.");
			} catch (Exception e) {
				logger.error(new StringBuilder("doPost() - Error while retrieving SSO service URL. Cause: ").append(e.getMessage()).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while retrieving SSO service URL.");
			}
		}
		// Builds the destination expected
		String destinationExpected = new StringBuilder(String.valueOf(entityURLPrefix)).append(request.getContextPath()).append(request.getServletPath()).toString();
		// Checks whether the destination field is equal to the one expected
		try {
			saml2Wrapper.processSAMLAuthnRequest(authnRequestXml, destinationExpected, metadataFilename);
		} catch (ICARDestinationNotMatchException e) {
			logger.error(new StringBuilder("doPost() - The destination field is not correct: ").append(e.getMessage()).toString());
			// A destination mismatch shows a local error page and sends no SAML response to the
			// ACS.
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "Ricevuta richiesta diretta ad altro destinatario.");
		} catch (ICARInvalidNameIDPolicyException e) {
			logger.error("doPost() - Unsupported NameIDPolicy format. Returning error response.");
			// This and the other SAML error responses are sent to acsURL and signed with the IDP
			// keystore. The ACS URL must therefore already be known at this point.
			ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
					acsURL,
					relayState,
					postResponsePage,
					entityID,
					"urn:oasis:names:tc:SAML:2.0:status:Responder",
					"urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
					request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
			return;
		} catch (ICARInvalidRequestedAuthnContextException e) {
			logger.error("doPost() - Invalid RequestedAuthnContext detected in AuthnRequest. Returning error response.");
			// A bad RequestedAuthnContext is reported as a Requester fault, with no second-level
			// status.
			ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
					acsURL,
					relayState,
					postResponsePage,
					entityID,
					"urn:oasis:names:tc:SAML:2.0:status:Requester",
					null,
					request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
			return;
		} catch (ICARProxyCountException e) {
			// Empty catch block (continues with processing)
		} catch (Exception ex){
			logger.error(new StringBuilder("doPost() - Detected a generic error (").append(ex.getMessage()).append("). Returning error response.").toString());
			ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
					acsURL,
					relayState,
					postResponsePage,
					entityID,
					"urn:oasis:names:tc:SAML:2.0:status:Responder",
					null,
					request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
			return;
		}
		// Verifies the signature
		boolean isRequestSigned = saml2Wrapper.isSigned(authnRequestXml);
		try {
			// When the IDP metadata does not require signed requests, a signature that is present
			// is not verified. Such a request then falls under the ACS URL check below.
			if (wantAuthnRequestSigned && isRequestSigned) {
				saml2Wrapper.verifyReceivedSAMLObjectSignature(authnRequestXml, issuer,
						metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
			} else if (wantAuthnRequestSigned && !isRequestSigned) {
				throw new ICARException("Got an unsigned request");
			}
		} catch (ICARException ie) {
			logger.error(new StringBuilder("doPost() - ").append(ie.getMessage()).toString());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, ie.getMessage());
		}
		// An ACS URL taken from a request whose signature was not verified
		// must match the one registered in the SP metadata
		if (acsURLFromRequest && !(wantAuthnRequestSigned && isRequestSigned)) {
			String registeredAcsURL = null;
			try {
				registeredAcsURL = saml2Wrapper.getACSURLFromSPMetadata(issuer.getMetadataProviderURL(),
						metadataConnectionTimeout, metadataCacheLocation, "HTTP-POST", truststore, trustCheckEnabled);
			} catch (Exception e) {
				logger.error(new StringBuilder("doPost() - Error while retrieving SSO service URL. Cause: ").append(e.getMessage()).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while retrieving SSO service URL.");
				return;
			}
			// A URL that differs only in case, trailing slash or port notation still counts as a
			// mismatch, since equals compares the text exactly.
			if (!acsURL.equals(registeredAcsURL)) {
				logger.error(new StringBuilder("doPost() - The AssertionConsumerServiceURL does not match the SP metadata: ").append(acsURL).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The AssertionConsumerServiceURL does not match the SP metadata.");
				return;
			}
		}
		// Retrieves the NameIDPolicy format
		String nameIdPolicyFormat = saml2Wrapper.getNameIDPolicyFormatFromAuthnRequest(authnRequestXml);
		// Constructs an AuthnRequestBean that will act as a container for the information
		// received in the AuthnRequest
		AuthnRequestBean authnRequestBean = new AuthnRequestBean();
		authnRequestBean.setAcsURL(acsURL);
		authnRequestBean.setRelayState(relayState);
		authnRequestBean.setLanguage(language);
		authnRequestBean.setAuthnRequestID(saml2Wrapper.getIDFromRequest(authnRequestXml));
		authnRequestBean.setNameIDPolicyFormat(nameIdPolicyFormat);
		authnRequestBean.setRequesterEntityID(issuerID);
		// Checks the requested authnContext
		String authnType = null;
		List authnContextClassRefs = OpenSAML2Utils.getAuthnContextClassRef(authnRequestXml);
		if (authnContextClassRefs != null) {
			String authnContextComparison = OpenSAML2Utils.getAuthnContextComparison(authnRequestXml);
			boolean passwordAuthnContextRequired = authnContextClassRefs.contains("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
			boolean smartcardAuthnContextRequired = authnContextClassRefs.contains("urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard");
			boolean exactComparisonRequired = authnContextComparison.equals("exact");
			// Only "exact" comparison with a password or smartcard class is accepted. Any other
			// comparison value, or only other classes, is answered with NoAuthnContext. When both
			// classes are listed, password wins and the type is WEAK.
			if (exactComparisonRequired && (passwordAuthnContextRequired || smartcardAuthnContextRequired)) {
				if (passwordAuthnContextRequired) {
					authnType = "WEAK";
				} else if (smartcardAuthnContextRequired) {
					authnType = "STRONG";
				}
			} else {
				ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
						acsURL,
						relayState,
						postResponsePage,
						entityID,
						"urn:oasis:names:tc:SAML:2.0:status:Responder",
						"urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
						request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
				return;
			}
		} else {
			// A request without a RequestedAuthnContext defaults to WEAK authentication.
			authnType = "WEAK";
		}
		// Sets the request attributes
		request.setAttribute("authnType", authnType);
		// The forwarded page reads these request attributes by the names "authnType" and
		// "supportedNameIdFormats".
		request.setAttribute("supportedNameIdFormats", supportedNameIDFormats);
		// Saves the authnRequestBean to the session
		session.setAttribute("authRequestBean", authnRequestBean);
		// Sets the forward URL
		RequestDispatcher rd = request.getRequestDispatcher(internalIDPForwardURL);
		if (logger.isDebugEnabled())
			logger.debug("doPost() - end");
		// Forwards internally to the IDP authentication workflow
		try {
			if (logger.isInfoEnabled())
				logger.info(new StringBuilder("doPost() - Forwarding to ").append(internalIDPForwardURL).toString());
			// The forward happens after every check above. The session and request attributes must
			// already be set at this point.
			rd.forward(request, response);
		} catch (Exception e) {
			logger.error(new StringBuilder("doPost() - Error while forwarding the authentication Response. Cause: ").append(e.getMessage()).toString());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while forwarding the authentication Response.");
		}
	}

	/**
	 * HTTP GET method
	 */
	public void doGet(HttpServletRequest request,
					  HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled())
			logger.debug("doGet() - start");
		// Retrieves the following parameters:
		// - SAMLRequest
		// - RelayState
		// - SigAlg
		// - Signature
		// - language
		String samlRequest = request.getParameter("SAMLRequest");
		String relayState = request.getParameter("RelayState");
		String sigAlg = request.getParameter("SigAlg");
		String signature = request.getParameter("Signature");
		String language = request.getParameter("language");
		HttpSession session = request.getSession();
		// Performs some sanity check
		if (samlRequest == null) {
			logger.error("doGet() - The SAMLRequest parameter is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The SAML request is missing.");
		}
		if (relayState == null) {
			logger.error("doGet() - The RelayState parameter is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The RelayState is missing.");
		}
		// Decodes the redirect-encoded input and gets the AuthnRequest XML
		String authnRequestXml = ICARUtil.decodeFromRedirect(samlRequest);
		if (logger.isInfoEnabled())
			logger.info(new StringBuilder("doGet() - AuthnRequest received:\n").append(ICARUtil.prettyPrintXML(authnRequestXml)).toString());
		// Gets the assertionConsumerServiceURL and the issuer from the request
		String acsURL = saml2Wrapper.getACSURLFromAuthnRequest(authnRequestXml);
		String issuerID = saml2Wrapper.getIssuerFromAuthnRequest(authnRequestXml);
		AuthorityInfoBean issuer = authorityRegistry.getAuthorityInfo(issuerID);
		boolean acsURLFromRequest = (acsURL != null);
		// Checks whether the assertionConsumerServiceURL field is defined in the AuthnRequest
		// Otherwise, the assertionConsumerServiceURL is retrieved from the metadata
		if (acsURL == null) {
			try {
				acsURL = saml2Wrapper.getACSURLFromSPMetadata(issuer.getMetadataProviderURL(),
						metadataConnectionTimeout, metadataCacheLocation, "HTTP-POST", truststore, trustCheckEnabled);
			} catch (TrustException e) {
				logger.error(new StringBuilder("doGet() - The metadata at URL " + issuer.getMetadataProviderURL() + " could not be trusted. Cause: ").append(e.getCause().getMessage()).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "The metadata at URL " + issuer.getMetadataProviderURL() + " could not be trusted.");
			} catch (Exception e) {
				logger.error(new StringBuilder("doGet() - Error while retrieving SSO service URL. Cause: ").append(e.getMessage()).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while retrieving SSO service URL.");
			}
		}
		// Builds the destination expected
		String destinationExpected = new StringBuilder(String.valueOf(entityURLPrefix)).append(request.getContextPath()).append(request.getServletPath()).toString();
		// Checks whether the destination field is equal to the one expected
		try {
			saml2Wrapper.processSAMLAuthnRequest(authnRequestXml, destinationExpected, metadataFilename);
		} catch (ICARDestinationNotMatchException e) {
			logger.error(new StringBuilder("doGet() - The destination field is not correct: ").append(e.getMessage()).toString());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "Ricevuta richiesta diretta ad altro destinatario.");
		} catch (ICARInvalidNameIDPolicyException e) {
			logger.error("doGet() - Unsupported NameIDPolicy format. Returning error response.");
			// Unsupported NameIDPolicy is answered with a signed Responder / InvalidNameIDPolicy
			// response to the ACS.
			ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
					acsURL,
					relayState,
					postResponsePage,
					entityID,
					"urn:oasis:names:tc:SAML:2.0:status:Responder",
					"urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
					request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
			return;
		} catch (ICARInvalidRequestedAuthnContextException e) {
			logger.error("doGet() - Invalid RequestedAuthnContext detected in AuthnRequest. Returning error response.");
			ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
					acsURL,
					relayState,
					postResponsePage,
					entityID,
					"urn:oasis:names:tc:SAML:2.0:status:Requester",
					null,
					request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
			return;
		} catch (ICARProxyCountException e) {
			// Empty catch block (continues with processing)
		} catch (Exception ex){
			logger.error(new StringBuilder("doGet() - Detected a generic error (").append(ex.getMessage()).append("). Returning error response.").toString());
			ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
					acsURL,
					relayState,
					postResponsePage,
					entityID,
					"urn:oasis:names:tc:SAML:2.0:status:Responder",
					null,
					request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
			return;
		}
		// Verifies the signature by using the redirect binding rules,
		// i.e., using the sigAlg and signature parameters,
		// instead of those included in the XML document
		boolean isRequestSigned = (signature != null && sigAlg != null);
		try {
			if (wantAuthnRequestSigned && isRequestSigned) {
				// The whole request is passed, not the XML, so verification can work on the query
				// parameters the signature covers.
				saml2Wrapper.verifyReceivedSAMLObjectSignature(request, issuer,
						metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
			} else if (wantAuthnRequestSigned && !isRequestSigned) {
				throw new ICARException("Got an unsigned request");
			}
		} catch (ICARException ie) {
			logger.error(new StringBuilder("doGet() - ").append(ie.getMessage()).toString());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, ie.getMessage());
		}
		// An assertionConsumerServiceURL taken from a request whose signature was not verified
		// must match the one registered in the SP metadata
		if (acsURLFromRequest && !(wantAuthnRequestSigned && isRequestSigned)) {
			String registeredAcsURL = null;
			try {
				registeredAcsURL = saml2Wrapper.getACSURLFromSPMetadata(issuer.getMetadataProviderURL(),
						metadataConnectionTimeout, metadataCacheLocation, "HTTP-POST", truststore, trustCheckEnabled);
			} catch (Exception e) {
				logger.error(new StringBuilder("doGet() - Error while retrieving SSO service URL. Cause: ").append(e.getMessage()).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while retrieving SSO service URL.");
				return;
			}
			if (!acsURL.equals(registeredAcsURL)) {
				logger.error(new StringBuilder("doGet() - The AssertionConsumerServiceURL does not match the SP metadata: ").append(acsURL).toString());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The AssertionConsumerServiceURL does not match the SP metadata.");
				return;
			}
		}
		// Retrieves the NameIDPolicy format
		String nameIdPolicyFormat = saml2Wrapper.getNameIDPolicyFormatFromAuthnRequest(authnRequestXml);
		// Constructs an AuthnRequestBean that will act as a container for the information
		// received in the AuthnRequest
		AuthnRequestBean authnRequestBean = new AuthnRequestBean();
		authnRequestBean.setAcsURL(acsURL);
		authnRequestBean.setRelayState(relayState);
		authnRequestBean.setLanguage(language);
		authnRequestBean.setAuthnRequestID(saml2Wrapper.getIDFromRequest(authnRequestXml));
		authnRequestBean.setNameIDPolicyFormat(nameIdPolicyFormat);
		authnRequestBean.setRequesterEntityID(issuerID);
		// Checks the requested authnContext
		String authnType = null;
		List authnContextClassRefs = OpenSAML2Utils.getAuthnContextClassRef(authnRequestXml);
		if (authnContextClassRefs != null) {
			String authnContextComparison = OpenSAML2Utils.getAuthnContextComparison(authnRequestXml);
			boolean passwordAuthnContextRequired = authnContextClassRefs.contains("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
			boolean smartcardAuthnContextRequired = authnContextClassRefs.contains("urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard");
			boolean exactComparisonRequired = authnContextComparison.equals("exact");
			// Same rule as the POST path: only "exact" with a password or smartcard class is
			// accepted, and password wins when both are listed.
			if (exactComparisonRequired && (passwordAuthnContextRequired || smartcardAuthnContextRequired)) {
				if (passwordAuthnContextRequired) {
					authnType = "WEAK";
				} else if (smartcardAuthnContextRequired) {
					authnType = "STRONG";
				}
			} else {
				ICARUtil.sendErrorResponse(saml2Wrapper.getIDFromRequest(authnRequestXml),
						acsURL,
						relayState,
						postResponsePage,
						entityID,
						"urn:oasis:names:tc:SAML:2.0:status:Responder",
						"urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
						request, response, saml2Wrapper, keystore, keystoreAlias, keystorePassword);
				return;
			}
		} else {
			// No RequestedAuthnContext means WEAK authentication.
			authnType = "WEAK";
		}
		// Sets the request attributes
		request.setAttribute("authnType", authnType);
		request.setAttribute("supportedNameIdFormats", supportedNameIDFormats);
		// Saves the authnRequestBean to the session
		session.setAttribute("authRequestBean", authnRequestBean);
		// Sets the forward URL
		RequestDispatcher rd = request.getRequestDispatcher(internalIDPForwardURL);
		if (logger.isDebugEnabled())
			logger.debug("doGet() - end");
		// Forwards internally to the IDP authentication workflow
		try {
			if (logger.isInfoEnabled())
				logger.info(new StringBuilder("doGet() - Forwarding to ").append(internalIDPForwardURL).toString());
			rd.forward(request, response);
		} catch (Exception e) {
			logger.error(new StringBuilder("doGet() - Error while forwarding the authentication Response. Cause: ").append(e.getMessage()).toString());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while forwarding the authentication Response.");
		}
	}

	/**
	 * Init method for the servlet
	 *
	 * @param config ServletConfig
	 */
	public void init(ServletConfig config) throws ServletException {
		if (logger.isDebugEnabled())
			logger.debug("init() - start");
		// Reads all the context and servlet init parameters
		ServletContext ctx = config.getServletContext();
		// IDP metadata
		metadataFilename = ctx.getRealPath(ctx.getInitParameter("metadataFile"));
		// A missing or non-numeric parameter makes the Integer constructor throw
		// NumberFormatException, and init fails. The value is in milliseconds.
		metadataConnectionTimeout = new Integer(ctx.getInitParameter("metadataConnectionTimeout"));
		// Downloaded SP metadata is cached in the JVM temporary directory.
		metadataCacheLocation = System.getProperty("java.io.tmpdir");
		// IDP KeyStore
		assertionDurationMinutes = new Integer(config.getServletContext().getInitParameter("assertionDurationMinutes"));
		keystorePath = ctx.getInitParameter("keystorePath");
		keystoreAlias = ctx.getInitParameter("keystoreAlias");
		// A missing keystorePassword parameter fails init with a NullPointerException.
		keystorePassword = ctx.getInitParameter("keystorePassword").toCharArray();
		postResponsePage = config.getInitParameter("postResponsePage");
		// Forward URL
		internalIDPForwardURL = config.getInitParameter("internalIDPForwardURL");
		// Loads the necessary X509 credentials
		// Loads the keystore with the stored X509 certificate
		String keystoreRealPath = null;
		try {
			keystore = KeyStore.getInstance("JKS");
			// The keystore path is relative to the web application root.
			keystoreRealPath = ctx.getRealPath(keystorePath);
			try (FileInputStream keystoreStream = new FileInputStream(keystoreRealPath)) {
				keystore.load(keystoreStream, keystorePassword);
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("init() - Failed to load the keystore. Cause: ").append(e.getMessage()).toString());
			throw new ServletException(new StringBuilder("Failed to load the keystore. Cause: ").append(e.getMessage()).toString());
		}
		// Truststore
		trustCheckEnabled = new Boolean(ctx.getInitParameter("trustCheckEnabled"));
		String truststorePath = ctx.getInitParameter("truststorePath");
		// A missing truststorePassword parameter fails init with a NullPointerException.
		char[] truststorePassword = ctx.getInitParameter("truststorePassword").toCharArray();
		// Resolved outside the try block because the Authority Registry client needs the real path
		// as well.
		String truststoreRealPath = ctx.getRealPath(truststorePath);
		try {
			truststore = KeyStore.getInstance("JKS");
			try (FileInputStream truststoreStream = new FileInputStream(truststoreRealPath)) {
				truststore.load(truststoreStream, truststorePassword);
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("init() - Failed to load the truststore. Cause: ").append(e.getMessage()).toString());
			throw new ServletException(new StringBuilder("Failed to load the truststore. Cause: ").append(e.getMessage()).toString());
		}
		entityURLPrefix = config.getServletContext().getInitParameter("entityURLPrefix");
		// Loads the entityID, wantAuthnRequestSigned,  and supported NameID formats
		saml2Wrapper = OpenSAML2Wrapper.getInstance();
		try {
			// The entityID must be read before the Authority Registry client is built, since the
			// client receives it.
			entityID = saml2Wrapper.getEntityIDFromLocalMetadata(metadataFilename);
		} catch (Exception e) {
			logger.error(new StringBuilder("init() - Failed to read the entityID from the local metadata file ").append(metadataFilename).toString());
			throw new ServletException(new StringBuilder("Failed to read the entityID from the local metadata file ").append(metadataFilename).append(" - Cause: ").append(e.getMessage()).toString());
		}
		try {
			// Overrides the field default of true with the value declared in the IDP metadata.
			wantAuthnRequestSigned = saml2Wrapper.getWantAuthnRequestsSignedFromLocalMetadata(metadataFilename);
		} catch (Exception e) {
			logger.error(new StringBuilder("init() - Failed to read the wantAuthnRequestSigned flag from the local metadata file ").append(metadataFilename).toString());
			throw new ServletException(new StringBuilder("Failed to read the wantAuthnRequestSigned flag from the local metadata file ").append(metadataFilename).append(" - Cause: ").append(e.getMessage()).toString());
		}
		try {
			supportedNameIDFormats = saml2Wrapper.getSupportedNameIDFormatsFromLocalIDPMetadata(metadataFilename);
		} catch (Exception e) {
			// Unlike the other metadata reads, this failure does not stop init. Only the
			// unspecified NameID format is offered.
			logger.warn("init() - Unable to find supported NameID formats. Defaulting to unspecified.");
			supportedNameIDFormats = new ArrayList();
			supportedNameIDFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		}
		/* Sets up Authority Registry */
		authorityRegistryMetadataProviderURL = ctx.getInitParameter("authorityRegistryMetadataProviderURL");
		authorityRegistrySubjectNameQualifier = ctx.getInitParameter("authorityRegistrySubjectNameQualifier");
		try {
			// The client reuses the IDP keystore and truststore together with the same timeout and
			// cache folder as metadata retrieval.
			authorityRegistry = new AuthorityRegistrySAMLClientAdapter(authorityRegistryMetadataProviderURL,
					keystoreRealPath, keystoreAlias, keystorePassword, entityID, metadataConnectionTimeout, metadataCacheLocation,
					truststoreRealPath, truststorePassword, trustCheckEnabled, authorityRegistrySubjectNameQualifier);
		} catch (Exception e) {
			logger.error(new StringBuilder("init() - Failed to initialize the AuthorityRegistry client. Cause: ").append(e.getMessage()).toString());
			throw new ServletException(new StringBuilder("Failed to initialize the AuthorityRegistry client. Cause: ").append(e.getMessage()).toString());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("init() - end");
		}
	}


}
