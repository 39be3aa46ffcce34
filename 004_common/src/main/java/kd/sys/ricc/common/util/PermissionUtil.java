/*
 * Handles permission control for the configuration center. Page checks are delegated to another
 * module. The rest works on the user-to-business-role table for two preset forbid roles:
 * initOrUpdateRiccPerm rebuilds or adjusts those assignments when the parameter configuration is
 * saved, and addUserToForbidRole applies the current change-permission type to one user; both
 * clear the permission cache afterwards. The disable-permission helpers only edit an in-memory
 * entry collection of app, page and permission-item rows. getForbidRoles maps a change-permission
 * type to roles, and addUsersToRoles writes only the missing user and role pairs.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 实施配置中心权限工具类
 * 页面权限项判断交给 kd.bamp.ricc.util.PermissionUtil.checkPagePermission；受控配置通过两个预置业务角色（禁用新增、禁用修改）
 * 的禁用权限和用户分配实现：受控环境下除权限管控例外用户外的用户都分配到对应的禁用角色。
 */
public class PermissionUtil {

    private static final Log log = LogFactory.getLog(PermissionUtil.class);

    /**
     * 预置业务角色：禁用新增
     */
    private static final long DISABLE_ADD_ROLE_ID = 1407814994422136832L;

    /**
     * 预置业务角色：禁用修改
     */
    private static final long DISABLE_EDIT_ROLE_ID = 1407809474541912064L;

    /**
     * The element type is Object so the list can go straight into QFilter "in" conditions and into
     * the id array for load.
     */
    private static final List<Object> RICC_BIZ_ROLE_IDS = Arrays.asList(DISABLE_ADD_ROLE_ID, DISABLE_EDIT_ROLE_ID);

    private static final String BIZ_ROLE = "perm_bizrole";

    /**
     * 业务角色的用户分配，字段 user、bizrole
     */
    private static final String USER_BIZ_ROLE = "perm_userbizrole";

    /**
     * 表单在应用中的发布关系，字段 bizapp、form
     */
    private static final String UNIT_REL_FORM = "bos_devportal_unitrelform";

    /**
     * 禁用权限分录的字段：应用、表单、权限项
     */
    private static final String DIS_PERM_APP = "bizapp";

    private static final String DIS_PERM_PAGE = "entitytype";

    private static final String DIS_PERM_ITEM = "permitem";

    private static final String USER = "bos_user";

    private PermissionUtil() {
    }

    /**
     * 校验当前用户是否有某个页面上的某个权限项
     *
     * @param pageNumber 页面编码
     * @param permItemId 权限项id
     */
    public static boolean checkPagePermission(String pageNumber, String permItemId) {
        return kd.bamp.ricc.util.PermissionUtil.checkPagePermission(pageNumber, permItemId);
    }

    /**
     * 当前用户是否有表单的引入数据权限
     */
    public static boolean hasImportPerm(String formId) {
        return checkPagePermission(formId, CommonConstant.IMPORT_PERM);
    }

    /**
     * 非管理员不能打开页面
     */
    public static void preOpenFormIsAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermissionUtil_0",
                "sys-ricc-common"));
            e.setCancel(true);
        }
    }

    /**
     * 受权限管控的用户范围（启用的用户），也是权限管控例外用户的可选范围
     */
    public static QFilter getUserQFilter() {
        // Only users with enable = "1" match, so a rebuild never assigns forbid roles to disabled
        // users.
        return new QFilter("enable", QCP.equals, "1");
    }

    /**
     * 获取两个预置业务角色
     *
     * @return key：角色id value：角色
     */
    public static Map<Object, DynamicObject> getRiccBizRole() {
        // Roles that cannot be loaded are simply absent from the result, so the map can hold fewer
        // than two entries.
        DynamicObject[] roles = BusinessDataServiceHelper.load(RICC_BIZ_ROLE_IDS.toArray(),
            EntityMetadataCache.getDataEntityType(BIZ_ROLE));
        Map<Object, DynamicObject> roleMap = new HashMap<>(2);
        for (DynamicObject role : roles) {
            roleMap.put(role.getPkValue(), role);
        }
        return roleMap;
    }

    /**
     * 获取表单发布到的应用
     *
     * @param pageIds 表单id
     * @return 表单与应用的发布关系，字段 bizapp、form
     */
    public static DynamicObject[] getPublishAppCollection(List<String> pageIds) {
        // Each row is one form-to-app publication, so a form published to three apps yields three
        // rows.
        return BusinessDataServiceHelper.load(UNIT_REL_FORM, "bizapp,form",
            new QFilter[] {new QFilter("form", "in", pageIds)});
    }

    /**
     * 表单在应用下的权限项加入禁用权限，已存在则不重复加入
     */
    public static void addOneGuideToDisablePerm(String pageId, String appId, DynamicObjectCollection disPerm,
        String permItemId) {
        // Page, app and item are compared as id text through getId, so a base data value and its
        // plain id text count as equal.
        for (DynamicObject row : disPerm) {
            if (StringUtils.equals(pageId, getId(row, DIS_PERM_PAGE)) && StringUtils.equals(appId, getId(row, DIS_PERM_APP))
                && StringUtils.equals(permItemId, getId(row, DIS_PERM_ITEM))) {
                return;
            }
        }
        // A new row is appended to the caller's collection; this method does not save it.
        DynamicObject row = disPerm.addNew();
        row.set(DIS_PERM_APP, appId);
        row.set(DIS_PERM_PAGE, pageId);
        row.set(DIS_PERM_ITEM, permItemId);
    }

    /**
     * 表单发布到的其他应用下，同一权限项也加入禁用权限
     *
     * @param publishApps getPublishAppCollection 的结果
     */
    public static void bizObjPublishAppToDisblePerm(String pageId, String appId, DynamicObject[] publishApps,
        DynamicObjectCollection disPerm, String permItemId) {
        if (publishApps == null) {
            return;
        }
        for (DynamicObject publishApp : publishApps) {
            String publishAppId = getId(publishApp, "bizapp");
            // Rows for other forms, or for the app already handled, are skipped. For example, form
            // F published to apps A and B with appId A adds only the row for B.
            if (StringUtils.equals(pageId, getId(publishApp, "form")) && !StringUtils.equals(appId, publishAppId)) {
                addOneGuideToDisablePerm(pageId, publishAppId, disPerm, permItemId);
            }
        }
    }

    /**
     * 从禁用权限中移除表单的所有权限项（所有应用下）
     */
    public static void removeoneGuideFromDisablePerm(String pageId, DynamicObjectCollection disPerm) {
        // Rows are matched on the page alone, so rows (F, A, view) and (F, B, edit) are both
        // dropped for page F.
        disPerm.removeIf(row -> StringUtils.equals(pageId, getId(row, DIS_PERM_PAGE)));
    }

    /**
     * 初始化或更新实施配置中心权限：首次保存或变更权限类型改变时，按新类型重新分配受管控用户的禁用角色；
     * 未改变时，例外用户移出禁用角色，被剔除的例外用户加入禁用角色
     *
     * @param oldChangePermType  保存前的变更权限类型（BaseDataRightEnum 的值）
     * @param newChangePermType  保存后的变更权限类型
     * @param exceptionUserEntry 权限管控例外用户分录
     * @param kickOutUserIds     被剔除的例外用户id
     */
    public static void initOrUpdateRiccPerm(String oldChangePermType, String newChangePermType,
        DynamicObjectCollection exceptionUserEntry, List<Object> kickOutUserIds) {
        try {
            List<Object> exceptionUserIds = new ArrayList<>(exceptionUserEntry.size());
            for (DynamicObject exceptionUser : exceptionUserEntry) {
                exceptionUserIds.add(exceptionUser.getLong("user_id"));
            }
            // Computed once for both branches; an empty role list makes each addUsersToRoles call
            // do nothing.
            List<Long> forbidRoles = getForbidRoles(newChangePermType);
            // 首次保存参数配置（还没有参数配置）时也按新类型分配
            if (SysParaUtil.getInitConfig() == null || !StringUtils.equals(oldChangePermType, newChangePermType)) {
                // Full rebuild: every assignment of both preset roles is deleted first, so
                // switching from two roles to one leaves no stale edit-role rows.
                DeleteServiceHelper.delete(USER_BIZ_ROLE,
                    new QFilter[] {new QFilter("bizrole", "in", RICC_BIZ_ROLE_IDS)});
                List<Object> controlledUserIds = new ArrayList<>();
                for (DynamicObject user : QueryServiceHelper.query(USER, "id", new QFilter[] {getUserQFilter()})) {
                    // Both sides are boxed Long values from getLong, so contains compares ids by
                    // value.
                    if (!exceptionUserIds.contains(user.getLong("id"))) {
                        controlledUserIds.add(user.getLong("id"));
                    }
                }
                addUsersToRoles(controlledUserIds, forbidRoles);
            } else {
                // With no exception users there is nothing to remove, so no delete is issued.
                if (!exceptionUserIds.isEmpty()) {
                    // Only the preset-role rows of exception users are deleted; any other roles
                    // they hold stay.
                    DeleteServiceHelper.delete(USER_BIZ_ROLE, new QFilter[] {new QFilter("bizrole", "in",
                        RICC_BIZ_ROLE_IDS).and(new QFilter("user", "in", exceptionUserIds))});
                }
                // Users dropped from the exception list receive the forbid roles of the current
                // type; a null or empty list is ignored.
                addUsersToRoles(kickOutUserIds, forbidRoles);
            }
            // Runs after either branch, so cached permission results do not hide the changed
            // assignments.
            PermissionServiceHelper.clearAllCache();
        } catch (Exception e) {
            log.error("实施配置中心权限初始化或更新失败。", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("实施配置中心权限初始化或更新失败：%s",
                "PermissionUtil_1", "sys-ricc-common"), e.getMessage()), e);
        }
    }

    /**
     * 受控应用黑名单
     *
     * @return key：应用id value：（key：页面编码 value：权限项id）
     */
    public static Map<String, Map<String, List<String>>> getControlledAppList() {
        Map<String, Map<String, List<String>>> controlledApps = new HashMap<>(16);
        for (DynamicObject controlled : QueryServiceHelper.query(CommonConstant.RICC_APPCONTROLLEDLIST,
            "app,page,perm", new QFilter[0])) {
            String perm = controlled.getString("perm");
            // perm holds comma-separated item ids; for example, "a,b" gives [a, b] and empty text
            // gives []. Each list is a new ArrayList the caller may change.
            List<String> permItems = StringUtils.isEmpty(perm) ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(perm.split(",")));
            // Rows with the same app are grouped under one inner map; a later row for the same app
            // and page replaces the earlier item list.
            controlledApps.computeIfAbsent(controlled.getString("app"), app -> new HashMap<>(16))
                .put(controlled.getString("page"), permItems);
        }
        return controlledApps;
    }

    /**
     * 按当前环境的变更权限类型把用户加入禁用角色，权限管控例外用户除外
     *
     * @param userNumber 用户编码
     * @return 成功返回 success，否则返回原因
     */
    public static String addUserToForbidRole(String userNumber) {
        try {
            DynamicObject user = QueryServiceHelper.queryOne(USER, "id",
                new QFilter[] {new QFilter("number", QCP.equals, userNumber)});
            // An unknown user number produces a message instead of an exception.
            if (user == null) {
                return String.format(ResManager.loadKDString("用户%s不存在。", "PermissionUtil_2", "sys-ricc-common"),
                    userNumber);
            }
            Long userId = user.getLong("id");
            DynamicObject initConfig = SysParaUtil.getInitConfig();
            // Without a saved parameter configuration there are no exception users, so the user
            // goes straight to role assignment.
            if (initConfig != null) {
                for (DynamicObject exceptionUser : initConfig.getDynamicObjectCollection("user_entry")) {
                    // An exception user is reported as success without any role change.
                    if (userId.equals(exceptionUser.getLong("user_id"))) {
                        return "success";
                    }
                }
            }
            // If the current type maps to no role, nothing is saved, yet the cache is cleared and
            // success is still returned.
            addUsersToRoles(Collections.singletonList((Object) userId), getForbidRoles(SysParaUtil.getChangePermType()));
            PermissionServiceHelper.clearAllCache();
            return "success";
        } catch (Exception e) {
            log.error("用户加入禁用角色失败。", e);
            return e.getMessage();
        }
    }

    /**
     * 变更权限类型对应的禁用角色：不允许新增和修改为两个角色，允许修改不允许新增为禁用新增角色，其他为无
     */
    private static List<Long> getForbidRoles(String changePermType) {
        List<Long> roles = new ArrayList<>(2);
        // Calling equals on the enum value tolerates a null changePermType, which yields an empty
        // role list.
        if (BaseDataRightEnum.NO_NEWANDCHANGE_PERM.getVal().equals(changePermType)) {
            roles.add(DISABLE_ADD_ROLE_ID);
            roles.add(DISABLE_EDIT_ROLE_ID);
        } else if (BaseDataRightEnum.HAVE_CHANGE_NONEW_PERM.getVal().equals(changePermType)) {
            roles.add(DISABLE_ADD_ROLE_ID);
        }
        return roles;
    }

    /**
     * 用户分配到业务角色，已分配的不重复分配
     */
    private static void addUsersToRoles(Collection<Object> userIds, List<Long> roleIds) {
        // roleIds must not be null; no users or no roles means no query and no save.
        if (userIds == null || userIds.isEmpty() || roleIds.isEmpty()) {
            return;
        }
        Set<String> assigned = new HashSet<>();
        for (DynamicObject userRole : QueryServiceHelper.query(USER_BIZ_ROLE, "user,bizrole", new QFilter[] {
            new QFilter("bizrole", "in", roleIds).and(new QFilter("user", "in", new ArrayList<>(userIds)))})) {
            // Existing pairs are keyed as "userId_roleId" text; for example, user 10 with role 5
            // gives "10_5".
            assigned.add(userRole.getLong("user") + "_" + userRole.getLong("bizrole"));
        }
        List<DynamicObject> userRoles = new ArrayList<>();
        for (Object userId : userIds) {
            for (Long roleId : roleIds) {
                // add returns false for a pair that is already assigned or already queued in this
                // call, so a user id listed twice still creates one row per role.
                if (assigned.add(userId + "_" + roleId)) {
                    DynamicObject userRole = BusinessDataServiceHelper.newDynamicObject(USER_BIZ_ROLE);
                    userRole.set("user", userId);
                    userRole.set("bizrole", roleId);
                    userRoles.add(userRole);
                }
            }
        }
        // All new rows are saved in one batch; nothing is saved when every pair already exists.
        if (!userRoles.isEmpty()) {
            SaveServiceHelper.save(userRoles.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 字段值的id：基础资料取主键，其他取文本
     */
    private static String getId(DynamicObject obj, String key) {
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            // A base data value yields its primary key; for example, an app object with key 100
            // gives "100", and null stays null.
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }
}
