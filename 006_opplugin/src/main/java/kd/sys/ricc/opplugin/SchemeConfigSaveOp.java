/*
 * Operation plugin that, for the begininit operation only, resets scheme deployment records before
 * the operation transaction. Each record gets init status 2, and all of its task entries are
 * reset. The connection environment's URL and secret are copied onto the record, and the URL is
 * split into protocol, host, port and web app name. onPreparePropertys loads the fields these
 * steps write.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 重新运行方案配置列表保存事件插件
 *
 */
public class SchemeConfigSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 实施方案部署后服务器IP
     */
    private static final String SERVER_IP = "server_ip";
    /**
     * 实施方案部署后服务器Port
     */
    private static final String SERVER_PORT = "server_port";
    /**
     * web服务器及端口分隔符
     */
    private static final char PORT_SPLIT = ':';
    /**
     * http协议分隔符
     */
    private static final String PROTOCAL_SPLIT = "://";
    /**
     * web应用名称分割及IP端口分隔符
     */
    private static final char WEB_APP_SPLIT = '/';
    /**
     * 实施方案部署后环境URL
     */
    private static final String EVNURL = "evnurl";
    /**
     * 重新初始化
     */
    private static final String OP_BEGININIT = "begininit";
    /**
     * 重新初始化状态
     */
    private static final String INIT_STATUS = "init_status";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(EVNURL);
        e.getFieldKeys().add(SERVER_IP);
        e.getFieldKeys().add(SERVER_PORT);
        e.getFieldKeys().add("webapp");
        e.getFieldKeys().add("httpprotocal");
        e.getFieldKeys().add(INIT_STATUS);
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Only begininit is handled; any other operation key leaves the entities untouched.
        if (StringUtils.equals(OP_BEGININIT, operationKey)) {
            for (DynamicObject dyo : entities) {
                // 初始化状态
                dyo.set(INIT_STATUS, 2);
                // 清除方案部署单里任务数据
                clearTaskData(dyo);
                // 设置环境url相关数据
                setEvnUrlInfo(dyo);
            }
        }
    }

    /**
     * 清除方案部署单里任务数据
     */
    private void clearTaskData(DynamicObject dyo) {
        // 清除方案部署单里任务数据
        DynamicObjectCollection subTasks = dyo.getDynamicObjectCollection("entryentity");
        // Each task entry goes back to status 1 with empty details, no start, end or used times
        // and progress 0, so a rerun starts from scratch.
        for (DynamicObject subTask : subTasks) {
            subTask.set("taskstatus", 1);
            subTask.set("impledetails_tag", "");
            subTask.set("starttime", null);
            subTask.set("endtime", null);
            subTask.set("usedtimes", null);
            subTask.set("progress", 0);
        }
    }

    /**
     * 设置环境url相关数据
     */
    private void setEvnUrlInfo(DynamicObject dyo) {
        DynamicObject connectionEnv = dyo.getDynamicObject("connectionenv");
        // connectionenv and its evnurl must be non-null, since the URL is trimmed and split
        // without checks; the trimmed value is stored back as evnurl.
        String evnUrl = connectionEnv.getString("evnurl");
        String appSecret = connectionEnv.getString("appsecuret");
        dyo.set("appsecret", appSecret);
        // 去掉左右空格
        String url = evnUrl.trim();
        dyo.set(EVNURL, url);

        // Text before the first :// becomes the protocol; the text after it is parsed below, so
        // the URL must contain ://.
        String protocol = url.split(PROTOCAL_SPLIT)[0];
        dyo.set("httpprotocal", protocol);
        String ip = "";
        String port = "";
        String webApp = "";
        url = url.split(PROTOCAL_SPLIT)[1];

        StringBuilder temp = new StringBuilder();
        // Scans the rest of the URL one character at a time. A ':' closes the ip. A '/' closes the
        // ip if none is set yet, otherwise the port if the URL has a ':' and no port yet,
        // otherwise the web app. Example: for host:8080/ierp the loop sets ip to host and port to
        // 8080, and leaves ierp in temp.
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            switch (c) {
                case PORT_SPLIT:
                    ip = temp.toString();
                    temp.delete(0, temp.length());
                    break;
                case WEB_APP_SPLIT:
                    if ("".equals(ip)) {
                        ip = temp.toString();
                    } else if ((url.indexOf(PORT_SPLIT) >= 0) && "".equals(port)) {
                        port = temp.toString();
                    } else {
                        webApp = temp.toString();
                    }
                    temp.delete(0, temp.length());
                    break;
                default:
                    temp.append(c);
                    break;
            }
        }
        // The leftover after the last separator fills the first part still open: the ip if none, a
        // numeric port if none, otherwise the web app if it has no '.', '?' or '&'. In the
        // example, ierp becomes the web app; a URL with only host after :// sets just the ip.
        if ("".equals(ip)) {
            ip = temp.toString();
        } else if (StringUtils.isNumeric(temp) && "".equals(port)) {
            port = temp.toString();
        } else if ("".equals(webApp) && (temp.indexOf(".") < 0) && (temp.indexOf("?") < 0) && (temp.indexOf("&") < 0)) {
            webApp = temp.toString();
        }
        dyo.set(SERVER_IP, ip);
        // An empty port is stored as 0 and an empty web app as null; a non-empty web app gets a
        // leading slash, so the example gives port 8080 and web app /ierp.
        dyo.set(SERVER_PORT, StringUtils.isEmpty(port) ? 0 : Integer.parseInt(port));
        dyo.set("webapp", StringUtils.isEmpty(webApp) ? null : WEB_APP_SPLIT + webApp);
    }
}
