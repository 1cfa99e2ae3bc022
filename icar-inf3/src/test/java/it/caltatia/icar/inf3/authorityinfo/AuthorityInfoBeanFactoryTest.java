/*
 * Writes an AuthorityInfoBean as XML text through the factory singleton, loads it back from that
 * text, and checks that the loaded bean equals the original.
 */
package it.caltatia.icar.inf3.authorityinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class AuthorityInfoBeanFactoryTest {

	@Test
	public void xmlTextLoadsBackAsAnEqualBean() throws Exception {
		// The bean has its type (LP) and metadata URL set, so both must survive the round trip for
		// the equality to hold.
		AuthorityInfoBean bean = new AuthorityInfoBean("http://localhost:8080/icar", "Local proxy", AuthorityInfoBean.LP,
				"localhost", "http://localhost:8080/icar/metadata.xml");
		IAuthorityInfoBeanFactory factory = AuthorityInfoBeanFactory.getInstance();
		String xml = factory.getAuthorityInfoBeanXMLText(bean);
		// The loader takes a stream, so the text is first turned into UTF-8 bytes.
		AuthorityInfoBean loaded = factory.loadAuthorityInfoBean(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(bean, loaded);
		// Equal beans are found in hash-based collections
		assertTrue(new HashSet(Collections.singleton(bean)).contains(loaded));
	}
}
