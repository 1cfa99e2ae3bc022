/*
 * Parses two AuthorityInfo documents that differ only in their Type text. "Local Proxy" validates
 * and maps to LOCAL_PROXY, while "Service Provider" parses but fails schema validation.
 */
package it.caltatia.icar.ar.b001.xml.xbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthorityInfoDocumentTest {

	private static String document(String type) {
		return "<AuthorityInfo xmlns=\"urn:it:caltatia:icar:ar:b001:AuthorityInfo\">"
			+ "<EntityID>http://localhost:8080/icar</EntityID>"
			+ "<Type>" + type + "</Type>"
			+ "<MetadataProviderURL>http://localhost:8080/icar/metadata.xml</MetadataProviderURL>"
			+ "<Domain>localhost</Domain>"
			+ "</AuthorityInfo>";
	}

	@Test
	public void parsesTheTypeAndRejectsAnUnknownOne() throws Exception {
		AuthorityInfoDocument doc = AuthorityInfoDocument.Factory.parse(document("Local Proxy"));
		assertTrue(doc.validate());
		assertEquals(AuthorityInfo.Type.LOCAL_PROXY, doc.getAuthorityInfo().getType());
		assertEquals("http://localhost:8080/icar", doc.getAuthorityInfo().getEntityID());

		// Parsing itself succeeds here; only validate() catches the unknown Type.
		assertFalse(AuthorityInfoDocument.Factory.parse(document("Service Provider")).validate());
	}
}
