/*
 * Database-specific checks for whether a table exists and which tables match a pattern, each run
 * on a caller-supplied connection.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.util.List;

public interface SqlManager
{
	boolean isExistTalbe(Connection conn, String table) throws Exception;

	List<String> getTables(Connection conn, String pattern) throws Exception;

}
