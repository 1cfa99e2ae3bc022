package it.caltatia.icar.inf3.web.servlet;

import it.caltatia.icar.ar.client.AuthorityRegistryClientInterface;
import it.caltatia.icar.ar.client.AuthorityRegistrySAMLClientAdapter;
import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.error.ICARDestinationNotMatchException;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.ICARStatusNotSuccessException;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Utils;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;
import it.caltatia.icar.inf3.util.HTTPRequestParameterValuesValidator;
import it.caltatia.icar.inf3.util.ICARUtil;
import it.caltatia.icar.inf3.web.beans.AssertionWallet;
import it.caltatia.icar.inf3.web.beans.ExtendedAuthenticationSessionBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.xml.parse.BasicParserPool;

/**
 * This servlet supports the SAML2 HTTP-POST request/response profile. This
 * servlet contains the endpoint for the SAML Response and RelayState messages.
 * The received RelayState identifies the original destination, which is
 * looked up in the relayState Map held in the user session. The
 * AssertionConsumerService performs the following processing logic on the
 * arriving SAML Response: <br>
 * <ul>
 * <li>Issuer: the information about the issuer is retrieved from the
 * authority registry.</li>
 * <li>Signature: If the servlet must get assertions signed ({@link #wantAssertionsSigned}
 * set to true), the Response signature must be valid; it is validated against
 * the trustStore when {@link #trustCheckEnabled} is set to true. In the case
 * the SAML Response was not signed and the Servlet must get assertions signed,
 * the AssertionConsumerService flags the SAML response with an error condition
 * and forwards the user to an error page. <br>
 * <li>Destination: The destination clause of the SAML response must match this
 * servlet's URL; if invalid, the AssertionConsumerService flags the SAML
 * response with an error condition and forwards the user to an error page.</li>
 * <li>InResponseTo: The SAML response is checked against the requestID stored
 * in the session. If invalid, the AssertionConsumerService flags the SAML
 * response with an error condition and forwards the user to an error page.</li>
 * <li>Status: The status of the SAML response must be Success, otherwise the
 * user is forwarded to the page configured by the <code>authnFailedPage</code>
 * parameter.</li>
 * </ul>
 * <p>
 * Context parameters required are:
 * <ul>
 * <li><code>metadataFile</code>: the file containing the metadata of this
 * local entity</li>
 * <li><code>metadataConnectionTimeout</code>: the timeout for connections
 * against the metadata provider URL</li>
 * <li><code>entityURLPrefix</code>: the prefix for the URL identifying this
 * local entity</li>
 * <li><code>keystorePath</code>: location of the JKS key store.</li>
 * <li><code>keystoreAlias</code>: the alias of the key in the key store.</li>
 * <li><code>keystorePassword</code>: the password of the JKS key store.</li>
 * <li><code>trustCheckEnabled</code>: if true, the validation process performs
 * a context-aware signature validation against the TrustStore.</li>
 * <li><code>truststorePath</code>: is the TrustStore path in which the
 * recipient relies on for the signature validation.</li>
 * <li><code>truststorePassword</code>: is truststore password.</li>
 * <li><code>authorityRegistryMetadataProviderURL</code>: the URL of the
 * authority registry metadata provider.</li>
 * <li><code>authorityRegistrySubjectNameQualifier</code>: the subject name
 * qualifier used when querying the authority registry.</li>
 * <li><code>identifyingAttribute</code>: the attribute identifying the user
 * (defaults to CodiceFiscale).</li>
 * <li><code>parameterMaxLength</code>: the maximum length of request
 * parameters.</li>
 * <li><code>esapiPropertiesPath</code>: the path of the ESAPI properties used
 * to validate request parameters.</li>
 * </ul>
 * The servlet init parameter <code>authnFailedPage</code> is the relative path
 * to the page to reload in case of authentication failure.
 */
public class AssertionConsumerService extends HttpServlet {

	/**
	 * Connection timeout for HTTP requests to fetch data from the authority
	 * registry metadata provider.
	 */
	protected int metadataConnectionTimeout = 60000;

	/**
	 * Location of cache for retrieved metadata from the authority registry.
	 */
	protected String metadataCacheLocation = null;

	/**
	 * Filename containing metadata about the local entity.
	 */
	protected String metadataFilename = null;

	/**
	 * Metadata provider pointing at static, local file containing metadata.
	 */
	protected FilesystemMetadataProvider fsmd = null;

	/**
	 * Flag indicating, when true, that every received Assertion should be
	 * signed.
	 */
	protected boolean wantAssertionsSigned = true;

	/**
	 * The keystore which contains the entity signing key.
	 */
	protected KeyStore keystore = null;

	/**
	 * The path to the keystore key file.
	 */
	protected String keystorePath = null;

	/**
	 * The alias of the entity's signing key in the keystore.
	 */
	protected String keystoreAlias = null;

	/**
	 * The keystore password.
	 */
	protected char[] keystorePassword = null;

	/**
	 * Flag indicating whether performing the context-aware sign check against
	 * the KeyStore/TrustStore or not.
	 */
	protected boolean trustCheckEnabled = true;

	/**
	 * The KeyStores that contains trusted certs.
	 */
	protected KeyStore truststore = null;

	/**
	 * URL of the authority registry metadata aggregator server proxy.
	 */
	protected String authorityRegistryMetadataProviderURL = null;

	/**
	 * The object containing utility methods for contacting the authority
	 * registry component via SAML2. Retrieved within the init method.
	 */
	protected AuthorityRegistryClientInterface authorityRegistry = null;

	/**
	 * The subject name qualifier for requesting information about entities from
	 * ICAR.
	 */
	protected String authorityRegistrySubjectNameQualifier = null;

	/**
	 * The URL prefix for the local entity.
	 */
	protected String entityURLPrefix = null;

	/**
	 * The URL identifying this local entity.
	 */
	protected String entityID = null;

	/**
	 * The list of NameIDFormats supported by this service.
	 */
	protected List<String> supportedNameIDFormats = null;

	/**
	 * The SAML2Wrapper component used by this servlet.
	 */
	protected ISAML2Wrapper saml2Wrapper = null;

	/**
	 * The attribute selected as the user identifier.
	 */
	protected String identifyingAttribute = null;

	private String authnFailedPage;
	
	/**
	 * Set in init from the parameterMaxLength context parameter; 0 only until init runs.
	 */
	protected int parameterMaxLength = 0;

	/**
	 * Created in init. doGet and doPost use it before anything else, so they need init to have
	 * completed.
	 */
	protected HTTPRequestParameterValuesValidator esapiValidator = null;
	
	/**
	 * Log4j instance
	 */
	private static final Logger logger = Logger
			.getLogger(AssertionConsumerService.class);

	/**
	 * Reads the local entity descriptor, loading the metadata file on first
	 * use.
	 * 
	 * @param filename
	 *            the local metadata file
	 * @return the EntityDescriptor of the local entity
	 * @throws Exception
	 *             if the metadata cannot be loaded
	 */
	protected EntityDescriptor retrieveLocalEntityDescriptor(String filename)
			throws Exception {
		// The provider is created once and kept, so the three lookups in init parse the metadata
		// file only once.
		if (this.fsmd == null) {
			fsmd = new FilesystemMetadataProvider(new File(filename));
			fsmd.setParserPool(new BasicParserPool());
			fsmd.initialize();
		}
		// The cast requires the file's root element to be a single EntityDescriptor; an
		// EntitiesDescriptor root throws ClassCastException here.
		return (EntityDescriptor) this.fsmd.getMetadata();
	}

	/**
	 * @param spSSODescriptor
	 *            The SPSSODescriptor from which reading the NameIDFormat
	 * @return The list of supported name ID formats; null if the SPSSODescriptor
	 *         does not indicate any name ID format.
	 */
	protected List<String> getSupportedNameIDFormatsFromLocalMetadata(
			SPSSODescriptor spSSODescriptor) {
		List<NameIDFormat> nameIDFormats = spSSODescriptor.getNameIDFormats();
		// An empty NameIDFormat list yields an empty result, not null; init treats both alike by
		// adding the unspecified format. Order is kept.
		if (nameIDFormats == null) {
			return null;
		} else {
			List<String> formatList = new ArrayList<String>();
			Iterator<NameIDFormat> nameIDFormatsIterator = nameIDFormats
					.iterator();
			while (nameIDFormatsIterator.hasNext()) {
				NameIDFormat format = nameIDFormatsIterator.next();
				formatList.add(format.getFormat());
			}
			return formatList;
		}
	}

	/**
	 * Validates the request parameters and then handles the request as a
	 * POST.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param response
	 *            the HTTP response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		boolean isParametersValid = this.esapiValidator
				.validateRequestParameters(request);
		if (!isParametersValid) {
			logger.error("doGet() - Invalid request parameters");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response,
					null, "Errore nei parametri ricevuti.");
		}
		// GET takes the same path as POST, so SAMLResponse and RelayState may also arrive in the
		// query string.
		doPost(request, response);

	}

	/**
	 * Manages the Authentication Response returning the user to the original
	 * requested URL. The RelayState identifies the original request within
	 * the relayState Map held in the session.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param response
	 *            the HTTP response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		// Every value, including the base64 SAMLResponse, must match the ESAPI HTTPParameterValue
		// pattern and fit parameterMaxLength, so both settings must allow a complete encoded
		// response.
		boolean isParametersValid = this.esapiValidator
				.validateRequestParameters(request);
		if (!isParametersValid) {
			logger.error("doPost() - Invalid request parameters");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response,
					null, "Errore nei parametri ricevuti.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("doPost() - start");
		}

		// getSession creates a session when none exists; a new session holds none of the maps read
		// below, so the request ends at the error page in the else branch.
		HttpSession session = request.getSession();

		String samlResponse = request.getParameter("SAMLResponse");
		String relayStateID = request.getParameter("RelayState");

		if (samlResponse == null) {
			logger.error("doPost() - The SAML samlResponse is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response,
					null, "Risposta di autenticazione non trovata");
		}

		if (relayStateID == null) {
			logger.error("doPost() - The RelayState is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response,
					null, "Risposta di autenticazione non valida");
		}

		// Decode SAML Response
		String responseXml = null;
		try {
			responseXml = ICARUtil.decodeReceivedMessage(samlResponse);
		} catch (UnsupportedEncodingException e1) {
			logger.error("doPost() - Could not decode SAML Response. Cause: "
					+ e1.getMessage());
			ICARUtil
					.forwardToErrorPageWithRuntimeException(request, response,
							e1,
							"Errore durante la decodifica della risposta di autenticazione ricevuta");
		}

		if (logger.isInfoEnabled()) {
			logger.info("doPost() - SAML Response:\n "
					+ ICARUtil.prettyPrintXML(responseXml));
		}

		// Look up the issuer in the authority registry
		String issuerID = this.saml2Wrapper.getIssuerFromResponse(responseXml);

		// The issuer's registry information is handed to the signature check, so it must be
		// fetched first.
		AuthorityInfoBean issuer = this.authorityRegistry
				.getAuthorityInfo(issuerID);

		// Verify the signature whenever present; it is required only if requested
		boolean isResponseSigned = this.saml2Wrapper.isSigned(responseXml);
		try {
			if (isResponseSigned) {
				this.saml2Wrapper.verifyReceivedSAMLObjectSignature(
						responseXml, issuer, this.metadataConnectionTimeout,
						this.metadataCacheLocation, this.truststore,
						this.trustCheckEnabled);
			} else if (this.wantAssertionsSigned && !isResponseSigned) {
				throw new ICARException("Got an unsigned response");
			}
		} catch (ICARException ie) {
			logger.error("doPost() - " + ie.getMessage());
			ICARUtil
					.forwardToErrorPageWithRuntimeException(request, response,
							ie,
							"Errore nella verifica della risposta di autenticazione");
		}

		// Verify Destination field
		String requestID = (String) session.getAttribute("requestID");
		// Rebuilt from the configured prefix plus this request's context and servlet path: prefix
		// P, context /icar and servlet /acs give P/icar/acs. A prefix ending in a slash gives
		// P//icar/acs, which no longer matches.
		String destinationExpected = this.entityURLPrefix
				+ request.getContextPath() + request.getServletPath();

		try {
			// Besides Destination, this checks InResponseTo against the requestID kept in the
			// session.
			this.saml2Wrapper.processSAMLResponse(responseXml,
					destinationExpected, requestID);
		} catch (ICARDestinationNotMatchException e) {
			logger.error("The destination field is not correct: "
					+ e.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response,
					e, "Destinazione non corretta");
		} catch (ICARStatusNotSuccessException ei) {
			/*
			 * if the SAML Status is not Success, then forward the Response to
			 * the error/login page of the client application, notifying of the
			 * error.
			 */
			try {
				// authnFailedPage is resolved within this application. A forward keeps the
				// original request, so the target page can still read its parameters.
				RequestDispatcher rd = request
						.getRequestDispatcher(this.authnFailedPage);
				if (logger.isInfoEnabled()) {
					logger.info("doPost() - Forwarding to: "
							+ this.authnFailedPage);
				}
				rd.forward(request, response);
				// The forward has written the response, so processing must stop here.
				return;
			} catch (Exception e) {
				logger
						.error("doPost() - Error while forwarding the authentication Response. Cause: "
								+ e.getMessage());
				ICARUtil.forwardToErrorPageWithRuntimeException(request,
						response, e, "Errore nella risposta di autenticazione");
			}
		} catch (ICARException e) {
			logger.error("doPost() - Error while applying SAML Response Processing rules: "
					+ e.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response,
					e, "Errore nella risposta di autenticazione");
		}

		// Check that the subject NameID format is supported
		try {
			String authenticationAssertion = this.saml2Wrapper
					.getAuthenticationAssertionFromResponse(responseXml);

			String subjectNameIDFormat = this.saml2Wrapper
					.getSubjectNameIDFormatFromBearerAssertion(authenticationAssertion);

			// A missing Format counts as unspecified, which init always adds to the supported
			// list, so such responses pass this check.
			if (subjectNameIDFormat == null) {
				subjectNameIDFormat = NameID.UNSPECIFIED;
			}

			if (!this.supportedNameIDFormats.contains(subjectNameIDFormat)) {
				logger
						.error("doPost() - The subject NameID format in the returned response is not supported: "
								+ subjectNameIDFormat);
				ICARUtil.forwardToErrorPageWithRuntimeException(request,
						response, null, "Formato del soggetto non corretto");
			}
		} catch (Exception e) {
			logger
					.error("doPost() - Error while reading the format of the subject NameID from the response. Cause: "
							+ e.getMessage());
			ICARUtil
					.forwardToErrorPageWithRuntimeException(request, response,
							e, "Formato del soggetto non corretto");
		}

		// Read the attributes from the response; the user is identified by
		// the identifyingAttribute -------------------------------------------
		Map attributeMap = null;
		// Unlike the other steps, a failure here is thrown to the container rather than forwarded
		// to the error page.
		try {
			attributeMap = this.saml2Wrapper
					.getAttributeMapFromResponse(responseXml);
		} catch (Exception e) {
			logger
					.error("doPost() - Failed to get the map of attributes from the SAML response message. Cause: "
							+ e.getMessage());
			throw new ICARException(
					"doPost() - Failed to get the map of attributes from the SAML response message.",
					e);
		}

		// Only the first value of the identifying attribute is used. The key must match the
		// attribute name exactly, CodiceFiscale by default.
		List identifyingValues = (List) attributeMap
				.get(this.identifyingAttribute);
		if (identifyingValues == null || identifyingValues.isEmpty()) {
			logger.error("doPost() - The identifying attribute "
					+ this.identifyingAttribute + " is missing from the response.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response,
					null, "Attributo identificativo non trovato nella risposta");
		}
		String subject = (String) identifyingValues.get(0);
		subject = ICARUtil.getSubjectFromUserID(subject);
		// These session entries must be in place before the user comes back here. The RelayState
		// parameter is only a key into relayStateMap, and the redirect target is always the value
		// stored in the session, never the raw parameter.
		Map serviceContextMap = (Map) session.getAttribute("serviceContextMap");
		Map relayStateMap = (Map) session.getAttribute("relayStateMap");
		String relayState = (relayStateMap == null) ? null
				: (String) relayStateMap.get(relayStateID);
		String serviceURLPrefix = (String) session
				.getAttribute("service_url_prefix");
		ExtendedAuthenticationSessionBean authBean = (serviceContextMap == null) ? null
				: (ExtendedAuthenticationSessionBean) serviceContextMap
						.get(serviceURLPrefix);
		// Without the session's bean or the relay state (an expired session, an unknown
		// RelayState) the error page is shown
		if (authBean != null && relayState != null) {
			authBean.setUserID(subject);

			// Extract assertions and authentication method information from
			// authentication response ---------------------------------------
			String authnAssertion = this.saml2Wrapper
					.getAuthenticationAssertionFromResponse(responseXml);
			authBean.setAuthenticationAssertion(authnAssertion);
			String authenticationMethod = this.saml2Wrapper
					.getAuthenticationMethodFromAuthenticationAssertion(authnAssertion);
			authBean.setAuthenticationMetod(authenticationMethod);

			// Get the attributes information
			Map attributesFriendlyNamesMap = this.saml2Wrapper
					.getAttributeFriendlyNameMapFromResponse(responseXml);
			authBean.setAttributesMap(attributeMap);
			authBean.setAttributesFriendlyNamesMap(attributesFriendlyNamesMap);

			// Retrieve list of assertions from response and build an
			// AssertionWallet object consisting of them
			List assertionList = this.saml2Wrapper
					.getAssertionListFromResponse(responseXml);
			AssertionWallet assertionWallet = new AssertionWallet(assertionList);
			authBean.setAssertionWallet(assertionWallet);

			authBean.setNotOnOrAfter(this.saml2Wrapper
					.getNotOnOrAfterFromAuthnAssertion(authnAssertion));
			authBean.setNotBefore(this.saml2Wrapper
					.getNotBeforeFromAuthnAssertion(authnAssertion));

			// Set the subject
			authBean.setSubject(this.saml2Wrapper
					.getSubjectFromResponse(responseXml));
			// Stored as read from the assertion, possibly null, unlike the unspecified default
			// used for the format check above.
			authBean
					.setSubjectFormat(this.saml2Wrapper
							.getSubjectNameIDFormatFromBearerAssertion(authnAssertion));
			authBean.setSubjectNameQualifier(this
					.getSubjectNameQualifierFromAssertion(authnAssertion));
			authBean.setSubjectSPNameQualifier(this
					.getSubjectSPNameQualifierFromAssertion(authnAssertion));
			authBean.setSessionIndex(getSessionIndex(authnAssertion));

			if (logger.isDebugEnabled()) {
				logger.debug("doPost() - end");
			}

			// The original destination is looked up through the RelayState
			try {
				if (logger.isInfoEnabled()) {
					logger.info("doPost() - Redirecting to: " + relayState);
				}
				// The target is the URL stored in the session; the container resolves a relative
				// value against the current request URL.
				response.sendRedirect(relayState);
			} catch (IOException e) {
				logger.error("doPost() - Error while redirecting to "
						+ relayState + ". Cause: " + e.getMessage());
				ICARUtil
						.forwardToErrorPageWithRuntimeException(request,
								response, e,
								"Errore nella comunicazione con il servizio applicativo richiesto");
			}

		} else {
			logger
					.error("doPost() - Error while retrieving session information for the requested service.");
			ICARUtil
					.forwardToErrorPageWithRuntimeException(request, response,
							null,
							"Errore nella comunicazione con il servizio applicativo richiesto");
		}
	}

	/**
	 * Loads the servlet-related configuration parameters, the metadata of the
	 * local entity, the key store, the trust store and initializes the
	 * authority registry client.
	 * 
	 * @param config
	 *            the servlet configuration
	 * @throws ServletException
	 *             if application-related parameters are not set
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		if (logger.isDebugEnabled()) {
			logger.debug("init() - start");
		}

		ServletContext ctx = config.getServletContext();
		// metadataFile is a path inside the web application. getRealPath may return null when the
		// application is not deployed as an expanded directory.
		this.metadataFilename = ctx.getRealPath(ctx
				.getInitParameter("metadataFile"));

		// Required. A missing or non-numeric value throws NumberFormatException out of init, and
		// the 60000 default is then never used.
		this.metadataConnectionTimeout = new Integer(config
				.getServletContext().getInitParameter(
						"metadataConnectionTimeout")).intValue();

		// Metadata fetched for issuers is cached in the JVM temporary directory.
		this.metadataCacheLocation = System.getProperty("java.io.tmpdir");

		this.saml2Wrapper = OpenSAML2Wrapper.getInstance();

		// Initialize the entity URL prefix property
		this.entityURLPrefix = ctx.getInitParameter("entityURLPrefix");

		// Initialize the entityID property
		try {
			// The entityID must be known before the authority registry client is built, since the
			// client receives it.
			this.entityID = retrieveLocalEntityDescriptor(this.metadataFilename)
					.getEntityID();
		} catch (Exception e) {
			logger
					.error("init() - Failed to read the entityID from the local metadata file "
							+ this.metadataFilename);
			throw new ServletException(
					"Failed to read the entityID from the local metadata file "
							+ this.metadataFilename + " - Cause: "
							+ e.getMessage());
		}

		// Extract the wantAssertionsSigned flag
		try {
			// A metadata file without an SP role for the SAML 2.0 protocol gives a null
			// descriptor. The resulting NullPointerException is caught below and fails init.
			Boolean wantAssertionsSignedBoolean = retrieveLocalEntityDescriptor(
					this.metadataFilename).getSPSSODescriptor(
					SAMLConstants.SAML20P_NS).getWantAssertionsSigned();

			// A missing WantAssertionsSigned attribute means false, which replaces the field's
			// true default.
			if (wantAssertionsSignedBoolean != null
					&& wantAssertionsSignedBoolean.booleanValue()) {
				this.wantAssertionsSigned = true;
			} else {
				this.wantAssertionsSigned = false;
			}
		} catch (Exception e) {
			logger
					.error("init() - Failed to read the wantAssertionsSigned flag the local metadata file "
							+ this.metadataFilename);
			throw new ServletException(
					"Failed to read the wantAssertionsSigned flag from the local metadata file "
							+ this.metadataFilename + " - Cause: "
							+ e.getMessage());
		}

		// Extract the supported NameIDFormats from the metadata
		try {
			this.supportedNameIDFormats = getSupportedNameIDFormatsFromLocalMetadata(retrieveLocalEntityDescriptor(
					this.metadataFilename).getSPSSODescriptor(
					SAMLConstants.SAML20P_NS));

			if (this.supportedNameIDFormats == null) {
				this.supportedNameIDFormats = new ArrayList<String>();
			}
			// Unspecified is always accepted, so responses whose NameID carries no Format pass the
			// check in doPost.
			if (!this.supportedNameIDFormats.contains(NameID.UNSPECIFIED)) {
				this.supportedNameIDFormats.add(NameID.UNSPECIFIED);
			}
		} catch (Exception e) {
			logger
					.error("init() - Failed to read the list of supported NameID formats from the local metadata file "
							+ this.metadataFilename);
			throw new ServletException(
					"Failed to read the list of supported NameID formats from the local metadata file "
							+ this.metadataFilename + " - Cause: "
							+ e.getMessage());
		}
		// ---------------------------------------------------------------------------
		// Read the keystore path and password from the servlet context
		this.keystorePath = ctx.getInitParameter("keystorePath");
		this.keystoreAlias = ctx.getInitParameter("keystoreAlias");
		// Required. With the parameter missing, toCharArray throws NullPointerException outside
		// any catch, so init fails without a ServletException.
		this.keystorePassword = ctx.getInitParameter("keystorePassword")
				.toCharArray();

		// Get the login page, the one to reload in case authentication failed
		this.authnFailedPage = config.getInitParameter("authnFailedPage");

		// Load the keystore
		String keystoreRealPath = null;
		try {
			this.keystore = KeyStore.getInstance("JKS");
			// The resolved path is kept because the authority registry client takes the path, not
			// the loaded KeyStore.
			keystoreRealPath = ctx.getRealPath(this.keystorePath);

			try (FileInputStream keystoreStream = new FileInputStream(
					keystoreRealPath)) {
				this.keystore.load(keystoreStream, this.keystorePassword);
			}
		} catch (Exception e) {
			logger.error(e);
			throw new ServletException(
					"Failed to load the keystore. Cause: " + e.getMessage());
		}

		// Only "true", in any case, enables the check; a missing or other value gives false and
		// replaces the true default.
		this.trustCheckEnabled = new Boolean(ctx
				.getInitParameter("trustCheckEnabled"));

		// Load the truststore, which path is read from the "truststorePath"
		// init parameter
		String truststoreRealPath = null;
		char[] truststorePassword = null;
		String truststorePath = ctx.getInitParameter("truststorePath");
		// Required, with the same NullPointerException on a missing value as keystorePassword.
		truststorePassword = (ctx.getInitParameter("truststorePassword"))
				.toCharArray();

		truststoreRealPath = ctx.getRealPath(truststorePath);

		try {
			this.truststore = KeyStore.getInstance("JKS");
			try (FileInputStream truststoreStream = new FileInputStream(
					truststoreRealPath)) {
				this.truststore.load(truststoreStream, truststorePassword);
			}
		} catch (Exception e) {
			logger
					.error("init() - Failed to load the truststore. Cause: "
							+ e.getMessage());
			throw new ServletException(
					"Failed to load the truststore. Cause: " + e.getMessage());
		}

		this.authorityRegistryMetadataProviderURL = ctx
				.getInitParameter("authorityRegistryMetadataProviderURL");

		this.authorityRegistrySubjectNameQualifier = ctx
				.getInitParameter("authorityRegistrySubjectNameQualifier");

		// Initialize the authority registry client interface
		try {
			// Receives the resolved file paths and passwords rather than the KeyStore objects
			// loaded above.
			this.authorityRegistry = new AuthorityRegistrySAMLClientAdapter(
					this.authorityRegistryMetadataProviderURL,
					keystoreRealPath, this.keystoreAlias,
					this.keystorePassword, this.entityID,
					this.metadataConnectionTimeout,
					this.metadataCacheLocation, truststoreRealPath,
					truststorePassword, this.trustCheckEnabled,
					this.authorityRegistrySubjectNameQualifier);
		} catch (Exception e) {
			logger
					.error("init() - Failed to initialize the AuthorityRegistry client. Cause: "
							+ e.getMessage());
			throw new ServletException(
					"Failed to initialize the AuthorityRegistry client. Cause: "
							+ e.getMessage());
		}

		this.identifyingAttribute = ctx.getInitParameter("identifyingAttribute");

		// Without the parameter the user is identified by CodiceFiscale.
		if (this.identifyingAttribute == null) {
			logger
					.warn("init() - Could not find the identifying attribute initialization parameter. Defaulting to CodiceFiscale");
			this.identifyingAttribute = "CodiceFiscale";
		}
		
		try {
			// Required. A missing or non-numeric value makes parseInt throw, which fails init.
			this.parameterMaxLength = Integer.parseInt(ctx.getInitParameter("parameterMaxLength"));
		} catch (Exception e) {
			logger.error("Invalid parameter 'parameterMaxLength'. Cause: " + e.getMessage());
			throw new ServletException(e);
		}
		String esapiPropertiesPath = ctx.getInitParameter("esapiPropertiesPath");
		// Resolved to the file system folder holding ESAPI.properties and its validation file.
		esapiPropertiesPath = ctx.getRealPath(esapiPropertiesPath);
		// Built last. It replaces the global ESAPI configuration, and a read failure surfaces as
		// ESAPI's unchecked ConfigurationException rather than ServletException.
		this.esapiValidator = new HTTPRequestParameterValuesValidator(
				esapiPropertiesPath, this.parameterMaxLength);
		
		
		if (logger.isDebugEnabled()) {
			logger.debug("init() - end");
		}
	}

	/**
	 * Returns null when the assertion has no Subject or the Subject has no NameID. The string must
	 * be an Assertion element for the cast to hold.
	 */
	protected String getSubjectNameQualifierFromAssertion(
			String assertionXmlString) {
		org.opensaml.saml2.core.Assertion bearerAssertion = (org.opensaml.saml2.core.Assertion) OpenSAML2Utils
				.xmlToXmlObject(assertionXmlString);
		org.opensaml.saml2.core.Subject subject = bearerAssertion.getSubject();

		if (subject == null) {
			return null;
		}

		if (subject.getNameID() == null) {
			return null;
		}

		return subject.getNameID().getNameQualifier();
	}

	/**
	 * Same null rules as getSubjectNameQualifierFromAssertion, reading SPNameQualifier instead.
	 */
	protected String getSubjectSPNameQualifierFromAssertion(
			String assertionXmlString) {
		org.opensaml.saml2.core.Assertion bearerAssertion = (org.opensaml.saml2.core.Assertion) OpenSAML2Utils
				.xmlToXmlObject(assertionXmlString);
		org.opensaml.saml2.core.Subject subject = bearerAssertion.getSubject();

		if (subject == null) {
			return null;
		}

		if (subject.getNameID() == null) {
			return null;
		}

		return subject.getNameID().getSPNameQualifier();
	}

	/**
	 * Precondition: the assertion holds at least one AuthnStatement. Only the first one's
	 * SessionIndex is returned, and with none iterator().next() throws NoSuchElementException.
	 */
	protected String getSessionIndex(String authAssertionXml) {
		org.opensaml.saml2.core.Assertion assertion = (org.opensaml.saml2.core.Assertion) OpenSAML2Utils
				.xmlToXmlObject(authAssertionXml);

		org.opensaml.saml2.core.AuthnStatement authnStatement = assertion
				.getAuthnStatements().iterator().next();
		return authnStatement.getSessionIndex();
	}
}
