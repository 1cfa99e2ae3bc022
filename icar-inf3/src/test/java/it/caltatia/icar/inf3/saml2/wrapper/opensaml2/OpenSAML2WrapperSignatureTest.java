/*
 * Checks how OpenSAML2Wrapper signs SAML objects and verifies their signatures, and how it reads
 * metadata, using the test keystore (alias "icar") and truststore. Remote metadata is served by a
 * JDK HttpServer on a free loopback port, started once for the class and stopped after it; it
 * serves metadata.xml, metadata-signed.xml and altered.xml, a copy of the signed file whose
 * SSOService URL is changed after signing. Each test gets an empty temporary cache folder.
 * Requests are checked both as XML with an embedded signature and in HTTP-Redirect form, where the
 * signature covers the query parameters of a mocked request.
 */
package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.caltatia.icar.inf3.authorityinfo.AuthorityInfoBean;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.error.TrustException;
import it.caltatia.icar.inf3.saml2.ICARSAML2Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Signing and signature checks of OpenSAML2Wrapper, and its metadata lookups over the test
 * metadata (metadata-signed.xml is metadata.xml signed with the test keystore).
 */
public class OpenSAML2WrapperSignatureTest {

	/**
	 * The entity ID in the test metadata, used as the issuer of every object signed here.
	 */
	private static final String ENTITY_ID = "http://localhost:8080/icar";
	private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

	private static OpenSAML2Wrapper wrapper;
	private static KeyStore keystore;
	private static KeyStore truststore;
	/**
	 * Holds only the icar certificate, for the wrapper methods that take a certificate list.
	 */
	private static List certificates;
	/**
	 * Shared by every test; metadataURL reads its port.
	 */
	private static HttpServer server;

	/**
	 * Each test gets its own empty folder, so metadata cached by one test is not reused by
	 * another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		wrapper = OpenSAML2Wrapper.getInstance();
		keystore = loadKeyStore("keystore.jks", "icarpass");
		truststore = loadKeyStore("truststore.jks", "trustpass");
		// The certificate whose key signs every object and the signed metadata.
		certificates = Collections.singletonList(keystore.getCertificate("icar"));
		// FileBackedHTTPMetadataProvider reads only http(s) URLs: the metadata is served on localhost
		final Map documents = new HashMap();
		documents.put("/metadata.xml", read("metadata.xml"));
		documents.put("/metadata-signed.xml", read("metadata-signed.xml"));
		// Only the text changes and the signature stays, so the altered file must fail signature
		// checking.
		documents.put("/altered.xml", read("metadata-signed.xml").replace("/icar/SSOService", "/evil/SSOService"));
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ((String) documents.get(exchange.getRequestURI().getPath())).getBytes("UTF-8");
				// The response length is sent in the headers before the body is written.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	@AfterClass
	public static void tearDown() {
		// Stops the server at once, with no delay.
		server.stop(0);
	}

	@Test
	public void signedAuthnRequestVerifiesUntilChanged() throws Exception {
		Map paramsMap = ICARSAML2Utils.createParamsMap("/icar/protected/", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST",
				"http://localhost:8080/icar/AssertionConsumerService", "http://localhost:8080/icar/SSOService", null, null, true);
		String unsigned = wrapper.createAuthnRequest(ENTITY_ID, paramsMap,
				Collections.singletonList("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"));
		// Signs with the icar private key, opened with its key password.
		String signed = wrapper.signSAMLString(unsigned, keystore, "icar", "icarpass");

		// isSigned tells the signed text from the unsigned one.
		assertFalse(wrapper.isSigned(unsigned));
		assertTrue(wrapper.isSigned(signed));
		assertTrue(wrapper.verifySignedSAMLString(signed, certificates));
		// The issuer points at the signed metadata, which the checks read through the truststore.
		AuthorityInfoBean issuer = issuer(metadataURL("metadata-signed.xml"));
		// The last argument true turns on the trust check of the issuer's metadata.
		wrapper.verifyReceivedSAMLObjectSignature(signed, issuer, 5000, cacheFolder(), truststore, true);

		// The signature element is kept but the signed content changes, so its digest no longer
		// matches.
		String changed = signed.replace("/icar/SSOService", "/other/SSOService");
		// A changed object must make both verify methods throw ICARException, not return normally.
		try {
			wrapper.verifySignedSAMLString(changed, certificates);
			fail("changed request verified");
		} catch (ICARException expected) {
		}
		try {
			wrapper.verifyReceivedSAMLObjectSignature(changed, issuer, 5000, cacheFolder(), truststore, true);
			fail("changed request verified");
		} catch (ICARException expected) {
		}
	}

	@Test
	public void localMetadataLookups() throws Exception {
		// Local lookups read a file path directly, with no server, cache or trust check.
		String metadataFile = resourcePath("metadata.xml");
		assertEquals(ENTITY_ID, wrapper.getEntityIDFromLocalMetadata(metadataFile));
		// The short binding name "HTTP-Redirect" picks the redirect ACS URL.
		assertEquals("http://localhost:8080/icar/AssertionConsumerService/redirect",
				wrapper.getACSURLFromLocalSPMetadata(metadataFile, "HTTP-Redirect"));
		// The IdP's NameIDFormats come back in the order they appear in the metadata.
		assertEquals(Arrays.asList("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
				"urn:oasis:names:tc:SAML:2.0:nameid-format:transient"),
				wrapper.getSupportedNameIDFormatsFromLocalIDPMetadata(metadataFile));
		// WantAssertionsSigned is absent from the SP role
		assertTrue(wrapper.getWantAssertionsSignedFromLocalMetadata(metadataFile));
	}

	@Test
	public void trustedMetadataLookupRefusesUnsignedOrAlteredMetadata() throws Exception {
		String signedURL = metadataURL("metadata-signed.xml");
		// With the trust check on, signed metadata is read normally.
		assertEquals(ENTITY_ID, wrapper.getEntityIDFromMetadata(signedURL, 5000, cacheFolder(), truststore, true));
		assertEquals("http://localhost:8080/icar/SSOService",
				wrapper.getSSOServiceURLFromIdPMetadata(signedURL, 5000, cacheFolder(), "HTTP-Redirect", truststore, true));

		// Unsigned metadata and metadata changed after signing must both be refused.
		String[] untrusted = { metadataURL("metadata.xml"), metadataURL("altered.xml") };
		for (int i = 0; i < untrusted.length; i++) {
			try {
				// Each refusal must be a TrustException that wraps its cause.
				wrapper.getSSOServiceURLFromIdPMetadata(untrusted[i], 5000, cacheFolder(), "HTTP-Redirect", truststore, true);
				fail("untrusted metadata accepted: " + untrusted[i]);
			} catch (TrustException expected) {
				// SSOService logs the cause's message
				assertNotNull(expected.getCause());
			}
		}
		// Without the trust check the unsigned metadata is read
		assertEquals(ENTITY_ID, wrapper.getEntityIDFromMetadata(untrusted[0], 5000, cacheFolder(), truststore, false));
	}

	@Test
	public void metadataLookupsStopTheirRefreshTimers() throws Exception {
		// Threads are recorded first, so only those started by the lookups below are checked.
		Set before = Thread.getAllStackTraces().keySet();
		X509Certificate certificate = (X509Certificate) keystore.getCertificate("icar");
		wrapper.getEntityIDFromLocalMetadata(resourcePath("metadata.xml"));
		wrapper.getEntityIDFromMetadata(metadataURL("metadata.xml"), 5000, cacheFolder(), truststore, false);
		// These take the certificate itself rather than the truststore.
		OpenSAML2MetadataManager.retrieveTrustedLocalEntityDescriptor(resourcePath("metadata-signed.xml"), certificate);
		OpenSAML2MetadataManager.retrieveTrustedEntityDescriptor(metadataURL("metadata-signed.xml"), cacheFolder(), 5000, certificate);
		try {
			// The refused lookup is included, so its timer must stop too.
			OpenSAML2MetadataManager.retrieveTrustedEntityDescriptor(metadataURL("altered.xml"), cacheFolder(), 5000, certificate);
			fail("altered metadata accepted");
		} catch (Exception refused) {
		}
		// Each provider starts a "Timer-" thread for its refreshes: none may outlive its lookup
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
				// Waits up to 2 seconds for the thread to end before checking.
				thread.join(2000);
				assertFalse(thread.getName() + " still runs", thread.isAlive());
			}
		}
	}

	@Test
	public void redirectSignatureRefusesChangedRequest() throws Exception {
		// These parameters are all that the mocked request returns.
		Map parameters = new HashMap();
		parameters.put("SAMLRequest", "fZBBa8MwDIX/ivF9sR0n3WqSQKEMCltXtrHDbsJRW0NsZ5YC+/m5rfb+j+/T+z9k/c/");
		parameters.put("RelayState", "_req1");
		parameters.put("SigAlg", RSA_SHA1);
		// Signed as AuthenticationFilter signs it: the URL-encoded query string, SHA1withRSA, Base64
		String signedContent = "SAMLRequest=" + URLEncoder.encode((String) parameters.get("SAMLRequest"), "UTF-8")
				+ "&RelayState=_req1&SigAlg=" + URLEncoder.encode(RSA_SHA1, "UTF-8");
		// SHA1withRSA is the JCA name matching the rsa-sha1 SigAlg.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign((PrivateKey) keystore.getKey("icar", "icarpass".toCharArray()));
		signer.update(signedContent.getBytes("UTF-8"));
		// The Base64 signature is added as the Signature parameter, as it arrives in a redirect.
		parameters.put("Signature", new String(Base64.encodeBase64(signer.sign())));

		AuthorityInfoBean issuer = issuer(metadataURL("metadata-signed.xml"));
		// verifyAuthnRequestSignature checks against the given certificates;
		// verifyReceivedSAMLObjectSignature checks against the issuer's signed metadata.
		assertTrue(wrapper.verifyAuthnRequestSignature(request(parameters), certificates));
		wrapper.verifyReceivedSAMLObjectSignature(request(parameters), issuer, 5000, cacheFolder(), truststore, true);

		// RelayState is part of the signed text, so changing it after signing must fail both
		// checks.
		parameters.put("RelayState", "_req2");
		assertFalse(wrapper.verifyAuthnRequestSignature(request(parameters), certificates));
		try {
			wrapper.verifyReceivedSAMLObjectSignature(request(parameters), issuer, 5000, cacheFolder(), truststore, true);
			fail("changed request verified");
		} catch (ICARException expected) {
		}
	}

	/**
	 * Answers getParameter from the map and throws UnsupportedOperationException for any other
	 * method.
	 */
	private static HttpServletRequest request(final Map parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getParameter"))
							return parameters.get(args[0]);
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static AuthorityInfoBean issuer(String metadataURL) {
		// Only the entity ID, the LP type and the metadata URL are set; the name and host are
		// null.
		return new AuthorityInfoBean(ENTITY_ID, null, AuthorityInfoBean.LP, null, metadataURL);
	}

	private String cacheFolder() {
		// Each call returns the same folder within one test.
		return folder.getRoot().getPath();
	}

	private static String resourcePath(String name) throws Exception {
		// Classpath resources are turned into file paths, which the local lookups need.
		return new File(OpenSAML2WrapperSignatureTest.class.getResource("/" + name).toURI()).getPath();
	}

	private static String metadataURL(String name) {
		// Uses the port the server actually bound to.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(resourcePath(name)).toPath()), "UTF-8");
	}

	/**
	 * The stream is closed in finally even if loading fails.
	 */
	private static KeyStore loadKeyStore(String name, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(resourcePath(name));
		try {
			keyStore.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return keyStore;
	}
}
