package it.caltatia.icar.inf3.web.beans;

import java.io.Serializable;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The authentication state of the user for one service, kept in the session's serviceContextMap:
 * the authenticated user, the authentication method and assertion, their validity and the
 * attributes received with them.
 */
public class AuthenticationSessionBean implements Serializable {

	protected String language = null;
	protected String userID = null;
	// the authentication method (AuthnContextClassRef); null while the user is not authenticated
	protected String authenticationMetod = null;
	/**
	 * The assertion XML the authentication rests on; set together with authenticationMetod.
	 */
	protected String authenticationAssertion = null;
	/**
	 * The validity window: ICARAuthenticationPolicyTest shows that a bean whose notOnOrAfter has
	 * passed is not treated as authenticated.
	 */
	protected DateTime notBefore = null;
	protected DateTime notOnOrAfter = null;
	// key: attribute name, value: List of the attribute's values
	protected Map attributesMap = null;
	// key: attribute name, value: friendly name
	protected Map attributesFriendlyNamesMap = null;
	protected AssertionWallet assertionWallet = null;

	/**
	 * Creates a bean with every field null.
	 */
	public AuthenticationSessionBean() {
	}

	/**
	 * Creates a bean for a user agent speaking the given language.
	 *
	 * @param language the language of the user interface
	 */
	public AuthenticationSessionBean(String language) {
		// language has no setter, so it is fixed here; the no-argument constructor leaves it null.
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * The bean property is authenticationMetod as spelled; renaming the accessors changes the name
	 * callers look it up by.
	 */
	public String getAuthenticationMetod() {
		return authenticationMetod;
	}

	public void setAuthenticationMetod(String authenticationMetod) {
		this.authenticationMetod = authenticationMetod;
	}

	public String getAuthenticationAssertion() {
		return authenticationAssertion;
	}

	public void setAuthenticationAssertion(String authenticationAssertion) {
		this.authenticationAssertion = authenticationAssertion;
	}

	public DateTime getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(DateTime notBefore) {
		this.notBefore = notBefore;
	}

	public DateTime getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public void setNotOnOrAfter(DateTime notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	public Map getAttributesMap() {
		return attributesMap;
	}

	public void setAttributesMap(Map attributesMap) {
		this.attributesMap = attributesMap;
	}

	public Map getAttributesFriendlyNamesMap() {
		return attributesFriendlyNamesMap;
	}

	public void setAttributesFriendlyNamesMap(Map attributesFriendlyNamesMap) {
		this.attributesFriendlyNamesMap = attributesFriendlyNamesMap;
	}

	public AssertionWallet getAssertionWallet() {
		return assertionWallet;
	}

	public void setAssertionWallet(AssertionWallet assertionWallet) {
		this.assertionWallet = assertionWallet;
	}

}
