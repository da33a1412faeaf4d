/*
 * Decides once per data source whether its configured driver is the SQL Server JDBC driver, and if
 * so rewrites SQL so that string literals become N-prefixed literals. The constructor reads the
 * driver from the source's .database file in the framework config directory into isSqlServer,
 * which convertSql checks on each call. The static helpers escape text for quoted update values
 * and for LIKE searches; getEscapeString supplies the ESCAPE clause that the Oracle form of
 * transDBSearchString needs.
 */
package com.beldatra.base.framework.dao;

import com.beldatra.base.framework.FileUtil;
import com.beldatra.base.framework.Framework;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用于转换SQL语句.
 */
public class SqlUtil {

  /**
   * 配置文件扩展名
   */
  private static final String CONFIG_EXT_NAME = ".database";

  /**
   * DataSource的配置文件中设置driver
   */
  private static final String CONFIG_DRIVER = "driver";

  /**
   * SQLServer的Driver全名
   */
  private static final String DRIVER_NAME_SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

  /** 缺省的Driver. */
  private static final String DEFAULT_DRIVER = System.getProperty("datasource.driver");

  /** Log. */
  private static Log log = LogFactory.getLog(SqlUtil.class);

  /** 是否是SQLServer. */
  private boolean isSqlServer = false;

  /** SQLServer. */
  private static final int SQLSERVER = 0;

  /** SYBASE. */
  private static final int SYBASE = 1;

  /** ORACLE. */
  private static final int ORACLE = 2;

  /**
   * <p>
   * 读取dsName的配置文件，然后解析出sql语句的类型。
   * </p>
   * 
   */
  public SqlUtil(String dsName) {
    // Any failure while locating or reading the file is only logged, so the object is still built
    // and isSqlServer stays false.
    try {
      File config = getConfigFile(dsName);
      Properties prop = new Properties();
      // When the file fails the read check, prop stays empty and the driver falls back to the
      // datasource.driver system property; if that is also unset the value is null and the
      // comparison yields false.
      if (FileUtil.checkReadFile(config)) {
        try (InputStream in = config.toURI().toURL().openStream()) {
          prop.load(in);
        }
      }
      // DataSource的配置文件中检查driver
      String driverString = prop.getProperty(CONFIG_DRIVER, DEFAULT_DRIVER);
      isSqlServer = DRIVER_NAME_SQLSERVER.equals(driverString);
    } catch (Exception ex) {
      log.error("", ex);
    }
  }

  /**
   * <p>
   * 判断指定的datasource是否是sql server.
   * </p>
   * 
   * @return true表示是Sql Server,false表示不是
   */
  public boolean isSqlServer() {
    return isSqlServer;
  }

  /**
   * <p>
   * 转换sql语句.
   * </p>
   *
   * @param sql
   *          被转换的sql语句
   * @return 转换后的语句
   */
  public String convertSql(String sql) {
    String newSql = sql;
    if (isSqlServer) {
      newSql = convertSqlToSqlServer(sql);
    }
    return newSql;
  }

  /**
   * 获得dsName指定的配置文件.
   * 
   * @param dsName
   *          数据源
   * @return 配置文件
   * @throws Exception
   *           如果出现异常
   */
  private File getConfigFile(String dsName) throws Exception {
    // Example: dsName "main" and "main.database" both resolve to main.database in the config
    // directory.
    File parent = Framework.getConfigDir();
    String configFilename = dsName;
    if (!configFilename.endsWith(CONFIG_EXT_NAME)) {
      // 如果数据源没有带.database，在这里加进去
      configFilename += CONFIG_EXT_NAME;
    }
    return new File(parent, configFilename);
  }

  /**
   * <p>
   * 转换sql语句为SQL Server格式.
   * </p>
   * 
   * @param sql
   *          SQL语句
   * @return String 转换后符合SQL Server格式的语句
   */
  public static String convertSqlToSqlServer(String sql) {
    // sql must not be null. Example: select 'a''b' where x = N'c' becomes select N'a''b' where x =
    // N'c'; the first literal gains an N, its doubled quote is kept, and the literal already
    // preceded by N is left alone.
    int length = sql.length();
    StringBuilder builder = new StringBuilder(length + 100);
    // 前一个字符是否N.
    boolean startWithN = false;
    boolean inString = false;
    boolean inEscape = false;
    for (int i = 0; i < length; i++) {
      char c = sql.charAt(i);
      // Only an uppercase N outside a literal marks the next quote as already prefixed; any other
      // character clears the flag, so the N must come right before the quote.
      if (c == 'N') {
        builder.append('N');
        if (!inString) {
          startWithN = true;
        }
      } else {
        if (c == '\'') {
          if (!inString) {
            // 不是以"N'"起始的字符串才加上N
            if (!startWithN) {
              builder.append('N').append('\'');
            } else {
              builder.append('\'');
            }
            inString = true;
          } else {
            builder.append('\'');
            if (inEscape) {
              inEscape = false;
            } else {
              inEscape = true;
            }
          }
          startWithN = false;
        } else {
          builder.append(c);
          // 转义字符之后，马上就可以推出不能为in string
          if (inString && inEscape) {
            inEscape = false;
            inString = false;
          }
          startWithN = false;
        }
      }
    }
    return builder.toString();
  }

  /**
   * 空实现.
   */
  private void convert() {
  }

  /**
   * 对一个需要更新到数据库的字符串进行处理.
   *
   * @param info
   *          被处理的字符串
   * @return String 处理后的字符串
   */
  public static String transDBUpdateString(String info) {
    // Doubling each single quote keeps the value inside a quoted SQL literal, e.g. O'Brien becomes
    // O''Brien.
    info = info.replaceAll("'", "''");
    return info;
  }

  /**
   * 对一个需要通过数据库搜索字符串进行处理.
   * 
   * @param info
   *          被处理的字符串
   * @param dbType
   *          当前数据库类型
   * @return 处理后的字符串
   */
  public static String transDBSearchString(String info, int dbType) {
    log.error("SqlUtil | transDBSearchString | info before: " + info + " | dbType : " + dbType);
    // dbType uses the constants above (0 SQL Server, 1 Sybase, 2 Oracle); any other value gets
    // bracket forms for % and _ and keeps brackets as they are. Example: 50%_a[b] becomes
    // 50[%][_]a[[]b] for SQL Server and 50\%\_a[b] for Oracle.
    char[] input = info.toCharArray();
    StringBuffer rs = new StringBuffer();
    for (char c : input) {
      switch (c) {
      case '\\':
        if (dbType == ORACLE)
          rs.append("\\\\");
        else
          rs.append(c);
        break;
      case '[':
        if (dbType == SQLSERVER || dbType == SYBASE)
          rs.append("[[]");
        else
          rs.append(c);
        break;
      case ']':
        if (dbType == SYBASE)
          rs.append("[]]");
        else
          rs.append(c);
        break;
      case '%':
        if (dbType == ORACLE)
          rs.append("\\%");
        else
          rs.append("[%]");
        break;
      case '_':
        if (dbType == ORACLE)
          rs.append("\\_");
        else
          rs.append("[_]");
        break;
      default:
        rs.append(c);
        break;
      }
    }
    return rs.toString();
  }

  /**
   * 获得Escape字符串.
   * 
   * @param dbType
   *          当前数据库类型
   * @return Escape字符串
   */
  public static String getEscapeString(int dbType) {
    // Only Oracle gets the clause, because only its search form escapes with a backslash; bracket
    // escapes need no ESCAPE.
    if (dbType == ORACLE) {
      return " ESCAPE '\\' ";
    }
    return "";
  }

}
