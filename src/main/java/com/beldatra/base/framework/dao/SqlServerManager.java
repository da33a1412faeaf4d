/*
 * Queries SQL Server's sysobjects table by object name.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class SqlServerManager implements SqlManager {
	@Override
	public List<String> getTables(Connection conn, String pattern) throws Exception {
		List<String> tables = new ArrayList<String>();
		// No type filter is applied here, so any object whose name matches the LIKE pattern is
		// returned, not only tables.
		ResultSet rs = DAO.create(conn).query(
				"select * from sysobjects where name like ? ", pattern);
		try {
			while (rs.next()) {
				tables.add(rs.getString("name"));
			}
		} finally {
			rs.getStatement().close();
		}
		return tables;
	}

	@Override
	public boolean isExistTalbe(Connection conn, String table) throws Exception {
		// Existence counts only rows of type U, user tables, and the name is matched as given with
		// no case change.
		ResultSet result = DAO.create(conn).query(
				"select * from sysobjects where name = ?  and type = 'U' ",
				table);
		try {
			return result.next();
		} finally {
			result.getStatement().close();
		}
	}
}
