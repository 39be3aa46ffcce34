// Stand-in for the host platform: the integration product's connections (isc_database_link) and data
// copy (isc_data_copy_trigger). A test asks the linked environment for an app token and logs in there
// (HOST.md part 7); a deployment is kept on the link; both answer {success, message}. Starting a trigger
// keeps what it is given as an execution (isc_data_copy_execution: number, data_copy_trigger, params) and
// answers {success, msg, execution_number}; no data is copied here.
package kd.bos.host.isc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ISCDataCopyService {
	public Map<String, Object> start(String number, Map<String, Object> params, Object context) {
		Map<String, Object> result = new HashMap<>(3);
		DynamicObject trigger = null;
		for (DynamicObject t : Store.query("isc_data_copy_trigger", new QFilter("number", "=", number).toArray())) {
			trigger = t;
		}
		if (trigger == null) {
			result.put("success", false);
			result.put("msg", "no data copy trigger " + number);
			return result;
		}
		DynamicObject execution = Store.newObject("isc_data_copy_execution");
		execution.set("data_copy_trigger", trigger);
		execution.set("params", JSON.toJSONString(params));
		execution.set("status", "started");
		Store.save(execution);
		execution.set("number", number + "-" + execution.getPkValue());
		Store.save(execution);
		Host.out("[isc] data copy " + number + " started: " + execution.getString("number"));
		result.put("success", true);
		result.put("msg", "started " + execution.getString("number"));
		result.put("execution_number", execution.getString("number"));
		return result;
	}

	public Map<String, Object> testConnection(String number) {
		DynamicObject link = link(number);
		if (link == null) {
			return answer(false, "no connection " + number);
		}
		String port = link.getString("server_port");
		String base = link.getString("http_protocal") + "://" + link.getString("server_ip")
				+ (port == null || "0".equals(port) ? "" : ":" + port) + (link.getString("web_app") == null ? "" : link.getString("web_app"));
		try {
			JSONObject req = new JSONObject();
			req.put("appId", link.getString("appid"));
			req.put("appSecuret", link.getString("appsecret_new"));
			req.put("tenantid", link.getString("tenant"));
			req.put("accountId", link.getString("account"));
			JSONObject token = post(base + "/api/getAppToken.do", req);
			if (!"success".equals(token.getString("state"))) {
				return answer(false, token.getString("errorMsg"));
			}
			req.put("apptoken", token.getJSONObject("data").getString("app_token"));
			req.put("user", link.getString("user"));
			JSONObject login = post(base + "/api/login.do", req);
			return "success".equals(login.getString("state")) ? answer(true, "") : answer(false, login.getString("errorMsg"));
		} catch (IOException | RuntimeException e) {
			return answer(false, "cannot reach " + base + ": " + e);
		}
	}

	public Map<String, Object> deployConnection(Map<String, Object> request) {
		DynamicObject link = link((String) request.get("number"));
		if (link == null) {
			return answer(false, "no connection " + request.get("number"));
		}
		link.set("deploy_url", request.get("ierpUrl"));
		link.set("permission_mode", request.get("permissionMode"));
		link.set("deployed", "1");
		Store.save(link);
		return answer(true, "");
	}

	private static DynamicObject link(String number) {
		for (DynamicObject link : Store.query("isc_database_link", new QFilter("number", "=", number).toArray())) {
			return link;
		}
		return null;
	}

	private static JSONObject post(String url, JSONObject body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return JSON.parseObject(in == null ? "" : new String(Host.readAll(in), StandardCharsets.UTF_8));
		}
	}

	private static Map<String, Object> answer(boolean success, String message) {
		Map<String, Object> result = new HashMap<>(2);
		result.put("success", success);
		result.put("message", message);
		return result;
	}
}
