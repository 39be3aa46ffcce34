/*
 * Calls a remote platform environment over HTTP. transfer and bdSync first log in through doLogin,
 * which fetches an app token and then a user access token. They then put that token in a URL under
 * /kapi/app/ricc/transfer, tag the JSON body with an apiName, and POST it. The shared POST and GET
 * helpers pick SSLClient for https URLs and turn non-200 responses and failures into
 * RiccBizException. Other helpers build a view-only API form for the data packet entity, dispatch
 * calls to a fixed service factory by app id, and list a target environment's data centers.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * 调用租户封装的工具类（包括校验功能）
 */
public class ApiUtil {
    /**
     * Only static helpers are exposed, so the class is not instantiated.
     */
    private ApiUtil() {

    }

	private static final Log logger = LogFactory.getLog(ApiUtil.class);

	private static final String APPID = "ricc";
	private static final String API_TRANSFER = "transfer";
	private static final String API_BDSYNC = "bdsync";

	/**
	 * This is the key in loginParam that holds the target environment's base URL, used as the
	 * prefix for every request path.
	 */
	private static final String ENV_URL = "evnurl";
	private static final String ACCOUNT_ID = "accountId";
	private static final String TENANT_ID = "tenantid";
	private static final String APP_TOKEN = "app_token";
	private static final String ACCESS_TOKEN = "access_token";
	/**
	 * This is the key in loginParam for the user id that is sent as user to login.do.
	 */
	private static final String TARGETDATACENTERUSER = "targetdatacenteruser";

	public static final String RICC_SERVICE_FACTORY = "kd.bamp.ricc.servicehelper.ServiceFactory";
	
	public static final String CONTENT_TYPE="Content-Type";
	
	public static final String APPLICATION_JSON_CHARSET_UTF_8="application/json; charset=UTF-8";
	

	/**
	 * The caller's data map is changed, because apiName is added to it. Each call logs in again,
	 * so two token requests run before every POST.
	 */
	public static String transfer(Map<String, String> data, Map<String, Object> loginParam) {
		String accessToken = doLogin(loginParam);
		String url = new StringBuilder(String.valueOf(loginParam.get(ENV_URL)))
				.append("/kapi/app/").append(APPID).append("/")
				.append(API_TRANSFER)
				.append("?access_token=").append(accessToken)
				.toString();
		data.put("apiName", API_TRANSFER);
		String dataStr = JSON.toJSONString(data);
		return doPostByHttpClient(url, dataStr);
	}

	/**
	 * The POST goes to the same transfer endpoint as transfer; only the apiName in the body,
	 * bdsync, tells the two calls apart.
	 */
	public static String bdSync(Map<String, Object> data, Map<String, Object> loginParam) {
		String accessToken = doLogin(loginParam);
		String url = new StringBuilder(String.valueOf(loginParam.get(ENV_URL)))
				.append("/kapi/app/").append(APPID).append("/")
				.append(API_TRANSFER)
				.append("?access_token=").append(accessToken)
				.toString();
		data.put("apiName", API_BDSYNC);
		String dataStr = JSON.toJSONString(data);
		return doPostByHttpClient(url, dataStr);
	}

	/**
	 * The order matters: the access-token request needs the app token from the first call. Both
	 * token helpers have already thrown on any state other than success, so here each response is
	 * read as a data object holding the token.
	 */
	public static String doLogin(Map<String, Object> loginParam) {
		// The tenant id comes from the current request context, not from loginParam.
		String tenantId = RequestContext.get().getTenantId();
		String userNumId = (String) loginParam.get(TARGETDATACENTERUSER);
		String accountId = (String) loginParam.get(ACCOUNT_ID);
		String envurl = (String) loginParam.get(ENV_URL);
		String appsecuret = (String) loginParam.get("appsecuret");
		
		Map<String, Object> mapAppToken = getAppToken(tenantId, accountId, envurl, appsecuret);
		String appToken = (String) ((Map<String, Object>)mapAppToken.get("data")).get(APP_TOKEN);
		Map<String, Object> mapUserToken = getAccessToken(tenantId, userNumId, accountId, envurl, appToken);
		return (String) ((Map<String, Object>)mapUserToken.get("data")).get(ACCESS_TOKEN);
	}

	/**
	 * Posts to /api/login.do with usertype Mobile. Any state other than success logs the URL and
	 * throws with the remote errorMsg.
	 */
	public static Map<String, Object> getAccessToken(String tenantId, String userNumId, String accountId, String envurl, String appToken) {		
		String url = envurl+"/api/login.do";
		Map<String, String> param = new HashMap<>(5);
		param.put("user", userNumId);
		param.put("apptoken", appToken);
		param.put(TENANT_ID, tenantId);
		param.put(ACCOUNT_ID, accountId);
		param.put("usertype", "Mobile");
		
		String data = JSON.toJSONString(param);
		String response = doPostByHttpClient(url, data);
		Map<String, Object> mapUserToken = JSON.parseObject(response, Map.class);
		if (!StringUtils.equals((String) mapUserToken.get("state"),"success")) {
			logger.info("获取access_token失败！"+url);	
			throw new RiccBizException(String.format(ResManager.loadKDString("获取accessToken失败：%s","ApiUtil_21", "sys-ricc-common", new Object[0]),mapUserToken.get("errorMsg")));
		}
		return mapUserToken;
	}

	/**
	 * Posts to /api/getAppToken.do using the fixed ricc app id and the zh_CN language. Any state
	 * other than success throws with the remote errorMsg.
	 */
	public static Map<String, Object> getAppToken(String tenantId, String accountId, String envurl, String appsecuret) {
		String url = envurl+"/api/getAppToken.do";
		Map<String, String> param = new HashMap<>(5);
		param.put("appId", APPID);
		param.put("appSecuret", appsecuret);
		param.put(TENANT_ID, tenantId);
		param.put(ACCOUNT_ID, accountId);
		param.put("language", "zh_CN");
		
		String data = JSON.toJSONString(param);
		String response = doPostByHttpClient(url, data);
		Map<String, Object> mapAppToken = JSON.parseObject(response, Map.class);
		if (!StringUtils.equals((String) mapAppToken.get("state"),"success")) {
			logger.info("获取app_token失败！"+url);			
			throw new RiccBizException(String.format(ResManager.loadKDString("获取appToken失败：%s","ApiUtil_22", "sys-ricc-common", new Object[0]),mapAppToken.get("errorMsg")));
		}
		return mapAppToken;
	}

	/**
	 * 请求http/https接口
	 * 
	 * @param url
	 *            请求地址
	 * @param data
	 *            发送的数据，必须是Json格式的字符串
	 */
	public static String doPostByHttpClient(String url, String data) {
		try {
			try (CloseableHttpClient httpClient = url.toLowerCase(Locale.ENGLISH).startsWith("https://")
					? new SSLClient() : HttpClients.createDefault()) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.addHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8);
				// The body is encoded as UTF-8 to match the charset declared in the header.
				StringEntity se = new StringEntity(data, "UTF-8");
				se.setContentType("text/json");
				se.setContentEncoding(new BasicHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8));
				httpPost.setEntity(se);
				CloseableHttpResponse response = httpClient.execute(httpPost);
				int iCode = response.getStatusLine().getStatusCode();
				if (iCode == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				} else {					
					// The URL is cut just before access_token so the token stays out of the error
					// text. For example, .../transfer?access_token=abc is shown as .../transfer?.
					String outUrl = url;
					int index = url.indexOf(ACCESS_TOKEN);
					if (index != -1) 						
						outUrl = url.substring(0, index);					
					throw new RiccBizException(String.format(ResManager.loadKDString("%n连接目标苍穹服务器发生错误: %n%1$s%n 访问地址：%2$s", "ApiUtil_23", "sys-ricc-common", new Object[0]), response, outUrl));
				}
			}
		}catch (RiccBizException e) {
			throw e;
		}
		catch (Exception e) {			
			throw new RiccBizException(String.format(ResManager.loadKDString("连接目标苍穹服务器发生异常：%s", "ApiUtil_24", "sys-ricc-common", new Object[0]),CommonUtil.getExceptionDetailInfo(e)));
		}
	}

	/**
	 * Uses 10-second connect, connection-request and socket timeouts. Every failure, including a
	 * non-200 status, is rethrown as RiccBizException carrying only the exception message.
	 */
	public static String doGetByHttpClient(String url) {
		try {
			try (CloseableHttpClient httpClient = url.toLowerCase(Locale.ENGLISH).startsWith("https://")
					? new SSLClient() : HttpClients.createDefault()) {
				HttpGet httpGet = new HttpGet(url);
				RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10000)
						.setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();
				httpGet.setConfig(requestConfig);				
				httpGet.addHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8);
				HttpResponse response = httpClient.execute(httpGet);
				int iCode = response.getStatusLine().getStatusCode();
				if (iCode == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				} else {			
					throw new RiccBizException(ResManager.loadKDString("连接苍穹服务器发生错误！", "ApiUtil_25", "sys-ricc-common", new Object[0]));
				}
			}
		}catch (Exception e) {	
			throw new RiccBizException(e.getMessage());			
		}
	}

	/**
	 * 传入界面表单BillView
	 */
	public static IFormView createViewForApi(String formId, String app) {
		// These parameters describe a dynamic form opened in VIEW status with no primary key and
		// empty link-query lists.
		Map<String, Object> openParameter = new HashMap<>(8);
		openParameter.put("formId", formId);
		openParameter.put("type", "bos_dynamicform");
		openParameter.put("billFormId", "bos_dynamicform");
		openParameter.put("linkQueryPkIds", new ArrayList<String>());
		openParameter.put("linkQueryPkIdIntervals", new ArrayList<String>());
		openParameter.put("pkId", "");
		openParameter.put("Status", "VIEW");
		openParameter.put("app", app);
		
		BillShowParameter billShowParameter = new BillShowParameter();
		BillViewForWebApi formView = billShowParameter.createViewForWebApi();
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		FormConfig formConfig = new FormConfig();
		// The entity type is always ricc_datapacket, whatever formId is passed.
		formConfig.setEntityTypeId("ricc_datapacket");
		formShowParameter.setFormConfig(formConfig);
		formView.initialize(formShowParameter);
		return formView;
	}
	
	/**
	 * Defaults to the ricc_datapacket form under app bos.
	 */
	public static IFormView createViewForApi() {
		return createViewForApi("ricc_datapacket","bos");
	}

	public static Object invokeRiccServiceByAppId(String appId, String serviceName,String methodName,Object... params) {
		// The DispatchService is looked up for the given app id, and the call names the service
		// and method to run through RICC_SERVICE_FACTORY.
		DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, appId);
		return dispatchService.invoke(RICC_SERVICE_FACTORY,serviceName, methodName, params);
	}

	public static List<JSONObject> getDestDataCenterList(String envurl) {
		List<JSONObject> retList =null;
		String url = envurl + "/auth/getAllDatacenters.do";
		// Transport and status errors from doGetByHttpClient propagate as they are; only a parse
		// failure is wrapped below.
		String response = doGetByHttpClient(url);
		try {
			retList = JSON.parseObject(response, List.class);
		} catch (Exception e) {
			logger.info("获取目标数据中心账套失败！"+url);			
			throw new RiccBizException(String.format(ResManager.loadKDString("获取目标数据中心账套失败：%s","ApiUtil_26", "sys-ricc-common", new Object[0]),CommonUtil.getExceptionDetailInfo(e)));
		}
		return retList;
	}
	
	/**
	 * Builds plain text: the URL, two header lines, then one accountId---------accountName line
	 * for each data center.
	 */
	public static String getDestDataCenterStr(String envurl) {
		List<JSONObject> dataCenterList =getDestDataCenterList(envurl);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(envurl);  
		stringBuilder.append(String.format(ResManager.loadKDString("环境数据中心信息%n","ApiUtil_27", "sys-ricc-common", new Object[0]))); 
		stringBuilder.append(String.format(ResManager.loadKDString("数据中心id---------数据中心名称%n","ApiUtil_28", "sys-ricc-common", new Object[0]))); 
	    // An empty list leaves only the URL and the header lines.
	    for(JSONObject oneCeneter:dataCenterList) {
	    	stringBuilder.append(oneCeneter.getString("accountId"));
	    	stringBuilder.append("---------");
	    	stringBuilder.append(oneCeneter.getString("accountName"));
	    	stringBuilder.append("\n");
	    }
	    return stringBuilder.toString();
	}
	
}
