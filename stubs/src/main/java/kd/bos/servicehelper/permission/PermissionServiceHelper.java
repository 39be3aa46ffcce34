// Stand-in for the host platform's API (kd.bos.*): permission checks and the export and import of roles.
// Stored form of rights: a user holds a permission item on an entity when its bos_user record has a row
// in entry "permentry" with fields "entitytype" (form number) and "permitem" (permission item id), and
// optionally "bizapp" (app id; empty grants in every app). A business role disables an item when the user
// is assigned to it (perm_userbizrole: user, bizrole) and its perm_bizrole record has a row in entry
// "bizroledisperm" (bizapp, entitytype, permitem). Admin users (Host.isAdmin) hold every item.
// Roles are exported as the roles' stored records in SQL text (see kd.bos.host.RecordSql) and imported
// back into the store. The stand-in keeps no permission cache: every check reads the store.
package kd.bos.servicehelper.permission;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {
	private static final Log LOG = LogFactory.getLog(PermissionServiceHelper.class);

	private PermissionServiceHelper() {
	}

	public static boolean isAdminUser(long userId) {
		return Host.isAdmin(userId);
	}

	/** 1 when the user holds the permission item on the entity (in the app, when given), else 0. */
	public static int checkPermission(long userId, String orgViewType, long orgId, String appId, String entity,
			String permItem) {
		// The orgViewType and orgId arguments are ignored here, so a right the user holds counts
		// in every org. The platform checks the right within the given org.
		return hasPermission(userId, appId, entity, permItem) ? 1 : 0;
	}

	public static int checkPermission(long userId, String orgViewType, List<Long> orgIds, String appId,
			String entity, String permItem) {
		// The orgs in the list are ignored here, as in the overload above.
		return hasPermission(userId, appId, entity, permItem) ? 1 : 0;
	}

	private static boolean hasPermission(long userId, String appId, String entity, String permItem) {
		if (Host.isAdmin(userId)) {
			return true;
		}
		DynamicObject user = Store.load("bos_user", userId);
		if (user == null || !grants(user.getDynamicObjectCollection("permentry"), appId, entity, permItem)) {
			return false;
		}
		for (DynamicObject assigned : Store.query("perm_userbizrole",
				new QFilter[] {new QFilter("user", "=", userId)})) {
			DynamicObject role = Store.load("perm_bizrole", assigned.getString("bizrole"));
			if (role != null && grants(role.getDynamicObjectCollection("bizroledisperm"), appId, entity, permItem)) {
				return false;
			}
		}
		return true;
	}

	private static boolean grants(Collection<DynamicObject> rows, String appId, String entity, String permItem) {
		for (DynamicObject row : rows) {
			String app = row.getString("bizapp");
			if (entity.equals(row.getString("entitytype")) && permItem.equals(row.getString("permitem"))
					&& (appId == null || app == null || app.isEmpty() || appId.equals(app))) {
				return true;
			}
		}
		return false;
	}

	/** The stand-in caches no rights, so there is nothing to clear. */
	public static void clearAllCache() {
		LOG.info("permission cache cleared");
	}

	public static String generateComRolesSql(Set<String> roleIds) {
		return records("perm_role", roleIds);
	}

	public static String generateBizRolesSql(Set<Long> roleIds) {
		return records("perm_bizrole", roleIds);
	}

	/** The flags pick parts of a rule in the platform's export; the stand-in writes whole records. */
	public static String generateOpRulesSql(Set<String> ruleIds, boolean part1, boolean part2, boolean part3,
			boolean part4) {
		return records("perm_operationrule", ruleIds);
	}

	private static String records(String entity, Set<?> ids) {
		StringBuilder sql = new StringBuilder();
		for (Object id : ids) {
			DynamicObject record = Store.load(entity, id);
			if (record != null) {
				sql.append(RecordSql.insert(record));
			}
		}
		return sql.toString();
	}

	/** Writes the statements into files of at most {@code batchSize} characters each; their paths. */
	public static List<String> exportDataBySqlFile(StringBuilder sql, String localPath, int batchSize) {
		List<String> files = new ArrayList<>();
		List<String> statements = RecordSql.split(sql.toString());
		StringBuilder batch = new StringBuilder();
		for (int i = 0; i <= statements.size(); i++) {
			boolean last = i == statements.size();
			if (batch.length() > 0 && (last || batch.length() + statements.get(i).length() > batchSize)) {
				File file = new File(localPath, "perm_" + (files.size() + 1) + ".sql");
				try {
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), batch.toString().getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				files.add(file.getPath());
				batch.setLength(0);
			}
			if (!last) {
				batch.append(statements.get(i)).append(System.lineSeparator());
			}
		}
		return files;
	}

	/** Reads the files' records back into the store; false when a file cannot be read. */
	public static boolean importDataBySqlFile(List<String> files) {
		try {
			List<DynamicObject> records = new ArrayList<>();
			for (String file : files) {
				records.addAll(RecordSql.parse(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)));
			}
			for (DynamicObject record : records) {
				Store.save(record);
			}
			return true;
		} catch (IOException | RuntimeException e) {
			LOG.error("import of rights failed", e);
			return false;
		}
	}
}
