package it.caltatia.icar.idp.web;

import it.caltatia.icar.idp.beans.AuthnRequestBean;
import it.caltatia.icar.idp.beans.AuthnResponseBean;
import it.caltatia.icar.inf3.error.InvalidNameIdFormatException;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;
import it.caltatia.icar.inf3.util.ICARUtil;
import it.caltatia.icar.inf3.web.beans.SAML2ResponseBean;

import java.io.FileInputStream;
import java.io.IOException;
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

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * This is the Intersite Transfer Service implementation.
 * 
 * User authentication is performed by upstream components, which communicate their results to the Intersite Transfer Service 
 * through the AuthnResponseBean instance.
 * 
 * This component produces a bearer assertion and then formulates the SAML response with the Assertion, which is then sent to an SP
 * through the HTTP POST Binding, rendered by the configured "postResponsePage".
 */

public class IntersiteTransferServlet extends HttpServlet{
	
	private static final Logger logger = Logger.getLogger(IntersiteTransferServlet.class);

	// the keystore path - NB is a VIRTUAL path: eventually converted to a REAL path
	protected String keystorePath = null;
	protected String keystoreAlias = null;
	protected char[] keystorePassword = null;
	// the keystore type, e.g. use "JKS" for Java Keystores
	protected String keystoreType = null;
	protected KeyStore keystore = null;
	// the duration of the assertion in minutes
	protected int assertionDurationMinutes;
	// the supported NameID Formats for this IDP
	protected List supportedNameIDFormats = null;
	// the subjectNameQualifier, ie. the value of the Qualifier attribute in the SAML2 NameID element
	protected String subjectNameQualifier = null;
	// this IDP's entityID - it is read at initialization from the local metadata file
	protected String entityID = null;
	// the reference to the SAML wrapper class (e.g. OpenSAML2Wrapper)
	protected ISAML2Wrapper saml2Wrapper = null;
	// the absolute path of the local metadata file
	protected String metadataFilename = null;

	// the web resource where the POST response is rendered
	protected String postResponsePage = null;
	
	protected String intersiteTransferServiceTransferMode = null;


	/**
	 * GET is handled exactly like POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		if (logger.isDebugEnabled()){
			logger.debug("doPost() - start");
		}
		
		HttpSession session = request.getSession();
		AuthnRequestBean authnRequestBean = null;
		AuthnResponseBean authnResponseBean = null;
		
		// The session key is "authRequestBean". A missing bean only logs a warning, and merging
		// then keeps the values already in the response bean.
		authnRequestBean = (AuthnRequestBean) session.getAttribute("authRequestBean");
		
		
		if (authnRequestBean == null){
			logger.warn("doPost() - authnRequestBean mancante in sessione");
		}
		
		// Unlike the request bean, this comes from the request, not the session, so the component
		// forwarding here must set it.
		authnResponseBean = (AuthnResponseBean)request.getAttribute("authResponseBean");

		if (authnResponseBean == null) {
			logger.error("doPost() - authnResponseBean mancante in request");
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "authnResponseBean mancante in request");
		}
		
		try {
			// Must run before the assertion is built: it copies the ACS URL, request ID, requester
			// and relay state into the response bean and checks the NameID format.
			authnResponseBean = mergeAuthenticationData(authnRequestBean, authnResponseBean);
		} catch (Exception e) {
			logger.error("doPost() - "+e.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Dati insufficienti per completare l'autenticazione");
		}
		
		String responseXml = null;
		
		try {
			
			// The lifetime is assertionDurationMinutes and the issuer is the entityID read from
			// metadata at init.
			String unsignedAuthnAssertion = saml2Wrapper.createBearerAssertion(
					authnResponseBean.getAuthnRequestID(), 
					authnResponseBean.getRequesterEntityID(), 
					authnResponseBean.getDestination(), 
					authnResponseBean.getSubject(),
					subjectNameQualifier,
					authnResponseBean.getNameIDFormat(), 
					authnResponseBean.getAuthnMethod(), 
					authnResponseBean.getAttributeMap(), 
					entityID, 
					assertionDurationMinutes);

			// adjust attribute names using friendly names if any
			Map attributesFriendlyNamesMap = authnResponseBean.getAttributeFriendlyNamesMap();
			// Friendly names are added before signing, because editing the assertion after
			// signSAMLString would invalidate its signature.
			if (attributesFriendlyNamesMap != null) {
				unsignedAuthnAssertion = saml2Wrapper.addFriendlyNamesToAttributesInAssertion(unsignedAuthnAssertion, attributesFriendlyNamesMap);
			}
			
			// The assertion is signed on its own before being wrapped, so it can be verified apart
			// from the Response. The Response signed below then also covers the signed assertion.
			String signedAssertion = saml2Wrapper.signSAMLString(unsignedAuthnAssertion, 
					keystore,
					keystoreAlias, 
					new String(keystorePassword));

			List assertionList = new ArrayList();
			assertionList.add(signedAssertion);
			
			String unsignedResponse = saml2Wrapper.createResponse(
					authnResponseBean.getAuthnRequestID(), 
					authnResponseBean.getDestination(), 
					authnResponseBean.getAuthnStatus(), 
					authnResponseBean.getAuthnStatusCode(), 
					entityID, 
					assertionList);

			responseXml = saml2Wrapper.signSAMLString(unsignedResponse, 
					keystore, 
					keystoreAlias, 
					new String(keystorePassword));
			
			if (logger.isInfoEnabled())
				logger.info("doPost() - Response produced:\n"+ICARUtil.prettyPrintXML(responseXml));
			
		} catch (Exception e) {
			logger.error("doPost() - Errore durante la creazione della SAML Response. Causa: "+e.getMessage());
			ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Errore durante la creazione della SAML Response.");
		}
		
		// Encode the response in Base64
		String samlResponseBase64 = new String (Base64.encodeBase64(responseXml.getBytes("UTF-8")));
		
		SAML2ResponseBean saml2Response = new SAML2ResponseBean();
		saml2Response.setFormAction(authnResponseBean.getDestination());
		saml2Response.setRelayState(authnResponseBean.getRelayState());
		saml2Response.setSamlResponse(samlResponseBase64);
		request.setAttribute("saml2Response",saml2Response);
		
		if (logger.isDebugEnabled()){
			logger.debug("doPost() - end");
		}
		// postResponsePage renders the saml2Response attribute as the POST form sent to the SP.
		RequestDispatcher rd = request.getRequestDispatcher(postResponsePage);
		if (logger.isInfoEnabled()){
			logger.info("doPost() - Forward a: "+postResponsePage);
		}
		rd.forward(request, response);
		
	}

	/**
	 * This method retrieves from the servlet config all the initialization parameters that are used by this TAD, and initialize all variables.
	 */
	public void init(ServletConfig config) throws ServletException {
		
		if (logger.isDebugEnabled()){
			logger.debug("init() - start");
		}
		
		ServletContext ctx = config.getServletContext();
		
		// Read from this servlet's own init parameters; all other settings come from context init
		// parameters.
		postResponsePage = config.getInitParameter("postResponsePage");
		
		// A missing or non-numeric value throws NumberFormatException, and init fails.
		assertionDurationMinutes = new Integer(config.getServletContext().getInitParameter("assertionDurationMinutes")).intValue();

		saml2Wrapper = OpenSAML2Wrapper.getInstance();
		
		// metadataFile is a path inside the web application; the wrapper is given the real file
		// path.
		metadataFilename = ctx.getRealPath(ctx.getInitParameter("metadataFile"));
		
		subjectNameQualifier = ctx.getInitParameter("subjectNameQualifier");
		
		// get entityID from metadata file
		try {
			// Any failure here aborts init, so the servlet never serves requests without an
			// entityID.
			entityID = saml2Wrapper.getEntityIDFromLocalMetadata(metadataFilename);
		} catch (Exception e) {
			logger.error("init() - Failed to read the entityID from the local metadata file "+metadataFilename);
			throw new ServletException("Failed to read the entityID from the local metadata file "+metadataFilename+" - Cause: "+e.getMessage());
		}
		
		// do not use getRealPath() here
		keystorePath = ctx.getInitParameter("keystorePath");
		keystoreAlias = ctx.getInitParameter("keystoreAlias");
		// A missing keystorePassword parameter makes toCharArray throw, and init fails.
		keystorePassword = ctx.getInitParameter("keystorePassword").toCharArray();
		
		// load keystore
		try {
			// The keystore is always loaded as JKS. The virtual keystorePath is resolved to a real
			// path only here.
			keystore = KeyStore.getInstance("JKS");
			String keystoreRealPath = ctx.getRealPath (keystorePath);
			try (FileInputStream keystoreStream = new FileInputStream(keystoreRealPath)) {
				keystore.load(keystoreStream, keystorePassword);
			}
		} catch (Exception e) {
			logger.error("init() - Errore durante la lettura del keystore. Causa: "+e.getMessage());
			throw new ServletException("Errore durante la lettura del keystore. Causa: "+e.getMessage());
		}
		
		// initialize the allowed nameID formats: this IDP will only allow one of the following name ID formats to be submitted by the client, otherwise an exception is thrown
		try {
			supportedNameIDFormats = saml2Wrapper.getSupportedNameIDFormatsFromLocalIDPMetadata(metadataFilename);
		} catch (Exception e) {
			// The fallback lists only the unspecified format, so every other requested format is
			// later rejected.
			logger.warn("init() - Unable to find supported NameID formats. Defaulting to unspecified.");
			supportedNameIDFormats = new ArrayList();
			supportedNameIDFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		}

		if (logger.isDebugEnabled()){
			logger.debug("init() - end");
		}
	}

	/**
	 * This method obtains the values for the missing fields in the authnResponseBean from the authnRequestBean.
	 * 
	 * @param authnRequestBean
	 * @param authnResponseBean
	 * @return
	 * @throws InvalidNameIdFormatException 
	 * @throws Exception 
	 */
	protected AuthnResponseBean mergeAuthenticationData(AuthnRequestBean authnRequestBean, AuthnResponseBean authnResponseBean) throws InvalidNameIdFormatException, Exception {

		// The response bean is modified in place, and the same instance is returned.
		String authnRequestID = null;
		String nameIDFormat = null;
		String requesterEntityID = null;
		String authnMethod = null;
		String authnStatus = null;
		String authnStatusCode = null;
		String subject = null;
		String acsUrl = null;
		String relayState = null;
		Map attributesMap = null;
		Map attributesFriendlyNamesMap = null;

		// Se nella sessione manca l'AuthnRequestBean, il sistema deve supplire utilizzando opportuni parametri default
		// per le informazioni mancanti dal bean di autenticazione
		if (authnRequestBean == null) {
			
			nameIDFormat = authnResponseBean.getNameIDFormat();
			// Without a request bean nothing is copied, so relay state, destination and request ID
			// stay as upstream set them. An explicit format, including unspecified, must appear in
			// supportedNameIDFormats.
			if (nameIDFormat != null && supportedNameIDFormats.contains(nameIDFormat)){
				return authnResponseBean;
			} else {
				if (nameIDFormat != null && !supportedNameIDFormats.contains(nameIDFormat)){
					
					throw new InvalidNameIdFormatException(nameIDFormat);
				} else if (nameIDFormat == null){
					// This is the caller's instance, so the default format is written into the
					// caller's bean.
					authnResponseBean.setNameIDFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
					return authnResponseBean;
				}
			}
		} else {
			
			// Prelevare il relayState dall'AuthnRequestBean
			relayState = authnRequestBean.getRelayState();
			// relayState and acsURL are mandatory. The plain Exception is reported by doPost as
			// insufficient data.
			if (relayState == null)
				throw new Exception("relayState mmancante nel bean in sessione");
			authnResponseBean.setRelayState(relayState);
			
			
			// Prelevare l'ACS url dall'AuthnRequestBean
			acsUrl = authnRequestBean.getAcsURL();
			if (acsUrl == null)
				throw new Exception("acsUrl mancante nel bean in sessione");
			authnResponseBean.setDestination(acsUrl);
			
			// Prelevare l'AuthnRequestID dall'AuthnRequestBean
			authnRequestID = authnRequestBean.getAuthnRequestID();
			// Copied even when null; no check is made.
			authnResponseBean.setAuthnRequestID(authnRequestID);
			
			
			// Prelevare l'Requester EntityID dall'AuthnRequestBean
			requesterEntityID = authnRequestBean.getRequesterEntityID();
			authnResponseBean.setRequesterEntityID(requesterEntityID);
			
			// La NameIDFormat viene presa dall'AuthnResponseBean; se assente si usa il formato unspecified
			String nameIDFormatFromResponse = authnResponseBean.getNameIDFormat();
			
			// Unlike the branch without a request bean, an explicit unspecified format is accepted
			// here without checking supportedNameIDFormats.
			if (nameIDFormatFromResponse == null){
				authnResponseBean.setNameIDFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
			} else if(!nameIDFormatFromResponse.equals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")){
				
				if (supportedNameIDFormats.contains(nameIDFormatFromResponse)){
					authnResponseBean.setNameIDFormat(nameIDFormatFromResponse);
				} else {
					throw new InvalidNameIdFormatException(nameIDFormatFromResponse);
				}
			}
			
			subject = authnResponseBean.getSubject();
			
			// Prelevare l'authnMethod dall'AuthnResponseBean
			authnMethod = authnResponseBean.getAuthnMethod();
			
			// Prelevare l'authnStatus dall'AuthnResponseBean
			authnStatus = authnResponseBean.getAuthnStatus();
			
			// Prelevare l'authnStatusCode dall'AuthnResponseBean
			authnStatusCode= authnResponseBean.getAuthnStatusCode();
			
			// Prelevare la lista di attributi dall'AuthnResponseBean
			attributesMap = authnResponseBean.getAttributeMap();
			
			// Prelevare la lista di nomi di attributi abbreviati dall'AuthnResponseBean
			attributesFriendlyNamesMap = authnResponseBean.getAttributeFriendlyNamesMap();
				
		}
		
		return authnResponseBean;
		
	}

}
