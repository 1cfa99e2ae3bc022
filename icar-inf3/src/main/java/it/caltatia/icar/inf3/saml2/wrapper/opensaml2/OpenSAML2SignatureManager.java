package it.caltatia.icar.inf3.saml2.wrapper.opensaml2;

import it.caltatia.icar.inf3.common.CommonUtils;
import it.caltatia.icar.inf3.error.TrustException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.opensaml.Configuration;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.credential.StaticCredentialResolver;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.security.keyinfo.BasicProviderKeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.keyinfo.provider.DSAKeyValueProvider;
import org.opensaml.xml.security.keyinfo.provider.InlineX509DataProvider;
import org.opensaml.xml.security.keyinfo.provider.RSAKeyValueProvider;
import org.opensaml.xml.security.x509.BasicPKIXValidationInformation;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.StaticPKIXValidationInformationResolver;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureTrustEngine;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.opensaml.xml.signature.impl.PKIXSignatureTrustEngine;
import org.opensaml.xml.validation.ValidationException;

/**
 * Signs SAML objects with a key from a keystore and checks their signatures, either by PKIX
 * path validation against the certificates of a truststore or against a list of X.509
 * certificates (the keys published in an entity's metadata).
 */
public class OpenSAML2SignatureManager {

	private static final Logger logger = Logger.getLogger(OpenSAML2SignatureManager.class);

	/**
	 * Signs the object with RSA-SHA1 and exclusive canonicalization; the KeyInfo carries the
	 * certificate of the key.
	 *
	 * @param samlObject the object to sign; its DOM is rebuilt with the signature in place
	 * @param keyStore the keystore holding the private key
	 * @param alias the alias of the private key
	 * @param password the password of the private key
	 * @throws Exception if the key cannot be read or the object cannot be marshalled or signed
	 */
	public static void signSAMLObject(SignableSAMLObject samlObject, KeyStore keyStore,
			String alias, String password) throws Exception {
		// The default algorithm is RSA-SHA1.
		signSAMLObject(samlObject, keyStore, alias, password, SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
	}

	/**
	 * Signs the object as the four-argument form does, with the given signature algorithm.
	 *
	 * @param samlObject the object to sign
	 * @param keyStore the keystore holding the private key
	 * @param alias the alias of the private key
	 * @param password the password of the private key
	 * @param signatureAlgorithm the URI of the signature algorithm, RSA-SHA1 when null
	 * @throws Exception if the key cannot be read or the object cannot be marshalled or signed
	 */
	public static void signSAMLObject(SignableSAMLObject samlObject, KeyStore keyStore,
			String alias, String password, String signatureAlgorithm) throws Exception {
		BasicX509Credential credential = new BasicX509Credential();
		// An alias that is not in the keystore gives null from getCertificate and getKey. The
		// certificate must be an X509Certificate and the key a PrivateKey, or the casts throw.
		credential.setEntityCertificate((X509Certificate) keyStore.getCertificate(alias));
		credential.setPrivateKey((PrivateKey) keyStore.getKey(alias, password.toCharArray()));

		KeyInfo keyInfo = (KeyInfo) OpenSAML2Utils.buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
		// The certificate goes into KeyInfo so that a verifier can read it with an inline X.509
		// provider, as createKeyInfoCredentialResolver does.
		KeyInfoHelper.addCertificate(keyInfo, credential.getEntityCertificate());

		Signature signature = (Signature) OpenSAML2Utils.buildObject(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(signatureAlgorithm != null ? signatureAlgorithm
				: SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		signature.setKeyInfo(keyInfo);
		// The signature has to be attached before marshalling, so that the marshaller puts the
		// Signature element into the DOM that signObject then fills in.
		samlObject.setSignature(signature);

		// The signature is computed over the DOM, so the object is marshalled first
		Configuration.getMarshallerFactory().getMarshaller(samlObject).marshall(samlObject);
		// Any change to samlObject after this call breaks the signature unless signing is done
		// again.
		Signer.signObject(signature);
	}

	/**
	 * Checks the signature of the object by PKIX path validation of the signing certificate
	 * (from the signature's KeyInfo) against the certificates of the truststore.
	 *
	 * @param samlObject the signed object
	 * @param truststore the keystore whose certificates are the trust anchors
	 * @return true if the object is signed and its signature is valid and trusted
	 * @throws TrustException if the truststore cannot be read
	 */
	public static boolean isSAMLObjectsTrusted(SignableSAMLObject samlObject, KeyStore truststore)
			throws TrustException {
		List certificateAnchors;
		try {
			// Every certificate in the truststore becomes a trust anchor.
			certificateAnchors = CommonUtils.getCertificatesFromKeystore(truststore);
		} catch (KeyStoreException e) {
			throw new TrustException(e);
		}
		// Same trust engine as OpenSAML2MetadataManager uses for trusted metadata
		BasicPKIXValidationInformation information = new BasicPKIXValidationInformation(certificateAnchors, null, new Integer(10));
		List infoList = new ArrayList();
		infoList.add(information);
		PKIXSignatureTrustEngine trustEngine = new PKIXSignatureTrustEngine(
				new StaticPKIXValidationInformationResolver(infoList, null), createKeyInfoCredentialResolver());
		return validate(samlObject, trustEngine);
	}

	/**
	 * Checks the signature of the object against the public keys of the given certificates.
	 *
	 * @param samlObject the signed object
	 * @param certificates the X509Certificate list of the signer (e.g. from its metadata)
	 * @return true if the object is signed and its signature is made with one of the keys
	 */
	public static boolean verifySignature(SignableSAMLObject samlObject, List certificates) {
		return validate(samlObject, createExplicitKeyTrustEngine(certificates));
	}

	/**
	 * Checks a detached signature, such as the one of the HTTP-Redirect binding, against the
	 * public keys of the given certificates.
	 *
	 * @param signature the signature value (decoded from Base64)
	 * @param signedContent the bytes that were signed
	 * @param signatureAlgorithm the URI of the signature algorithm (the SigAlg parameter)
	 * @param certificates the X509Certificate list of the signer
	 * @return true if the signature is made with one of the keys
	 */
	public static boolean verifySignature(byte[] signature, byte[] signedContent,
			String signatureAlgorithm, List certificates) {
		try {
			// No candidate credential is passed, so only the listed certificates are tried.
			return createExplicitKeyTrustEngine(certificates).validate(signature, signedContent,
					signatureAlgorithm, signingCriteria(), null);
		} catch (SecurityException e) {
			// A failure to run the check counts as an invalid signature, so callers cannot tell
			// the two apart.
			logger.error(e);
			return false;
		}
	}

	/**
	 * This never throws. An unsigned object, a profile violation or a failed check all give false
	 * with a log entry.
	 */
	private static boolean validate(SignableSAMLObject samlObject, SignatureTrustEngine trustEngine) {
		Signature signature = samlObject.getSignature();
		if (signature == null) {
			logger.error("The SAML object is not signed");
			return false;
		}
		try {
			// The signature must reference the object itself, with the SAML transforms only
			new SAMLSignatureProfileValidator().validate(signature);
			// The profile check runs first, so an unsuitable reference or transform fails before
			// any key is tried.
			return trustEngine.validate(signature, signingCriteria());
		} catch (ValidationException e) {
			logger.error(e);
		} catch (SecurityException e) {
			logger.error(e);
		}
		return false;
	}

	private static CriteriaSet signingCriteria() {
		// The trust engines refuse an empty criteria set
		return new CriteriaSet(new UsageCriteria(UsageType.SIGNING));
	}

	/**
	 * Every element must be an X509Certificate. A null list throws.
	 */
	private static ExplicitKeySignatureTrustEngine createExplicitKeyTrustEngine(List certificates) {
		List credentials = new ArrayList();
		Iterator certificateIterator = certificates.iterator();
		while (certificateIterator.hasNext()) {
			BasicX509Credential credential = new BasicX509Credential();
			credential.setEntityCertificate((X509Certificate) certificateIterator.next());
			credentials.add(credential);
		}
		return new ExplicitKeySignatureTrustEngine(new StaticCredentialResolver(credentials),
				createKeyInfoCredentialResolver());
	}

	/**
	 * Credentials can come from RSA or DSA key values or from inline X.509 certificates in the
	 * KeyInfo.
	 */
	private static KeyInfoCredentialResolver createKeyInfoCredentialResolver() {
		List providers = new ArrayList();
		providers.add(new RSAKeyValueProvider());
		providers.add(new DSAKeyValueProvider());
		providers.add(new InlineX509DataProvider());
		return new BasicProviderKeyInfoCredentialResolver(providers);
	}
}
