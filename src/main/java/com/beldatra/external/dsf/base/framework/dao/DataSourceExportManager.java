package com.beldatra.external.dsf.base.framework.dao;

import com.beldatra.base.framework.dao.DataSourceManager;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * DataSourceManager的输出封装。
 *
 */
public class DataSourceExportManager {
	
	
	private final static DataSourceExportManager DEFAULT_INSTANCE = new DataSourceExportManager();

	/**
	 * Private and never reassigned in this class, so instance() always returns DEFAULT_INSTANCE.
	 */
	private static DataSourceExportManager instance = DEFAULT_INSTANCE;
	
	/**
	 * 获取默认的DataSourceManager实例
	 * @return DataSourceManager实例
	 */
	public static DataSourceExportManager instance() {
		return instance;
	}
	
	/**
	 * Private, so instance() is the only way to get one.
	 */
	private DataSourceExportManager() {
	}
	
	/**
	 * 根据数据库的MACRO_NAME获取该数据库的数据库连接
	 * @param dsName 数据库的MACRO_NAME
	 * @return 数据库连接
	 * @throws Exception
	 */
	public Connection getConnection(String dsName) throws Exception {
		// Each method delegates to DataSourceManager.instance(); this class holds no state.
		return DataSourceManager.instance().getConnection(dsName);
	}
	
	/**
	 * 根据数据库的MACRO_NAME关闭该数据库在连接池中的所有数据库连接
	 * @param dsName 数据库的MACRO_NAME
	 * @throws Exception
	 */
	public void closeDataSource(String dsName) throws Exception {
		DataSourceManager.instance().closeDataSource(dsName);
	}
	
	/**
	 * 根据数据库的MACRO_NAME创建数据库在连接池
	 * @param dsName 数据库的MACRO_NAME
	 * @return 创建的连接池
	 * @throws Exception
	 */
	public DataSource createDataSource(String dsName) throws Exception {
		return DataSourceManager.instance().createDataSource(dsName);
	}
}
