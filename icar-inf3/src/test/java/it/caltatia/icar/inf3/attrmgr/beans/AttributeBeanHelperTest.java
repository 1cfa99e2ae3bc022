/*
 * Checks that AttributeBeanHelper.toString shows a bean's values array as a bracketed,
 * comma-separated list.
 */
package it.caltatia.icar.inf3.attrmgr.beans;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttributeBeanHelperTest {

	@Test
	public void toStringListsTheValues() {
		AttributeBean bean = new AttributeBean("testBean");
		bean.setValues(new String[] { "value1", "value2", "value3" });
		String text = AttributeBeanHelper.toString(bean);
		// The whole text is also the failure message, so a mismatch shows what was rendered.
		assertTrue(text, text.contains("values=[value1, value2, value3]"));
	}
}
