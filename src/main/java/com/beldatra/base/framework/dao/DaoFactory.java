/*
 * Lets DAO.create return DAO subclasses once a factory is set.
 */
package com.beldatra.base.framework.dao;

import java.sql.Connection;

public interface DaoFactory {
	DAO create(Connection conn);
}
