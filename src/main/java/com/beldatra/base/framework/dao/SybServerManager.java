/*
 * Looks up tables in the sysobjects catalog through DAO, closing the statement behind each result
 * set in a finally block so it is released even when reading fails.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class SybServerManager implements SqlManager {

  @Override
  public List<String> getTables(Connection conn, String pattern) throws Exception  {
    List<String> tables = new ArrayList<String>();
    // The pattern matches objects of every type in sysobjects, not only user tables.
    String sql = "select * from sysobjects where name like ? ";
    DAO dao = DAO.create(conn);
    ResultSet rs = dao.query(sql, pattern);
    try {
      while(rs.next()) {
        tables.add(rs.getString("name"));
      }
    } finally {
      rs.getStatement().close();
    }
    return tables;
  }

  @Override
  public boolean isExistTalbe(Connection conn, String table) throws Exception {
    // Type 'U' limits the check to user tables; the result is whether any row matched.
    String sql = "select * from sysobjects where name = ?  and type = 'U' ";
    DAO dao = DAO.create(conn);
    ResultSet result = dao.query(sql,table);
    try {
      return result.next();
    } finally {
      result.getStatement().close();
    }
  }

}
