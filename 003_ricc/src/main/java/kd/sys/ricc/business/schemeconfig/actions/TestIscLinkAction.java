/*
 * Tests the integration database link stored under a fixed primary key by passing its number to
 * the remote testConnection service of the isc application, then records success or the returned
 * error message.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;

/**
 *  测试内置集成服务连接
 *  
 */
public class TestIscLinkAction extends AbstractIscInitAction {
    private final static String ISC_IERP_LINK = "isc_database_link";

    public TestIscLinkAction() {
        super();
        super.setId(1553603468705404933L);
        super.setName(ResManager.loadKDString("测试集成连接", "TestIscLinkAction_0", "bamp-ricc-business"));
    }

    @Override
    public void doAction() {
        // 获取测试的连接
        DynamicObject iscLink = BusinessDataServiceHelper.loadSingle(Long.valueOf(1437037436273191936L), ISC_IERP_LINK);
        String linkNumber = iscLink.getString("number");
        // 测试连接
        Map<String,Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                "ISCDataCopyService", "testConnection", new Object[]{linkNumber});
        // The returned map is expected to hold a Boolean under "success" and, on failure, a text
        // under "message" that is appended as returned.
        boolean success = (Boolean) result.get("success");
        if (!success) {
            this.setStatus(4);
            this.getMsg().append(result.get("message"));
            return;
        }

        this.setStatus(3);
        this.getMsg().append(ResManager.loadKDString("测试连接成功", "TestIscLinkAction_1", "sys-ricc-business"));
        this.setProgress(5);
    }
}
