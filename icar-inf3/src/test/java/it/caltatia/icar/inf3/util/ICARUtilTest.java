/*
 * Tests ICARUtil: the HTTP-Redirect encoding (raw DEFLATE, then Base64) and its decoding, a
 * SHA1withRSA signature made with a keystore key, XML pretty-printing, and the choice of the
 * longest matching URL prefix.
 */
package it.caltatia.icar.inf3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class ICARUtilTest {

	private static final String XML = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_1\"/>";

	@Test
	public void redirectEncodingIsRawDeflateThenBase64AndDecodesBack() throws Exception {
		String encoded = ICARUtil.encodeForRedirect(XML);
		assertEquals(XML, ICARUtil.decodeFromRedirect(encoded));
		// another SAML party inflates it with no zlib header
		Inflater inflater = new Inflater(true);
		// Inflater(true) reads raw DEFLATE with no zlib header or checksum, so this works only if
		// encodeForRedirect writes none.
		inflater.setInput(Base64.decodeBase64(encoded));
		// 1000 bytes is plenty for the short XML.
		byte[] inflated = new byte[1000];
		assertEquals(XML, new String(inflated, 0, inflater.inflate(inflated), "UTF-8"));
	}

	@Test
	public void computedSignatureVerifiesWithTheCertificate() throws Exception {
		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(getClass().getResourceAsStream("/keystore.jks"), "icarpass".toCharArray());
		byte[] data = "SAMLRequest=abc&RelayState=_1&SigAlg=rsa-sha1".getBytes("UTF-8");
		byte[] signature = ICARUtil.computeSignature(data, keystore, "icar", "icarpass".toCharArray());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(keystore.getCertificate("icar"));
		verifier.update(data);
		assertTrue(verifier.verify(Base64.decodeBase64(signature)));
	}

	@Test
	public void prettyPrintAndPrefixMatchingRules() {
		// The child element must start on a new, indented line.
		assertTrue(ICARUtil.prettyPrintXML("<a><b>text</b></a>").matches("(?s).*<a>\\s*\n\\s+<b>text</b>.*"));
		// Input that does not parse is returned unchanged.
		assertEquals("not <xml", ICARUtil.prettyPrintXML("not <xml"));

		List prefixes = Arrays.asList("/icar", "/icar/protected", "/other");
		// Both "/icar" and "/icar/protected" match; the longer one wins, and the query string does
		// not prevent the match.
		assertEquals("/icar/protected", ICARUtil.findBestMatchingURLPrefix("/icar/protected/page?x=1", prefixes));
		assertEquals("/icar", ICARUtil.findBestMatchingURLPrefix("/icar/public", prefixes));
		// When no prefix matches, the result is null.
		assertNull(ICARUtil.findBestMatchingURLPrefix("/elsewhere", prefixes));
	}
}
