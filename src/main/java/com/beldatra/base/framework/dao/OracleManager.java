/*
 * Looks up tables owned by the connection's user in Oracle's user_tables view. Names are
 * upper-cased, so lower-case input still matches.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class OracleManager implements SqlManager
{

	public List<String> getTables(Connection conn, String pattern)
			throws Exception
	{
		List<String> tables = new ArrayList<String>();
		// pattern is a SQL LIKE pattern, for example ord% becomes ORD%. The statement is closed in
		// finally even if reading fails.
		ResultSet rs = DAO
				.create(conn)
				.query(
						"select table_name from user_tables where table_name like ? ",
						pattern.toUpperCase());
		try
		{
			while (rs.next())
			{
				tables.add(rs.getString("table_name"));
			}
		}
		finally
		{
			rs.getStatement().close();
		}
		return tables;
	}

	public boolean isExistTalbe(Connection conn, String table) throws Exception
	{
		ResultSet result = DAO.create(conn).query(
				"select table_name from user_tables where table_name = ?",
				table.toUpperCase());
		try
		{
			return result.next();
		}
		finally
		{
			result.getStatement().close();
		}
	}
}
