package it.caltatia.icar.inf3.util;

import it.caltatia.icar.inf3.error.ErrorMessagesBean;
import it.caltatia.icar.inf3.error.ICARException;
import it.caltatia.icar.inf3.saml2.wrapper.ISAML2Wrapper;
import it.caltatia.icar.inf3.web.beans.HttpResponseBean;
import it.caltatia.icar.inf3.web.beans.SAML2ResponseBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.util.XMLHelper;

/**
 * Static helpers shared by the servlets, the filter and the SAML wrapper: message encodings,
 * signatures, HTTP, error pages.
 */
public class ICARUtil {

	/**
	 * Errors from the forward to the error page are logged here; the ICARException is thrown
	 * either way.
	 */
	private static final Logger logger = Logger.getLogger(ICARUtil.class);

	// The pool refuses DOCTYPE declarations, so logging a received message never resolves entities.
	private static final BasicParserPool parserPool = new BasicParserPool();

	/**
	 * Indents an XML document for logging.
	 *
	 * @param xml the XML text
	 * @return the indented document, or xml itself when it does not parse
	 */
	public static String prettyPrintXML(String xml) {
		// Used only for logging, so a parse failure never propagates: any Exception, including the
		// one from a null xml, gives xml back unchanged.
		try {
			return XMLHelper.prettyPrintXML(parserPool.parse(new StringReader(xml)));
		} catch (Exception e) {
			return xml;
		}
	}

	/**
	 * Finds the longest of the prefixes that url starts with.
	 *
	 * @param url the URL to match
	 * @param prefixes the candidate prefixes (Strings)
	 * @return the longest matching prefix, null when none matches
	 */
	public static String findBestMatchingURLPrefix(String url, List prefixes) {
		// Stays null for an empty list or when no prefix matches.
		String bestPrefix = null;
		Iterator it = prefixes.iterator();
		while (it.hasNext()) {
			String prefix = (String) it.next();
			// The strict > keeps the first of two equal-length matches. Example: for
			// /icar/protected/a with prefixes /icar and /icar/protected, the result is
			// /icar/protected. An empty prefix matches every url.
			if (url.startsWith(prefix) && (bestPrefix == null || prefix.length() > bestPrefix.length())) {
				bestPrefix = prefix;
			}
		}
		return bestPrefix;
	}

	/**
	 * Puts an ErrorMessagesBean holding message in the request attribute "errorMessagesBean",
	 * forwards to the page named by the context parameter "errorPage" and then throws, so that the
	 * caller goes no further.
	 *
	 * @param request the current request
	 * @param response the current response
	 * @param cause the exception that caused the error, or null
	 * @param message the message shown on the error page
	 * @throws ICARException always, with message and cause
	 */
	public static void forwardToErrorPageWithRuntimeException(HttpServletRequest request, HttpServletResponse response,
			Exception cause, String message) throws ICARException {
		ErrorMessagesBean errorMessagesBean = new ErrorMessagesBean();
		errorMessagesBean.addMessage(message);
		request.setAttribute("errorMessagesBean", errorMessagesBean);
		String errorPage = request.getServletContext().getInitParameter("errorPage");
		try {
			// A failed forward is only logged, so the caller stops whether or not the page was
			// shown.
			request.getRequestDispatcher(errorPage).forward(request, response);
		} catch (Exception e) {
			logger.error("forwardToErrorPageWithRuntimeException() - Failed to forward to the error page " + errorPage
					+ ". Cause: " + e.getMessage());
		}
		// Reached on every path, so no caller code after this call ever runs.
		throw new ICARException(message, cause);
	}

	/**
	 * Encodes a message for the SAML HTTP-Redirect binding: raw DEFLATE, then Base64 (not URL
	 * encoded).
	 *
	 * @param message the XML message
	 * @return the encoded message
	 * @throws IOException if the compression fails
	 */
	public static String encodeForRedirect(String message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// nowrap true gives raw DEFLATE with no zlib header or checksum, the form the Redirect
		// binding carries and decodeFromRedirect expects.
		DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true));
		deflater.write(message.getBytes("UTF-8"));
		// Closing finishes the compressed stream; taking the bytes before it would lose the final
		// block.
		deflater.close();
		// Base64 text can hold +, / and =, so the caller must URL-encode it before putting it in a
		// query string.
		return new String(Base64.encodeBase64(bytes.toByteArray()), "UTF-8");
	}

	/**
	 * Decodes a message received with the SAML HTTP-Redirect binding: Base64, then raw INFLATE.
	 *
	 * @param encodedMessage the message, already URL decoded
	 * @return the XML message
	 * @throws IOException if the decompressed data is not valid
	 */
	public static String decodeFromRedirect(String encodedMessage) throws IOException {
		byte[] deflated = Base64.decodeBase64(encodedMessage.getBytes("UTF-8"));
		// Inflater(true) reads raw DEFLATE, as produced by encodeForRedirect, with no zlib
		// wrapper.
		InputStream inflater = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true));
		// readAll closes the inflater stream.
		return new String(readAll(inflater), "UTF-8");
	}

	/**
	 * Signs data with the SHA1withRSA algorithm.
	 *
	 * @param data the bytes to sign
	 * @param keystore the keystore holding the private key
	 * @param alias the alias of the private key
	 * @param password the password of the private key
	 * @return the Base64 encoding of the signature, as ASCII bytes
	 * @throws GeneralSecurityException if the key cannot be read or the signature computed
	 */
	public static byte[] computeSignature(byte[] data, KeyStore keystore, String alias, char[] password)
			throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA1withRSA");
		// alias must name an RSA private key: a key of another kind fails the cast or initSign.
		signature.initSign((PrivateKey) keystore.getKey(alias, password));
		signature.update(data);
		// The result is Base64 text as bytes, not the raw signature, so callers must not encode it
		// again.
		return Base64.encodeBase64(signature.sign());
	}

	/**
	 * POSTs a SOAP message, as text/xml, to url.
	 *
	 * @param soapMessage the SOAP envelope
	 * @param url where to send it
	 * @return the HTTP status code and the body of the answer
	 * @throws IOException if the connection fails
	 */
	public static HttpResponseBean sendThroughHttp(String soapMessage, URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// The body must be written and closed before getResponseCode, which sends the request and
		// waits for the answer.
		OutputStream out = connection.getOutputStream();
		out.write(soapMessage.getBytes("UTF-8"));
		out.close();
		HttpResponseBean httpResponse = new HttpResponseBean();
		httpResponse.setReturnCode(connection.getResponseCode());
		// An error status has its body, if any, in the error stream
		InputStream in = (httpResponse.getReturnCode() < 400) ? connection.getInputStream() : connection.getErrorStream();
		// getErrorStream gives null for an error with no body; the empty array keeps getResponse
		// non-null.
		httpResponse.setResponse((in == null) ? new byte[0] : readAll(in));
		return httpResponse;
	}

	/**
	 * Decodes a message received with the SAML HTTP-POST binding.
	 *
	 * @param message the Base64 message
	 * @return the decoded text, read as UTF-8
	 * @throws UnsupportedEncodingException never, UTF-8 being always supported
	 */
	public static String decodeReceivedMessage(String message) throws UnsupportedEncodingException {
		// The bytes are read as UTF-8, whatever encoding the XML declares.
		return new String(Base64.decodeBase64(message.getBytes("UTF-8")), "UTF-8");
	}

	/**
	 * @param userID a user identifier
	 * @return the subject identifier of that user: the user ID itself
	 */
	public static String getSubjectFromUserID(String userID) {
		return userID;
	}

	/**
	 * Computes the digest of data.
	 *
	 * @param data the bytes to digest
	 * @param algorithm the digest algorithm, e.g. "SHA-512"
	 * @return the digest
	 * @throws ICARException if the algorithm is not available
	 */
	public static byte[] getSHADigest(byte[] data, String algorithm) throws ICARException {
		try {
			// A new MessageDigest for each call, so concurrent callers share no digest state.
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new ICARException("Digest algorithm not available: " + algorithm, e);
		}
	}

	/**
	 * Answers an AuthnRequest with a signed Response that carries the given status and no
	 * assertion: the Response goes, Base64 encoded in a SAML2ResponseBean (request attribute
	 * "saml2Response"), to postResponsePage, which POSTs it to the ACS.
	 *
	 * @param requestID the ID of the AuthnRequest (InResponseTo)
	 * @param acsURL the ACS URL (Destination and form action)
	 * @param relayState the RelayState received with the request
	 * @param postResponsePage the page that renders the POST form
	 * @param issuerEntityID the entityID of this identity provider
	 * @param topLevelStatus the top-level status code
	 * @param secondLevelStatus the second-level status code, or null
	 * @param request the current request
	 * @param response the current response
	 * @param saml2Wrapper the SAML wrapper building and signing the Response
	 * @param keystore the keystore holding the signing key
	 * @param keystoreAlias the alias of the signing key
	 * @param keystorePassword the password of the signing key
	 * @throws ServletException if the forward fails
	 * @throws IOException if the forward fails
	 */
	public static void sendErrorResponse(String requestID, String acsURL, String relayState, String postResponsePage,
			String issuerEntityID, String topLevelStatus, String secondLevelStatus, HttpServletRequest request,
			HttpServletResponse response, ISAML2Wrapper saml2Wrapper, KeyStore keystore, String keystoreAlias,
			char[] keystorePassword) throws ServletException, IOException {
		String responseXml = null;
		try {
			// The empty list means the Response carries only the status, with no assertion.
			String unsignedResponse = saml2Wrapper.createResponse(requestID, acsURL, topLevelStatus, secondLevelStatus,
					issuerEntityID, new ArrayList());
			// signSAMLString takes the password as a String.
			responseXml = saml2Wrapper.signSAMLString(unsignedResponse, keystore, keystoreAlias,
					new String(keystorePassword));
			if (logger.isInfoEnabled())
				logger.info("sendErrorResponse() - Response produced:\n" + prettyPrintXML(responseXml));
		} catch (Exception e) {
			logger.error("sendErrorResponse() - Errore durante la creazione della SAML Response. Causa: " + e.getMessage());
			// This call always throws, so past the catch responseXml is never null.
			forwardToErrorPageWithRuntimeException(request, response, e, "Errore durante la creazione della SAML Response.");
		}

		SAML2ResponseBean saml2Response = new SAML2ResponseBean();
		saml2Response.setFormAction(acsURL);
		saml2Response.setRelayState(relayState);
		// Base64 of the signed XML's UTF-8 bytes; not URL-encoded, since the page posts it in a
		// form field.
		saml2Response.setSamlResponse(new String(Base64.encodeBase64(responseXml.getBytes("UTF-8")), "UTF-8"));
		request.setAttribute("saml2Response", saml2Response);

		RequestDispatcher rd = request.getRequestDispatcher(postResponsePage);
		if (logger.isInfoEnabled())
			logger.info("sendErrorResponse() - Forward a: " + postResponsePage);
		rd.forward(request, response);
	}

	/**
	 * Reads a stream to its end and closes it.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			// Reads in 4096-byte chunks until read returns -1 at end of stream.
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
		} finally {
			// Closed even when a read fails.
			in.close();
		}
		return bytes.toByteArray();
	}

}
