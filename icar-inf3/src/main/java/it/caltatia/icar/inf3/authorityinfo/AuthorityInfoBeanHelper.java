/*
 * Formats AuthorityInfoBean objects as single-line text for logs, reading each field through its
 * getter. It handles either one bean or an array with one bean per line. main builds a sample bean
 * with no description, so that field prints as null, and logs it.
 */
package it.caltatia.icar.inf3.authorityinfo;

import org.apache.log4j.Logger;

public class AuthorityInfoBeanHelper {
	
	private static final Logger logger = Logger.getLogger(AuthorityInfoBeanHelper.class);

	public static String toString(final AuthorityInfoBean authorityInfoBean) {
		final StringBuffer sb = new StringBuffer("AuthorityInfoBean");
		sb.append("[ entityID="+authorityInfoBean.getEntityID() );
		sb.append(" domain="+authorityInfoBean.getDomain()+" ");
		sb.append(" type="+authorityInfoBean.getType()+" " );
		sb.append(" description="+authorityInfoBean.getDescription()+" ");
		sb.append(" metadataProviderURL="+authorityInfoBean.getMetadataProviderURL()+" ");
		sb.append(" ]");
		return sb.toString();
	}
	
	public static String toString( final AuthorityInfoBean[] authorities ){
		// A null or empty array yields the literal "<empty>" rather than an empty string.
		if( authorities == null || authorities.length == 0 ) {
			return "<empty>";
		}
		
		final StringBuffer sb = new StringBuffer();
		for(int i=0;i<authorities.length;i++) {
			// Every entry ends with a newline, including the last; a null element makes the
			// single-bean formatter throw NullPointerException.
			sb.append(toString(authorities[i])+"\n");
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		final AuthorityInfoBean bean = new AuthorityInfoBean();
		bean.setEntityID("entityID1");
		bean.setDomain("domain1");
		bean.setType("type1");
		bean.setMetadataProviderURL("metadataProviderURL1");
		logger.info(toString(bean));
		System.out.println("test");
	}
	
}
