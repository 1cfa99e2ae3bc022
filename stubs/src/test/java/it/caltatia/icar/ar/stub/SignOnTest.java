package it.caltatia.icar.ar.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.caltatia.icar.ar.client.AuthorityRegistrySAMLClientAdapter;
import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.web.filters.AuthenticationFilter;
import it.caltatia.icar.sp.util.AttributeResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web application as the README's start command does (icar-web's webapp at /icar, this
 * stand-in at /ar, on http://localhost:8080) and goes through it with a small browser.
 */
public class SignOnTest {

	private static final String ICAR = "http://localhost:8080/icar";
	private static final String AR_METADATA = "http://localhost:8080/ar/metadata.xml";
	private static final String WEBAPP = "../icar-web/src/main/webapp";
	private static final String KEYSTORE = WEBAPP + "/WEB-INF/keystore/keystore.jks";
	private static final String TRUSTSTORE = WEBAPP + "/WEB-INF/keystore/truststore.jks";
	private static final String USER = "RSSMRA80A01H501U";

	private static Server server;

	@BeforeClass
	public static void startJetty() throws Exception {
		server = new Server(new InetSocketAddress("localhost", 8080));
		WebAppContext icar = new WebAppContext(WEBAPP, "/icar");
		icar.setExtraClasspath("../icar-web/target/classes");
		icar.addBean(new ServletContextHandler.Initializer(icar, new JettyJasperInitializer()), true);
		// A third filter, only here: it asks for a NameID format the identity provider does not list
		FilterHolder persistent = new FilterHolder(AuthenticationFilter.class);
		persistent.setInitParameter("localProxyMetadataProviderURL", ICAR + "/metadata.xml");
		persistent.setInitParameter("forwardBinding", "HTTP-Redirect");
		persistent.setInitParameter("returnBinding", "HTTP-POST");
		persistent.setInitParameter("nameIDFormat", "persistent");
		icar.addFilter(persistent, "/persistent/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(new HandlerList(icar, new WebAppContext("src/main/webapp", "/ar")));
		server.start();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		server.stop();
	}

	@Test
	public void signOnByRedirectBinding() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(ICAR + "/protected/").contains("Stand-in sign-in page"));
		assertTrue(browser.url.startsWith(ICAR + "/SSOService?SAMLRequest="));
		assertTrue(browser.submit("userID", USER).contains("name=\"SAMLResponse\""));
		assertTrue(browser.submit().contains("<h1>Protected page</h1>"));
		assertEquals(ICAR + "/protected/", browser.url);
		// Signed in: served at once
		assertTrue(browser.get(ICAR + "/protected/").contains("<h1>Protected page</h1>"));
		assertEquals(ICAR + "/protected/", browser.url);
	}

	@Test
	public void signOnByPostBindingRefusesEmptyUserID() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(ICAR + "/protected-post/").contains("name=\"SAMLRequest\""));
		assertTrue(browser.submit().contains("Stand-in sign-in page"));
		assertEquals(ICAR + "/SSOService", browser.url);
		assertTrue(browser.submit("userID", " ").contains("Enter a user ID."));
		assertTrue(browser.submit("userID", USER).contains("name=\"SAMLResponse\""));
		assertTrue(browser.submit().contains("<h1>Protected page</h1>"));
		assertEquals(ICAR + "/protected-post/", browser.url);
	}

	@Test
	public void unlistedNameIDFormatEndsOnAuthnFailedPage() throws Exception {
		Browser browser = new Browser();
		String page = browser.get(ICAR + "/persistent/");
		Matcher samlResponse = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(samlResponse.find());
		assertTrue(new String(Base64.decodeBase64(samlResponse.group(1)), "UTF-8").contains("status:InvalidNameIDPolicy"));
		assertTrue(browser.submit().contains("<h1>Authentication failed</h1>"));
	}

	@Test
	public void authorityRegistryClient() throws Exception {
		AuthorityRegistrySAMLClientAdapter client = new AuthorityRegistrySAMLClientAdapter(AR_METADATA, KEYSTORE, "icar",
				"icarpass".toCharArray(), ICAR, 10000, System.getProperty("java.io.tmpdir"), TRUSTSTORE,
				"icarpass".toCharArray(), true, "http://localhost:8080/ar");
		AuthorityInfoBean info = client.getAuthorityInfo(ICAR);
		assertEquals(new AuthorityInfoBean(ICAR, "ICAR INF-3 Local Proxy (service provider and identity provider)",
				AuthorityInfoBean.LP, "localhost", ICAR + "/metadata.xml"), info);
		try {
			client.getAuthorityInfo("http://localhost:8080/unknown");
			fail("an unknown entity has no AuthorityInfo");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void attributeResolverLeavesOutAttributesWithoutValue() throws Exception {
		AttributeResolver resolver = new AttributeResolver(ICAR, 10000, KEYSTORE, "icar", "icarpass", true, TRUSTSTORE,
				"icarpass", AR_METADATA, ICAR);
		Map<String, List<String>> wanted = new HashMap<String, List<String>>();
		for (String name : new String[] {"CodiceFiscale", "Nome", "EmailAddress", "Telefono"})
			wanted.put(name, new ArrayList<String>());
		Map expected = new HashMap();
		expected.put("CodiceFiscale", Arrays.asList(USER));
		expected.put("Nome", Arrays.asList("Mario"));
		assertEquals(expected, resolver.getAttributesFromAA("http://localhost:8080/ar", wanted, USER).getAttributesMap());
	}

	/**
	 * A small browser: keeps cookies, follows redirects, submits the page's form.
	 */
	static class Browser {
		final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		String url;
		String page;

		String get(String url) throws Exception {
			return open(url, null);
		}

		/**
		 * Posts the page's form: its hidden fields, then the given name/value pairs.
		 */
		String submit(String... fields) throws Exception {
			Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
			assertTrue("no form on " + url, action.find());
			StringBuilder form = new StringBuilder();
			Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
			while (hidden.find())
				form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
			for (int i = 0; i < fields.length; i += 2)
				form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			return open(new URL(new URL(url), action.group(1)).toString(), form.substring(1));
		}

		private String open(String url, String form) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			for (Map.Entry<String, List<String>> header : cookies.get(new URI(url), new HashMap<String, List<String>>()).entrySet())
				for (String value : header.getValue())
					connection.addRequestProperty(header.getKey(), value);
			if (form != null) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			cookies.put(new URI(url), connection.getHeaderFields());
			if (status == 301 || status == 302 || status == 303)
				return open(new URL(new URL(url), connection.getHeaderField("Location")).toString(), null);
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			this.url = url;
			this.page = body.toString("UTF-8");
			return page;
		}
	}
}
