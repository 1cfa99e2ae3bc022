package it.caltatia.icar.inf3.authorityinfo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class AuthorityInfoBeanFactoryTest {

	@Test
	public void xmlTextLoadsBackAsAnEqualBean() throws Exception {
		AuthorityInfoBean bean = new AuthorityInfoBean("http://localhost:8080/icar", "Local proxy", AuthorityInfoBean.LP,
				"localhost", "http://localhost:8080/icar/metadata.xml");
		IAuthorityInfoBeanFactory factory = AuthorityInfoBeanFactory.getInstance();
		String xml = factory.getAuthorityInfoBeanXMLText(bean);
		assertEquals(bean, factory.loadAuthorityInfoBean(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}
}
