/*
 * Wraps a replaceable DataSource so callers can keep one reference while the target underneath
 * changes. Each connection and configuration call is forwarded to whichever target the
 * AtomicReference holds at that moment. setDataSource swaps it atomically, and connections already
 * handed out stay with the old target.
 */
package com.beldatra.base.framework.dao;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * 
 * 数据源代理，主要用于数据源切换时，业务层DataSource不发生变化
 *
 */
class DataSourceProxy implements DataSource {
	private AtomicReference<DataSource> dsRef;

	DataSourceProxy(DataSource ds) {
		dsRef = new AtomicReference<DataSource>(ds);
	}

	void setDataSource(DataSource ds) {
		this.dsRef.set(ds);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return this.dsRef.get().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return this.dsRef.get().getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.dsRef.get().getLogWriter();
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.dsRef.get().getLoginTimeout();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.dsRef.get().setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.dsRef.get().setLoginTimeout(seconds);
	}

	/**
	 * Wrapper queries are not forwarded: isWrapperFor always answers false and unwrap returns
	 * null.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("This mothod is not supported which inherited from jre1.7");
	}
	
}
