// Stand-in for the host platform: the development portal's dialog that uploads SQL scripts of an app
// (bos_devp_uploadinfo). Custom parameters: selectappids (the apps offered) and uploadsourcetype
// (uploaddbsql: table SQL, else preset SQL). The user picks the app (field belongappid; the first app
// when none is set) and the database route (field database), uploads files to its attachment panel and
// confirms (btnok): it returns {urlinfo: [{<file name>: <url>}], belongappid, sourcetype, database}.
package kd.bos.host;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UploadInfoPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	@SuppressWarnings("unchecked")
	public void click(EventObject e) {
		FormShowParameter param = getView().getFormShowParameter();
		JSONArray urls = new JSONArray();
		for (Map<String, Object> file : ((AttachmentPanel) getControl("attachmentpanel")).getAttachmentData()) {
			JSONObject url = new JSONObject();
			url.put(String.valueOf(file.get("name")), file.get("url"));
			urls.add(url);
		}
		Object app = getModel().getValue("belongappid");
		Map<String, Object> data = new HashMap<>();
		data.put("urlinfo", urls);
		data.put("belongappid", app != null ? String.valueOf(app) : ((List<String>) param.getCustomParam("selectappids")).get(0));
		data.put("sourcetype", "uploaddbsql".equals(param.getCustomParam("uploadsourcetype")) ? "建表SQL" : "预置SQL");
		data.put("database", getModel().getValue("database"));
		getView().returnDataToParent(data);
		getView().close();
	}
}
