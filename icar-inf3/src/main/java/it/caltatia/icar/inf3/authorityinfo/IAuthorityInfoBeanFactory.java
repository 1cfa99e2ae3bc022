package it.caltatia.icar.inf3.authorityinfo;

import java.io.InputStream;

/**
 * Converts between AuthorityInfoBean and its XML form.
 */
public interface IAuthorityInfoBeanFactory {
    
	/**
	 * Carica un AuthorityInfoBean dallo stream XML indicato
	 * 
	 * @param in Stream contenente l'AuthorityInfo da caricare
	 * 
	 * @return AuthorityInfoBean
	 * @throws Exception
	 */
	public AuthorityInfoBean loadAuthorityInfoBean(InputStream in) throws Exception;
	/**
	 * Carica un AuthorityInfoBean da una risorsa locale
	 * 
	 * @param resource Nome della risorsa da caricare
	 * 
	 * @return AuthorityInfoBean
	 * @throws Exception
	 */
	public AuthorityInfoBean loadAuthorityInfoBean(String resource) throws Exception;
	
	/**
	 * Returns the bean serialized as XML document text.
	 */
	String getAuthorityInfoBeanXMLText(AuthorityInfoBean authorityInfo) throws Exception;
	
}
