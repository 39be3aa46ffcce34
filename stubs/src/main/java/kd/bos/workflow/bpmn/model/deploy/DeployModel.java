// Stand-in for the host platform's API (kd.bos.*): a process design as the workflow designer exports it
// (a ".process" file, JSON: {"models": [wf_model records], "resources": [wf_resource records],
// "mobileBillSummaryCfg": [wf_mbillsummary_cfg records]}); the binder names the class that reads it.
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;

public class DeployModel {
	private final List<DynamicObject> models;
	private final List<DynamicObject> resources;
	private final List<DynamicObject> mobileBillSummaryCfg;

	@JSONCreator
	public DeployModel(@JSONField(name = "models") List<JSONObject> models,
			@JSONField(name = "resources") List<JSONObject> resources,
			@JSONField(name = "mobileBillSummaryCfg") List<JSONObject> mobileBillSummaryCfg) {
		this.models = objects("wf_model", models);
		this.resources = objects("wf_resource", resources);
		this.mobileBillSummaryCfg = objects("wf_mbillsummary_cfg", mobileBillSummaryCfg);
	}

	public static Object getDCBinder() {
		return DeployModel.class;
	}

	public List<DynamicObject> getModels() {
		return models;
	}

	public List<DynamicObject> getResources() {
		return resources;
	}

	public List<DynamicObject> getMobileBillSummaryCfg() {
		return mobileBillSummaryCfg;
	}

	static List<DynamicObject> objects(String entity, List<JSONObject> rows) {
		List<DynamicObject> out = new ArrayList<>();
		if (rows != null) {
			for (JSONObject row : rows) {
				out.add(Json.toObject(entity, row));
			}
		}
		return out;
	}
}
