/*
 * Copies queued tables from a source data source to a target on a background daemon thread,
 * reading each table with a select and writing it through batched inserts. Callers set batch
 * sizes, add tasks and an optional listener, then call start; doCopyJob notifies the listener of
 * prepare, runs every task over one pair of connections, and reports done or failed. A proxy
 * handed out to callers points at the source until a whole run succeeds, then is switched to the
 * target. Commits happen every batchInTrans full batches and once at the end of each table.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表复制器用于将表从一个数据源复制至另一个数据源。
 * 
 * 复制是作为异步的任务在后台进行处理。
 * 
 * 服务通过代理对外提供数据源，表复制完成后代理指向目标数据源。
 * 
 */
public class TableCopier {
  private static final Log log =
      LogFactory.getLog(TableCopier.class);

  /**
   * 默认的批处理大小.
   */
  private static final int DEFAULT_BATCH_SIZE = 500;

  /**
   * 默认的每个事务中执行的批处理数.
   */
  private static final int DEFAULT_BATCH_IN_TRANS = 10;

  /**
   * 当前的批处理大小(记录数).
   */
  private int batchSize = DEFAULT_BATCH_SIZE;

  /**
   * 每个事务中批处理的数量.
   */
  private int batchInTrans = DEFAULT_BATCH_IN_TRANS;

  /**
   * 复制器名称.
   */
  private String name;

  /**
   * 源数据源.
   */
  private DataSource source;

  /**
   * 复制目标数据源.
   */
  private DataSource target;

  /**
   * 复制任务队列.
   */
  private ArrayList<TableCopyTask> tasks =
      new ArrayList<TableCopyTask>();

  /**
   * 任务事件监听器.
   */
  private TableCopyListener listener;

  /**
   * 是否正在复制数据.
   */
  private boolean running;

  /**
   * 对外服务的数据源代理.
   */
  private DataSourceProxy proxy;

  /**
   * 以源数据源的名字初始化复制器，会通过{@link DataSourceManager}
   * 管理器获得对应的数据源.
   */
  public TableCopier(String srcDsName, String tagDsName) {
    // The copier name joins the two data source names with ->, e.g. a->b.
    this(srcDsName + "->" + tagDsName, DataSourceManager.instance()
        .getDataSource(srcDsName), DataSourceManager.instance()
        .getDataSource(tagDsName));
  }

  /**
   * 初始化复制器.
   */
  public TableCopier(String name, DataSource source,
      DataSource target) {
    // Both data sources must be present; the proxy starts on source.
    if (source == null) {
      throw new IllegalArgumentException("Null source DataSource");
    } else if (target == null) {
      throw new IllegalArgumentException("Null target DataSource");
    }
    this.name = name;
    this.source = source;
    this.target = target;
    this.proxy = new DataSourceProxy(source);
  }

  /**
   * 设置监听器.
   * 
   */
  public void setListener(TableCopyListener listener) {
    this.listener = listener;
  }

  /**
   * 添加一个表复制任务到队列.
   * 
   */
  public void addTask(TableCopyTask task) {
    if (task != null) {
      tasks.add(task);
    }
  }

  /**
   * 设置每个事务中的批处理数量.
   * 
   */
  public void setBatchInTrans(int batchInTrans) {
    this.batchInTrans = batchInTrans;
  }

  /**
   * 设置批处理的大小.
   * 
   */
  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  public String getName() {
    return name;
  }

  /**
   * 获得对外服务的数据源代理.
   * 
   * @return 数据源代理
   * @see DataSourceProxy
   */
  public DataSource getDataSourceProxy() {
    return proxy;
  }

  public DataSource getSource() {
    return source;
  }

  public DataSource getTarget() {
    return target;
  }

  /**
   * 是否正在执行复制任务.
   * 
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * 启动表复制队列.
   * 
   */
  public void start() {
    // running is set before the thread starts so isRunning is already true when start returns; as
    // a daemon thread it does not keep the JVM alive.
    Thread copyThread = new Thread() {
      public void run() {
        doCopyJob();
      }
    };
    running = true;
    copyThread.setDaemon(true);
    copyThread.start();
  }

  /**
   * 执行表复制队列中的任务.
   * 
   * 成功后将代理切换至目标数据源.
   */
  private void doCopyJob() {
    logInfo("table copy started.");
    long start = System.currentTimeMillis();
    try {
      notifyCopyBegin();
      copyTables();
      // The listener hears of completion before the proxy switch, and an exception from prepare or
      // from copying skips the switch, leaving the proxy on source.
      notifyCopyDone();
      proxy.setDataSource(target);
      long ms = System.currentTimeMillis() - start;
      logInfo("table copy done. use " + ms + " ms");
    } catch (Exception e) {
      notifyCopyFailed(e);
      logWarn("table copy failed.", e);
    } finally {
      running = false;
    }
  }

  /**
   * 执行复制任务.
   * 
   * @throws SQLException
   */
  private void copyTables() throws SQLException {
    Connection srcConn = null;
    Connection dstConn = null;
    try {
      // 创建源和目标的连接
      srcConn = source.getConnection();
      dstConn = target.getConnection();
      if (dstConn == null || srcConn == null) {
        throw new SQLException("conn null");
      }
      // Auto-commit is turned off so doTableCopyTask decides when to commit; it is turned back on
      // before the connection is closed.
      dstConn.setAutoCommit(false);
      for (TableCopyTask task : tasks) {
        long start = System.currentTimeMillis();
        int rows = doTableCopyTask(task, srcConn, dstConn);
        long ms = System.currentTimeMillis() - start;
        logInfo("table '" + task.getTableName() + "' copied, "
            + rows + " row(s), use " + ms + " ms.");
      }
    } catch (Exception e) {
      // Rollback undoes only the uncommitted part of the current table; earlier tables and batch
      // groups already committed stay in the target. The cause is rethrown wrapped so doCopyJob
      // reports the failure.
      log.error("", e);
      if (dstConn != null)
        dstConn.rollback();
      throw new SQLException(e);
    } finally {
      // 释放连接
      try {
        if (dstConn != null && !dstConn.isClosed()) {
          dstConn.setAutoCommit(true);
          dstConn.close();
        }
      } catch (SQLException e) {
        log.warn("", e);
      }
      try {
        if (srcConn != null && !srcConn.isClosed()) {
          srcConn.close();
        }
      } catch (SQLException e) {
        log.warn("", e);
      }

    }
  }

  /**
   * 触发任务准备事件.
   */
  private void notifyCopyBegin() throws Exception {
    if (listener != null) {
      listener.tableCopyPrepare(this);
    }
  }

  /**
   * 触发任务完成事件，之后，释放事件监听器，复制器可被GC.
   */
  private void notifyCopyDone() {
    if (listener != null) {
      // Clearing the listener means it receives at most one final notice and the copier stops
      // referencing it.
      listener.tableCopyDone(this);
      listener = null;
    }
  }

  /**
   * 触发任务失败通知，之后，释放事件监听器，复制器可被GC.
   */
  private void notifyCopyFailed(Exception e) {
    if (listener != null) {
      listener.tableCopyFailed(this, e);
      listener = null;
    }
  }

  /**
   * 执行复制一个表.
   * 
   * @param task
   *          复制任务
   * @param srcConn
   *          源数据库连接
   * @param dstConn
   *          目标数据库连接
   * @return 复制的总记录数
   * @throws SQLException
   *           复制过程异常
   */
  private int doTableCopyTask(TableCopyTask task, Connection srcConn,
      Connection dstConn) throws SQLException {
    Statement stm = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    // 当前批量数，不能超过batchSize
    int batchCount = 0;
    // 当前事务内未提交的批量数
    int noCommitedBatch = 0;
    int rowCount = 0;
    try {
      String sql = task.getSelectStatement();
      logInfo(sql);
      stm = srcConn.createStatement();
      rs = stm.executeQuery(sql);
      ResultSetMetaData meta = rs.getMetaData();
      int columnCount = meta.getColumnCount();
      // Insert columns follow the select's columns by position and name, so the target table needs
      // columns with the same names.
      sql = getInsertStatement(task, meta);
      logInfo(sql);
      ps = dstConn.prepareStatement(sql);
      while (rs.next()) {
        // 逐列设置参数
        for (int i = 1; i <= columnCount; i++) {
          Object value = rs.getObject(i);
          if (value != null) {
            ps.setObject(i, value);
          } else {
            // Nulls are bound with the source column's SQL type.
            ps.setNull(i, meta.getColumnType(i));
          }
        }
        ps.addBatch();
        batchCount++;
        // 达到单次批处理值
        if (batchCount == batchSize) {
          ps.executeBatch();
          ps.clearBatch();
          batchCount = 0;
          noCommitedBatch++;
          // 如果事务内进行了足够多次的批处理，则提交事务
          if (noCommitedBatch == batchInTrans) {
            dstConn.commit();
            noCommitedBatch = 0;
          }
        }
        rowCount++;
      }
      // 执行尾处理
      if (batchCount > 0) ps.executeBatch();
      // This final commit runs for every table, even an empty one.
      dstConn.commit();
    } finally {
      // 尽早关闭结果集
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception sqlE) {
        log.warn("", sqlE);
      }
      try {
        if (stm != null) {
          stm.close();
        }
      } catch (Exception sqlE) {
        log.warn("", sqlE);
      }
      try {
        if (ps != null) {
          ps.close();
        }
      } catch (Exception sqlE) {
        log.warn("", sqlE);
      }
    }
    return rowCount;
  }

  /**
   * 信息日志，当前不输出.
   * 
   */
  private void logInfo(String info) {
  }

  /**
   * 记录日志警告.
   * 
   */
  private void logWarn(String warn, Exception e) {
    log.warn('[' + name + "] " + warn, e);
  }

  /**
   * 生成Insert语句.
   * 
   * @param task
   *          复制任务
   * @param meta
   *          结果集源信息.
   * @return Insert语句.
   * @throws SQLException
   *           对源结果集分析异常
   */
  private String getInsertStatement(TableCopyTask task, ResultSetMetaData meta)
      throws SQLException {
    int columnCount = meta.getColumnCount();
    // Example: columns id and name from table T give insert into T(id,name) values (?,?).
    StringBuilder sql = new StringBuilder("insert into "
        + task.getTableName());
    sql.append("(");
    for (int i = 1; i <= columnCount; i++) {
      if (i > 1) {
        sql.append(",");
      }
      sql.append(meta.getColumnName(i));
    }
    sql.append(") values (");
    for (int i = 1; i <= columnCount; i++) {
      if (i > 1) {
        sql.append(",");
      }
      sql.append("?");
    }
    sql.append(")");
    return sql.toString();
  }

  public String toString() {
    return "TableCopier [" + getName() + ']';
  }
}
