/*
 * Looks up relations in PostgreSQL's pg_class catalog by relname.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class PostgresManager implements SqlManager {

	public List<String> getTables(Connection conn, String pattern) throws Exception {
		List<String> tables = new ArrayList<String>();
		// pattern is used in LIKE as given, with no case change.
		ResultSet rs = DAO.create(conn).query("select relname from pg_class where relname like ?", pattern);
		try {
			while(rs.next()){
				tables.add(rs.getString("relname"));
			}
		} finally {
			rs.getStatement().close();
		}
		return tables;
	}

	public boolean isExistTalbe(Connection conn, String table) throws Exception {
		// The name is lower-cased, so MyTable is looked up as mytable. The statement is closed in
		// finally.
		ResultSet result = DAO.create(conn).query("select relname from pg_class where relname = ?", table.toLowerCase());
		try {
			return result.next();
		} finally {
			result.getStatement().close();
		}
	}

}
