/*
 * A servlet filter that lets a request through only after a SAML 2.0 login, and otherwise starts
 * one. Each request URL is matched to a configured service prefix, and the session keeps one
 * authentication bean per prefix in a map. If that bean holds no valid authentication, the filter
 * builds an AuthnRequest from the local SP metadata and the IdP metadata, stores its ID in the
 * session, and sends it by HTTP-Redirect or by HTTP-POST. init must finish before doFilter runs,
 * because doFilter reads only the fields that init fills from context and filter parameters.
 */
package it.caltatia.icar.inf3.web.filters;

import it.caltatia.icar.inf3.saml2.ICARSAML2Utils;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;
import it.caltatia.icar.inf3.util.ICARUtil;
import it.caltatia.icar.inf3.web.beans.AuthenticationRequestBean;
import it.caltatia.icar.inf3.web.beans.AuthenticationSessionBean;
import it.caltatia.icar.inf3.web.beans.ExtendedAuthenticationSessionBean;
import it.caltatia.icar.sp.configuration.BasicServiceProfileConfiguration;
import it.caltatia.icar.sp.configuration.IServiceProfileConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class AuthenticationFilter
  implements Filter
{
  private static final Logger logger = Logger.getLogger(AuthenticationFilter.class);
  
  protected boolean isPassive = false;
  protected String forwardBinding = null;
  protected String returnBinding = null;
  protected String localProxyMetadataURL = null;
  protected String metadataFilename = null;
  /**
   * init always overwrites this default with the metadataConnectionTimeout context parameter.
   */
  protected int metadataConnectionTimeout = 60000;
  protected String metadataCacheLocation = null;
  protected boolean trustCheckEnabled = true;
  
  protected AuthenticationSessionBean authBean = null;
  protected Map serviceContextMap = null;
  
  protected String keystorePath = null;
  protected String keystoreAlias = null;
  /**
   * The same password opens the keystore file and the private key under keystoreAlias, and it is
   * passed again when signing, as chars or as a String.
   */
  protected char[] keystorePassword = null;
  protected KeyStore keystore = null;
  protected KeyStore truststore = null;
  protected String postAuthnRequestPage = null;
  
  protected ISAML2Wrapper saml2Wrapper = null;
  protected String entityURLPrefix = null;
  
  protected String entityID = null;
  protected String language = null;
  protected String proxyCountValue = null;
  protected String subjectNameIDFormat = null;
  
  /**
   * When true, isAuthenticated also checks the assertion validity window, not just the
   * authentication method.
   */
  protected boolean enforceAssertionConditions = true;
  private IServiceProfileConfiguration serviceProfile;
  
  public void destroy() {}
  
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
    throws IOException, ServletException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("doFilter() - start");
    }
    HttpServletRequest request = (HttpServletRequest)servletRequest;
    HttpServletResponse response = (HttpServletResponse)servletResponse;
    
    HttpSession session = request.getSession();
    
    // relayState is the path plus any non-empty query, e.g. URI "/app/page" and query "a=1" give
    // "/app/page?a=1"; a null or empty query adds no trailing "?".
    String relayState = request.getRequestURI();
    
    String requestQueryString = request.getQueryString();
    if ((requestQueryString != null) && (!"".equals(requestQueryString))) {
      relayState = relayState + "?" + requestQueryString;
    }
    String matchingServiceURLPrefix = null;
    
    try
    {
      // With no configured prefixes, the whole relayState becomes the session key, so each
      // distinct URL gets its own authentication bean.
      if (this.serviceProfile.getServiceURLPrefixes() == null)
      {
        logger.error("No service URL prefixes found. Assuming request URL as prefix: " + relayState);
        matchingServiceURLPrefix = relayState;
      }
      else
      {
        matchingServiceURLPrefix = ICARUtil.findBestMatchingURLPrefix(relayState, this.serviceProfile.getServiceURLPrefixes());
      }
    }
    
    catch (Exception e)
    {
      logger.error("Error while looking for a matching service for URL " + relayState + ". Cause: " + e.getMessage());
      

      ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while looking for a matching service for URL " + relayState + ".");
    }
    

    // The prefix is stored before the authentication check, so it is in the session whether the
    // request is let through or sent to the IdP.
    session.setAttribute("service_url_prefix", matchingServiceURLPrefix);
    // The map is created lazily and keyed by service prefix, so logging in for one prefix does not
    // mark another prefix in the same session as authenticated.
    Map serviceContextMap = ((Map)session.getAttribute("serviceContextMap"));
    AuthenticationSessionBean authBean = null;
    if (serviceContextMap == null)
    {
      serviceContextMap = new HashMap();
      authBean = new ExtendedAuthenticationSessionBean(this.language);
      serviceContextMap.put(matchingServiceURLPrefix, authBean);
      session.setAttribute("serviceContextMap", serviceContextMap);
    }
    else
    {
      authBean = ((AuthenticationSessionBean)serviceContextMap.get(matchingServiceURLPrefix));
      if (authBean == null)
      {
        authBean = new ExtendedAuthenticationSessionBean(this.language);
        serviceContextMap.put(matchingServiceURLPrefix, authBean);
      }
    }
    
    // A freshly created bean has no authentication data, so a first visit to a prefix always goes
    // down the login branch.
    boolean isUserAuthenticated = isAuthenticated(authBean);
    if (isUserAuthenticated == false)
    {
      Integer serviceIndex = null;
      try
      {
        serviceIndex = this.serviceProfile.getServiceIndex(matchingServiceURLPrefix);
      }
      catch (Exception e)
      {
        logger.error("Error while retrieving serviceIndex. Cause: " + e.getMessage());
        

        ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Errore nella configurazione del Servizio.");
      }
      String attributeConsumingServiceIndex = null;
      // -1 from the service profile means no attribute consuming service index, and the index then
      // stays null in the parameters map; e.g. 2 becomes "2".
      if (serviceIndex.intValue() != -1) {
        attributeConsumingServiceIndex = serviceIndex.toString();
      }
      String assertionConsumerURL = null;
      try
      {
        // The ACS URL is read from the local SP metadata file for the configured returnBinding.
        assertionConsumerURL = this.saml2Wrapper.getACSURLFromLocalSPMetadata(this.metadataFilename, this.returnBinding);
      }
      catch (Exception e)
      {
        logger.error("Error while retrieving ACS URL from SP Metadata. Cause: " + e.getMessage());
        

        ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while retrieving ACS URL from SP Metadata.");
      }
      

      String ssoServiceURL = null;
      try
      {
        // The IdP SSO endpoint for forwardBinding is looked up from the proxy metadata URL, using
        // the timeout, the temp-dir cache, the truststore and the trust-check flag loaded in init.
        ssoServiceURL = this.saml2Wrapper.getSSOServiceURLFromIdPMetadata(this.localProxyMetadataURL, this.metadataConnectionTimeout, this.metadataCacheLocation, this.forwardBinding, this.truststore, this.trustCheckEnabled);
      }
      catch (Exception e)
      {
        logger.error("Error while retrieving SSO Service URL from IdP Metadata. Cause: " + e.getMessage());
        

        ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while retrieving SSO Service URL from IdP Metadata");
      }
      if (ssoServiceURL == null)
      {
        logger.error("doFilter() - The IDP does not provide a SSOService for binding " + this.forwardBinding + ". Cannot continue.");
        


        ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "The IDP does not provide a SSOService for binding " + this.forwardBinding + ". Cannot continue.");
      }
      

      Map paramsMap = ICARSAML2Utils.createParamsMap(relayState, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", assertionConsumerURL, ssoServiceURL, attributeConsumingServiceIndex, this.proxyCountValue, this.subjectNameIDFormat);
      

      String authnReqXMLString = null;
      List authnMethodsList = null;
      try
      {
        // Authentication methods are looked up by the full relayState, not by the matched prefix;
        // any exception here leaves the list null.
        authnMethodsList = this.serviceProfile.getAuthenticationMethods(relayState);
      }
      catch (Exception e) {}
      // A missing list becomes a single PasswordProtectedTransport class, so the AuthnRequest
      // always names at least one method.
      if (authnMethodsList == null)
      {
        logger.error("No authentication methods found in the configuration file. Defaulting to password protected authentication.");
        authnMethodsList = new ArrayList();
        authnMethodsList.add("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
      }
      try
      {
        authnReqXMLString = this.saml2Wrapper.createAuthnRequest(this.entityID, paramsMap, authnMethodsList);
      }
      catch (Exception e)
      {
        logger.error("Error while creating the AuthnRequest. Cause: " + e.getMessage());
        

        ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while creating the AuthnRequest.");
      }
      
      // Each new AuthnRequest replaces the previous requestID in the session.
      session.setAttribute("requestID", this.saml2Wrapper.getIDFromRequest(authnReqXMLString));
      
      if ("HTTP-Redirect".equalsIgnoreCase(this.forwardBinding))
      {
        if (logger.isInfoEnabled()) {
          logger.info("doFilter() - AuthnRequest generated:\n" + ICARUtil.prettyPrintXML(authnReqXMLString));
        }
        // The XML is encoded for the redirect binding and then URL-encoded as the SAMLRequest
        // value.
        String authReqXMLEncoded = ICARUtil.encodeForRedirect(authnReqXMLString);
        
        StringBuffer queryString = new StringBuffer();
        queryString.append("SAMLRequest").append("=").append(URLEncoder.encode(authReqXMLEncoded, "UTF-8"));
        
        // The request ID is sent as RelayState; the original URL is kept in the session
        String relayStateID = this.saml2Wrapper.getIDFromRequest(authnReqXMLString);
        Map relayStateMap = new HashMap();
        relayStateMap.put(relayStateID, relayState);
        // A fresh map replaces any earlier relayStateMap, so only the latest request ID can be
        // mapped back to its URL.
        session.setAttribute("relayStateMap", relayStateMap);
        
        queryString.append("&").append("RelayState").append("=").append(URLEncoder.encode(relayStateID, "UTF-8"));
        

        // SigAlg must be in the query string before signing, because the signature is computed
        // over SAMLRequest, RelayState and SigAlg in exactly this order.
        queryString.append("&SigAlg=").append(URLEncoder.encode("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "UTF-8"));
        
        String signValue = null;
        try
        {
          // The signed bytes come from the query string built so far, using the platform default
          // charset, and the private key under keystoreAlias.
          signValue = new String(ICARUtil.computeSignature(queryString.toString().getBytes(), this.keystore, this.keystoreAlias, this.keystorePassword));
        }
        catch (Exception e)
        {
          logger.error(e);
          ICARUtil.forwardToErrorPageWithRuntimeException(request, response, e, "Error while computing signature.");
        }
        queryString.append("&Signature=").append(URLEncoder.encode(signValue, "UTF-8"));
        

        // language is appended after the signature, so the signature does not cover it.
        queryString.append("&language=").append(this.language);
        

        // The final URL is the SSO endpoint followed by "?" and the signed query string.
        StringBuffer redirectURL = new StringBuffer().append(ssoServiceURL).append("?").append(queryString);
        if (logger.isInfoEnabled()) {
          logger.info("doFilter() - Redirecting to: " + redirectURL.toString());
        }
        response.sendRedirect(redirectURL.toString());
        // Like the POST branch, stop here: falling through reaches the invalid-binding error.
        return;
      }
      else if ("HTTP-POST".equalsIgnoreCase(this.forwardBinding))
      {
        // In the POST binding the XML document itself is signed, instead of a query string.
        String authnRequestSigned = this.saml2Wrapper.signSAMLString(authnReqXMLString, this.keystore, this.keystoreAlias, new String(this.keystorePassword));
        if (logger.isInfoEnabled()) {
          logger.info("doFilter() - AuthnRequest generated:\n" + ICARUtil.prettyPrintXML(authnRequestSigned));
        }
        // The signed XML is Base64-encoded using the platform default charset, to serve as the
        // SAMLRequest form value.
        String authnRequestSignedB64 = new String(Base64.encodeBase64(authnRequestSigned.getBytes()));
        
        AuthenticationRequestBean authnReqBean = new AuthenticationRequestBean();
        // RelayState is set only for a non-empty URL, and it carries the request ID mapped to that
        // URL in the session.
        if ((relayState != null) && (relayState.length() > 0))
        {
          String relayStateID = this.saml2Wrapper.getIDFromRequest(authnReqXMLString);
          Map relayStateMap = new HashMap();
          relayStateMap.put(relayStateID, relayState);
          session.setAttribute("relayStateMap", relayStateMap);
          
          authnReqBean.setRelayState(relayStateID);
        }
        authnReqBean.setSamlRequest(authnRequestSignedB64);
        authnReqBean.setDestination(ssoServiceURL);
        authnReqBean.setLanguage(this.language);
        // The page at postAuthnRequestPage reads this bean from the "authnRequest" request
        // attribute to build the form sent to the destination.
        request.setAttribute("authnRequest", authnReqBean);
        
        RequestDispatcher rd = request.getRequestDispatcher(this.postAuthnRequestPage);
        if (logger.isInfoEnabled()) {
          logger.info("doFilter() - Forwarding to: " + this.postAuthnRequestPage);
        }
        rd.forward(request, response);
        return;
      }
      // This is reached only when forwardBinding matches neither binding name, ignoring case, and
      // that includes a null parameter.
      logger.error("Invalid binding specified: " + this.forwardBinding);
      

      ICARUtil.forwardToErrorPageWithRuntimeException(request, response, null, "Invalid binding specified: " + this.forwardBinding);
    }
    else
    {
      if (logger.isDebugEnabled()) {
        logger.debug("doFilter - end");
      }
      // Only an authenticated bean lets the request continue down the chain unchanged.
      filterChain.doFilter(request, response);
    }
  }
  
  public void init(FilterConfig config)
    throws ServletException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("init() - start");
    }
    ServletContext ctx = config.getServletContext();
    

    // language, the metadata file, the timeout, the keystore settings, the entity URL prefix, the
    // trust settings, the configuration file and the enforcement flag come from servlet context
    // parameters; the remaining settings come from this filter's own parameters.
    this.language = ctx.getInitParameter("language");
    
    this.localProxyMetadataURL = config.getInitParameter("localProxyMetadataProviderURL");
    
    // getRealPath turns the web-application path into a filesystem path for the metadata reader.
    this.metadataFilename = ctx.getRealPath(ctx.getInitParameter("metadataFile"));
    
    // A missing or non-numeric timeout parameter makes the Integer constructor throw, and init
    // then fails.
    this.metadataConnectionTimeout = new Integer(ctx.getInitParameter("metadataConnectionTimeout")).intValue();
    // The metadata cache lives in the JVM temporary directory.
    this.metadataCacheLocation = System.getProperty("java.io.tmpdir");
    
    this.keystorePath = ctx.getInitParameter("keystorePath");
    this.keystoreAlias = ctx.getInitParameter("keystoreAlias");
    this.keystorePassword = ctx.getInitParameter("keystorePassword").toCharArray();
    this.postAuthnRequestPage = config.getInitParameter("postAuthnRequestPage");
    this.forwardBinding = config.getInitParameter("forwardBinding");
    this.returnBinding = config.getInitParameter("returnBinding");
    
    this.entityURLPrefix = ctx.getInitParameter("entityURLPrefix");
    
    this.saml2Wrapper = OpenSAML2Wrapper.getInstance();
    try
    {
      // The SP entityID is taken from the local metadata; if it cannot be read, init fails with a
      // ServletException instead of leaving the filter half-configured.
      this.entityID = this.saml2Wrapper.getEntityIDFromLocalMetadata(this.metadataFilename);
    }
    catch (Exception e)
    {
      logger.error("init() - Failed to read the entityID from the local metadata file " + this.metadataFilename);
      throw new ServletException("Failed to read the entityID from the local metadata file " + this.metadataFilename + " - Cause: " + e.getMessage());
    }
    this.proxyCountValue = config.getInitParameter("proxyCount");
    
    this.subjectNameIDFormat = config.getInitParameter("nameIDFormat");
    // "transient" and "persistent", in any case, map to their SAML 2.0 URNs; any other value,
    // including a missing parameter, becomes the SAML 1.1 unspecified format.
    if ("transient".equalsIgnoreCase(this.subjectNameIDFormat)) {
      this.subjectNameIDFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
    } else if ("persistent".equalsIgnoreCase(this.subjectNameIDFormat)) {
      this.subjectNameIDFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
    } else {
      this.subjectNameIDFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    }
    try
    {
      // try-with-resources closes the keystore stream even when load fails, and any failure here
      // stops init.
      this.keystore = KeyStore.getInstance("JKS");
      String keystoreRealPath = ctx.getRealPath(this.keystorePath);
      
      try (FileInputStream keystoreStream = new FileInputStream(keystoreRealPath))
      {
        this.keystore.load(keystoreStream, this.keystorePassword);
      }
    }
    catch (Exception e)
    {
      logger.error("init() - Failed to load the keystore. Cause: " + e.getMessage());
      throw new ServletException("Failed to load the keystore. Cause: " + e.getMessage());
    }
    // The Boolean(String) constructor gives true only for "true", ignoring case, so a missing
    // parameter turns the trust check off.
    this.trustCheckEnabled = new Boolean(ctx.getInitParameter("trustCheckEnabled")).booleanValue();
    
    String truststorePath = ctx.getInitParameter("truststorePath");
    // A missing truststorePassword parameter makes toCharArray throw before the truststore is
    // read.
    char[] truststorePassword = ctx.getInitParameter("truststorePassword").toCharArray();
    String truststoreRealPath = ctx.getRealPath(truststorePath);
    try
    {
      this.truststore = KeyStore.getInstance("JKS");
      try (FileInputStream truststoreStream = new FileInputStream(truststoreRealPath))
      {
        this.truststore.load(truststoreStream, truststorePassword);
      }
    }
    catch (Exception e)
    {
      logger.error("init() - Failed to load the truststore. Cause: " + e.getMessage());
      throw new ServletException("Failed to load the truststore. Cause: " + e.getMessage());
    }
    String serviceURLPrefixesFile = ctx.getInitParameter("configurationFile");
    try
    {
      // Unlike the metadata, keystore and truststore paths, the configuration file path is passed
      // on without getRealPath.
      this.serviceProfile = new BasicServiceProfileConfiguration(serviceURLPrefixesFile);
    }
    catch (ConfigurationException e)
    {
      logger.error("Error while accessing the service configuration file. Cause: " + e.getMessage());
      throw new ServletException("Error while accessing the service configuration file.");
    }
    try
    {
      // parseBoolean returns false for null or for anything other than "true", so enforcement is
      // off unless the parameter is explicitly "true".
      this.enforceAssertionConditions = Boolean.parseBoolean(ctx.getInitParameter("enforceAssertionConditions"));
    }
    catch (Exception e)
    {
      this.enforceAssertionConditions = false;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("init() - end");
    }
  }
  
  /**
   * Returns true only if an authentication method is recorded and, when enforcement is on, the
   * current time lies after NotBefore and before NotOnOrAfter; e.g. with NotBefore 10:00 and
   * NotOnOrAfter 10:05, a check at 10:03 passes, but one at 10:06 fails and a new AuthnRequest is
   * sent.
   */
  protected boolean isAuthenticated(AuthenticationSessionBean authBean)
  {
    if (this.enforceAssertionConditions)
    {
      if ((authBean.getAuthenticationMetod() != null) && (authBean.getNotOnOrAfter().isAfterNow()) && (authBean.getNotBefore().isBeforeNow())) {
        return true;
      }
    }
    else if (authBean.getAuthenticationMetod() != null) {
      return true;
    }
    return false;
  }
}
