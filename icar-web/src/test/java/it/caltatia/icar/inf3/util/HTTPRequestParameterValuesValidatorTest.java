/*
 * Checks HTTPRequestParameterValuesValidator on one accepted pair of SAML parameters and on two
 * refused RelayState values. Each test builds a new validator from the ESAPI folder path and the
 * length limit. It then gives the validator a java.lang.reflect.Proxy request backed by a map from
 * parameter name to value array.
 */
package it.caltatia.icar.inf3.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class HTTPRequestParameterValuesValidatorTest {

	/** The web application's ESAPI configuration, relative to the module folder. */
	private static final String ESAPI_PROPERTIES_PATH = "src/main/webapp/WEB-INF/esapi";

	/**
	 * The over-long value in testRefusesTooLongOrForbiddenValue is built from this constant (4096
	 * + 1 = 4097 characters), so the limit and the test value change together.
	 */
	private static final int PARAMETER_MAX_LENGTH = 4096;

	@Test
	public void testAcceptsSAMLResponseAndID() throws Exception {
		byte[] responseXml = Files.readAllBytes(Paths.get(getClass().getResource(
				"/SAMLResponse.xml").toURI()));
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		// Sent Base64-encoded, so the validator checks an encoded string rather than raw XML.
		parameters.put("SAMLResponse", new String[] { new String(Base64.encodeBase64(responseXml)) });
		parameters.put("RelayState", new String[] { "_a1b2c3d4e5f60718293a4b5c6d7e8f90" });

		assertTrue(validator().validateRequestParameters(request(parameters)));
	}

	@Test
	public void testRefusesTooLongOrForbiddenValue() {
		char[] tooLong = new char[PARAMETER_MAX_LENGTH + 1];
		Arrays.fill(tooLong, 'A');

		assertFalse(validator().validateRequestParameters(request(Collections.singletonMap(
				"RelayState", new String[] { new String(tooLong) }))));
		// Well under the limit, so only its characters can cause this refusal.
		assertFalse(validator().validateRequestParameters(request(Collections.singletonMap(
				"RelayState", new String[] { "<script>alert(1)</script>" }))));
	}

	private HTTPRequestParameterValuesValidator validator() {
		return new HTTPRequestParameterValuesValidator(ESAPI_PROPERTIES_PATH, PARAMETER_MAX_LENGTH);
	}

	/** A request that answers only getParameterNames and getParameterValues. */
	private HttpServletRequest request(final Map<String, String[]> parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getParameterNames".equals(method.getName())) {
							return Collections.enumeration(parameters.keySet());
						}
						if ("getParameterValues".equals(method.getName())) {
							// A name that is not in the map gives null.
							return parameters.get(args[0]);
						}
						// Any other method throws, so a validator that starts reading headers or
						// attributes makes these tests fail instead of quietly getting null.
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
