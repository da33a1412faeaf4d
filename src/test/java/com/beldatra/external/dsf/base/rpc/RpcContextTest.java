/*
 * Checks that a database connection taken through RpcContext during a local RPC call is closed
 * when the call returns. Service is registered under dstest.Db, and its connect method keeps the
 * connection in a static field so it can be inspected afterwards. The test calls it by path with
 * data source "pg" and also expects no active connections to remain.
 */
package com.beldatra.external.dsf.base.rpc;

import static org.junit.Assert.*;

import com.beldatra.base.framework.dao.DataSourceManager;
import com.beldatra.base.framework.dao.DataSourceManagerTest;
import com.beldatra.base.rpc.RpcRegister;

import java.sql.Connection;

import org.junit.Test;

public class RpcContextTest {

	@Rpc(name = "dstest.Db")
	public static class Service {
		/**
		 * The field is static so the test can inspect the connection after the call has returned.
		 */
		static Connection conn;

		@Rpc(args = { "ds" })
		public void connect(RpcContext ctx, String ds) throws Exception {
			conn = ctx.getConnection(ds);
			assertTrue(conn.createStatement().execute("select 1"));
		}
	}

	@Test
	public void connectionOfALocalCallIsClosedAfterTheCall() throws Exception {
		DataSourceManagerTest.config();
		DataSourceManager.instance().createDataSource("pg");
		RpcRegister.add(new Service());
		try {
			// The path /dstest/Db/connect follows from the Rpc name dstest.Db and the method name;
			// the call runs in this JVM.
			RpcRequest.create("/dstest/Db/connect").arg("ds", "pg").invoke();
			assertTrue(Service.conn.isClosed());
			assertEquals(0, DataSourceManager.instance().getActiveConnectionCount());
		} finally {
			RpcRegister.remove(new Service());
			DataSourceManager.instance().closeDataSource("pg");
		}
	}
}
