// Stand-in for the host platform's API (kd.bos.*): code rules. A rule is a bos_coderule record (number,
// name, bizobject = the entity it numbers, bizapp = app id, prefix); a number is the entity's rule prefix
// followed by the entity's next sequence value (kept as the bos_coderule_serial record of that entity).
// Rules export as SQL text of their records (kd.bos.host.RecordSql).
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {
	private static final String RULE = "bos_coderule";
	private static final String SERIAL = "bos_coderule_serial";

	private CodeRuleServiceHelper() {
	}

	public static String getNumber(String entity, DynamicObject data, String orgId) {
		List<DynamicObject> rules = Store.query(RULE, new QFilter[] {new QFilter("bizobject", "=", entity)});
		String prefix = rules.isEmpty() || rules.get(0).getString("prefix") == null ? "" : rules.get(0).getString("prefix");
		long next;
		synchronized (CodeRuleServiceHelper.class) {
			DynamicObject serial = Store.load(SERIAL, entity);
			if (serial == null) {
				serial = Store.newObject(SERIAL);
				serial.set("id", entity);
			}
			next = serial.getLong("serial") + 1;
			serial.set("serial", next);
			Store.save(serial);
		}
		return prefix + String.format("%06d", next);
	}

	public static List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> ruleIds) {
		List<CoderuleFile> files = new ArrayList<>();
		for (String id : ruleIds) {
			DynamicObject rule = Store.load(RULE, id);
			if (rule != null) {
				files.add(new CoderuleFile("coderule_" + rule.getString("number"),
						Collections.singletonList(RecordSql.insert(rule).trim())));
			}
		}
		return files;
	}

	public static List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
		List<CodeRuleInfo> out = new ArrayList<>();
		for (DynamicObject rule : Store.query(RULE, new QFilter[] {new QFilter("bizapp", "in", appIds)})) {
			out.add(new CodeRuleInfo(rule.getString("id"), rule.getString("name")));
		}
		return out;
	}
}
