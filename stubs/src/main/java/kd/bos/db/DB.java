// Stand-in for the host platform's API (kd.bos.*): SQL handed on to H2 in memory, one database per
// DBRoute and environment (Host.env). On first use a route runs every schema/<route>.sql on the class
// path (the project's tables).
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.SqlParameter;

public final class DB {
	private static volatile String run = UUID.randomUUID().toString().replace("-", "");
	private static final Map<String, Boolean> READY = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

	private DB() {
	}

	/** A connection to the route's H2 database, its schema made on first use. */
	public static Connection connection(DBRoute route) throws SQLException {
		String key = route.getRouteKey();
		String db = key + "_" + kd.bos.host.Host.env();
		Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + "_" + run + ";DB_CLOSE_DELAY=-1;MODE=Regular;CASE_INSENSITIVE_IDENTIFIERS=TRUE", "sa", "");
		if (READY.putIfAbsent(db, Boolean.TRUE) == null) {
			createSchema(c, key);
		}
		return c;
	}

	private static void createSchema(Connection c, String route) throws SQLException {
		try {
			Enumeration<URL> urls = DB.class.getClassLoader().getResources("schema/" + route + ".sql");
			while (urls.hasMoreElements()) {
				String script;
				try (InputStream in = urls.nextElement().openStream()) {
					script = new String(kd.bos.host.Host.readAll(in), StandardCharsets.UTF_8);
				}
				script = script.replaceAll("(?m)^\\s*--.*$", "");
				try (Statement st = c.createStatement()) {
					for (String sql : script.split(";")) {
						if (!sql.trim().isEmpty()) {
							st.execute(sql);
						}
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
	}


	/** Starts over with empty databases (for tests). */
	public static void reset() {
		run = UUID.randomUUID().toString().replace("-", "");
		READY.clear();
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection c = connection(route); PreparedStatement ps = c.prepareStatement(strip(sql))) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (Connection c = connection(route); PreparedStatement ps = c.prepareStatement(strip(sql))) {
			bind(ps, params);
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
		Object[] values = new Object[params == null ? 0 : params.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = params[i].getValue();
		}
		return execute(route, sql, values);
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (Connection c = connection(route); PreparedStatement ps = c.prepareStatement(strip(sql))) {
			for (Object[] p : params) {
				bind(ps, p);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static String strip(String sql) {
		String s = sql.trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object v = params[i];
			if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			} else if (v instanceof Boolean) {
				v = ((Boolean) v) ? "1" : "0";
			}
			ps.setObject(i + 1, v);
		}
	}

	public static long genLongId(String table) {
		return IDS.incrementAndGet();
	}

	public static long[] genLongIds(String table, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = IDS.incrementAndGet();
		}
		return ids;
	}

	public static long genGlobalLongId() {
		return IDS.incrementAndGet();
	}
}
