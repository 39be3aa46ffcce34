// Stand-in for the host platform: keeps an entity whose metadata names a table
// (form.<id>.table=, form.<id>.<entry>.table=) in H2, so that the project's SQL and the data store see
// one record. A field's column is F and its key in upper case; id is FID, an entry row's id FENTRYID
// and its order FSEQ.
package kd.bos.host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SqlTable {
	private SqlTable() {
	}

	public static boolean mapped(String entity) {
		return Metadata.get("form." + entity + ".table") != null;
	}

	private static String table(String entity) {
		return Metadata.get("form." + entity + ".table");
	}

	private static String route(String entity) {
		String r = Metadata.get("form." + entity + ".route");
		return r == null ? "sys" : r;
	}

	private static List<String> entries(String entity) {
		List<String> out = new ArrayList<>();
		for (String k : Metadata.keys("form." + entity + ".")) {
			if (k.endsWith(".table") && k.indexOf('.') == k.lastIndexOf('.')) {
				out.add(k.substring(0, k.indexOf('.')));
			}
		}
		return out;
	}

	public static synchronized void save(String entity, DynamicObject obj) {
		try (Connection c = DB.connection(DBRoute.of(route(entity)))) {
			Object id = obj.getPkValue();
			delete(c, entity, id);
			Map<String, Object> head = new LinkedHashMap<>();
			List<String> entryKeys = entries(entity);
			for (Map.Entry<String, Object> e : obj.values().entrySet()) {
				if (!(e.getValue() instanceof DynamicObjectCollection)) {
					head.put(e.getKey(), e.getValue());
				}
			}
			insert(c, table(entity), head, "FID", id, null, null);
			for (String entry : entryKeys) {
				int seq = 0;
				for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
					Map<String, Object> cols = new LinkedHashMap<>(row.values());
					cols.remove("seq");
					insert(c, Metadata.get("form." + entity + "." + entry + ".table"), cols, "FENTRYID", row.getPkValue(), id, ++seq);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void insert(Connection c, String table, Map<String, Object> values, String idColumn, Object id, Object parentId, Integer seq) throws SQLException {
		List<String> cols = new ArrayList<>();
		List<Object> args = new ArrayList<>();
		cols.add(idColumn);
		args.add(id);
		if (parentId != null) {
			cols.add("FID");
			args.add(parentId);
			cols.add("FSEQ");
			args.add(seq);
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if ("id".equals(e.getKey())) {
				continue;
			}
			String col = "F" + e.getKey().toUpperCase();
			ensureColumn(c, table, col);
			cols.add(col);
			args.add(toColumn(e.getValue()));
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(",", cols)).append(") VALUES (");
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
			for (int i = 0; i < args.size(); i++) {
				ps.setObject(i + 1, args.get(i));
			}
			ps.executeUpdate();
		}
	}

	private static void ensureColumn(Connection c, String table, String col) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col + " VARCHAR(4000)")) {
			ps.execute();
		}
	}

	private static Object toColumn(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "1" : "0";
		}
		if (v instanceof Date) {
			return new java.sql.Timestamp(((Date) v).getTime());
		}
		return v;
	}

	public static synchronized DynamicObject load(String entity, Object pk) {
		for (DynamicObject o : all(entity)) {
			if (String.valueOf(o.getPkValue()).equals(String.valueOf(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk))) {
				return o;
			}
		}
		return null;
	}

	public static synchronized List<DynamicObject> all(String entity) {
		List<DynamicObject> out = new ArrayList<>();
		try (Connection c = DB.connection(DBRoute.of(route(entity)))) {
			for (Map<String, Object> head : rows(c, "SELECT * FROM " + table(entity), null)) {
				DynamicObject obj = Store.newObject(entity);
				Object id = head.remove("FID");
				obj.set("id", id instanceof Number ? ((Number) id).longValue() : id);
				fill(entity, obj, head);
				for (String entry : entries(entity)) {
					DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
					for (Map<String, Object> r : rows(c, "SELECT * FROM " + Metadata.get("form." + entity + "." + entry + ".table") + " WHERE FID = ? ORDER BY FSEQ", id)) {
						DynamicObject row = rows.addNew();
						Object rowId = r.remove("FENTRYID");
						r.remove("FID");
						Object seq = r.remove("FSEQ");
						row.set("id", rowId instanceof Number ? ((Number) rowId).longValue() : rowId);
						if (seq != null) {
							row.set("seq", ((Number) seq).intValue());
						}
						fill(entity, row, r);
					}
				}
				out.add(obj);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	private static void fill(String entity, DynamicObject obj, Map<String, Object> cols) {
		for (Map.Entry<String, Object> e : cols.entrySet()) {
			if (e.getKey().startsWith("F")) {
				String key = e.getKey().substring(1).toLowerCase();
				Object v = e.getValue();
				String ref = Metadata.get("form." + entity + ".ref." + key);
				if (ref != null && v != null) {
					v = Store.load(ref, v);
				}
				obj.set(key, v instanceof java.sql.Timestamp ? new Date(((java.sql.Timestamp) v).getTime()) : v);
			}
		}
	}

	private static List<Map<String, Object>> rows(Connection c, String sql, Object arg) throws SQLException {
		List<Map<String, Object>> out = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			if (arg != null) {
				ps.setObject(1, arg);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					out.add(row);
				}
			}
		}
		return out;
	}

	public static synchronized boolean delete(String entity, Object pk) {
		try (Connection c = DB.connection(DBRoute.of(route(entity)))) {
			return delete(c, entity, pk) > 0;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int delete(Connection c, String entity, Object pk) throws SQLException {
		for (String entry : entries(entity)) {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + Metadata.get("form." + entity + "." + entry + ".table") + " WHERE FID = ?")) {
				ps.setObject(1, pk);
				ps.executeUpdate();
			}
		}
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table(entity) + " WHERE FID = ?")) {
			ps.setObject(1, pk);
			return ps.executeUpdate();
		}
	}
}
