package it.caltatia.icar.inf3.saml2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for SAML2 message IDs and for building parameter maps in the shape
 * createAuthnRequest reads, where every value is a List and only its first element is used.
 */
public class ICARSAML2Utils {

	protected final static String SAML2ID_PREFIX = "s2";
	/**
	 * Shared by all callers and not final. If it is set to null, generateID returns null instead
	 * of throwing.
	 */
	protected static SecureRandom random = new SecureRandom();


	/**
	 * Converts a byte array to its hexadecimal representation.
	 *
	 * @param byteArray the byte array to be converted
	 * @return the hexadecimal representation of the byte array
	 */
	public static String byteArrayToHexString(byte[] byteArray) {

		// An empty array yields an empty string; a null array throws NullPointerException.
		int readBytes = byteArray.length;
		StringBuffer hexData = new StringBuffer();
		int onebyte;

		for (int i = 0; i < readBytes; ++i) {
			// Masking with 0xFF drops the sign extension of negative bytes. OR-ing in 0xFFFFFF00
			// forces eight hex digits, so substring(6) always keeps exactly two, zero-padded.
			// Example: 0x0A gives "ffffff0a", kept as "0a"; (byte)0xF3 gives "fffffff3", kept as
			// "f3". Output is lower case.
			onebyte = ((0x000000FF & byteArray[i]) | 0xFFFFFF00);
			hexData.append(Integer.toHexString(onebyte).substring(6));
		}
		return hexData.toString();
	}

	/**
	 * Generates a random ID used by SAML messages.<br />
	 * It uses the {@link java.security.SecureRandom SecureRandom} object to generate 19 pseudo-random bytes which are serialized to a Hex String.
	 *
	 * @return an ID made of the prefix "s2" followed by a 38 character HEX-encoded sequence. null if no SecureRandom is available.
	 */
	public static String generateID() {

		if (random == null)
			return null;

		// 19 bytes encode to 38 hex characters, so every ID is exactly 40 characters long.
		byte[] bytes = new byte[19];
		random.nextBytes(bytes);
		// The prefix makes the ID start with a letter, since a SAML ID is an xs:ID (an XML NCName)
		// and must not start with a digit.
		return new StringBuilder(SAML2ID_PREFIX).append(byteArrayToHexString(bytes)).toString();
	}

	/**
	 * This is a helping method that returns the first element of the {@code List} corresponding to the {@code attrName} in the {@code paramsMap}.
	 *
	 * @param paramsMap  parameters map whose values are lists
	 * @param attrName   name of the required attribute
	 * @return string with the attribute value, or null if the attribute is not found
	 */
	public static String getParameter(Map paramsMap, String attrName) {

		// Returns null for a null or empty map, an absent key or an empty list. Otherwise only the
		// first value is returned. A value that is not a List, or a first element that is not a
		// String, throws ClassCastException.
		String attrVal = null;
		if (paramsMap != null && !paramsMap.isEmpty()) {
			List attrValList = (List)paramsMap.get(attrName);
			if (attrValList != null && !attrValList.isEmpty())
				attrVal = (String)attrValList.iterator().next();
		}
		return attrVal;
	}

	/**
	 * Convenience method to create a parameters map. <br />
	 * <br />
	 * Every value is stored as a single-element list. All String parameters can be null (i.e. they will not be stored in the parameters map). <br />
	 * <br />
	 * The NameIDFormat entry is always set: to urn:oasis:names:tc:SAML:2.0:nameid-format:transient if transientNameIDFormat is <code>true</code>,
	 * to urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified otherwise. <br />
	 *
	 * @param relayState							value stored under the RelayState key
	 * @param binding 								value stored under the binding key
	 * @param assertionConsumerServiceURL 			value stored under the AssertionConsumerServiceURL key
	 * @param destination							value stored under the Destination key
	 * @param attributeConsumingServiceIndex	 	value stored under the AttributeConsumingServiceIndex key
	 * @param proxyCount							value stored under the ProxyCount key
	 * @param transientNameIDFormat					<code>true</code> for the transient NameIDFormat, <code>false</code> for the unspecified one
	 *
	 * @return a hash map containing the provided parameters with appropriate keys
	 */
	public static Map createParamsMap(String relayState, String binding, String assertionConsumerServiceURL, String destination, String attributeConsumingServiceIndex, String proxyCount, boolean transientNameIDFormat) {

		// Keys are case-sensitive and must match what readers look up. "binding" is lower case
		// while the other keys are capitalised.
		Map paramsMap = new HashMap();
		if (relayState != null) {
			List list = new ArrayList();
			list.add(relayState);
			paramsMap.put("RelayState", list);
		}

		if (binding != null) {
			List list = new ArrayList();
			list.add(binding);
			paramsMap.put("binding", list);
		}

		if (assertionConsumerServiceURL != null) {
			List list = new ArrayList();
			list.add(assertionConsumerServiceURL);
			paramsMap.put("AssertionConsumerServiceURL", list);
		}

		if (destination != null) {
			List list = new ArrayList();
			list.add(destination);
			paramsMap.put("Destination", list);
		}

		if (attributeConsumingServiceIndex != null) {
			List list = new ArrayList();
			list.add(attributeConsumingServiceIndex);
			paramsMap.put("AttributeConsumingServiceIndex", list);
		}

		if (proxyCount != null) {
			List list = new ArrayList();
			list.add(proxyCount);
			paramsMap.put("ProxyCount", list);
		}

		// In this overload NameIDFormat is always present, whichever branch runs.
		List list = new ArrayList();
		if (transientNameIDFormat) {
			list.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
			paramsMap.put("NameIDFormat", list);
		}
		else {
			list.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
			paramsMap.put("NameIDFormat", list);
		}

		return paramsMap;
	}

	/**
	 * Convenience method to create a parameters map. <br />
	 * <br />
	 * Every value is stored as a single-element list. All parameters can be null (i.e. they will not be stored in the parameters map). <br />
	 *
	 * @param relayState							value stored under the RelayState key
	 * @param binding 								value stored under the binding key
	 * @param assertionConsumerServiceURL 			value stored under the AssertionConsumerServiceURL key
	 * @param destination							value stored under the Destination key
	 * @param attributeConsumingServiceIndex	 	value stored under the AttributeConsumingServiceIndex key
	 * @param proxyCount							value stored under the ProxyCount key
	 * @param subjectNameIDFormat					value stored under the NameIDFormat key
	 *
	 * @return a hash map containing the provided parameters with appropriate keys
	 */
	public static Map createParamsMap(String relayState, String binding, String assertionConsumerServiceURL, String destination, String attributeConsumingServiceIndex, String proxyCount, String subjectNameIDFormat) {

		// A null last argument selects this overload, because a boolean cannot be null. Here
		// NameIDFormat is left out of the map when it is null.
		Map paramsMap = new HashMap();
		if (relayState != null) {
			List list = new ArrayList();
			list.add(relayState);
			paramsMap.put("RelayState", list);
		}

		if (binding != null) {
			List list = new ArrayList();
			list.add(binding);
			paramsMap.put("binding", list);
		}

		if (assertionConsumerServiceURL != null) {
			List list = new ArrayList();
			list.add(assertionConsumerServiceURL);
			paramsMap.put("AssertionConsumerServiceURL", list);
		}

		if (destination != null) {
			List list = new ArrayList();
			list.add(destination);
			paramsMap.put("Destination", list);
		}

		if (attributeConsumingServiceIndex != null) {
			List list = new ArrayList();
			list.add(attributeConsumingServiceIndex);
			paramsMap.put("AttributeConsumingServiceIndex", list);
		}

		if (proxyCount != null) {
			List list = new ArrayList();
			list.add(proxyCount);
			paramsMap.put("ProxyCount", list);
		}

		if (subjectNameIDFormat != null) {
			List list = new ArrayList();
			list.add(subjectNameIDFormat);
			paramsMap.put("NameIDFormat", list);
		}

		return paramsMap;
	}
}
