/*
 * Converts between AuthorityInfoBean and its XMLBeans document form. Loading parses an XML stream,
 * or a classpath resource opened as one, into an AuthorityInfo and wraps it in a bean. Writing
 * builds a fresh document from the bean's fields and serializes it as UTF-8 text. The type label
 * is translated to the XML enumeration here and back in the bean's constructor, so both mappings
 * must cover the same four labels. getInstance hands out a shared instance, and the static option
 * and text helpers serve both directions.
 */
package it.caltatia.icar.inf3.authorityinfo;

import it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfo;
import it.caltatia.icar.ar.b001.xml.xbeans.AuthorityInfoDocument;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlTokenSource;

/**
 * Factory class for AuthorityInfoBean related objects 
 * trasformation management.
 */
public class AuthorityInfoBeanFactory implements IAuthorityInfoBeanFactory {
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(AuthorityInfoBeanFactory.class);
	
	/**
	 * Singleton instance.
	 */
	private static IAuthorityInfoBeanFactory authorityInfoBeanFactoryInstance = null;
	
	/**
	 * Copies each bean field onto a new AuthorityInfo element. The bean's type must not be null,
	 * since equals is called on it. A label other than the four constants leaves the XML type
	 * unset.
	 */
	protected AuthorityInfoDocument getAuthorityInfoDocumentXmlObj(AuthorityInfoBean authorityInfo) throws Exception {
		
		AuthorityInfoDocument authorityInfoDocumentXmlObj = AuthorityInfoDocument.Factory.newInstance();
		
		AuthorityInfo authorityInfoXmlObj = authorityInfoDocumentXmlObj.addNewAuthorityInfo();
		
		authorityInfoXmlObj.setEntityID(authorityInfo.getEntityID());
		authorityInfoXmlObj.setDescription(authorityInfo.getDescription());
		if(authorityInfo.getType().equals(AuthorityInfoBean.PA)) {
			authorityInfoXmlObj.setType(AuthorityInfo.Type.PROFILE_AUTHORITY);
		} else if(authorityInfo.getType().equals(AuthorityInfoBean.IDP)) {
			authorityInfoXmlObj.setType(AuthorityInfo.Type.IDENTITY_PROVIDER);
		} else if(authorityInfo.getType().equals(AuthorityInfoBean.AA)) {
			authorityInfoXmlObj.setType(AuthorityInfo.Type.ATTRIBUTE_AUTHORITY);
		} else if(authorityInfo.getType().equals(AuthorityInfoBean.LP)) {
			authorityInfoXmlObj.setType(AuthorityInfo.Type.LOCAL_PROXY);
		} 
		authorityInfoXmlObj.setMetadataProviderURL(authorityInfo.getMetadataProviderURL());
		authorityInfoXmlObj.setDomain(authorityInfo.getDomain());
				
		return authorityInfoDocumentXmlObj;
		
	}
	
	@Override
	public String getAuthorityInfoBeanXMLText(AuthorityInfoBean authorityInfo) throws Exception {
		
		String xmlText = null;
		AuthorityInfoDocument authorityInfoDocument = 
			getAuthorityInfoDocumentXmlObj(authorityInfo);
		
		// Passing UTF-8 makes the declared encoding, the written bytes and the decoded string
		// agree; the options come fresh from getDefaultXmlOptions, so the encoding set on them
		// affects only this call.
		xmlText = 
			getEncodedXmlText(authorityInfoDocument, "UTF-8", getDefaultXmlOptions());
		logger.debug("getAuthorityInfoBeanXMLText() - AuthorityInfo XML:\n"+xmlText);
		
		return xmlText;
		
	}
    
	@Override
	public AuthorityInfoBean loadAuthorityInfoBean(InputStream in) throws Exception {
		
		if(logger.isDebugEnabled()) {
			logger.debug("loadAuthorityInfoBean() - Caricamento AuthorityInfo in corso....");
		}

		// Parse errors propagate to the caller; the document is logged only after the bean has
		// been built from it.
		AuthorityInfoDocument authorityInfoDoc =
			AuthorityInfoDocument.Factory.parse(in);
		
		AuthorityInfoBean authorityInfoBean =
			new AuthorityInfoBean(authorityInfoDoc.getAuthorityInfo());
	
		// Messaggio di logging
		logger.debug("AuthorityInfo caricato correttamente:\n"+
				getAuthorityInfoDocumentXMLText(authorityInfoDoc));
	
		return authorityInfoBean;
	}
	
	@Override
	public AuthorityInfoBean loadAuthorityInfoBean(String resource) throws Exception {

		if(logger.isDebugEnabled()) {
			logger.debug("loadAuthorityInfoBean() - Caricamento AuthorityInfo da risorsa locale: "+
					     resource);
		}
		
		// Class.getResourceAsStream resolves the name relative to this class's package unless it
		// starts with "/". The finally block closes the stream, when one was opened, whether
		// loading succeeds or throws.
		InputStream in = this.getClass().getResourceAsStream(resource);
		try {
			return loadAuthorityInfoBean(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	
	}
	
	public static IAuthorityInfoBeanFactory getInstance() {
		// Created lazily on the first call and returned unchanged on every later call.
		if(authorityInfoBeanFactoryInstance == null) {
			authorityInfoBeanFactoryInstance = new AuthorityInfoBeanFactory();
		}
		return authorityInfoBeanFactoryInstance;
	}
	
	public static XmlOptions getDefaultXmlOptions() {
		// Two-space pretty-print indentation and aggressive namespace placement; a new object is
		// built on each call because getEncodedXmlText adds the character encoding to the options
		// it receives.
		XmlOptions opts = new XmlOptions();
		opts.setSavePrettyPrintIndent(2);
		opts.setSaveAggresiveNamespaces();
		
		return opts;
	}
	
	public static String getAuthorityInfoDocumentXMLText(AuthorityInfoDocument authorityInfoDocument) {
		return getAuthorityInfoDocumentXMLText(authorityInfoDocument, getDefaultXmlOptions());
	}
	
	public static String getAuthorityInfoDocumentXMLText(AuthorityInfoDocument authorityInfoDocument, XmlOptions opts) {
		return authorityInfoDocument.xmlText(opts);
	}
	
	/**
	 * Serializes the XML source with the given encoding, which is also set
	 * as the document's declared encoding; a null encoding uses the platform default.
	 */
	protected static String getEncodedXmlText(XmlTokenSource xmlTokenSource, String encoding, XmlOptions opt)
			throws Exception {
		
		// A null options argument is replaced by an empty XmlOptions, so saving still works with
		// library defaults.
		XmlOptions xmlOptions;
		if(opt == null) {
			xmlOptions = new XmlOptions();
		} else {
			xmlOptions = opt;
		}
		if(encoding != null) {
			// Sets the encoding named in the XML declaration and the charset save writes its bytes
			// in; the change to documentProperties stays on the source document after this call
			// returns.
			xmlTokenSource.documentProperties().setEncoding(encoding);
			xmlOptions.setCharacterEncoding(encoding);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		xmlTokenSource.save(bos, xmlOptions);
		String result = null;
		if(encoding == null) {
			result = new String(bos.toByteArray());
		} else {
			// Decodes the bytes with the same charset they were written in, so non-ASCII
			// characters survive the round trip.
			result = bos.toString(encoding);
		}
		return result;
	}
    
}
