package com.beldatra.base.framework.dao;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * A pool kept by DataSourceManager, its settings and how many owners still use it.
 */
class DataSourceHolder {
	DataSource ds;
	Properties properties;
	int owners = 1;

	DataSourceHolder(DataSource ds, Properties properties) {
		this.ds = ds;
		this.properties = properties;
	}
}
