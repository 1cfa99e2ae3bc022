/*
 * Builds a new SqlMapClient from an iBATIS configuration resource on each call, with no caching.
 */
package it.caltatia.icar.inf3.dao;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.Reader;

public class DAOManager {

	public static SqlMapClient getSqlMapInstance(String sqlMapConfigPath) {
		try {
			Reader reader = Resources.getResourceAsReader (sqlMapConfigPath);
			try {
				return SqlMapClientBuilder.buildSqlMapClient (reader);
			} finally {
				// Closing the reader in finally frees it whether or not the build succeeds.
				reader.close();
			}
		} catch (Exception e) {

			// If you get here, there is likely a problem
			// with your configuration
			e.printStackTrace();

			// Any failure surfaces as an unchecked exception whose message contains the original
			// exception's text.
			throw new RuntimeException ("Error initializing MyAppSqlConfig class. Cause: " + e);
		}
	}

}
