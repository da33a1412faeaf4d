/*
 * Gives out connections from a Proxool pool by asking DriverManager for the proxool.<name> URL.
 * getConnection retries while the pool reports simultaneous builds. Each connection can be
 * switched to a Sybase database named by dbInfo before it is returned. Log writer and login
 * timeout settings are not kept.
 */
package com.beldatra.base.framework.dao;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PoolDataSource 连接池数据源
 * 
 *
 */
public class PoolDataSource implements DataSource
{
	
	private static final long GET_CONN_MAX_WAIT_TIME = 90000L;//在高并发情况下，函数内尝试建立连接最大等待的时间1分半钟
		
	private static final Log log = LogFactory.getLog(PoolDataSource.class);

	/**
	 * Passed to DriverManager.setLoginTimeout, in seconds. That setting is JVM-wide, not per pool.
	 */
	private static final int CON_TIMEOUT = 600;
	
	/**
	 * name 数据源名字
	 */
	private String name;

	/**
	 * url 数据源连接URL
	 */
	private String url;
	
	//数据库名称
	private String dbInfo;

	public void setDBInfo(String dbInfo){
		this.dbInfo = dbInfo;
	}
	/**
	 * PoolDataSource 连接池数据源
	 * 
	 * @param name
	 */
	PoolDataSource(String name)
	{
		this.name = name;

		// Proxool's alias URL; for example, name main gives proxool.main.
		url = "proxool." + name;
	}

	/**
	 * getName [返回数据源名字]
	 * 
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	public Connection getConnection() throws SQLException
	{
		long timeStart = System.currentTimeMillis();
		long timeEnd = timeStart;
		
		Connection conn = null;
		
		DriverManager.setLoginTimeout(CON_TIMEOUT);
		
		while(true)
		{
			try
			{
				conn = DriverManager.getConnection(url);
				return getConnectionByUseDB(conn);
			}
			catch (SQLException sqle)
			{
				// A connection obtained before getConnectionByUseDB failed is closed before
				// retrying or rethrowing.
				if (null != conn)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.error("", e);
					}
				}
				
				// Only errors whose text contains simultaneous builds are retried, about once a
				// second, until 90 s have passed since the first try. After that the last
				// SQLException is rethrown. An interrupted sleep is logged and the loop tries
				// again at once.
				if(sqle.toString().contains("simultaneous builds"))
				{
					timeEnd = System.currentTimeMillis();
					long timePeriod = timeEnd - timeStart;
					
					if(timePeriod >= GET_CONN_MAX_WAIT_TIME)
					{
						log.error("getConnection failed!");
						throw sqle;
					}
					else
					{
						try
						{
							Thread.sleep(1000L);
							continue;
						}
						catch (InterruptedException e)
						{
							log.error("", e);
						}
					}
				}
				else
				{
					log.error("DriverManager getConnection faild.", sqle);
					
					throw sqle;
				}
			}
		}
	}

	public Connection getConnection(String username, String password)
			throws SQLException
	{
		Connection conn = null;
		try
		{
			// No retry here, unlike getConnection().
			conn = DriverManager.getConnection(url, username, password);
			return getConnectionByUseDB(conn);
			
		}
		catch (SQLException sqle)
		{
			if (null != conn)
			{
				conn.close();
			}
			throw sqle;
		}
	}
	
	/**
	 * Read once at class load from datasource.dbType.
	 */
	private static boolean isSybase = "sybase".equals(System.getProperty("datasource.dbType"));
	/**
	 * On Sybase with dbInfo set, runs use <dbInfo> so the connection works in that database.
	 * Otherwise it returns the connection unchanged.
	 */
	public Connection getConnectionByUseDB(Connection connection)throws SQLException{
		//如果是使用sybase库，那么需要根据dbInfo转换到各自的库中
		if(isSybase&&dbInfo!=null){
			Statement sta = connection.createStatement();
			sta.execute(String.format("use %s",dbInfo));
			sta.close();
		}
		
		return connection;
	}
	
	public PrintWriter getLogWriter()
	{
		// A new writer on System.out is made on every call. setLogWriter and setLoginTimeout
		// ignore their arguments, and getLoginTimeout reports 0.
		return new PrintWriter(System.out);
	}

	public int getLoginTimeout()
	{
		return 0;
	}

	public void setLogWriter(PrintWriter out)
	{
	}

	public void setLoginTimeout(int seconds)
	{
	}

	public boolean isWrapperFor(Class<?> iface)
	{
		return false;
	}

	public <T> T unwrap(Class<T> iface)
	{
		return null;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException{
		throw new SQLFeatureNotSupportedException("This mothod is not supported which inherited from jre1.7");
	}
}
