// Stand-in for the host platform's API (kd.bos.*): the workflow designer's repository, kept in the store:
// designs (wf_model: key, name, entrabill, type, resourceid), deployed versions (wf_processdefinition: key,
// name, entrabill, type, version, resourceid), their schemes (wf_scheme: processdefinitionid, number, name,
// isdefault, jsonresourceid), resources (wf_resource: name, data) and mobile bill summaries
// (wf_mbillsummary_cfg: number, billtype = the bill's entity, the process's entrabill). Exports are JSON
// files of these records (DeployModel, ExportScheme); imports store them with new ids.
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;

public class RepositoryService {
	private static final String MODEL = "wf_model";
	private static final String DEFINITION = "wf_processdefinition";
	private static final String SCHEME = "wf_scheme";
	private static final String RESOURCE = "wf_resource";
	private static final String SUMMARY = "wf_mbillsummary_cfg";

	/** The design as a "<key>.process" file. */
	public DeployFile getDeployModel(long modelId) {
		DynamicObject model = required(MODEL, modelId);
		Map<String, Object> file = new LinkedHashMap<>();
		file.put("models", plain(single(model)));
		file.put("resources", plain(resources(single(model.get("resourceid")))));
		file.put("mobileBillSummaryCfg", plain(summaries(model.getString("entrabill"))));
		return new DeployFile(model.getString("key") + ".process", json(file));
	}

	/** The deployed version with its schemes as a "<key>.scheme" file. */
	public DeployFile getExportScheme(long processDefinitionId) {
		DynamicObject definition = required(DEFINITION, processDefinitionId);
		List<DynamicObject> schemes = Store.query(SCHEME,
				new QFilter[] {new QFilter("processdefinitionid", "=", processDefinitionId)});
		List<Object> resourceIds = single(definition.get("resourceid"));
		for (DynamicObject scheme : schemes) {
			resourceIds.add(scheme.get("jsonresourceid"));
		}
		List<Object> summaries = plain(summaries(definition.getString("entrabill")));
		for (Object summary : summaries) {
			Map<String, Object> row = cast(summary);
			row.put("billtype_id", row.get("billtype") instanceof Map ? cast(row.get("billtype")).get("id") : row.get("billtype"));
		}
		Map<String, Object> file = new LinkedHashMap<>();
		file.put("processDefinitions", plain(single(definition)));
		file.put("schemes", plain(schemes));
		file.put("resources", plain(resources(resourceIds)));
		file.put("mobileBillSummaryCfg", summaries);
		return new DeployFile(definition.getString("key") + ".scheme", json(file));
	}

	/** Stores the designs (over the design with the same key when covering), with new resource ids. */
	public void deployModel(DeployModel deployModel, boolean isCover, boolean isCoverSummaryCfg) {
		Map<Object, Object> resourceIds = saveResources(deployModel.getResources());
		for (DynamicObject model : deployModel.getModels()) {
			List<DynamicObject> same = Store.query(MODEL, new QFilter[] {new QFilter("key", "=", model.getString("key"))});
			model.set("id", isCover && !same.isEmpty() ? same.get(0).getPkValue() : 0L);
			model.set("resourceid", resourceIds.get(model.get("resourceid")));
			Store.save(model);
		}
		saveSummaries(deployModel.getMobileBillSummaryCfg(), isCoverSummaryCfg);
	}

	/** Deploys each scheme file (but DONOTHING ones) as the next version of its process. */
	public void importSchemes(List<ImportSchemeParameter> parameters) {
		for (ImportSchemeParameter parameter : parameters) {
			if (parameter.getImportType() == ImportType.DONOTHING) {
				continue;
			}
			ExportScheme scheme = JSON.parseObject(parameter.getSchemeContent(), ExportScheme.class);
			Map<Object, Object> resourceIds = saveResources(scheme.getResources());
			DynamicObject definition = scheme.getProcessDefinitions().get(0);
			DynamicObject latest = latest(definition.getString("key"));
			Object oldId = definition.getPkValue();
			definition.set("id", 0L);
			definition.set("version", latest == null ? 1L : latest.getLong("version") + 1);
			definition.set("resourceid", resourceIds.get(definition.get("resourceid")));
			Store.save(definition);
			for (DynamicObject row : scheme.getSchemes()) {
				if (oldId == null || String.valueOf(oldId).equals(row.getString("processdefinitionid"))) {
					row.set("id", 0L);
					row.set("processdefinitionid", definition.getPkValue());
					row.set("jsonresourceid", resourceIds.get(row.get("jsonresourceid")));
					Store.save(row);
				}
			}
			saveSummaries(scheme.getMobileBillSummaryCfg(), Boolean.TRUE.equals(parameter.getCoverSummaryCfg()));
		}
	}

	public ProcessDefinitionEntity getLatestProcessDefinitionByKey(String key) {
		DynamicObject latest = latest(key);
		return latest == null ? null : new ProcessDefinitionEntity(latest);
	}

	public ResourceEntity getResourceById(Long resourceId) {
		DynamicObject resource = Store.load(RESOURCE, resourceId);
		return resource == null ? null : new ResourceEntity(resource);
	}

	/** The record as its entity's class (a process definition, a resource), else the record; null if none. */
	public Object findEntityById(Long id, String entity, String fields) {
		DynamicObject record = Store.load(entity, id);
		if (record == null) {
			return null;
		}
		if (DEFINITION.equals(entity)) {
			return new ProcessDefinitionEntity(record);
		}
		return RESOURCE.equals(entity) ? new ResourceEntity(record) : record;
	}

	private static DynamicObject required(String entity, long id) {
		DynamicObject record = Store.load(entity, id);
		if (record == null) {
			throw new KDBizException(String.format("%s %s does not exist.", entity, id));
		}
		return record;
	}

	private static DynamicObject latest(String key) {
		DynamicObject latest = null;
		for (DynamicObject definition : Store.query(DEFINITION, new QFilter[] {new QFilter("key", "=", key)})) {
			if (latest == null || definition.getLong("version") > latest.getLong("version")) {
				latest = definition;
			}
		}
		return latest;
	}

	private static List<DynamicObject> resources(List<Object> ids) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object id : ids) {
			DynamicObject resource = id == null ? null : Store.load(RESOURCE, id);
			if (resource != null) {
				out.add(resource);
			}
		}
		return out;
	}

	private static List<DynamicObject> summaries(String bill) {
		return bill == null ? new ArrayList<>() : Store.query(SUMMARY, new QFilter[] {new QFilter("billtype", "=", bill)});
	}

	/** Stores the resources with new ids; old id to new id. */
	private static Map<Object, Object> saveResources(List<DynamicObject> resources) {
		Map<Object, Object> ids = new HashMap<>();
		for (DynamicObject resource : resources) {
			Object oldId = resource.getPkValue();
			resource.set("id", 0L);
			Store.save(resource);
			ids.put(oldId, resource.getPkValue());
		}
		return ids;
	}

	/** Stores the summaries; one with the number and bill of a stored one replaces it only when covering. */
	private static void saveSummaries(List<DynamicObject> summaries, boolean cover) {
		for (DynamicObject summary : summaries) {
			Object bill = summary.values().containsKey("billtype_id") ? summary.values().remove("billtype_id")
					: summary.getString("billtype");
			summary.set("billtype", bill);
			List<DynamicObject> same = Store.query(SUMMARY, new QFilter[] {
				new QFilter("number", "=", summary.getString("number")), new QFilter("billtype", "=", bill)});
			if (same.isEmpty()) {
				summary.set("id", 0L);
			} else if (cover) {
				summary.set("id", same.get(0).getPkValue());
			} else {
				continue;
			}
			Store.save(summary);
		}
	}

	private static <T> List<T> single(T item) {
		List<T> list = new ArrayList<>();
		list.add(item);
		return list;
	}

	private static List<Object> plain(List<DynamicObject> records) {
		List<Object> out = new ArrayList<>();
		for (DynamicObject record : records) {
			out.add(Json.plain(record));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object map) {
		return (Map<String, Object>) map;
	}

	private static String json(Object value) {
		return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
	}
}
