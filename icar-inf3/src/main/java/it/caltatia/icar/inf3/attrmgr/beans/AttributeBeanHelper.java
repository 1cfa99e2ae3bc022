/*
 * Turns AttributeBean objects into readable text for logging. One method formats a single bean's
 * name, friendly name and values. Another joins an array of beans, and main builds a sample bean
 * and logs its text.
 */
package it.caltatia.icar.inf3.attrmgr.beans;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class AttributeBeanHelper {
	
	private static final Logger logger = Logger.getLogger(AttributeBeanHelper.class);

	public static String toString(final AttributeBean attrBean) {
		final StringBuffer sb = new StringBuffer("AttributeBean");
		sb.append("[ name="+attrBean.getName() );
		sb.append(" friendlyName="+attrBean.getFriendlyName()+" ");
		
		final String[] values = attrBean.getValues();
		// Arrays.toString prints "null" for a null values array instead of throwing, and prints
		// something like "[value1, value2]" otherwise.
		sb.append("values="+Arrays.toString(values)+" ");
		
		sb.append(" ]");
		return sb.toString();
	}
	
	public static String toString( final AttributeBean[] attributes ){
		final StringBuffer sb = new StringBuffer();
		// Each bean is preceded by a newline, so a non-empty result starts with one and an empty
		// array gives an empty string; the bean's own toString is used here, not the single-bean
		// formatter above.
		for(int i=0;i<attributes.length;i++) {
			sb.append("\n");
			sb.append(attributes[i].toString());
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		final AttributeBean bean = new AttributeBean("testBean");
		bean.setFriendlyName("friendlyName");
		final String[] values = {"value1","value2","value3"};
		bean.setValues(values);
		logger.info(toString(bean));
	}

}
