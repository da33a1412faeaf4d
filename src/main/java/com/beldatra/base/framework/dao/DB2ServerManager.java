/*
 * Answers table questions for DB2 by querying the syscat.tables catalog for base tables (type 'T')
 * in the schema given through setCurrentSchema. The schema and the names are upper-cased before
 * binding, so a null schema fails on toUpperCase.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class DB2ServerManager implements SqlManager {
	private String schema;

	void setCurrentSchema(String schema) {
		this.schema = schema;
	}

	String getCurrentSchema() {
		return this.schema;
	}

	@Override
	public List<String> getTables(Connection conn, String pattern) throws Exception {
		List<String> result = new ArrayList<String>();
		DAO dao = DAO.create(conn);
		// The pattern is bound to a LIKE clause, so any wildcards come from the caller.
		ResultSet rset = dao.query(
				"select tabname from syscat.tables where type = 'T' "
						+ " and TABSCHEMA = ? and tabname like ? ",
				this.schema.toUpperCase(), pattern.toUpperCase());
		try {
			while (rset.next()) {
				result.add(rset.getString("tabname"));
			}
		} finally {
			// Closing the statement that query opened also frees its result set.
			rset.getStatement().close();
		}
		return result;
	}

	@Override
	public boolean isExistTalbe(Connection conn, String name) throws Exception {
		DAO dao = DAO.create(conn);
		ResultSet rs = dao.query("select tabname from syscat.tables where tabname = ?"
				+ "  and type = 'T' " + " and TABSCHEMA = ?", name.toUpperCase(), this.schema.toUpperCase());
		// Any matching row means the table exists. Closing the statement closes the result set.
		try {
			return rs.next();
		} finally {
			rs.getStatement().close();
		}
	}

}
