// Stand-in for the host platform: keeps an entity whose metadata names a table
// (form.<id>.table=, form.<id>.<entry>.table=) in H2, so that the project's SQL and the data store see
// one record. A field's column is F and its key in upper case; id is FID, an entry row's id FENTRYID
// and its order FSEQ, unless metadata names a field's column (form.<id>.column.<field>). An entity
// with tables for its entries only stays in the store, its entries' rows here. A reference whose
// metadata is $<field> is of the entity that the row's field names.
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
			for (Map.Entry<String, Object> e : obj.values().entrySet()) {
				if (!(e.getValue() instanceof DynamicObjectCollection)) {
					head.put(e.getKey(), e.getValue());
				}
			}
			insert(c, entity, table(entity), head, "FID", id, null, null);
			insertEntries(c, entity, obj);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True for an entity that the store keeps, with tables for its entries. */
	public static boolean entriesMapped(String entity) {
		return !mapped(entity) && !entries(entity).isEmpty();
	}

	/** Writes the rows of the entries that have tables, in place of those there. */
	public static synchronized void saveEntries(String entity, DynamicObject obj) {
		try (Connection c = DB.connection(DBRoute.of(route(entity)))) {
			deleteEntries(c, entity, obj.getPkValue());
			insertEntries(c, entity, obj);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the rows of the entries that have tables into the object. */
	public static synchronized DynamicObject loadEntries(String entity, DynamicObject obj) {
		try (Connection c = DB.connection(DBRoute.of(route(entity)))) {
			readEntries(c, entity, obj, obj.getPkValue());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return obj;
	}

	private static void insertEntries(Connection c, String entity, DynamicObject obj) throws SQLException {
		for (String entry : entries(entity)) {
			int seq = 0;
			for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
				Map<String, Object> cols = new LinkedHashMap<>(row.values());
				cols.remove("seq");
				insert(c, entity, Metadata.get("form." + entity + "." + entry + ".table"), cols, "FENTRYID", row.getPkValue(), obj.getPkValue(), ++seq);
			}
		}
	}

	private static void insert(Connection c, String entity, String table, Map<String, Object> values, String idColumn, Object id, Object parentId, Integer seq) throws SQLException {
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
			String col = column(entity, e.getKey());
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

	/** A field's column: the one metadata names, else F and the key in upper case. */
	private static String column(String entity, String field) {
		String col = Metadata.get("form." + entity + ".column." + field);
		return col != null ? col : "F" + field.toUpperCase();
	}

	/** The field of a column. */
	private static String field(String entity, String column) {
		for (String field : Metadata.keys("form." + entity + ".column.")) {
			if (column.equalsIgnoreCase(Metadata.get("form." + entity + ".column." + field))) {
				return field;
			}
		}
		return column.substring(1).toLowerCase();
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
				readEntries(c, entity, obj, id);
				out.add(obj);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	private static void readEntries(Connection c, String entity, DynamicObject obj, Object id) throws SQLException {
		for (String entry : entries(entity)) {
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
			rows.clear();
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
	}

	private static void fill(String entity, DynamicObject obj, Map<String, Object> cols) {
		for (Map.Entry<String, Object> e : cols.entrySet()) {
			if (e.getKey().startsWith("F")) {
				String key = field(entity, e.getKey());
				Object v = e.getValue();
				String ref = Metadata.get("form." + entity + ".ref." + key);
				if (ref != null && ref.startsWith("$")) {
					Object named = cols.get("F" + ref.substring(1).toUpperCase());
					ref = named == null ? null : named.toString();
				}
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
		deleteEntries(c, entity, pk);
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table(entity) + " WHERE FID = ?")) {
			ps.setObject(1, pk);
			return ps.executeUpdate();
		}
	}

	private static void deleteEntries(Connection c, String entity, Object pk) throws SQLException {
		for (String entry : entries(entity)) {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + Metadata.get("form." + entity + "." + entry + ".table") + " WHERE FID = ?")) {
				ps.setObject(1, pk);
				ps.executeUpdate();
			}
		}
	}
}
