/*
 * Permission checks for the current user. checkPagePermission asks the platform about one page's
 * permission item against "bos_org" with organization 0. hasExportPerm finds the entity's first
 * "exportlist" operation and checks its permission item, if it has one.
 */
package kd.bamp.ricc.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @description: 权限工具类
 */
public class PermissionUtil {

    /**
     * 校验当前用户是否有某个页面上的某个权限项
     *
     * @param pageNumber       页面编码
     * @param permissionItemId 权限项id
     * @return 是否有权限
     */
    public static  boolean checkPagePermission(String pageNumber, String permissionItemId) {
        int flag = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), "bos_org", 0L, (String) null, pageNumber, permissionItemId);
        // Only a result of exactly 1 counts as granted.
        return flag == 1;
    }

    /**
     * 实体是否拥有导出权限
     */
    public static  boolean hasExportPerm(String entityNumber) {

        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);

        // The first "exportlist" operation decides the result; any later ones are never read.
        for (Map<String, Object> op : ops) {
            String opType = (String) op.get("type");
            if ("exportlist".equals(opType)) {
                if (op.containsKey("permission")) {
                    String permission = (String) op.get("permission");
                    // An operation with no permission key, or with an empty permission, is allowed
                    // without any check. An entity with no exportlist operation returns false.
                    if (StringUtils.isEmpty(permission)) {
                        return true;
                    }
                    return PermissionUtil.checkPagePermission(entityNumber, permission);
                }
                return true;
            }
        }
        return false;
    }
}
