/*
 * Describes one table to copy and builds the select that reads it, using the chosen columns or
 * every column and an optional condition.
 */
package com.beldatra.base.framework.dao;

/**
 * 表复制任务.
 * 
 * 在描述表复制任务中，需要描述表名，复制条件（如果有），复制字段选项，如果没有
 * 声明复制字段，那么会复制源表所有的字段.
 * 
 */
public class TableCopyTask {

  /**
   * 待复制的表.
   */
  private String tableName;

  /**
   * 复制条件，默认为空（复制整个表）.
   */
  private String condition = null;

  /**
   * 复制的列名，默认为空（复制所有列）.
   */
  private String[] copyColumns = null;

  public TableCopyTask(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  public String getCondition() {
    return condition;
  }

  public String[] getCopyColumns() {
    return copyColumns;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  public void setCopyColumns(String... copyColumns) {
    this.copyColumns = copyColumns;
  }

  /**
   * 获得查询语句.
   * 
   * @return 查询语句（包含条件）.
   */
  public String getSelectStatement() {
    // An empty or unset column list selects *, and the condition is inserted as written. Example:
    // columns id,name and condition id>5 on T give select id,name from T where id>5; with no
    // condition the query ends where 1=1.
    StringBuilder sql = new StringBuilder("select ");
    if (copyColumns != null && copyColumns.length > 0) {
      for (int i = 0; i < copyColumns.length; i++) {
        if (i > 0) {
          sql.append(",");
        }
        sql.append(copyColumns[i]);
      }
    } else {
      sql.append("*");
    }
    sql.append(" from " + tableName);
    if (condition != null) {
      sql.append(" where " + condition);
    } else {
      sql.append(" where 1=1");
    }
    return sql.toString();
  }
}
