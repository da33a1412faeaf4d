/*
 * Table checks for an HSQL database. getTables returns an empty list, and existence is probed by
 * querying the table itself.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

class MemServerManager implements SqlManager {

	@Override
	public List<String> getTables(Connection conn, String pattern)throws Exception {
		return new ArrayList<String>();
	}

	@Override
	public boolean isExistTalbe(Connection conn, String table) throws Exception {
		try {
			// where 1=2 yields no rows, so only the query's success matters, and any exception
			// means the table is treated as absent.
			DAO.create(conn).query("select * from " + table + " where 1=2").getStatement().close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
}
