package it.caltatia.icar.inf3.web.beans;

import java.io.Serializable;
import java.util.List;

/**
 * The assertions received in one SAML Response, as XML strings.
 */
public class AssertionWallet implements Serializable {

	/**
	 * Serializable only if the list and its elements are.
	 */
	protected List assertions = null;

	/**
	 * @param assertions the assertions, as XML strings; the list itself is kept
	 */
	public AssertionWallet(List assertions) {
		this.assertions = assertions;
	}

	public List getAssertions() {
		return assertions;
	}

}
