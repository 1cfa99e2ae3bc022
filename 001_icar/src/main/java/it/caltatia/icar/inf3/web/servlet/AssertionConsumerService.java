package it.caltatia.icar.inf3.web.servlet;

import it.caltatia.icar.ar.client.AuthorityRegistryClientInterface;
import it.caltatia.icar.ar.client.AuthorityRegistrySAMLClientAdapter;
import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.error.ICARDestinationNotMatchException;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.ICARStatusNotSuccessException;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;
import it.caltatia.icar.inf3.util.ICARUtil;
import it.caltatia.icar.inf3.web.beans.AssertionWallet;
import it.caltatia.icar.inf3.web.beans.AuthenticationSessionBean;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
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

/**
 * This servlet implements the AssertionConsumerService endpoint.
 * It provides the methods used to capture the assertion returned by the IdP after the authentication and store the user attributes in the session bean.
 * The servlet redirects the user to the next page defined in the relayState of the authentication request.
 * It also displays an error page if some errors happen during the processing of the authentication assertion.
 */
public class AssertionConsumerService extends HttpServlet {
	// Metadata-related attributes 
	protected int metadataConnectionTimeout = 60 * 1000; // Default is 1 minute
	protected String metadataCacheLocation = null; // Local path to cache the metadata
	protected String metadataFilename = null;
	protected boolean wantAssertionsSigned = true;

	// Keystore-related attributes
	protected KeyStore keystore = null;
	protected String keystorePath = null;
	protected String keystoreAlias = null;
	protected char[] keystorePassword = null;

	// Truststore-related attributes
	protected boolean trustCheckEnabled = true;
	protected KeyStore truststore = null;

	// Authority registry related attributes
	protected String authorityRegistryMetadataProviderURL = null;
	protected AuthorityRegistryClientInterface authorityRegistry = null;
	protected String authorityRegistrySubjectNameQualifier = null;
	
	// General SP-related attributes
	protected String entityURLPrefix = null; // Must be in the form http://host:port (with no slash at the end)
	protected String entityID = null; // Complete URL "of this service", where this service is thought as a logical entity (with no slash at the end)
	protected List supportedNameIDFormats = null;

	// SAML2 wrapper implementation
	protected ISAML2Wrapper saml2Wrapper = null;
	
	// Identifying attribute (must be unique across users)
	protected String identifyingAttribute = null;

	// The page to forward to when the authentication fails
	private String authnFailedPage;

	private static final Logger logger = Logger.getLogger(AssertionConsumerService.class);

	
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) 
	{
		doPost(request, response);			
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) 
	{
		if (logger.isDebugEnabled())
			logger.debug("doPost() - start");

		HttpSession session = request.getSession();

		// Getting the SAML Response message from the IdP via POST binding
		String samlResponse = request.getParameter("SAMLResponse");
		String relayStateID = request.getParameter("RelayState");

		if(samlResponse == null) {
			logger.error("doPost() - The SAML samlResponse is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The SAML Response is missing.");
		}
		
		if(relayStateID == null) {
			logger.error("doPost() - The RelayState is missing.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The RelayState is missing.");
		}
		
		// Decoding the SAML Response
		String responseXml = null;
		try {
			responseXml = ICARUtil.decodeReceivedMessage(samlResponse);
		} catch (UnsupportedEncodingException e1) {
			logger.error("doPost() - Could not decode SAML Response. Cause: " + e1.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e1, "Errore durante la decodifica della risposta di autenticazione ricevuta");
		}
		
		if(logger.isInfoEnabled())
			logger.info("doPost() - SAML Response:\n " + ICARUtil.prettyPrintXML(responseXml));

		// Getting the issuer from the SAML Response message
		String issuerID = saml2Wrapper.getIssuerFromResponse(responseXml);

		AuthorityInfoBean issuer = authorityRegistry.getAuthorityInfo(issuerID);

		// Checking if the Response is signed and verifing its signature
		boolean isResponseSigned = saml2Wrapper.isSigned(responseXml);
		try {
			if(isResponseSigned) {
				saml2Wrapper.verifyReceivedSAMLObjectSignature(responseXml, issuer, metadataConnectionTimeout, metadataCacheLocation, truststore, trustCheckEnabled);
			} else if (wantAssertionsSigned){
				// The metadata config say that the assertion must be signed, but the response is not signed 
				throw new ICARException("Got an unsigned response");
			}
		} catch (ICARException ie) {
			logger.error("doPost() - " + ie.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, ie.getMessage());
		}

		// Retrieving the request ID before processing the Response
		String requestID = (String) session.getAttribute("requestID");

		// Validating the response before further processing
		String destinationExpected = entityURLPrefix + request.getContextPath() + request.getServletPath();
		try {
			saml2Wrapper.processSAMLResponse(responseXml, destinationExpected, requestID);
		} catch (ICARDestinationNotMatchException e) {
			logger.error("The destination field is not correct: "+e.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The destination field is not correct: "+e.getMessage());
		} catch (ICARStatusNotSuccessException ei) {
			try {
				RequestDispatcher rd = request.getRequestDispatcher(authnFailedPage);
				if(logger.isInfoEnabled()) 
					logger.info("doPost() - Forwarding to: " + authnFailedPage);
				rd.forward(request, response);
				return;				
			} catch (Exception e) {
				logger.error("doPost() - Error while forwarding the authentication Response. Cause: " +e.getMessage());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while forwarding the authentication Response.");
			}			
		} catch (ICARException e) {
			logger.error("doPost() - Error while applying SAML Response Processing rules: "+e.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, e.getMessage());
		}
		
		// Getting the bearer (AuthenticationAssertion) assertion from the Response
		try {
			String authenticationAssertion = saml2Wrapper.getAuthenticationAssertionFromResponse(responseXml);

			String subjectNameIDFormat = saml2Wrapper.getSubjectNameIDFormatFromBearerAssertion(authenticationAssertion);
			if(subjectNameIDFormat == null) {
				subjectNameIDFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
			}
			
			if(!supportedNameIDFormats.contains(subjectNameIDFormat)) {
				logger.error("doPost() - The subject NameID format in the returned response is not supported: "+subjectNameIDFormat);
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The subject NameID format in the returned response is not supported: "+subjectNameIDFormat);
			}

		} catch(Exception e) {
			logger.error("doPost() - Error while reading the format of the subject NameID from the response. Cause: " +e.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while reading the format of the subject NameID from the response.");
		}

		// Getting user attributes
		Map attributeMap = null;
		try {
			attributeMap = saml2Wrapper.getAttributeMapFromResponse(responseXml);
		} catch (Exception e) {
			logger.error("doPost() - Failed to get the map of attributes from the SAML response message. Cause: " +e.getMessage());
			throw new ICARException("doPost() - Failed to get the map of attributes from the SAML response message.", e);
		}
		
		String subject = (String) ((List)attributeMap.get(identifyingAttribute)).get(0);
		subject = ICARUtil.getSubjectFromUserID(subject);

		Map serviceContextMap = (Map) session.getAttribute("serviceContextMap");
		Map relayStateMap = (Map) session.getAttribute("relayStateMap");
		String relayState = (String) relayStateMap.get(relayStateID);
		String serviceURLPrefix = (String) session.getAttribute("service_url_prefix");
		AuthenticationSessionBean authBean = (AuthenticationSessionBean) serviceContextMap.get(serviceURLPrefix);
		if(authBean != null) {
			// Setting the User ID
			authBean.setUserID( subject );

			// Setting the Authentication Assertion, the Authentication Method and the Attributes Map
			String authnAssertion = saml2Wrapper.getAuthenticationAssertionFromResponse(responseXml);
			authBean.setAuthenticationAssertion( authnAssertion );

			String authenticationMethod = saml2Wrapper.getAuthenticationMethodFromAuthenticationAssertion(authnAssertion);
			authBean.setAuthenticationMetod( authenticationMethod );

			Map attributesFriendlyNamesMap = saml2Wrapper.getAttributeFriendlyNameMapFromResponse(responseXml);

			authBean.setAttributesMap(attributeMap);
			authBean.setAttributesFriendlyNamesMap(attributesFriendlyNamesMap);

			// Setting the Assertion Wallet
			List assertionList = saml2Wrapper.getAssertionListFromResponse(responseXml);
			AssertionWallet assertionWallet = new AssertionWallet(assertionList);
			authBean.setAssertionWallet(assertionWallet);

			authBean.setNotOnOrAfter( saml2Wrapper.getNotOnOrAfterFromAuthnAssertion(authnAssertion) );
			authBean.setNotBefore( saml2Wrapper.getNotBeforeFromAuthnAssertion(authnAssertion) );

			if(logger.isDebugEnabled())
				logger.debug("doPost() - end");

			// Redirecting to the next page in context based on the RelayState
			try {
				if(logger.isInfoEnabled())
					logger.info("doPost() - Redirecting to: " + relayState);
				response.sendRedirect(relayState);
			} catch (IOException e) {
				logger.error("doPost() - Error while redirecting to "+relayState+". Cause: "+e.getMessage());
				ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while redirecting to "+relayState);
			}
		} else {
			logger.error("doPost() - Error while retrieving session information for the requested service.");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "Error while retrieving session information for the requested service.");
		}
	}
	
	public void init(ServletConfig config) throws ServletException {
		if (logger.isDebugEnabled()) {
			logger.debug("init() - start");
		}

		ServletContext ctx = config.getServletContext();
		
		metadataFilename                  = ctx.getRealPath(ctx.getInitParameter("metadataFile"));
		metadataConnectionTimeout         = new Integer(config.getServletContext().getInitParameter("metadataConnectionTimeout")).intValue();
		metadataCacheLocation             = System.getProperty("java.io.tmpdir");
		
		saml2Wrapper            = OpenSAML2Wrapper.getInstance();

		entityURLPrefix = ctx.getInitParameter("entityURLPrefix");
		
		try {
			entityID                = saml2Wrapper.getEntityIDFromLocalMetadata(metadataFilename);			
		} catch (Exception e) {
			logger.error("init() - Failed to read the entityID from the local metadata file " +metadataFilename);
			throw new ServletException("Failed to read the entityID from the local metadata file " 
						+ metadataFilename 	+ " - Cause: " + e.getMessage());
		}

		try {
			wantAssertionsSigned     = saml2Wrapper.getWantAssertionsSignedFromLocalMetadata(metadataFilename);			
		} catch (Exception e) {
			logger.error("init() - Failed to read the wantAssertionsSigned flag the local metadata file " +metadataFilename);
			throw new ServletException("Failed to read the wantAssertionsSigned flag from the local metadata file " 
						+ metadataFilename 	+ " - Cause: " + e.getMessage());
		}

		try {
			supportedNameIDFormats = saml2Wrapper.getSupportedNameIDFormatsFromLocalSPMetadata(metadataFilename);			
			if(supportedNameIDFormats == null)
				supportedNameIDFormats = new ArrayList();
			if(!supportedNameIDFormats.contains("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"))
				supportedNameIDFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		} catch (Exception e) {
			logger.error("init() - Failed to read the list of supported NameID formats from the local metadata file "
					+metadataFilename);
			throw new ServletException("Failed to read the list of supported NameID formats from the local metadata file " 
					+metadataFilename + " - Cause: " + e.getMessage());
		}

		keystorePath = ctx.getInitParameter("keystorePath");
		keystoreAlias = ctx.getInitParameter("keystoreAlias");
		keystorePassword  = ctx.getInitParameter("keystorePassword").toCharArray();
		authnFailedPage = config.getInitParameter("authnFailedPage");

		String keystoreRealPath = null;

		try {
			keystore = KeyStore.getInstance("JKS");
			keystoreRealPath = ctx.getRealPath(keystorePath);
			keystore.load(new FileInputStream(keystoreRealPath), keystorePassword);
		}  catch(Exception e) {
			logger.error(e) ;
		}

		trustCheckEnabled        = new Boolean(ctx.getInitParameter("trustCheckEnabled")).booleanValue();

		String truststorePath    = ctx.getInitParameter("truststorePath");
		char[] truststorePassword  = ctx.getInitParameter("truststorePassword").toCharArray();
		String truststoreRealPath = ctx.getRealPath(truststorePath);

		try {
			truststore = KeyStore.getInstance("JKS");
			truststore.load(new FileInputStream(truststoreRealPath), truststorePassword);
		} catch(Exception e) {
			logger.error("init() - Failed to load the truststore. Cause: " +e.getMessage());
			throw new ServletException("Failed to load the truststore. Cause: "+e.getMessage());
		}


		authorityRegistryMetadataProviderURL = ctx.getInitParameter("authorityRegistryMetadataProviderURL");
		authorityRegistrySubjectNameQualifier = ctx.getInitParameter("authorityRegistrySubjectNameQualifier");

		try {
			authorityRegistry = new AuthorityRegistrySAMLClientAdapter(
					authorityRegistryMetadataProviderURL, keystoreRealPath, keystoreAlias, keystorePassword, entityID,
					metadataConnectionTimeout, metadataCacheLocation,
					truststoreRealPath, truststorePassword, trustCheckEnabled,
					authorityRegistrySubjectNameQualifier);
		} catch(Exception e) {
			logger.error("init() - Failed to initialize the AuthorityRegistry client. Cause: " +e.getMessage());
			throw new ServletException("Failed to initialize the AuthorityRegistry client. Cause: "+e.getMessage());
		}

		identifyingAttribute       = (ctx.getInitParameter("identifyingAttribute"));
		if(identifyingAttribute == null) {
			logger.warn("init() - Could not find the identifying attribute initialization parameter. Defaulting to CodiceFiscale");
			identifyingAttribute = "CodiceFiscale";
		}

		if (logger.isDebugEnabled()) {
			logger.debug("init() - end");
		}		
	}
}
