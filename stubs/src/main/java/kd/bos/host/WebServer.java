// Stand-in for the host platform: answers another environment's calls on 127.0.0.1 (serve <port>).
// /api/getAppToken.do checks the app secret against a bos_apiapp record (number = app id, secret) and
// the data center id against this host's account; /api/login.do takes that app token and a user, a
// bos_user record whose phone or number is the one sent; both hand out tokens. /kapi/app/<app>/<api>
// with a valid access_token calls the web API plug-in that metadata names (app.<app>.webapi.<api>)
// with the JSON body and answers its ApiResult as JSON. /auth/getAllDatacenters.do lists this host's
// data center (settings ricc.account, ricc.account.name). Any context path before these is ignored.
// Calls are answered in the environment (Host.env) that was current at serve, a /kapi call as the
// user that logged in.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;

/**
 * Answers the calls with tokens that live only in these two in-memory maps, shared by every server
 * that serve starts and kept across stop, and that never expire, unlike the platform's app and
 * access tokens, which do.
 */
public final class WebServer {
	private static final Map<String, String> APP_TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, Object> ACCESS_TOKENS = new ConcurrentHashMap<>();
	private static volatile HttpServer server;

	private WebServer() {
	}

	/** Starts answering on 127.0.0.1:{@code port}. */
	public static synchronized void serve(int port) {
		if (server != null) {
			server.stop(0);
		}
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String env = Host.env();
		s.createContext("/", ex -> {
			Host.env(env);
			handle(ex);
		});
		s.start();
		server = s;
		Host.out("[api] serving on 127.0.0.1:" + s.getAddress().getPort());
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static boolean isServing() {
		return server != null;
	}

	/** The port served, else the setting ricc.port (8080). */
	public static int port() {
		HttpServer s = server;
		return s != null ? s.getAddress().getPort() : Integer.getInteger("ricc.port", 8080);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		int status = 200;
		String answer;
		try {
			String body = read(ex.getRequestBody());
			if (path.endsWith("/api/getAppToken.do")) {
				answer = appToken(JSON.parseObject(body));
			} else if (path.endsWith("/api/login.do")) {
				answer = login(JSON.parseObject(body));
			} else if (path.endsWith("/auth/getAllDatacenters.do")) {
				answer = dataCenters();
			} else if (path.contains("/kapi/app/")) {
				String[] parts = path.substring(path.indexOf("/kapi/app/") + "/kapi/app/".length()).split("/");
				String token = param(query, "access_token");
				if (token == null || !ACCESS_TOKENS.containsKey(token)) {
					Host.out("[api] /kapi/app/" + String.join("/", parts) + " refused: invalid access token");
					status = 401;
					answer = JSON.toJSONString(ApiResult.fail("invalid access token", "401"));
				} else {
					Map<String, Object> params = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
					long user = ((Number) ACCESS_TOKENS.get(token)).longValue();
					Host.user(user, Host.isAdmin(user));
					answer = JSON.toJSONString(callApi(parts[0], parts.length > 1 ? parts[1] : "", params));
				}
			} else {
				Host.out("[api] " + path + " not found");
				status = 404;
				answer = "{}";
			}
		} catch (RuntimeException e) {
			Host.out("[api] " + path + " failed: " + e.getMessage());
			status = 500;
			answer = JSON.toJSONString(ApiResult.fail(String.valueOf(e.getMessage()), "500"));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Calls the web API plug-in of the app named in metadata, as the host does. */
	public static ApiResult callApi(String app, String api, Map<String, Object> params) {
		String cls = Metadata.get("app." + app + ".webapi." + api);
		if (cls == null) {
			Host.out("[api] /kapi/app/" + app + "/" + api + " not found");
			return ApiResult.fail("no web API " + app + "/" + api, "404");
		}
		IBillWebApiPlugin plugin = (IBillWebApiPlugin) TypesContainer.createInstance(cls);
		ApiResult result = plugin.doCustomService(params);
		Host.out("[api] /kapi/app/" + app + "/" + api + (params.get("apiName") != null ? " " + params.get("apiName") : "")
				+ ": " + (result == null ? "no result" : (result.getSuccess() ? "success" : "failed")
				+ (result.getMessage() == null ? "" : " " + result.getMessage())));
		return result;
	}

	private static String appToken(JSONObject req) {
		String appId = req.getString("appId");
		String account = req.getString("accountId");
		List<DynamicObject> apps = Store.query("bos_apiapp", new QFilter[] {new QFilter("number", "=", appId)});
		if (apps.isEmpty() || !String.valueOf(req.getString("appSecuret")).equals(apps.get(0).getString("secret"))) {
			return error("getAppToken.do", "app " + appId + ": wrong app id or secret");
		}
		if (!Host.accountId().equals(account)) {
			return error("getAppToken.do", "no data center " + account);
		}
		String token = UUID.randomUUID().toString();
		APP_TOKENS.put(token, account);
		Host.out("[api] getAppToken.do: app " + appId + " data center " + account);
		return success("app_token", token);
	}

	private static String login(JSONObject req) {
		String user = req.getString("user");
		String account = APP_TOKENS.get(String.valueOf(req.getString("apptoken")));
		if (account == null || !account.equals(req.getString("accountId"))) {
			return error("login.do", "invalid app token");
		}
		DynamicObject found = null;
		for (DynamicObject u : Store.query("bos_user", null)) {
			if (user != null && (user.equals(u.getString("phone")) || user.equals(u.getString("number")))) {
				found = u;
				break;
			}
		}
		if (found == null) {
			return error("login.do", "no user " + user);
		}
		String token = UUID.randomUUID().toString();
		ACCESS_TOKENS.put(token, found.getPkValue());
		Host.out("[api] login.do: user " + user);
		return success("access_token", token);
	}

	private static String dataCenters() {
		JSONObject center = new JSONObject();
		center.put("accountId", Host.accountId());
		center.put("accountName", System.getProperty("ricc.account.name", Host.accountId()));
		center.put("tenantId", Host.tenantId());
		Host.out("[api] getAllDatacenters.do");
		return JSON.toJSONString(Collections.singletonList(center));
	}

	private static String success(String key, String token) {
		JSONObject data = new JSONObject();
		data.put(key, token);
		JSONObject r = new JSONObject();
		r.put("state", "success");
		r.put("data", data);
		return r.toJSONString();
	}

	private static String error(String call, String message) {
		Host.out("[api] " + call + " refused: " + message);
		JSONObject r = new JSONObject();
		r.put("state", "error");
		r.put("errorMsg", message);
		return r.toJSONString();
	}

	private static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String kv : query.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0 && kv.substring(0, eq).equals(name)) {
				try {
					return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		return new String(Host.readAll(in), StandardCharsets.UTF_8);
	}
}
