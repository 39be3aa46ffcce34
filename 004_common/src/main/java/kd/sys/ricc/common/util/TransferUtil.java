/*
 * Fills the target data center and contact phone defaults on a transfer form from CommonQuery, but
 * only when no target data center has been chosen yet.
 */
package kd.sys.ricc.common.util;

import kd.bos.form.IFormView;
import kd.sys.ricc.common.query.CommonQuery;

/**
 * TransferUtil
 *
 * 转存工具类
 *
 */
public class TransferUtil {

    private TransferUtil(){
        // Throwing here blocks instantiation even through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 设置默认数据中心和用户信息
     *
     * @param view
     */
    public static void setDefaultCenterAndUser(IFormView view){
        final Object targetDataCenter = view.getModel().getValue("targetdatacenter");
        // An existing data center leaves both fields untouched.
        if (targetDataCenter == null) {
            final long dataCenter = CommonQuery.getDefaultDataCenter();
            view.getModel().setValue("targetdatacenter", dataCenter);
            // The phone is looked up for the newly set default center and is filled only when the
            // field is empty.
            final String phone = (String) view.getModel().getValue("targetdatacenteruser");
            if (StringUtils.isEmpty(phone)) {
                view.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(dataCenter));
            }
        }
    }
}
