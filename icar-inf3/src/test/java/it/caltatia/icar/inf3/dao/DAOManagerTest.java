/*
 * Builds the iBATIS client from the classpath SqlMap config and runs one mapped statement through
 * it.
 */
package it.caltatia.icar.inf3.dao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibatis.sqlmap.client.SqlMapClient;

public class DAOManagerTest {

	@Test
	public void clientRunsAMappedStatement() throws Exception {
		SqlMapClient sqlMap = DAOManager.getSqlMapInstance("sqlmap/SqlMapConfig.xml");
		// Passes only if the "echo" statement returns its parameter unchanged.
		assertEquals("CodiceFiscale", sqlMap.queryForObject("echo", "CodiceFiscale"));
	}
}
