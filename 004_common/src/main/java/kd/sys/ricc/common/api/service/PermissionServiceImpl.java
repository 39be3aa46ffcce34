/*
 * Exposes two permission operations that delegate directly to PermissionUtil: reading the
 * controlled-application map and adding a user, by number, to the forbidden role.
 */
package kd.sys.ricc.common.api.service;

import java.util.List;
import java.util.Map;

import kd.sys.ricc.common.util.PermissionUtil;

public class PermissionServiceImpl {

    // 受控应用黑名单
    public Map<String, Map<String,List<String>>> getImpleConfigBlack(){
        return PermissionUtil.getControlledAppList();
    }

    // 将用户加入禁用角色
    public String addUserToForbidRole(String number){
        return PermissionUtil.addUserToForbidRole(number);
    }
}
