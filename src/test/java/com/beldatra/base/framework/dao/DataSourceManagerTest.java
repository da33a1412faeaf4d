/*
 * Tests DataSourceManager, DAO, the SQL managers, TableCopier and SqlUtil against databases named
 * by .database files in a temporary config directory. config writes those files once per JVM and
 * points the manager's defaults at the PostgreSQL server. Because DataSourceManager.instance() is
 * shared by all tests, each test creates the data sources it needs by name and closes them in
 * finally. Without DS_TEST_PG_URL every test is skipped by the assumption in config.
 */
package com.beldatra.base.framework.dao;

import static org.junit.Assert.*;

import com.beldatra.external.dsf.base.framework.dao.DataSourceExportManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;

/**
 * Runs against the PostgreSQL that .ci/run starts (DS_TEST_PG_URL, _USER, _PASSWORD) and an
 * in-process HSQLDB. The instance defaults are a PostgreSQL URL template filled from dbInfo.
 */
public class DataSourceManagerTest {
	/**
	 * config drops the first five characters of this URL, so the rest parses as a URI whose host,
	 * port and path give the server and database.
	 */
	static final String PG = System.getenv("DS_TEST_PG_URL");
	static final String USER = System.getenv("DS_TEST_PG_USER");
	static final String PASSWORD = System.getenv("DS_TEST_PG_PASSWORD");
	/**
	 * Shared config directory; once it is set, later calls to config return at once.
	 */
	static File dir;

	/** Writes cfg/pg, cfg/mem, cfg/bad, cfg/info .database files and the datasource defaults. */
	@BeforeClass
	public static synchronized void config() throws Exception {
		// assumeNotNull marks the tests as skipped, not failed, when no PostgreSQL is given.
		Assume.assumeNotNull(PG);
		if (dir != null) return;
		dir = Files.createTempDirectory("cfg").toFile();
		URI uri = new URI(PG.substring(5));
		System.setProperty("ds.config.home", dir.getPath());
		// The placeholders are filled from the datasource.* properties set next and from dbInfo,
		// which the info file supplies.
		System.setProperty("datasource.url", "jdbc:postgresql://${datasource.dbServerIP}:${datasource.dbServerPort}/${datasource.dbInfo}");
		System.setProperty("datasource.dbServerIP", uri.getHost());
		System.setProperty("datasource.dbServerPort", String.valueOf(uri.getPort()));
		System.setProperty("datasource.driver", "org.postgresql.Driver");
		System.setProperty("datasource.user", USER);
		System.setProperty("datasource.password", PASSWORD);
		// maxPoolSize=3 is read back in the first test; bad differs from pg only in its password.
		String pg = "url=" + PG + "\nusername=" + USER + "\nmaxPoolSize=3\n";
		write("pg", pg + "password=" + PASSWORD);
		write("bad", pg + "password=wrong");
		// info has no URL of its own, only the database name from the URI path without its leading
		// slash, so its URL must come from the template.
		write("info", "dbInfo=" + uri.getPath().substring(1));
		write("mem", "driver=org.hsqldb.jdbc.JDBCDriver\nurl=jdbc:hsqldb:mem:ds;sql.syntax_pgs=true\nusername=SA");
		// mssql names only a driver; sqlUtilEscapesPerDatabase builds a SqlUtil from it.
		write("mssql", "driver=com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}

	static void write(String name, String text) throws Exception {
		Files.write(new File(dir, name + ".database").toPath(), text.getBytes());
	}

	/**
	 * A singleton, so a pool one test leaves open is seen by the next.
	 */
	DataSourceManager dsm = DataSourceManager.instance();

	@Test
	public void poolsComeFromDatabaseFilesAndCloseWithTheirLastOwner() throws Exception {
		DataSource ds = dsm.createDataSource("pg");
		assertSame(ds, DataSourceExportManager.instance().createDataSource("pg"));
		assertEquals("3", dsm.getProperties("pg").getProperty("maxPoolSize"));
		// getProperties keeps the file's maxPoolSize but does not return its password.
		assertNull(dsm.getProperties("pg").getProperty("password"));
		try (Connection c = DataSourceExportManager.instance().getConnection("pg")) {
			assertEquals("PostgreSQL", c.getMetaData().getDatabaseProductName());
			assertEquals(1, dsm.getActiveConnectionCount());
			assertEquals(1, dsm.getConnectionCount());
		}
		assertEquals(0, dsm.getActiveConnectionCount());
		// pg has two owners here, the manager and the export manager, which returned the same
		// DataSource. After the first close the pool is still there, and only after the second
		// close does getConnection return null.
		dsm.closeDataSource("pg");
		assertSame(ds, dsm.getDataSource("pg"));
		DataSourceExportManager.instance().closeDataSource("pg");
		assertNull(dsm.getConnection("pg"));
		dsm.createDataSource("mem");
		// cleanup drops pools still open, such as mem.
		dsm.cleanup();
		assertNull(dsm.getDataSource("mem"));
	}

	@Test
	public void dbInfoTakesServerAndLoginFromSettingFile() throws Exception {
		File setting = new File(dir, "setting.properties");
		String db = new URI(PG.substring(5)).getPath().substring(1);
		// Keys are prefixed with the database name; the url read back shows host and port came
		// from this file rather than from the defaults.
		Files.write(setting.toPath(), (db + ".ip=localhost\n" + db + ".port=5432\n" + db + ".user=" + USER
				+ "\n" + db + ".password=" + PASSWORD).getBytes());
		System.setProperty("settingcfgpath", setting.getPath());
		try {
			dsm.createDataSource("info");
			try (Connection c = dsm.getConnection("info")) {
				assertEquals(USER, c.getMetaData().getUserName());
			}
			assertEquals("jdbc:postgresql://localhost:5432/" + db, dsm.getProperties("info").getProperty("url"));
		} finally {
			System.clearProperty("settingcfgpath");
			dsm.closeDataSource("info");
		}
	}

	@Test
	public void wrongPasswordAndMissingFileFailOnConnect() throws Exception {
		// Both create without error and fail only on connect: bad's message mentions password, and
		// nofile's contains a quoted null.
		for (String name : Arrays.asList("bad", "nofile")) {
			dsm.createDataSource(name);
			try {
				dsm.getConnection(name).close();
				fail(name);
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(name.equals("bad") ? "password" : "\"null\""));
			} finally {
				dsm.closeDataSource(name);
			}
		}
	}

	@Test
	public void daoBindsArgumentsAsParameters() throws Exception {
		dsm.createDataSource("pg");
		try (Connection c = dsm.getConnection("pg")) {
			DAO dao = DAO.create(c);
			dao.execute("create temp table dao_t(id int, name varchar(20))");
			// The quote in O'Neil would break SQL pasted as text, so success shows the arguments
			// are bound as parameters.
			assertEquals(1, dao.execute("insert into dao_t values (?, ?)", 1, "O'Neil"));
			dao.execute("insert into dao_t values (?, ?)", 2, "x");
			ResultSet rs = dao.query("select name from dao_t where name = ?", "O'Neil");
			assertTrue(rs.next());
			// The $ becomes as many placeholders as the count given, here two, which are then set
			// by index.
			PreparedStatement ps = dao.prepareInStatement("select count(*) from dao_t where id in ($)", 2);
			ps.setInt(1, 1);
			ps.setInt(2, 2);
			rs = ps.executeQuery();
			rs.next();
			assertEquals(2, rs.getInt(1));
			rs = dao.call("{call upper(?)}", "ab");
			rs.next();
			assertEquals("AB", rs.getString(1));
			rs = dao.mcall("{call lower(?)}", "AB").getResultSet();
			rs.next();
			assertEquals("ab", rs.getString(1));
			// DAO.create(null) makes a DAO with no connection, and the factory then returns it for
			// any connection; setFactory(null) in finally restores the default for later tests.
			final DAO mine = DAO.create(null);
			DAO.setFactory(new DaoFactory() {
				public DAO create(Connection conn) {
					return mine;
				}
			});
			assertSame(mine, DAO.create(c));
		} finally {
			DAO.setFactory(null);
			dsm.closeDataSource("pg");
		}
	}

	@Test
	public void tableLookupsGoThroughTheDatabasesManager() throws Exception {
		dsm.createDataSource("pg");
		dsm.createDataSource("mem");
		try (Connection c = dsm.getConnection("pg"); Connection m = dsm.getConnection("mem")) {
			DAO.create(c).execute("create table if not exists ds_lookup(id int)");
			DAO.create(m).execute("create table if not exists ds_lookup(id int)");
			// The upper-case name still finds ds_lookup, and getTables returns the name in the
			// lower case PostgreSQL stores.
			assertTrue(dsm.isExistTable("pg", "DS_LOOKUP"));
			assertEquals(Arrays.asList("ds_lookup"), dsm.getTables("pg", "ds_look%"));
			assertTrue(dsm.isExistTable("mem", "ds_lookup"));
			assertFalse(dsm.isExistTable("mem", "ds_none"));
			assertTrue(dsm.getTables("mem", "%").isEmpty());
		} finally {
			dsm.closeDataSource("pg");
			dsm.closeDataSource("mem");
		}
	}

	@Test
	public void updatesAndTableLookupsCloseTheirStatements() throws Exception {
		dsm.createDataSource("pg");
		dsm.createDataSource("mem");
		List<Statement> made = new ArrayList<Statement>();
		// Both connections are wrapped by spy, so every Statement the DAO and managers create is
		// recorded and can be checked as closed afterwards.
		try (Connection c = spy(dsm.getConnection("pg"), made); Connection m = spy(dsm.getConnection("mem"), made)) {
			DAO.create(c).execute("create temp table ds_closed(id int)");
			assertTrue(new PostgresManager().isExistTalbe(c, "ds_closed"));
			assertEquals(Arrays.asList("ds_closed"), new PostgresManager().getTables(c, "ds_closed"));
			DAO.create(m).execute("create table if not exists ds_lookup(id int)");
			assertTrue(new MemServerManager().isExistTalbe(m, "ds_lookup"));
			// Five: the two creates, the two PostgreSQL lookups and the one HSQLDB lookup.
			assertEquals(5, made.size());
			for (Statement s : made) assertTrue(s.isClosed());
		} finally {
			dsm.closeDataSource("pg");
			dsm.closeDataSource("mem");
		}
	}

	/** c, adding each statement made through it to made. */
	private static Connection spy(final Connection c, final List<Statement> made) {
		// Forwards every call to c and records only results that are Statements; every result is
		// returned unchanged.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(p, m, a) -> {
					Object r = m.invoke(c, a);
					if (r instanceof Statement) made.add((Statement) r);
					return r;
				});
	}

	@Test
	public void db2LookupsOfAnAddedDataSourceTakeTheConnectionSchema() throws Exception {
		dsm.createDataSource("mem");
		// added wraps mem's pool under a new name, and the factory makes every connection use
		// DB2ServerManager, so DB2 lookups run on HSQLDB.
		dsm.addDataSource("added", new DataSourceProxy(dsm.getDataSource("mem")));
		SqlManagerFactory.setFactory(new SqlManagerFactory() {
			public SqlManager createSqlManager(Connection conn) {
				return new DB2ServerManager();
			}
		});
		try (Connection m = dsm.getConnection("mem")) {
			DAO dao = DAO.create(m);
			// The syscat schema is dropped first so a rerun in the same JVM starts from an empty
			// catalog table.
			dao.execute("drop schema syscat if exists cascade");
			dao.execute("create schema syscat");
			dao.execute("create table syscat.tables(tabname varchar(99), type char(1), tabschema varchar(99))");
			// The only row is DS_DB2 of type T in schema PUBLIC; finding it by the lower-case
			// ds_db2 shows the lookup ignores case.
			dao.execute("insert into syscat.tables values ('DS_DB2', 'T', 'PUBLIC')");
			assertTrue(dsm.isExistTable("added", "ds_db2"));
			assertEquals(Arrays.asList("DS_DB2"), dsm.getTables("added", "ds_%"));
		} finally {
			SqlManagerFactory.setFactory(null);
			dsm.closeDataSource("added");
			dsm.closeDataSource("mem");
		}
	}

	@Test
	public void loadsWithoutUrlSettingsAndNamesDb2Databases() throws Exception {
		// The database name is the part after the port's slash, here sample.
		assertEquals("sample", dsm.getDbName("jdbc:db2://127.0.0.1:50000/sample"));
		// clearProperty returns the old template, which finally puts back.
		String url = System.clearProperty("datasource.url");
		URL[] path = { DataSourceManager.class.getProtectionDomain().getCodeSource().getLocation(),
				Log.class.getProtectionDomain().getCodeSource().getLocation(),
				ProxoolFacade.class.getProtectionDomain().getCodeSource().getLocation() };
		// The parent is the loader above the application class path, so DataSourceManager is
		// loaded afresh from these three locations only, and its initialization must not fail
		// without datasource.url.
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent())) {
			Class.forName(DataSourceManager.class.getName(), true, loader);
		} finally {
			System.setProperty("datasource.url", url);
		}
	}

	@Test
	public void tableCopierCopiesInItsThreadAndSwitchesTheProxy() throws Exception {
		dsm.createDataSource("pg");
		dsm.createDataSource("mem");
		try (Connection c = dsm.getConnection("pg"); Connection m = dsm.getConnection("mem")) {
			DAO.create(c).execute("drop table if exists ds_copy");
			DAO.create(c).execute("create table ds_copy(id int, name varchar(9))");
			// generate_series gives rows 1 to 5 named n1 to n5, and row 6 has a null name, so a
			// full copy shows 6 rows, 5 names and max n5.
			DAO.create(c).execute("insert into ds_copy select i, 'n' || i from generate_series(1, 5) i");
			DAO.create(c).execute("insert into ds_copy values (6, null)");
			DAO.create(m).execute("drop table ds_copy if exists");
			DAO.create(m).execute("create table ds_copy(id int, name varchar(9))");
			assertEquals("", copy("ds_copy"));
			ResultSet rs = DAO.create(m).query("select count(*), count(name), max(name) from ds_copy");
			rs.next();
			assertEquals("6 5 n5", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getString(3));
			// A source table that does not exist must make the copy report failure through the
			// listener.
			assertTrue(copy("ds_missing").startsWith("failed"));
		} finally {
			dsm.closeDataSource("pg");
			dsm.closeDataSource("mem");
		}
	}

	/** Copies one table from pg to mem; returns "" or "failed ..." and checks the proxy's target. */
	private String copy(String table) throws Exception {
		// Batch size 2 with 2 batches per transaction spreads the 6 rows over several batches and
		// transactions.
		final TableCopier copier = new TableCopier("pg", "mem");
		final CountDownLatch done = new CountDownLatch(1);
		final StringBuilder events = new StringBuilder();
		copier.setBatchSize(2);
		copier.setBatchInTrans(2);
		copier.addTask(new TableCopyTask(table));
		copier.setListener(new TableCopyListener() {
			public void tableCopyPrepare(TableCopier source) {
				// Preparing on the test thread would add an event, which the caller treats as a
				// failed copy.
				if (Thread.currentThread() == mainThread) events.append("same thread");
			}

			public void tableCopyDone(TableCopier source) {
				done.countDown();
			}

			public void tableCopyFailed(TableCopier source, Exception e) {
				events.append("failed ").append(e);
				done.countDown();
			}
		});
		copier.start();
		// The latch opens on done or failed; the loop then waits for the copier to finish before
		// the proxy is read.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		while (copier.isRunning()) Thread.sleep(10);
		try (Connection c = copier.getDataSourceProxy().getConnection()) {
			// After a good copy the proxy points at the target, HSQLDB; after a failure it stays
			// on the source, PostgreSQL.
			assertEquals(events.length() == 0 ? "HSQL Database Engine" : "PostgreSQL", c.getMetaData().getDatabaseProductName());
		}
		return events.toString();
	}

	/**
	 * Set when the test instance is built, on the thread that runs the test methods.
	 */
	private final Thread mainThread = Thread.currentThread();

	@Test
	public void sqlUtilEscapesPerDatabase() throws Exception {
		// For mssql every string literal gets the N prefix, and doubled quotes and literals
		// already prefixed stay as they are; for pg the SQL is unchanged.
		assertEquals("select N'a''b', N'c'", new SqlUtil("mssql").convertSql("select 'a''b', N'c'"));
		assertEquals("select 'a'", new SqlUtil("pg").convertSql("select 'a'"));
		assertEquals("O''Neil", SqlUtil.transDBUpdateString("O'Neil"));
		// Mode 0 brackets %, _ and [, mode 1 also brackets ], and mode 0 has an empty escape
		// clause.
		assertEquals("50[%][_]a[[]]", SqlUtil.transDBSearchString("50%_a[]", 0));
		assertEquals("50[%][_]a[[][]]", SqlUtil.transDBSearchString("50%_a[]", 1));
		assertEquals("", SqlUtil.getEscapeString(0));
		dsm.createDataSource("mem");
		try (Connection m = dsm.getConnection("mem")) {
			// Mode 2 escapes for the clause getEscapeString(2) appends, so 0%_\ matches literally;
			// only the first value contains it, giving a count of 1.
			String like = "%" + SqlUtil.transDBSearchString("0%_\\", 2) + "%";
			ResultSet rs = DAO.create(m).query("select count(*) from (values ('10%_\\1'), ('100x1')) t(s) where s like ?"
					+ SqlUtil.getEscapeString(2), like);
			rs.next();
			assertEquals(1, rs.getInt(1));
		} finally {
			dsm.closeDataSource("mem");
		}
	}
}
