/*
 * Checks that ICARAuthenticationPolicy.isAuthenticated returns the AuthenticationSessionBean held
 * in a session's serviceContextMap only while its NotBefore/NotOnOrAfter window is open and its
 * method is one the policy was built with; otherwise it returns null. The session is a reflective
 * proxy, so no servlet container is needed.
 */
package it.caltatia.icar.inf3.policy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import it.caltatia.icar.inf3.web.beans.AuthenticationSessionBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.junit.Test;

public class ICARAuthenticationPolicyTest {

	private static final String PASSWORD = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

	/**
	 * Only the method and the validity window vary between cases; the assertion text is the same
	 * fixed element each time.
	 */
	private static AuthenticationSessionBean bean(String method, DateTime notBefore, DateTime notOnOrAfter) {
		AuthenticationSessionBean bean = new AuthenticationSessionBean("it");
		bean.setAuthenticationMetod(method);
		bean.setAuthenticationAssertion("<saml2:Assertion/>");
		bean.setNotBefore(notBefore);
		bean.setNotOnOrAfter(notOnOrAfter);
		return bean;
	}

	// a session whose serviceContextMap holds only the given bean
	private static HttpSession sessionWith(AuthenticationSessionBean bean) {
		final Object serviceContextMap = Collections.singletonMap("/icar/protected", bean);
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every call is answered by its first argument alone: the name
						// "serviceContextMap" gets the map, any other name gets null.
						return "serviceContextMap".equals(args[0]) ? serviceContextMap : null;
					}
				});
	}

	@Test
	public void returnsOnlyAValidBeanWithARequestedMethod() {
		ICARAuthenticationPolicy policy = new ICARAuthenticationPolicy(Collections.singletonList(PASSWORD));
		DateTime now = new DateTime();
		AuthenticationSessionBean valid = bean(PASSWORD, now.minusMinutes(5), now.plusMinutes(5));
		// assertSame: the very bean held in the session must come back.
		assertSame(valid, policy.isAuthenticated(sessionWith(valid)));
		// The window ended five minutes ago, so even a requested method gives null.
		assertNull(policy.isAuthenticated(sessionWith(bean(PASSWORD, now.minusMinutes(10), now.minusMinutes(5)))));
		// The window is open, but Smartcard was not given to the policy, so the result is null.
		assertNull(policy.isAuthenticated(sessionWith(bean("urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard",
				now.minusMinutes(5), now.plusMinutes(5)))));
	}
}
