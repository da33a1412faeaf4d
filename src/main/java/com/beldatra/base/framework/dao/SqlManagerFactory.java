/*
 * Picks the SqlManager for a connection from the database product name in its metadata, returning
 * a new manager on each call. instance() lazily creates one shared factory, and setFactory can
 * replace it within the package.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * SqlManagerFactory 数据库管理类实例工厂
 * 
 *
 */
public class SqlManagerFactory
{

	private static SqlManagerFactory instance;

	SqlManagerFactory()
	{
	}

	static void setFactory(SqlManagerFactory factory)
	{
		instance = factory;
	}

	public static SqlManagerFactory instance()
	{
		if (instance == null)
		{
			instance = new SqlManagerFactory();
		}
		return instance;
	}

	/**
	 * createSqlManager [根据连接数据库的conn获取对应数据库的SqlManager类实例]
	 * 
	 * @param conn
	 * @return SqlManager
	 * @throws SQLException
	 *             SqlManager
	 */
	public SqlManager createSqlManager(Connection conn) throws SQLException
	{
		DatabaseMetaData metaData = conn.getMetaData();

		if (metaData == null)
		{
			throw new SQLException(
					"DatabaseMetaData returned by Connection [" + conn
							+ "] was null");
		}

		// Tests run in order and the first match wins. A name containing Microsoft SQL Server is
		// checked before the exact Sybase names, then the substrings DB2 and Oracle, then the
		// exact PostgreSQL and HSQL Database Engine. For example, Adaptive Server Enterprise gives
		// SybServerManager, and any unmatched name throws SQLException.
		String productName = metaData.getDatabaseProductName();

		if (productName.indexOf("Microsoft SQL Server") != -1)
		{ 
			return new SqlServerManager();
		}
		else if ("Adaptive Server Enterprise".equals(productName)
				|| "Sybase SQL Server".equals(productName)
				|| "sql server".equals(productName)) // some Sybase drivers return lowercase
		{
			return new SybServerManager();
		}
		else if (productName.indexOf("DB2") != -1)
		{
			return new DB2ServerManager();
		}
		else if (productName.indexOf("Oracle") != -1)
		{
			return new OracleManager();
		}
		else if ("PostgreSQL".equals(productName))
		{
			return new PostgresManager();
		}
		else if ("HSQL Database Engine".equals(productName))
		{
			return new MemServerManager();
		}
		else
		{
			throw new SQLException(productName
					+ " is not a supported database");
		}
	}
}
