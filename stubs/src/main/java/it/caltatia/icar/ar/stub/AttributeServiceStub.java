// STAND-IN for the ICAR Authority Registry and attribute authority (see the class comment below and README.md).
package it.caltatia.icar.ar.stub;

import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBeanFactory;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.saml2.wrapper.opensaml2.OpenSAML2Wrapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * STAND-IN for the ICAR Authority Registry and attribute authority, for running and testing the web
 * application on one machine. It answers SOAP AttributeQuery messages: a subject that is a
 * registered entity ID gets the attributes of its AuthorityInfo document (WEB-INF/authorities), any
 * other known subject the attributes listed for it in WEB-INF/users.properties, both in a signed
 * Response with one signed assertion; an unknown subject gets a Response with a Requester /
 * UnknownPrincipal status. When the query names attributes, only those are returned (with no value
 * when the subject has none). The query's own signature is not checked.
 */
public class AttributeServiceStub extends HttpServlet {

	private static final Logger logger = Logger.getLogger(AttributeServiceStub.class);

	protected ISAML2Wrapper saml2Wrapper = null;
	protected String entityID = null;
	protected KeyStore keystore = null;
	protected String keystoreAlias = null;
	protected String keystorePassword = null;
	protected int assertionDurationMinutes;
	/**
	 * Registered entities: entity ID to AuthorityInfoBean
	 */
	protected Map authorities = new HashMap();
	/**
	 * User attributes, as "userID.attributeName = value"
	 */
	protected Properties users = new Properties();

	/**
	 * Reads the keystore, this entity's ID (from its metadata), the registered entities and the
	 * user attributes.
	 */
	public void init(ServletConfig config) throws ServletException {
		ServletContext ctx = config.getServletContext();
		saml2Wrapper = OpenSAML2Wrapper.getInstance();
		keystoreAlias = config.getInitParameter("keystoreAlias");
		keystorePassword = config.getInitParameter("keystorePassword");
		assertionDurationMinutes = Integer.parseInt(config.getInitParameter("assertionDurationMinutes"));
		try {
			keystore = KeyStore.getInstance("JKS");
			keystore.load(new FileInputStream(ctx.getRealPath(config.getInitParameter("keystorePath"))), keystorePassword.toCharArray());
			entityID = saml2Wrapper.getEntityIDFromLocalMetadata(ctx.getRealPath(config.getInitParameter("metadataFile")));
			Iterator paths = ctx.getResourcePaths(config.getInitParameter("authoritiesFolder")).iterator();
			while (paths.hasNext()) {
				InputStream in = ctx.getResourceAsStream((String) paths.next());
				AuthorityInfoBean authority = AuthorityInfoBeanFactory.getInstance().loadAuthorityInfoBean(in);
				in.close();
				authorities.put(authority.getEntityID(), authority);
			}
			InputStream in = ctx.getResourceAsStream(config.getInitParameter("usersFile"));
			users.load(in);
			in.close();
		} catch (Exception e) {
			logger.error("init() - Failed to load the stand-in data. Cause: " + e.getMessage());
			throw new ServletException("Failed to load the stand-in data", e);
		}
	}

	/**
	 * Answers one SOAP AttributeQuery.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = request.getInputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		String query = saml2Wrapper.getAttributeQueryFromSOAPEnvelope(body.toString("UTF-8"));
		String queryID = saml2Wrapper.getIDFromRequest(query);
		String subject = saml2Wrapper.getSubjectFromAttributeQuery(query);
		Map attributes = getAttributes(subject, saml2Wrapper.getAttributeMapFromAttributeQuery(query).keySet());
		List assertions = new ArrayList();
		String status = "urn:oasis:names:tc:SAML:2.0:status:Success";
		String secondLevelStatus = null;
		if (attributes == null) {
			logger.info("doPost() - Unknown subject: " + subject);
			status = "urn:oasis:names:tc:SAML:2.0:status:Requester";
			secondLevelStatus = "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal";
		} else {
			String assertion = saml2Wrapper.createBearerAssertion(queryID, saml2Wrapper.getIssuerFromAttributeQuery(query), null,
					subject, saml2Wrapper.getSubjectNameQualifierFromAttributeQuery(query),
					"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", null, attributes, entityID, assertionDurationMinutes);
			assertions.add(saml2Wrapper.signSAMLString(assertion, keystore, keystoreAlias, keystorePassword));
		}
		String samlResponse = saml2Wrapper.createResponse(queryID, null, status, secondLevelStatus, entityID, assertions);
		samlResponse = saml2Wrapper.signSAMLString(samlResponse, keystore, keystoreAlias, keystorePassword);
		response.setContentType("text/xml; charset=UTF-8");
		response.getOutputStream().write(saml2Wrapper.createSOAPEnvelope(samlResponse).getBytes("UTF-8"));
	}

	/**
	 * @return attribute name to List of values for the subject, null for an unknown subject
	 */
	protected Map getAttributes(String subject, Collection requestedNames) {
		Map attributes = new HashMap();
		AuthorityInfoBean authority = (AuthorityInfoBean) authorities.get(subject);
		if (authority != null) {
			attributes.put(AuthorityInfoBean.ENTITYID, values(authority.getEntityID()));
			attributes.put(AuthorityInfoBean.DESCRIPTION, values(authority.getDescription()));
			attributes.put(AuthorityInfoBean.TYPE, values(authority.getType()));
			attributes.put(AuthorityInfoBean.DOMAIN, values(authority.getDomain()));
			attributes.put(AuthorityInfoBean.METADATAPROVIDERURL, values(authority.getMetadataProviderURL()));
		} else {
			Iterator names = users.stringPropertyNames().iterator();
			while (names.hasNext()) {
				String name = (String) names.next();
				if (name.startsWith(subject + "."))
					attributes.put(name.substring(subject.length() + 1), values(users.getProperty(name)));
			}
			if (attributes.isEmpty())
				return null;
		}
		if (requestedNames.isEmpty())
			return attributes;
		Map requested = new HashMap();
		Iterator names = requestedNames.iterator();
		while (names.hasNext()) {
			String name = (String) names.next();
			requested.put(name, attributes.containsKey(name) ? attributes.get(name) : new ArrayList());
		}
		return requested;
	}

	/**
	 * @return a list holding the value, empty for a null or empty value
	 */
	protected static List values(String value) {
		List values = new ArrayList();
		if (value != null && value.trim().length() > 0)
			values.add(value.trim());
		return values;
	}
}
