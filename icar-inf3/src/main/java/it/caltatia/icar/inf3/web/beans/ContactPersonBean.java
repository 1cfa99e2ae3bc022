/*
 * Holds one metadata ContactPerson as a mutable serializable bean. Every field starts null and is
 * filled only by its setter, so readers must treat anything not yet set as null rather than empty.
 */
package it.caltatia.icar.inf3.web.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A ContactPerson of a metadata role descriptor.
 */
public class ContactPersonBean implements Serializable {

	protected String contactPersonType = null;
	protected String company = null;
	protected String givenName = null;
	protected String surName = null;
	/**
	 * Lists allow several addresses. The setter keeps the caller's list object itself, so later
	 * changes to that list also show through the getter.
	 */
	protected List<String> emailAddresses = null;
	protected List<String> telephoneNumbers = null;

	public String getContactPersonType() {
		return contactPersonType;
	}

	public void setContactPersonType(String contactPersonType) {
		this.contactPersonType = contactPersonType;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public List<String> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(List<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public List<String> getTelephoneNumbers() {
		return telephoneNumbers;
	}

	public void setTelephoneNumbers(List<String> telephoneNumbers) {
		this.telephoneNumbers = telephoneNumbers;
	}

}
