/*
 * Deploys the connection numbered "ricc_ierp_link" through the integration service's
 * deployConnection call. The system URL and app secret come from the fixed scheme configuration
 * record. The result map's success flag decides the status: 4 with the service's message on
 * failure, 3 with progress 5 on success.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;

/**
 * @description 部署集成连接
 */
public class DeployIscLinkAction extends AbstractIscInitAction {

    public DeployIscLinkAction() {
        setId(1553603468705404934L);
        setName(ResManager.loadKDString("部署集成连接", "DeployIscLinkAction_0", "bamp-ricc-business"));
    }

    @Override
    public void doAction() {
        final String current_sys_url = "current_sys_url";
        final String app_secret = "connectionenv.appsecuret";
        // Only the two named properties are loaded, which is all the request needs.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(
                1384008697021203456L, "ricc_schemeconfig", current_sys_url + ", " + app_secret);
        Map<String, Object> request = new HashMap<>(4);
        request.put("ierpUrl", config.getString(current_sys_url));
        request.put("number", "ricc_ierp_link");
        request.put("password", config.getString(app_secret));
        // Four entries go into the request: the system URL, the connection number, the app secret
        // as password and PUBLIC permission mode.
        request.put("permissionMode", "PUBLIC");
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "isc",
                "iscb",
                "ISCDataCopyService",
                "deployConnection",
                new Object[]{request});
        // The service's reply is expected to hold a Boolean under "success" and a message under
        // "message".
        boolean success = (boolean) result.get("success");
        if (!success) {
            this.setStatus(4);
            this.getMsg().append(result.get("message"));
            return;
        }
        this.setStatus(3);
        this.getMsg().append(ResManager.loadKDString("部署成功", "DeployIscLinkAction_1", "sys-ricc-business"));
        this.setProgress(5);
    }
}
