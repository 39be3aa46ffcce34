/*
 * Asks another app's form service to run a batch of actions for a page and pulls a page id out of
 * the JSON reply. getPageIdByAppId calls invokeActionByAppId, walks the deserialized reply for a
 * "pageId" entry, falls back to a regex over the raw text, and logs the whole reply when neither
 * finds one.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;

public class InvokeActionUtil {

    private static final Log logger = LogFactory.getLog(InvokeActionUtil.class);


    private InvokeActionUtil() {
    }

    /**
     * The calling page id and the params text are passed unchanged as the two arguments of
     * FormService.batchInvokeAction on the app chosen by appId.
     */
    public static String invokeActionByAppId(String appId, String currentPageId, String params) {
        return DispatchServiceHelper.invokeBOSServiceByAppId(appId, "FormService", "batchInvokeAction",
                new Object[]{currentPageId, params}).toString();
    }

    public static String getPageIdByAppId(String appId, String currentPageId, String params) {
        String pageId = "";
        String callBackArg = invokeActionByAppId(appId, currentPageId, params);
        // 反序列化 callBackArg
        List<Map<Object, ArrayList<Object>>> results = (List) SerializationUtils.fromJsonString(callBackArg, List.class);
        // Each reply item is a map whose "p" list holds its arguments; every map among them that
        // carries "pageId" overwrites the previous value, so the last one found wins.
        for (int i = 0; i < results.size(); i++) {
            ArrayList result = results.get(i).get("p");
            for (int j = 0; j < result.size(); j++) {
                if (result.get(j) instanceof Map) {
                    Map<String, String> map = (Map<String, String>) result.get(j);
                    String pageIdStr = map.get("pageId");
                    if (pageIdStr != null) {
                        pageId = pageIdStr;
                    }
                }
            }
        }
        // 未取到pageId时，用正则从返回值中兜底获取
        if (StringUtils.isBlank(pageId)) {
            // The pattern needs a comma before the key, so a "pageId" that opens a JSON object is
            // not matched; the reluctant group stops at the first closing quote.
            Pattern pattern = Pattern.compile(",\"pageId\":\"(.+?)\"");
            Matcher matcher = pattern.matcher(callBackArg);
            if (matcher.find()){
                pageId = matcher.group(1);
            }
        }
        if (pageId == null || "".equals(pageId.trim())) {
            logger.error(callBackArg);
        }
        // Returns "" rather than null when neither search finds a page id.
        return pageId;
    }
}
