/*
 * Keeps a registry of named connection pools, each stored with the settings it was built from and
 * an owner count. createDataSource(name) reads <name>.database from the framework config directory
 * and resolves the driver, URL, credentials and pool sizes. External ConfigTool settings come
 * first, then the file, then the datasource.* system properties. It passes them to
 * DAO.createDataSource and records the result in dsMap. Repeated requests for a registered name
 * share the pool and raise its owner count; closeDataSource lowers it and closes the pool at zero.
 * Lookup, table inspection and Proxool statistics methods all read the same map.
 */
package com.beldatra.base.framework.dao;

import com.beldatra.base.framework.FileUtil;
import com.beldatra.base.framework.Framework;
import com.beldatra.base.framework.ResUtil;
import com.beldatra.base.sysconfigure.ConfigTool;
import com.beldatra.external.dsf.base.framework.dao.ExtendProperties;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;

/**
 * DataSourceManager 数据源管理者，用于维护数据源
 * 
 *
 */
public class DataSourceManager
{
	private static Log log = LogFactory.getLog(DataSourceManager.class);
	/**
	 * Pool defaults are kept as strings because they serve as Properties.getProperty fallbacks and
	 * are parsed with Integer.valueOf in createDataSource(String).
	 */
	private static final String DEFAULT_MAX_POOL_SIZE = "100";

	private static final String DEFAULT_MIN_POOL_SIZE = "0";

	private static final String DEFAULT_MAX_ACTIVE_TIME = "300000";	//300000毫秒 = 300秒

	/**
	 * Default credentials and driver are JVM system properties read once at class load, and each
	 * is null when its property is unset. The default password is passed through ResUtil.decrypt
	 * before use.
	 */
	private final static String DEFAULT_PASSWORD = System.getProperty("datasource.password");

	private final static String DEFAULT_USERNAME = System.getProperty("datasource.user");
	private final static String DEFAULT_URL = getDefaultURL();
	private final static String DEFAULT_DRIVER =  System.getProperty("datasource.driver");

	//替换默认连接串
	private final static String DEFAULT_IPADDRESS =  System.getProperty("datasource.dbServerIP");
	/**
	 * With DEFAULT_IPADDRESS, these feed getDBURL. DEFAULT_DBSERVERNAME takes the place of dbInfo
	 * whenever the URL is an Oracle one.
	 */
	private final static String DEFAULT_DBPORT = System.getProperty("datasource.dbServerPort");
	private final static String DEFAULT_DBSERVERNAME = System.getProperty("datasource.dbServerName");

	
	/**
	 * datasource.url wins. Otherwise the key is built from datasource.dbType, e.g. dbType "Oracle"
	 * reads datasource.url.db.oracle. With neither set there is no default URL.
	 */
	private static String getDefaultURL(){
		String url = System.getProperty("datasource.url");
		if(url==null){
			String dbType = System.getProperty("datasource.dbType");
			url = (dbType == null) ? null : System.getProperty("datasource.url.db."+dbType.toLowerCase());
		}
		return url;
	}
	/**
	 * Keys read from a .database file. Each is removed after reading, so only the remaining
	 * entries reach DAO.createDataSource as extra pool properties.
	 */
	private final static String CONFIG_MAX_POOL_SIZE = "maxPoolSize";

	private final static String CONFIG_MIN_POOL_SIZE = "minPoolSize";

	private final static String CONFIG_MAX_ACTIVE_TIME = "maxActiveTime";

	private final static String CONFIG_PASSWORD = "password";

	private final static String CONFIG_USERNAME = "username";

	private final static String CONFIG_URL = "url";

	private final static String CONFIG_DRIVER = "driver";

	private final static String CONFIG_EXT_NAME = ".database";
	
	//配置文件中指定外部配置
	private final static String CONFIG_DBINFO = "dbInfo";

	/**
	 * Protected, so subclasses can be created and then installed through setInstance.
	 */
	protected DataSourceManager()
	{
	}

	/**
	 * Maps each data source name to its pool, its recorded settings and an owner count.
	 * ConcurrentHashMap lets lookups run while other threads register or remove pools.
	 */
	private Map<String, DataSourceHolder> dsMap = new ConcurrentHashMap<String, DataSourceHolder>();

	private static final DataSourceManager DEFAULT_INSTANCE = new DataSourceManager();

	/**
	 * Starts as DEFAULT_INSTANCE. setInstance can replace it, and passing null restores the
	 * default.
	 */
	private static DataSourceManager instance = DEFAULT_INSTANCE;

	/**
	 * Positions in the list filled by getSettingDBInfo: URL, then user, then password.
	 */
	private static final int INDEX_URL = 0;

	private static final int INDEX_USER = 1;

	private static final int INDEX_PASSWORD = 2;

	public static void setInstance(DataSourceManager mock)
	{
		if (mock != null)
		{
			instance = mock;
		}
		else
		{
			instance = DEFAULT_INSTANCE;
		}
	}

	public static DataSourceManager instance()
	{
		return instance;
	}

	/**
	 * createDataSource [创建一个数据库连接池]
	 * 
	 * @param dsName
	 * @param driverClass
	 * @param url
	 * @param username
	 * @param password
	 * @param minPoolSize
	 * @param maxPoolSize
	 * @return DataSource
	 * @throws Exception
	 */
	public DataSource createDataSource(String dsName, String driverClass,
			String url, String username, String password, int minPoolSize,
			int maxPoolSize, Properties props) throws Exception
	{

		// Fills in DEFAULT_MAX_ACTIVE_TIME, 300000 ms.
		return createDataSource(dsName, driverClass, url, username, password,
				minPoolSize, maxPoolSize, Integer.valueOf(DEFAULT_MAX_ACTIVE_TIME)
						.intValue(), props);

	}

	/**
	 * createDataSource [创建一个数据库连接池]
	 * 
	 * @param dsName
	 * @param driverClass
	 * @param url
	 * @param username
	 * @param password
	 * @param minPoolSize
	 * @param maxPoolSize
	 * @param maxActiveTime
	 *            (ms)
	 * @return DataSource
	 * @throws Exception
	 */
	public DataSource createDataSource(String dsName, String driverClass,
			String url, String username, String password, int minPoolSize,
			int maxPoolSize, int maxActiveTime, Properties props)
			throws Exception
	{
		// The pool is built first. If DAO throws, nothing is registered and props is left
		// untouched.
		DataSource ds = DAO.createDataSource(dsName, driverClass, url,
				username, password, minPoolSize, maxPoolSize, maxActiveTime,
				props);

		// Writes the effective settings into the caller's Properties, which becomes what
		// getProperties returns for dsName. The password is not recorded.
		props.setProperty("driver", driverClass);
		props.setProperty("url", url);
		props.setProperty("username", username);
		props.setProperty("minPoolSize", String.valueOf(minPoolSize));
		props.setProperty("maxPoolSize", String.valueOf(maxPoolSize));
		props.setProperty("maxActiveTime", String.valueOf(maxActiveTime));
		// Replaces any holder already stored under dsName.
		dsMap.put(dsName, new DataSourceHolder(ds, props));

		return ds;
	}

	/**
	 * createDataSource [创建一个数据库连接池]
	 * 
	 * @param dsName
	 * @param driverClass
	 * @param url
	 * @param username
	 * @param password
	 * @return DataSource
	 * @throws Exception
	 */
	public DataSource createDataSource(String dsName, String driverClass,
			String url, String username, String password, int minPoolSize,
			int maxPoolSize) throws Exception
	{
		// A fresh Properties is used, so no extra pool properties are passed.
		return createDataSource(dsName, driverClass, url, username, password,
				minPoolSize, maxPoolSize, new Properties());
	}

	/**
	 * createDataSource [创建一个数据库连接池]
	 * 
	 * @param dsName
	 * @return DataSource
	 * @throws Exception
	 */
	public DataSource createDataSource(String dsName) throws Exception
	{
		// An existing pool is shared: its owner count goes up and no config is read, so each such
		// call is undone by one closeDataSource.
		DataSourceHolder dsHolder = dsMap.get(dsName);
		if (dsHolder != null)
		{
			dsHolder.owners++;
			return dsHolder.ds;
		}

		// When FileUtil.checkReadFile rejects the file, prop stays empty and every value falls
		// back to its default.
		File config = getConfigFile(dsName);
		Properties prop = new Properties();
		if (FileUtil.checkReadFile(config))
		{
			try (InputStream in = config.toURI().toURL().openStream())
			{
				prop.load(in);
			}
		}

		// Each recognised key is read and removed. Whatever is left in prop is passed on as extra
		// pool properties.
		String driver = prop.getProperty(CONFIG_DRIVER, DEFAULT_DRIVER);
		prop.remove(CONFIG_DRIVER);
		String url = prop.getProperty(CONFIG_URL);
		prop.remove(CONFIG_URL);
		String username = prop.getProperty(CONFIG_USERNAME);
		prop.remove(CONFIG_USERNAME);
		String password = prop.getProperty(CONFIG_PASSWORD);
		// A password from the file is decrypted with ResUtil.decrypt before use.
		password = (password == null) ? null : ResUtil.decrypt(password,
				"iMAP");
		prop.remove(CONFIG_PASSWORD);
		String minPoolSize = prop
				.getProperty(CONFIG_MIN_POOL_SIZE, DEFAULT_MIN_POOL_SIZE);
		prop.remove(CONFIG_MIN_POOL_SIZE);
		String maxPoolSize = prop
				.getProperty(CONFIG_MAX_POOL_SIZE, DEFAULT_MAX_POOL_SIZE);
		prop.remove(CONFIG_MAX_POOL_SIZE);
		String maxActiveTime = prop.getProperty(CONFIG_MAX_ACTIVE_TIME,
				DEFAULT_MAX_ACTIVE_TIME);
		prop.remove(CONFIG_MAX_ACTIVE_TIME);

		// dbInfo is not removed, so it also stays among the extra properties.
		String dbInfo = prop.getProperty(CONFIG_DBINFO);
		
		List<String> settingConfig = new Vector<String>();//0 URL 1-USER 2-PWD
		// When the external settings lookup succeeds, its URL, user and password replace whatever
		// the file gave. Any exception there makes it return false.
		boolean result = getSettingDBInfo(dbInfo, settingConfig);
		if(result){
			url = settingConfig.get(INDEX_URL);
			username = settingConfig.get(INDEX_USER);
			password = settingConfig.get(INDEX_PASSWORD);
		}else{
			log.error("setting can not use.");
			// Fallback order for each value is the file, then the defaults. Example: with no url
			// in the file, no datasource.url and datasource.dbType=oracle,
			// datasource.url.db.oracle is passed through getDBURL with the default IP, port and
			// server name. A password that is still null becomes an empty string.
			url = url==null?getDBURL(DEFAULT_URL,DEFAULT_IPADDRESS,DEFAULT_DBPORT, dbInfo):url;
			username = (username==null)?DEFAULT_USERNAME:username;			
			password = (password==null)?(ResUtil.decrypt(DEFAULT_PASSWORD,"iMAP")):password;
			password = (password==null)?"":password;			
		}


		
		// The password is absent from this line, and prop no longer holds it.
		log.warn(dsName + ";" + driver + ";" + url + ";" + username + ";"
				+ minPoolSize + ";" + maxPoolSize + ";" + maxActiveTime + ";"
				+ prop);

		// Integer.valueOf throws NumberFormatException for a non-numeric pool size or time, before
		// any pool is built.
		return createDataSource(dsName, driver, url, username, password,
				Integer.valueOf(minPoolSize).intValue(), Integer.valueOf(
						maxPoolSize).intValue(), Integer
						.valueOf(maxActiveTime).intValue(), prop);
	}

	public String getDbName(String url)
	{
		String dbName = null;
		String[] urlArray = url.split(":");
		if (urlArray[1].equalsIgnoreCase("sybase"))
		{
			dbName = url.split("/")[1];
		}
		else if (urlArray[1].equalsIgnoreCase("oracle"))
		{
			dbName = urlArray[5];
		}
		else if (urlArray[1].equalsIgnoreCase("sqlserver"))
		{
			dbName = url.split("=")[1];
		}
		else if(urlArray[1].equalsIgnoreCase("db2")){
			dbName = urlArray[3].split("/")[1];
		}
		return dbName;
	}
	
	/**
	 * Case-sensitive substring test; a null URL is not Oracle.
	 */
	private boolean isOracle(String url){
		return (url == null)?false:(url.indexOf("oracle")>=0);
	}
	
	/**
	 * For Oracle URLs the dbInfo argument is replaced by DEFAULT_DBSERVERNAME. The four values are
	 * set on an ExtendProperties, and the URL is read back from it rather than returned directly.
	 */
	private String getDBURL(String url,String dbServerAddress,String dbPort,String dbInfo){
		if(isOracle(url)){
			dbInfo = DEFAULT_DBSERVERNAME;
		}
		ExtendProperties extendProperties = new ExtendProperties();
		extendProperties.setProperty("datasource.url", url);
		extendProperties.setProperty("datasource.dbServerIP", dbServerAddress);		
		extendProperties.setProperty("datasource.dbServerPort", dbPort);
		extendProperties.setProperty("datasource.dbInfo", dbInfo);
		
		return extendProperties.getProperty("datasource.url");
	}
	
	/*
	 * getSettingDBInfo
	 * 获取外部引擎的数据连接信息，获取对应的dbInfo配置的项目
	 * 
	 */
	private boolean getSettingDBInfo(String dbInfo,List<String> config){
		try{
			// Any exception from ConfigTool or getDBURL is caught below and sends the caller to
			// the fallback path.
			String dbServerIP = ConfigTool.getConfigTool().getDBServerIPByServiceName(dbInfo);
			String dbPort = ConfigTool.getConfigTool().getDBServerPortByServiceName(dbInfo);
			String userName = ConfigTool.getConfigTool().getDBUserByDBName(dbInfo);
			String password = ConfigTool.getConfigTool().getDBPasswordByDBName(dbInfo);
			password = password == null?"":password;
			String url = getDBURL(DEFAULT_URL, dbServerIP, dbPort, dbInfo);

			// The list is cleared only once every lookup has succeeded, so on failure the caller's
			// list is untouched.
			config.clear();
			config.add(url);
			config.add(userName);
			config.add(password);
			if(log.isInfoEnabled()){
				log.info("getSettingDBInfo dbInfo=" + dbInfo +";dbServerIp=" + dbServerIP +";dbPort=" + dbPort +";userName=" +userName);
			}
			return true;
		}catch(Exception e){
			log.error("dbInfo=" + dbInfo,e);
			return false;
		}
	}
	
	/**
	 * closeDataSource [关闭数据源]
	 * 
	 * @param dsName
	 * void
	 * @throws Exception
	 */
	public void closeDataSource(String dsName) throws Exception
	{
		// An unknown name is ignored.
		DataSourceHolder dsHolder = dsMap.get(dsName);
		if (dsHolder == null)
		{
			return;
		}

		// The pool is closed and removed only when the owner count reaches zero.
		dsHolder.owners--;

		if (dsHolder.owners == 0)
		{
			dsMap.remove(dsName);
			DAO.closeDataSource(dsHolder.ds);
		}
	}

	/**
	 * getConfigFile [获取数据源配置文件]
	 * 
	 * @param dsName
	 * @return File
	 * @throws Exception
	 */
	protected File getConfigFile(String dsName) throws Exception
	{
		// Example: dsName main gives <configDir>/main.database, and main.database is used as
		// given.
		File parent = Framework.getConfigDir();

		String configFilename = dsName;

		if (!configFilename.endsWith(CONFIG_EXT_NAME))
		{
			configFilename = configFilename + CONFIG_EXT_NAME;
		}

		return new File(parent, configFilename);
	}

	/**
	 * getDataSource [根据指定的名字返回数据源信息]
	 * 
	 * @param dsName
	 * @return DataSource
	 */
	public DataSource getDataSource(String dsName)
	{
		// Null for unregistered names; nothing is created here.
		DataSourceHolder holder = dsMap.get(dsName);
		if (holder == null)
		{
			return null;
		}
		else
		{
			return holder.ds;
		}
	}

	/**
	 * getProperties [根据指定的名字返回数据源配置信息]
	 * 
	 * @param dsName
	 * @return Properties
	 */
	public Properties getProperties(String dsName)
	{
		// Pools added through addDataSource carry null properties, so this also returns null for
		// them.
		DataSourceHolder holder = dsMap.get(dsName);

		if (holder != null)
		{
			return holder.properties;
		}

		return null;
	}

	/**
	 * getConnection [根据数据源名字获取连接，数据源不存在时返回null]
	 * 
	 * @param dsName
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getConnection(String dsName) throws Exception
	{
		// Returns null rather than throwing when no pool is registered under dsName.
		DataSource ds = getDataSource(dsName);

		if (ds != null)
		{
			return ds.getConnection();
		}

		return null;
	}

	public boolean isExistTable(String dataSource, String table)
			throws Exception
	{
		Connection conn = null;
		try
		{
			// A new connection is taken for each check and always closed in finally. A failure on
			// close is logged, not thrown.
			conn = getConnection(dataSource);
			SqlManager sqlManager = SqlManagerFactory.instance()
					.createSqlManager(conn);
			// DB2 lookups take the currentSchema saved in this data source's properties, else the
			// connection's schema.
			if (sqlManager instanceof DB2ServerManager)
			{
				Properties props = getProperties(dataSource);
				String schema = (props == null) ? null : props.getProperty("currentSchema");
				((DB2ServerManager) sqlManager).setCurrentSchema((schema == null) ? conn.getSchema() : schema);
			}
			return sqlManager.isExistTalbe(conn, table);
		}
		finally
		{
			if (conn != null)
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
		}
	}

	public List<String> getTables(String dataSource, String pattern)
			throws Exception
	{
		Connection conn = null;
		try
		{
			// Same connection handling and DB2 schema choice as isExistTable. The pattern syntax
			// depends on the SqlManager chosen for the database.
			conn = getConnection(dataSource);
			SqlManager sqlManager = SqlManagerFactory.instance()
					.createSqlManager(conn);
			if (sqlManager instanceof DB2ServerManager)
			{
				Properties props = getProperties(dataSource);
				String schema = (props == null) ? null : props.getProperty("currentSchema");
				((DB2ServerManager) sqlManager).setCurrentSchema((schema == null) ? conn.getSchema() : schema);
			}
			return sqlManager.getTables(conn, pattern);
		}
		finally
		{
			if (conn != null)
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
		}
	}

	/**
	 * cleanup [关闭所有数据库连接池]
	 * 
	 * @throws Exception
	 *             void
	 */
	public void cleanup() throws Exception
	{
		// Closes every pool regardless of owner count, then empties the map.
		for (Iterator<DataSourceHolder> iter = dsMap.values().iterator(); iter.hasNext();)
		{
			DataSourceHolder dsHolder = iter.next();

			DAO.closeDataSource(dsHolder.ds);
		}

		dsMap.clear();
	}

	public long getConnectionCount()
	{
		long count = 0;
		// Asks Proxool for a snapshot of each registered name and sums the total connections.
		// Names that make getSnapshot throw ProxoolException add nothing to the count.
		Iterator<String> names = this.dsMap.keySet().iterator();
		while (names.hasNext())
		{
			try
			{
				SnapshotIF snapshot = ProxoolFacade.getSnapshot(names.next());
				count += snapshot.getConnectionCount();
			}
			catch (ProxoolException e)
			{
				/* ignore any exception */}
		}
		return count;

	}

	public int getActiveConnectionCount()
	{
		int count = 0;
		// Same walk as getConnectionCount, but sums only connections currently in use.
		Iterator<String> names = this.dsMap.keySet().iterator();
		while (names.hasNext())
		{
			try
			{
				SnapshotIF snapshot = ProxoolFacade.getSnapshot(names.next());
				count += snapshot.getActiveConnectionCount();
			}
			catch (ProxoolException e)
			{
				/* ignore any exception */}
		}
		return count;
	}

	public void addDataSource(String name, DataSource ds)
	{
		// Registers an externally built DataSource under name with null properties, replacing any
		// existing entry.
		this.dsMap.put(name, new DataSourceHolder(ds, null));
	}
}
