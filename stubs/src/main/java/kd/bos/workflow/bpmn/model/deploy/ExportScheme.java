// Stand-in for the host platform's API (kd.bos.*): a deployed process as the workflow designer exports it
// (a ".scheme" file, JSON: {"processDefinitions": [wf_processdefinition records], "schemes": [wf_scheme
// records], "resources": [wf_resource records], "mobileBillSummaryCfg": [wf_mbillsummary_cfg records,
// each with billtype_id]}); the binder names the class that reads it.
package kd.bos.workflow.bpmn.model.deploy;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

public class ExportScheme {
	private final List<DynamicObject> processDefinitions;
	private final List<DynamicObject> schemes;
	private final List<DynamicObject> resources;
	private final List<DynamicObject> mobileBillSummaryCfg;

	@JSONCreator
	public ExportScheme(@JSONField(name = "processDefinitions") List<JSONObject> processDefinitions,
			@JSONField(name = "schemes") List<JSONObject> schemes,
			@JSONField(name = "resources") List<JSONObject> resources,
			@JSONField(name = "mobileBillSummaryCfg") List<JSONObject> mobileBillSummaryCfg) {
		this.processDefinitions = DeployModel.objects("wf_processdefinition", processDefinitions);
		this.schemes = DeployModel.objects("wf_scheme", schemes);
		this.resources = DeployModel.objects("wf_resource", resources);
		this.mobileBillSummaryCfg = DeployModel.objects("wf_mbillsummary_cfg", mobileBillSummaryCfg);
	}

	public static Object getDCBinder() {
		return ExportScheme.class;
	}

	public List<DynamicObject> getProcessDefinitions() {
		return processDefinitions;
	}

	public List<DynamicObject> getSchemes() {
		return schemes;
	}

	public List<DynamicObject> getResources() {
		return resources;
	}

	public List<DynamicObject> getMobileBillSummaryCfg() {
		return mobileBillSummaryCfg;
	}
}
