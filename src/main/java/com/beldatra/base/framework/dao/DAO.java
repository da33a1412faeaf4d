package com.beldatra.base.framework.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.logicalcobwebs.proxool.ProxoolFacade;

public class DAO {
	private static DaoFactory factory = null;

	/**
	 * This applies to every later create call in the process. Null restores the built-in DAO.
	 */
	public static void setFactory(DaoFactory factory) {
		DAO.factory = factory;
	}

	private Connection conn = null;

	/**
	 * 构造函数
	 * 
	 * @param conn
	 */
	private DAO(Connection conn) {
		this.conn = conn;
	}

	protected DAO() {
	}

	/**
	 * 创建DAO
	 * 
	 * @param conn
	 */
	public static DAO create(Connection conn) {
		if (null != factory) {
			return factory.create(conn);
		} else {
			return new DAO(conn);
		}
	}

	/**
	 * 执行查询存储过程，调用方式：{call proc_name(?,?,?……，?)}
	 * 
	 * @param sql
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public ResultSet call(String sql, Object... args) throws Exception {
		CallableStatement statement = this.conn.prepareCall(sql);

		// JDBC parameters are 1-based, so the counter is incremented before each setObject.
		int i = 0;
		for (Object arg : args) {
			i++;
			statement.setObject(i, arg);
		}

		return statement.executeQuery();
	}

	/**
	 * 执行查询存储过程，调用方式：{call proc_name(?,?,?……,?)}
	 * 
	 * @param sql
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public Statement mcall(String sql, Object... args) throws Exception {
		CallableStatement statement = this.conn.prepareCall(sql);

		int i = 0;
		for (Object arg : args) {
			i++;
			statement.setObject(i, arg);
		}

		// The statement is returned, not closed, so the caller reads results through it and must
		// close it.
		statement.executeQuery();
		return statement;
	}

	/**
	 * 执行查询
	 * 
	 * @param sql：sql语句
	 * @param args：可变长度参数
	 * @return 结果集
	 * @throws Exception
	 */
	public ResultSet query(String sql, Object... args) throws Exception {
		PreparedStatement statement = this.conn.prepareStatement(sql);

		int i = 0;
		for (Object arg : args) {
			i++;
			statement.setObject(i, arg);
		}

		return statement.executeQuery();
	}

	/**
	 * 执行操作
	 * 
	 * @param sql：sql语句
	 * @param args：可变长度参数
	 * @return 影响的记录条数
	 * @throws Exception
	 */
	public int execute(String sql, Object... args) throws Exception {
		PreparedStatement statement = this.conn.prepareStatement(sql);
		try {
			int i = 0;
			for (Object arg : args) {
				i++;
				statement.setObject(i, arg);
			}

			return statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/**
	 * 产生适合in的sql语句
	 * 
	 * @param sql：类似于select from tbl where id in ($)
	 * @param count：可变长度值
	 * @return 结果集
	 * @throws Exception
	 */
	public PreparedStatement prepareInStatement(String sql, int count) throws Exception {
		// Only the first '$' is replaced. For example, count 3 turns "in ($)" into "in (?,?,?)",
		// and count 0 inserts nothing.
		int pos = sql.indexOf("$");
		// Without a '$' the SQL is prepared unchanged and count is ignored.
		if (-1 == pos) {
			return this.conn.prepareStatement(sql);
		}

		StringBuilder text = new StringBuilder(sql.substring(0, pos));
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				text.append(',');
			}
			text.append('?');
		}
		text.append(sql.substring(pos + 1));
		return this.conn.prepareStatement(text.toString());
	}

	/**
	 * 根据JDBC URL产生测试SQL
	 * 
	 * @param url：数据库连接URL
	 * @return 测试SQL
	 */
	private static String getTestSQL(String url) {
		String testSQL = null;
		url = url.toLowerCase();
		// Oracle and DB2 need a FROM clause, hence dual and sysibm.sysdummy1. Any other URL gets the
		// plain form.
		if (url.contains("oracle")) {// oracle
			testSQL = "select 1 from dual";
		} else if (url.contains("db2")) {// db2
			testSQL = "select 1 from sysibm.sysdummy1";
		} else {
			testSQL = "SELECT 1";
		}
		return testSQL;
	}

	/**
	 * 创建数据源
	 * 
	 * @param name
	 *            ：数据源名称
	 * @param driverClass
	 *            ：数据库连接驱动类
	 * @param url
	 *            ：数据库连接URL
	 * @param username
	 *            ：数据库用户
	 * @param password
	 *            ：数据库密码
	 * @param minPoolSize
	 *            ：连接池最小值
	 * @param maxPoolSize
	 *            ：连接池最大值
	 * @param maxActiveTime
	 * @param properties
	 *            ：其他参数
	 * @return 数据源
	 * @throws Exception
	 */
	static DataSource createDataSource(String name, String driverClass, String url, String username, String password,
			int minPoolSize, int maxPoolSize, int maxActiveTime, Properties properties) throws Exception {
		Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
		Properties info = new Properties();
		info.setProperty("proxool.maximum-connection-count", String.valueOf(maxPoolSize));
		info.setProperty("proxool.minimum-connection-count", String.valueOf(minPoolSize));
		info.setProperty("proxool.maximum-active-time", String.valueOf(maxActiveTime));
		String testSQL = getTestSQL(url);
		info.setProperty("proxool.house-keeping-test-sql", testSQL);
		// Each connection is checked with the test SQL when it is taken from the pool, not when it
		// is returned.
		info.setProperty("proxool.test-before-use", "true");
		info.setProperty("proxool.test-after-use", "false");
		info.setProperty("user", username);
		info.setProperty("password", password);

		// Caller properties are applied after the defaults, so they can override any of them,
		// including user and password.
		if (null != properties) {
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				info.setProperty(entry.getKey().toString(), entry.getValue().toString());
			}
		}

		// For example, name "main" gives "proxool.main:<driverClass>:<url>". The same name goes to
		// PoolDataSource and is later used for removal.
		String poolUrl = "proxool." + name + ':' + driverClass + ':' + url;
		ProxoolFacade.registerConnectionPool(poolUrl, info);
		PoolDataSource ds = new PoolDataSource(name);
		ds.setDBInfo(null != properties ? properties.getProperty("dbInfo") : null);
		return ds;
	}

	/**
	 * 关闭数据源
	 * 
	 * @param ds
	 *            ：数据源
	 * @throws Exception
	 */
	static void closeDataSource(DataSource ds) throws Exception {
		// Only pools created by createDataSource are removed. Other data sources are left
		// untouched.
		if (ds instanceof PoolDataSource) {
			ProxoolFacade.removeConnectionPool(((PoolDataSource) ds).getName());
		}
	}
}
