/*
 * Builds trees of an application's deployable metadata: business cloud, app info, bill types, code
 * rules, pages, plugin scripts and workbench schemes. It can also rebuild only the part of that
 * tree a user ticked. getOneAppTreeNodes reads platform metadata for one app and returns its
 * first-level nodes with their children. Lookup failures are written to two StringBuilders instead
 * of stopping the call, except a missing business cloud, which throws. For a selection, construct
 * with the ticked node maps and call getSelectedAppList first, which sorts nodes into per-category
 * lists and collects app ids. Then call getNodeList, which builds one root per app from those
 * lists and stores its JSON in treeNodeMap.
 */
package kd.sys.ricc.common.handle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Instances hold state: the menu lists, the app id list, the error builders and the JSON map grow
 * across calls. One instance therefore serves one selection or one series of tree loads.
 */
public class BizAppDeployHandle {
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Key in each selected-node map that holds the parent node id; a value equal to ROOTNODE marks
     * an application root.
     */
    private static final String PARENTID = "parentid";
    /**
     * Parent id given to every application root TreeNode, and the parent value by which
     * getSelectedAppList recognizes a ticked application.
     */
    public static final String ROOTNODE = "rootnode";
    /**
     * Suffix of third-level page ids, built as appId + "#" + formId + "_page"; getSelectedAppList
     * sends any id ending with it to pageMenu.
     */
    private static final String PAGE = "_page";
    /**
     * Script counterpart of PAGE: ids are appId + "#" + scriptId + "_script", and
     * getSelectedAppList sends them to scriptMenu.
     */
    private static final String SCRIPT = "_script";
    /**
     * Suffix of second-level page group ids, built as functionGroupId + "#secpage"; chooseNode
     * strips it to recover the function group id.
     */
    private static final String SECPAGE = "#secpage";
    /**
     * Script counterpart of SECPAGE, used the same way for the script group level.
     */
    private static final String SECSCRIPT = "#secscript";
    /**
     * Key of the display text in a selected-node map.
     */
    private static final String TEXT = "text";
    /**
     * Field that refers to the app in the unit-form relation query and the portal scheme query.
     */
    public static final String BIZAPP = "bizapp";
    /**
     * Field that refers to the app in the plugin script query.
     */
    public static final String BIZAPPID = "bizappid";
    /**
     * These values are compared with the "number" of each first-level descriptor in
     * getOneAppTreeNodes to choose which branch fills that node.
     */
    public static final String APP_NUM = "appnum";
    public static final String CLOUD_NUM = "cloudnum";
    public static final String SCRIPT_NUM = "scriptnum";
    public static final String BILLTYPE_NUM = "billtypenum";
    public static final String CODERULE_NUM = "coderulenum";
    public static final String PAGE_NUM = "pagenum";
    public static final String WORKBENCH_NUM = "workbenchnum";
    /**
     * Prefix of the page first-level id in a rebuilt tree; getOneAppNodeList appends "#" + appId,
     * giving e.g. "pagemeta#firmenu#A1", whose element 2 after splitting on "#" is the app id.
     */
    private static final String PAGE_ID = "pagemeta#firmenu";
    /**
     * Script counterpart of PAGE_ID, joined with "#" + appId in the same way.
     */
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    /**
     * Workbench first-level prefix, joined with "#" + appId by getWorkBenchTreeNode.
     */
    private static final String WORKBENCH_ID = "workbench#firmenu";
    /**
     * 业务领域
     */
    private static final String BOS_DEVP_INDUSTRY = "bos_devp_industry";
    /**
     * 业务云form
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    /**
     * 单元与表单映射关系
     */
    public static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    /**
     * 根节点应用信息
     */
    private Map<String, Map<String, Object>> rootAppInfos = new HashMap<>();
    /**
     * 业务云
     */
    private List<Map<String, Object>> cloudMenu = new ArrayList<>();
    /**
     * 应用
     */
    private List<Map<String, Object>> appMenu = new ArrayList<>();
    /**
     * 页面信息
     */
    private List<Map<String, Object>> pageMenu = new ArrayList<>();
    /**
     * 脚本信息
     */
    private List<Map<String, Object>> scriptMenu = new ArrayList<>();
    /**
     * 编码规则
     */
    private List<Map<String, Object>> codeRuleMenu = new ArrayList<>();
    /**
     * 单据类型
     */
    private List<Map<String, Object>> billTypeMenu = new ArrayList<>();
    /**
     * 应用工作台
     */
    private List<Map<String, Object>> workbenchMenu = new ArrayList<>();
    /**
     * 勾选节点
     */
    private List<Map<String, Object>> selectNodes;
    /**
     * 应用id
     */
    private List<String> selectAppIdList = new ArrayList<>();
    /**
     * 失败原因
     */
    private StringBuilder detailErrorLogInfo = new StringBuilder();
    /**
     * 失败信息
     */
    private StringBuilder detailErrorMsg = new StringBuilder();

    /**
     * Maps each app id to the JSON of that app's rebuilt tree and is filled by getOneAppNodeList.
     * The linked map keeps entries in processing order, which follows selectAppIdList.
     */
    private Map<String, String> treeNodeMap = new LinkedHashMap<>();

    /**
     * Use this constructor before getSelectedAppList, which iterates selectNodes and reads "id",
     * "parentid" and "text" from each map.
     */
    public BizAppDeployHandle(List<Map<String, Object>> selectNodes) {
        this.selectNodes = selectNodes;
    }

    /**
     * Leaves selectNodes unset; getOneAppTreeNodes does not read it.
     */
    public BizAppDeployHandle() {
    }

    /**
     * Returns the field itself rather than a copy, so entries added by later getNodeList calls
     * show through it.
     */
    public Map<String, String> getTreeNodeMap() {
        return treeNodeMap;
    }

    /**
     * Holds technical detail for each failed lookup, each entry ending with a line separator. The
     * same builder is returned, so callers also see later appends.
     */
    public StringBuilder getDetailErrorLogInfo() {
        return detailErrorLogInfo;
    }

    /**
     * Holds user-facing failure text. Entries are separated by line separators or, for code rules,
     * a "；" prefix, depending on whether text already exists.
     */
    public StringBuilder getDetailErrorMsg() {
        return detailErrorMsg;
    }

    /**
     * 获取勾选节点
     */
    public List<String> getSelectedAppList() {
        // 找出勾选的节点所对应的应用id
        for (Map<String, Object> selectNodeMap : selectNodes) {
            // id
            String bizId = (String) selectNodeMap.get("id");
            // 父级节点
            String bizParent = (String) selectNodeMap.get(PARENTID);

            // 勾选的应用数据
            if (bizParent.equals(ROOTNODE)) {
                // A node whose parent is the root is an application, so its id is the app id
                // itself. Its map is kept so getAppTreeNode can reuse the selected text instead of
                // reloading metadata.
                rootAppInfos.put(bizId, selectNodeMap);
                // The contains check keeps selectAppIdList free of duplicates while keeping the
                // first-seen order.
                if (!selectAppIdList.contains(bizId)) {
                    selectAppIdList.add(bizId);
                }

                // 只要选择的子节点或者应用上来的
            } else {
                // 业务云
                if (bizId.endsWith("#cld")) {
                    // The category is chosen by id suffix, tested in this order. Cloud, bill type,
                    // code rule and workbench nodes pass their parent id to
                    // AppPackageUtil.pushSourceToCollection; app, page and script nodes pass their
                    // own id. Every call also passes the shared app id list.
                    AppPackageUtil.pushSourceToCollection(cloudMenu, selectNodeMap, bizParent, selectAppIdList, 2);
                    // 应用信息
                } else if (bizId.endsWith("#app")) {
                    AppPackageUtil.pushSourceToCollection(appMenu, selectNodeMap, bizId, selectAppIdList, 0);
                    // 页面
                } else if (bizId.endsWith(PAGE)) {
                    AppPackageUtil.pushSourceToCollection(pageMenu, selectNodeMap, bizId, selectAppIdList, 0);
                    // 脚本处理
                } else if (bizId.endsWith(SCRIPT)) {
                    AppPackageUtil.pushSourceToCollection(scriptMenu, selectNodeMap, bizId, selectAppIdList, 0);

                    // 单据类型
                } else if (bizId.endsWith("bt")) {
                    // Bill type ids end with "#bt" and code rule ids with "#cr", as built in
                    // getOneAppTreeNodes. A node that matches no suffix is used only by the app id
                    // checks that follow.
                    AppPackageUtil.pushSourceToCollection(billTypeMenu, selectNodeMap, bizParent, selectAppIdList, 2);
                    // 编码规则
                } else if (bizId.endsWith("cr")) {
                    AppPackageUtil.pushSourceToCollection(codeRuleMenu, selectNodeMap, bizParent, selectAppIdList, 2);
                    // 应用工作台
                } else if (bizId.endsWith("bench")) {
                    AppPackageUtil.pushSourceToCollection(workbenchMenu, selectNodeMap, bizParent, selectAppIdList, 2);
                }
            }


            // Every node, whatever its category, is also checked against the first-level
            // descriptors. This way, ticking only a category header still records its app.
            JSONArray firNodesArr = AppPackageUtil.getFirNodes();
            // 循环一级节点
            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                // 一级节点ID
                String firNodeId = firNode.getString("id");
                // 如果来源ID包含一级节点ID
                if (
                        bizId.contains(firNodeId)) {
                    // A first-level id such as "pagemeta#firmenu#A1" splits into three parts, so
                    // element 2 is "A1", the app id.
                    String bizAppId = bizId.split("#")[2];
                    // 添加应用ID
                    if (!selectAppIdList.contains(bizAppId)) {
                        selectAppIdList.add(bizAppId);
                    }
                }
            }


            // 二级节点，添加应用id
            if (bizId.endsWith(SECPAGE) || bizId.endsWith(SECSCRIPT) ||
                    bizId.startsWith("workbench#sysmenu") ||
                    bizId.startsWith("workbench#permenu")) {
                // Group ids such as "U3#secpage" carry no app id, but their parent is a
                // first-level id like "scriptmeta#firmenu#A1", so element 2 of the parent split
                // gives it. Workbench groups are recognized by their "workbench#sysmenu" or
                // "workbench#permenu" prefix instead of a suffix.
                String bizAppId = bizParent.split("#")[2];
                // 添加应用ID
                if (!selectAppIdList.contains(bizAppId)) {
                    selectAppIdList.add(bizAppId);
                }
            }
        }
        // Returns the field itself; repeated calls keep appending to it and to the menu lists.
        return selectAppIdList;
    }

    /**
     * 将应用树节点转换成树形结构
     */
    public List<TreeNode> getNodeList() {
        // Must follow getSelectedAppList, which fills selectAppIdList and the menus read here;
        // with no selected app ids the result is an empty list.
        List<TreeNode> addNodeList = new ArrayList<>(selectAppIdList.size());

        // Each app adds at most one root node; an app whose root cannot be built adds nothing.
        for (String bizAppId : selectAppIdList) {
            // 获取每个应用的树结构节点信息
            getOneAppNodeList(addNodeList, bizAppId);

        }

        return addNodeList;
    }


    /**
     * 获取应用元数据树结构节点信息
     * 将应用树节点转换成树形结构
     */
    public void getOneAppNodeList(List<TreeNode> addNodeList, String bizAppId) {

        // 应用节点
        TreeNode appNode = getAppTreeNode(addNodeList, bizAppId);
        // A null root means the app was not ticked at root level and its metadata could not be
        // loaded. No branches are built and no JSON is stored for it.
        if (appNode == null) {
            return;
        }
        // 业务云
        getCloudTreeNode(bizAppId, appNode);

        // 应用信息
        getAppTreeNode(bizAppId, appNode);

        // 页面
        if (!pageMenu.isEmpty()) {
            // 页面策划，一级节点
            String pageNodeId = PAGE_ID + "#" + bizAppId;
            // Page and script branches both need function group names from app metadata, so
            // chooseNode handles both. The calls differ only in menu, label, first-level id and
            // group suffix.
            chooseNode(pageMenu, bizAppId, appNode,
                    // 页面
                    ResManager.loadKDString("页面", "BizAppDeployHandle_0", "bamp-ricc-business", new Object[]{}),
                    pageNodeId, SECPAGE);
        }
        // 脚本
        if (!scriptMenu.isEmpty()) {
            // 脚本策划，一级节点
            String scriptNodeId = SCRIPT_ID + "#" + bizAppId;
            chooseNode(scriptMenu, bizAppId, appNode,
                    // 脚本
                    ResManager.loadKDString("脚本", "BizAppDeployHandle_1", "bamp-ricc-business", new Object[]{}),
                    scriptNodeId, SECSCRIPT);
        }
        // "业务配置"下的单据类型
        getBillTypeTreeNode(bizAppId, appNode);
        // 编码规则
        getCodeRuleTreeNode(bizAppId, appNode);
        // 应用工作台
        getWorkBenchTreeNode(bizAppId, appNode);
        // 将应用节点转换为json存入映射
        treeNodeMap.put(bizAppId, SerializationUtils.toJsonString(appNode));
    }


    /**
     * 应用元数据，应用节点信息
     */
    public TreeNode getAppTreeNode(List<TreeNode> addNodeList, String bizAppId) {
        TreeNode appNode;
        // An app ticked directly keeps the text from the selection. Otherwise the label is rebuilt
        // from metadata through getfirstNodeText, e.g. "【Sales-SD(Finance)】" followed by the
        // localized metadata word.
        Map<String, Object> rootAppInfo = rootAppInfos.get(bizAppId);
        if (rootAppInfo == null) {
            // 加载应用实体
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            // Missing metadata returns null before anything is added to addNodeList.
            if (appMeta == null) {
                return null;
            }

            String industryName = getIndustryName(appMeta.getIndustryId());
            String firNodeText = getfirstNodeText(appMeta.getName().getLocaleValue(), appMeta.getNumber(), industryName);
            appNode = new TreeNode(ROOTNODE, bizAppId, firNodeText);
            addNodeList.add(appNode);
        } else {
            // The fourth constructor argument is passed only for apps ticked at root level.
            appNode = new TreeNode(ROOTNODE, bizAppId, (String) rootAppInfo.get(TEXT), true);
            addNodeList.add(appNode);
        }
        return appNode;
    }


    /**
     * 处理业务云框架数据结构 "业务云"下的业务云
     */
    public void getCloudTreeNode(String bizAppId, TreeNode appNode) {
        // An entry belongs to this app when its parent id contains the app id as a substring. Each
        // matching entry gets its own first-level cloud node whose id is the entry's parent id.
        // That node holds one child built from the entry's id and text.
        cloudMenu.forEach(cloudInfo -> {
            String cloudParentID = (String) cloudInfo.get(PARENTID);
            // 循环根节点下的业务云信息，如果id相同
            if (cloudParentID.indexOf(bizAppId) != -1) {
                String cloudId = (String) cloudInfo.get("id");
                String cloudName = (String) cloudInfo.get(TEXT);
                String cloudNodeId = cloudId + "#cld";
                // 业务云
                TreeNode cloudFirMenu = new TreeNode(bizAppId, cloudParentID,
                        // 业务云
                        ResManager.loadKDString("业务云", "BizAppDeployHandle_2", "bamp-ricc-business", new Object[]{}));

                appNode.addChild(cloudFirMenu);
                // 业务云二级
                TreeNode cloudSecMenu = new TreeNode(cloudParentID, cloudNodeId, cloudName);
                cloudFirMenu.addChild(cloudSecMenu);
            }
        });
    }

    /**
     * 处理业务云框架数据结构 "应用信息"下的应用信息，
     */
    public void getAppTreeNode(String bizAppId, TreeNode appNode) {
        // Uses the same matching and shape as getCloudTreeNode: one first-level node per matching
        // app-info entry, each with a single child carrying the entry's id and text.
        appMenu.forEach(appInfo -> {
            String appParentID = (String) appInfo.get(PARENTID);
            // 循环根节点下的应用信息，如果id相同
            if (appParentID.indexOf(bizAppId) != -1) {
                // ID
                String appId = (String) appInfo.get("id");
                String appName = (String) appInfo.get(TEXT);
                // 应用信息
                TreeNode appFirMenu = new TreeNode(bizAppId, appParentID,
                        // 应用信息
                        ResManager.loadKDString("应用信息(包括菜单、功能分组)", "BizAppDeployHandle_3", "bamp-ricc-business",
                                new Object[]{}));
                appNode.addChild(appFirMenu);
                TreeNode appSecMenu = new TreeNode(appParentID, appId, appName);
                appFirMenu.addChild(appSecMenu);
            }
        });
    }


    /**
     * 单据类型节点
     */
    public void getBillTypeTreeNode(String bizAppId, TreeNode appNode) {
        if (!billTypeMenu.isEmpty()) {
            // 单据类型处理
            // 一级节点创建标识，true表示未创建，false表示已创建
            boolean billTypeFlag = true;
            // The empty placeholder is replaced by the first matching entry, whose parent id
            // becomes the first-level node id. Later matches go under that same node even if their
            // parent id differs. With no match, nothing is added to appNode.
            TreeNode billFirMenu = new TreeNode();
            for (Map<String, Object> billTypeInfo : billTypeMenu) {
                String secParentId = (String) billTypeInfo.get(PARENTID);
                // Ownership is judged from the parent id because bill type node ids are just the
                // bill type id plus "#bt" and carry no app id.
                if (secParentId.indexOf(bizAppId) != -1) {
                    // 标识为true时创建一级节点，避免循环创建
                    if (billTypeFlag) {
                        billFirMenu = new TreeNode(bizAppId, secParentId,
                                // 单据类型
                                ResManager.loadKDString("单据类型", "BizAppDeployHandle_4", "bamp-ricc-business", new Object[]{}));
                        appNode.addChild(billFirMenu);
                        // 打标识
                        billTypeFlag = false;
                    }

                    //二级节点
                    String secId = (String) billTypeInfo.get("id");
                    String secText = (String) billTypeInfo.get(TEXT);
                    TreeNode billSecMenu = new TreeNode(secParentId, secId, secText);
                    billFirMenu.addChild(billSecMenu);
                }
            }
        }
    }


    /**
     * 编码规则节点
     */
    public void getCodeRuleTreeNode(String bizAppId, TreeNode appNode) {
        if (!codeRuleMenu.isEmpty()) {
            // 编码规则处理
            TreeNode codeFirMenu = new TreeNode();
            // 一级节点创建标识，true表示未创建，false表示已创建
            boolean codeRuleFlag = true;
            // Built like the bill type branch: one first-level node is created from the first
            // matching entry's parent id, and every matching entry is added under it.
            for (Map<String, Object> codeRuleInfo : codeRuleMenu) {
                String secParentId = (String) codeRuleInfo.get(PARENTID);
                if (secParentId.indexOf(bizAppId) != -1) {
                    // 标识为true时创建一级节点，避免循环创建
                    if (codeRuleFlag) {
                        codeFirMenu = new TreeNode(bizAppId, secParentId,
                                // 编码规则
                                ResManager.loadKDString("编码规则", "BizAppDeployHandle_5", "bamp-ricc-business", new Object[]{}));
                        appNode.addChild(codeFirMenu);
                        // 打标识
                        codeRuleFlag = false;
                    }

                    //二级节点
                    String secId = (String) codeRuleInfo.get("id");
                    String secText = (String) codeRuleInfo.get(TEXT);
                    TreeNode codeSecMenu = new TreeNode(secParentId, secId, secText);
                    codeFirMenu.addChild(codeSecMenu);
                }
            }
        }

    }

    /**
     * 应用工作台节点
     */
    public void getWorkBenchTreeNode(String bizAppId, TreeNode appNode) {
        if (workbenchMenu.isEmpty()) {
            return;
        }
        //从选中的节点中获取 应用工作台方案节点
        List<String> thirdParentIds = new ArrayList<>();
        // Selected workbench entries are schemes whose parent is a group id such as
        // "workbench#sysmenu#A1". Distinct parents containing the app id become the second-level
        // groups, in first-seen order.
        for (Map<String, Object> workbenchInfo : workbenchMenu) {
            String thirdParentId = (String) workbenchInfo.get(PARENTID);
            if (!thirdParentIds.contains(thirdParentId) && thirdParentId.indexOf(bizAppId) != -1) {
                thirdParentIds.add(thirdParentId);
            }
        }

        // 应用工作台
        // 一级节点创建标识，true表示未创建，false表示已创建
        boolean workbencFirFlag = true;
        // Created only when at least one group matched, with id WORKBENCH_ID + "#" + appId, e.g.
        // "workbench#firmenu#A1".
        TreeNode workbencFirMenu = new TreeNode();
        for (String secMenuId : thirdParentIds) {
            //应用工作台一级节点ID
            String workbenchFirNodeId = WORKBENCH_ID + "#" + bizAppId;
            // 标识为true时创建一级节点，避免循环创建
            if (workbencFirFlag) {
                workbencFirMenu = new TreeNode(bizAppId, workbenchFirNodeId,
                        // 应用工作台
                        ResManager.loadKDString("应用工作台", "BizAppDeployHandle_6", "bamp-ricc-business", new Object[]{}));
                appNode.addChild(workbencFirMenu);
                // 打标识
                workbencFirFlag = false;
            }

            //根据二级节点的ID获取方案名称
            String secMenuName = "";
            // The group label comes from the id prefix; an id with neither prefix gets an empty
            // label.
            if (secMenuId.startsWith("workbench#sysmenu")) {
                // 默认方案
                secMenuName = ResManager.loadKDString("默认方案", "BizAppDeployHandle_7", "bamp-ricc-business", new Object[]{});
            } else if (secMenuId.startsWith("workbench#permenu")) {
                // 个性方案
                secMenuName = ResManager.loadKDString("个性方案", "BizAppDeployHandle_8", "bamp-ricc-business", new Object[]{});
            }

            //单层方案 二级节点层
            TreeNode workbencSecMenu = new TreeNode(workbenchFirNodeId, secMenuId, secMenuName);
            workbencFirMenu.addChild(workbencSecMenu);


            //三级节点层
            workbenchMenu.forEach(workbenchInfo -> {
                // Every scheme whose parent equals this group id goes under it. Scanning the whole
                // list once per group is what splits schemes between the default and personal
                // groups.
                String thirdId = (String) workbenchInfo.get("id");
                String thirdParentId = (String) workbenchInfo.get(PARENTID);
                String thirdText = (String) workbenchInfo.get(TEXT);
                if (secMenuId.equals(thirdParentId)) {
                    TreeNode workbencThiMenu = new TreeNode(thirdParentId, thirdId, thirdText);
                    workbencSecMenu.addChild(workbencThiMenu);
                }
            });

        }
    }

    /**
     * 只用页面决策对象的页面部署，和插件脚本部署
     * 同时处理一级、二级、三级节点和节点关联
     *
     * @param tirMenu     三级节点信息。插件脚本，页面信息
     * @param bizAppId    应用id
     * @param appNode     应用节点信息
     * @param firMenuName 一级节点名称
     * @param firMenuId   一级节点ID
     * @param secNum      二级节点ID后缀
     */
    private void chooseNode(List<Map<String, Object>> tirMenu, String bizAppId, TreeNode appNode, String firMenuName,
                            String firMenuId, String secNum) {
        // Collects the distinct parent group ids of entries whose own id contains the app id; e.g.
        // page "A1#F9_page" with parent "U3#secpage" contributes "U3#secpage".
        List<String> tirParentIds = new ArrayList<>();
        // 获取页面（插件脚本）制定的所有二级节点信息
        for (int i = 0; i < tirMenu.size(); i++) {
            Map<String, Object> tirMap = tirMenu.get(i);
            String sourceId = (String) tirMap.get("id");
            String tirParentId = (String) tirMap.get(PARENTID);
            // 如果id里面包含应用id
            if (!tirParentIds.contains(tirParentId) && sourceId.contains(bizAppId)) {
                tirParentIds.add(tirParentId);
            }
        }
        // 一级节点创建标识，true表示未创建，false表示已创建
        boolean sourceFlag = true;
        TreeNode firMetaMenu = new TreeNode();
        // 获取制定应用下的功能分组，分组节点与页面节点数据结构不同，单独拿出来处理
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
        // For a group id "U3#secpage", the text before the suffix is "U3", which is compared with
        // each function group id to find the label.
        for (String sectId : tirParentIds) {
            // 获取功能分组的id
            String unitId = sectId.substring(0, sectId.indexOf(secNum));
            // 循环功能分组，去除根节点
            for (AppFunctionPacketElement functionElement : functionPacketElements) {
                // 功能分组的type
                String funcType = functionElement.getType();
                // 排除根节点
                if (!"1".equals(funcType)) {
                    // 功能分组id
                    String functionId = functionElement.getId();
                    // 如果功能分组与页面功能分组相匹配
                    if (unitId.equals(functionId)) {
                        // 一级节点，只创建一个
                        if (sourceFlag) {
                            // The first-level node is created on the first group that matches a
                            // function group. A menu whose groups match none adds nothing to
                            // appNode.
                            firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
                            appNode.addChild(firMetaMenu);

                            sourceFlag = false;
                        }
                        String bizUnitName = functionElement.getName().getLocaleValue();
                        // 先创建二级分组节点
                        TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, bizUnitName);
                        firMetaMenu.addChild(secMetaMenu);

                        // 创建三级节点
                        tirMenu.forEach(thiMenuInfo -> {
                            String tirId = (String) thiMenuInfo.get("id");
                            String tirParentId1 = (String) thiMenuInfo.get(PARENTID);
                            String tirText = (String) thiMenuInfo.get(TEXT);

                            // Third-level ids start with the app id ("A1#F9_page" gives "A1").
                            // This keeps only this app's entries under the group, even when
                            // several apps share a group id.
                            String sourceAppId = tirId.split("#")[0];
                            // 父节点匹配且来源应用为本应用
                            if (sectId.equals(tirParentId1) && sourceAppId.equals(bizAppId)) {
                                TreeNode thiMetaMenu = new TreeNode(tirParentId1, tirId, tirText);
                                secMetaMenu.addChild(thiMetaMenu);
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * 获取应用所在的业务领域名称
     *
     * @param industryId 应用所在的业务领域id
     * @return 应用所在的领域
     */
    public static String getIndustryName(Object industryId) {
        // Returns "" when the industry id is blank or no bos_devp_industry record is found in the
        // cache, so callers can test the result with isNotBlank.
        String industryName = "";
        if (StringUtils.isNotBlank(industryId)) {
            DynamicObject industryObject = BusinessDataServiceHelper.loadSingleFromCache(industryId, BOS_DEVP_INDUSTRY, "name");
            if (StringUtils.isNotBlank(industryObject)) {
                industryName = industryObject.getLocaleString("name").getLocaleValue();
            }
        }
        return industryName;
    }

    /**
     * 获取每个应用的树状结构的信息
     *
     * @param bizAppId 应用id
     */
    public List<TreeNode> getOneAppTreeNodes(String bizAppId) {
        // Nodes are appended in the order given by AppPackageUtil.getFirNodes. Categories with
        // nothing to show add no first-level node, except app info, which always adds one.
        List<TreeNode> treeNodeList = new ArrayList<>();
        AppMetadata appMeta;
        // A load failure or a null result is written to detailErrorMsg with an empty list
        // returned.
        try {
            appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        } catch (Exception e) {
            appMeta = null;
        }
        if (appMeta == null) {
            detailErrorMsg.append(String.format(ResManager.loadKDString("应用id为【%s】加载异常！", "BizAppDeployHandle_9",
                    "bamp-ricc-business", new Object[]{}), bizAppId));
            return treeNodeList;
        }
        // Dev type, master id and inherit path decide which apps are queried. The inherit path
        // feeds the app id list for bill types and code rules, and a dev type of "2" switches the
        // workbench scheme query to the master app.
        String appType = appMeta.getDevType();
        String masterAppId = appMeta.getMasterId();
        String appName = appMeta.getName().getLocaleValue();
        String inheritPath = appMeta.getInheritPath();
        JSONArray firNodesArr = AppPackageUtil.getFirNodes();

        // 获取业务领域
        String industryName = getIndustryName(appMeta.getIndustryId());

        // Each descriptor's "number" picks the branch. First-level ids are descriptor id + "#" +
        // appId, the shape that getSelectedAppList splits at index 2.
        for (Object firNodeObj : firNodesArr) {
            JSONObject firNode = (JSONObject) firNodeObj;
            // 一级节点名称
            String firNodeName = firNode.getString("name");
            // 一级节点ID
            String firNodeId = firNode.getString("id") + "#" + bizAppId;
            // 一级节点编码
            String firNumber = firNode.getString("number");

            // 业务云
            if (CLOUD_NUM.equals(firNumber)) {
                // 应用的业务云
                String bizCloudId = appMeta.getBizCloudID();
                // 业务云对象
                DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
                        BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
                // 判断业务云存在
                if (Objects.isNull(cloudObject)) {
                    // A missing cloud stops the whole call with an exception, instead of being
                    // recorded in detailErrorMsg like the other failures.
                    throw new RiccBizException(
                            // %1$s所在的业务云【%2$s】不存在。
                            String.format(ResManager.loadKDString("%1$s所在的业务云【%2$s】不存在。", "BizAppDeployHandle_21",
                                            "sys-ricc-common", new Object[]{}),
                                    appName, bizCloudId));
                }
                // 根应用id
                String cloudBaseAppId = cloudObject.getString("baseapp_id");
                // The cloud node appears only for the cloud's base app, and only if that base app
                // exists in bos_devportal_bizapp. Other apps in the same cloud get no cloud node.
                QFilter qFilter = new QFilter("id", "=", cloudBaseAppId);
                QFilter[] filters = {qFilter};
                // 校验根应用类型是否存在
                Boolean cloudBaseAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
                // 如果根应用id存在，且为本应用，获取名称
                if (Boolean.TRUE.equals(cloudBaseAppExist) && bizAppId.equals(cloudBaseAppId)) {
                    String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                    TreeNode cloudFirMenu = new TreeNode(bizAppId,
                            firNodeId, firNodeName);
                    treeNodeList.add(cloudFirMenu);
                    // ID+#cld获取唯一标识
                    String cloudNodeId = bizCloudId + "#cld";
                    // 业务云二级
                    TreeNode cloudSecMenu = new TreeNode(firNodeId, cloudNodeId, cloudName);
                    cloudFirMenu.addChild(cloudSecMenu);
                }
            }


            // 应用信息
            if (APP_NUM.equals(firNumber)) {
                // 应用信息
                TreeNode appFirMenu = new TreeNode(bizAppId,
                        firNodeId, firNodeName);
                treeNodeList.add(appFirMenu);
                // ID+#app获取唯一标识
                String bizAppNodeId = bizAppId + "#app";
                // 应用信息二级节点名称（应用+业务领域）
                String appNodeText = appName;
                // 如果业务领域不为空
                if (StringUtils.isNotBlank(industryName)) {
                    // E.g. app "Sales" in industry "Finance" becomes "Sales（Finance）" with
                    // full-width parentheses, unlike the half-width ones in getfirstNodeText.
                    appNodeText = appName + "（" + industryName + "）";
                }
                TreeNode appSecMenu = new TreeNode(firNodeId, bizAppNodeId, appNodeText);
                appFirMenu.addChild(appSecMenu);
            }
            // 单据类型处理
            if (BILLTYPE_NUM.equals(firNumber)) {
                // The ids queried come from DevportalUtil.getAllAppIds over the inherit path and
                // app id. A failing lookup leaves the list empty, so no node is added and the
                // error is recorded instead.
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                List<Map<String, Object>> billTypeList = Collections.emptyList();
                try {
                    billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
                } catch (Exception exception) {
                    // 单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错
                    if (StringUtils.isNotBlank(detailErrorMsg)) {
                        // The line separator is appended after this message only when
                        // detailErrorMsg already held text, such as a load error for another app;
                        // with an empty builder the message stands alone.
                        detailErrorMsg.append(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错",
                                "BizAppDeployHandle_11", "bamp-ricc-business", new Object[]{}
                        ));
                        detailErrorMsg.append(System.lineSeparator());
                    } else {
                        detailErrorMsg.append(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错",
                                "BizAppDeployHandle_11", "bamp-ricc-business", new Object[]{}
                        ));
                    }
                    // 单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错，错误详情：%s
                    String exceptionMsg = String.format(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错，错误详情：%s",
                            "BizAppDeployHandle_22",
                            "bamp-ricc-business", new Object[]{}), exception.getMessage());

                    // 单据类型失败原因加入错误日志信息
                    detailErrorLogInfo.append(exceptionMsg);
                    detailErrorLogInfo.append(System.lineSeparator());
                    logger.error("BillTypeServiceHelper.getBillTypesByAppId出错，错误原因：" + exception.getMessage());

                }

                // 单据类型
                if (billTypeList != null && !billTypeList.isEmpty()) {
                    TreeNode billFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(billFirMenu);
                    for (Map<String, Object> billType : billTypeList) {
                        // Bill type ids get the "#bt" suffix and the name's string as text;
                        // getSelectedAppList later recognizes ticked bill types by that suffix.
                        String billTypeNodeId = billType.get("id") + "#bt";
                        String billTypeNodeText = billType.get("name").toString();
                        TreeNode billSecMenu = new TreeNode(firNodeId, billTypeNodeId, billTypeNodeText);
                        billFirMenu.addChild(billSecMenu);
                    }
                }
            }
            // 编码规则处理
            if (CODERULE_NUM.equals(firNumber)) {
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                List<CodeRuleInfo> codeRules = Collections.emptyList();

                try {
                    codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
                } catch (Exception exception) {
                    // When earlier text exists, the "；"-prefixed variant separates this message
                    // from it and a line separator follows. With an empty builder, the unprefixed
                    // text is used.
                    if (StringUtils.isNotBlank(detailErrorMsg)) {
                        // 编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错
                        detailErrorMsg.append(ResManager.loadKDString("；编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错",
                                "BizAppDeployHandle_13", "bamp-ricc-business", new Object[]{}));
                        detailErrorMsg.append(System.lineSeparator());
                    } else {
                        // 编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错
                        detailErrorMsg.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错",
                                "BizAppDeployHandle_14", "bamp-ricc-business", new Object[]{}
                        ));
                    }

                    detailErrorLogInfo.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口【CodeRuleServiceHelper.getAllCodeRuleByAppId】出错，错误详情：",
                            "BizAppDeployHandle_15", "bamp-ricc-business", new Object[]{}
                    ));
                    detailErrorLogInfo.append(exception.getMessage());

                    detailErrorLogInfo.append(System.lineSeparator());
                    logger.error("CodeRuleServiceHelper.getAllCodeRuleByAppId出错，错误原因：" + exception.getMessage());
                }

                // 编码规则
                if (codeRules != null && !codeRules.isEmpty()) {
                    TreeNode codeFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(codeFirMenu);
                    for (CodeRuleInfo codeRule : codeRules) {

                        // The "#cr" suffix is what lets getSelectedAppList route ticked code rules
                        // to codeRuleMenu.
                        String codeRuleNodeId = codeRule.getId() + "#cr";
                        TreeNode codesecMenu = new TreeNode(firNodeId, codeRuleNodeId, codeRule.getName());
                        codeFirMenu.addChild(codesecMenu);
                    }
                }
            }

            // 页面决策对象处理
            if (PAGE_NUM.equals(firNumber)) {
                // 使用应用id查询页面决策对象单元参与信息，判断指定应用下是否有页面
                QFilter appFilter = new QFilter(BIZAPP, "=", bizAppId);
                QFilter[] pageFilters = {appFilter};
                // With no relation rows the page category is skipped. The continue only bypasses
                // the remaining checks for this descriptor, whose number cannot match them because
                // it equals PAGE_NUM.
                boolean pageExist = QueryServiceHelper.exists(BOS_DEVPORTAL_UNITRELFORM, pageFilters);
                if (!pageExist) {
                    continue;
                }
                TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                treeNodeList.add(pageFirMenu);
                // 查询表单id
                List<String> formIds = new ArrayList<>();
                // 单元和表单拼接信息
                List<String> formAndUnitIds = new ArrayList<>();

                // Each relation row yields its form id and a pair "formId≌unitId"; "≌" separates
                // the fields of these joined strings.
                Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_UNITRELFORM, "bizunit,form", pageFilters);
                unitreForms.forEach((unitreKey, unitreVal) -> {
                    String formId = unitreVal.getString("form");
                    String bizUnitId = unitreVal.getString("bizunit");
                    formIds.add(formId);
                    String formAndUnitID = formId + "≌" + bizUnitId;
                    formAndUnitIds.add(formAndUnitID);
                });

                // 查询表单元数据的过滤条件
                QFilter[] metaFilters = {new QFilter("id", "in", formIds)};
                // 获取form_meta名称和编码信息
                Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,name,number", metaFilters);
                List<String> formInfos = new ArrayList<>();
                // For each form metadata row, pairs with the same form id become
                // "unitId≌formId≌name≌number". A form linked to two units therefore appears twice,
                // once under each unit.
                fromMetaResult.forEach((metaKey, metaValue) -> formAndUnitIds.forEach(form -> {
                    String[] formAndUnitInfo = form.split("≌");
                    if (formAndUnitInfo.length == 2) {
                        String formId = formAndUnitInfo[0];
                        if (formId.equals(metaKey)) {
                            String unitId = formAndUnitInfo[1];
                            String formName = metaValue.getLocaleString("name").getLocaleValue();
                            String formNum = metaValue.getString("number");
                            String formInfo = unitId + "≌" + formId + "≌" + formName + "≌" + formNum;
                            formInfos.add(formInfo);
                        }
                    }

                }));
                // 获取功能分组信息
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                // Second-level groups follow the order of the function groups. A group gets a node
                // only when some form belongs to it, and unitFlag makes sure that node is created
                // once.
                for (AppFunctionPacketElement functionElement : functionElements) {
                    // 先循环业务单元功能分组节点
                    String nodeId = functionElement.getId();
                    String text = functionElement.getName().getDefaultItem();
                    // 二级节点未创建标识
                    boolean unitFlag = true;
                    TreeNode pageSecMenu = new TreeNode();
                    for (String formInfo : formInfos) {
                        String bizUnitId = formInfo.split("≌")[0];
                        String bizFormId = formInfo.split("≌")[1];
                        String bizFormName = formInfo.split("≌")[2];
                        String bizFormNum = formInfo.split("≌")[3];
                        // A name that arrives as the text "null" is replaced from the form's own
                        // metadata when that metadata reads as FormMetadata; otherwise "null"
                        // stays in the label.
                        if (bizFormName == null || bizFormName.equals("null")) {
                            AbstractMetadata abstractMetadata = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
                            if (abstractMetadata instanceof FormMetadata) {
                                FormMetadata metadata = (FormMetadata) abstractMetadata;
                                bizFormName = metadata.getName().getLocaleValue();
                            }
                        }
                        // 功能分组和业务单元相匹配
                        if (bizUnitId.equals(nodeId)) {
                            if (unitFlag) {
                                // 二级循环单元功能分组
                                pageSecMenu = new TreeNode(firNodeId, nodeId + SECPAGE, text);
                                pageFirMenu.addChild(pageSecMenu);
                                unitFlag = false;
                            }

                            String pageNodeParentId = nodeId + SECPAGE;
                            String pageNodeId = bizFormId + PAGE;
                            // Example: app A1, unit U3 and form F9 named Order with number ORD
                            // give child "A1#F9_page" with text "Order-ORD" under "U3#secpage".
                            TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + "#" + pageNodeId, bizFormName + "-" + bizFormNum);
                            pageSecMenu.addChild(pageThiMenu);
                        }

                    }
                }
            }

            // 插件脚本处理
            if (SCRIPT_NUM.equals(firNumber)) {
                // 使用应用id查询插件脚本，判断指定应用下是否有插件脚本
                QFilter appFilter = new QFilter(BIZAPPID, "=", bizAppId);
                QFilter[] scriptFiltersExist = {appFilter};
                // Works like the page branch's existence check. The scripts are then loaded
                // ordered by txt_scriptnumber, so children appear sorted by number within each
                // group.
                boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
                if (!scriptExist) {
                    continue;
                }
                // 根据应用id获取插件脚本信息
                String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
                String scriptOrderBy = "txt_scriptnumber";
                Map<Object, DynamicObject> scriptInfos =
                        BusinessDataServiceHelper.loadFromCache("ide_pluginscript", scriptFields, scriptFiltersExist, scriptOrderBy);

                // 插件脚本
                TreeNode scriptFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                treeNodeList.add(scriptFirMenu);
                // 功能分组信息
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                for (AppFunctionPacketElement functionElement : functionElements) {
                    // 先循环业务单元功能分组节点
                    String nodeID = functionElement.getId();
                    String text = functionElement.getName().getDefaultItem();
                    // Each function group scans all scripts and shows only those whose bizunitid
                    // equals the group id. Scripts whose unit matches no function group are not
                    // listed.
                    if (!scriptInfos.isEmpty()) {
                        boolean scriptFlag = true;
                        TreeNode scriptSecMenu = new TreeNode();
                        for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                            DynamicObject scriptInfo = entry.getValue();
                            String bizScriptUnitId = scriptInfo.getString("bizunitid");
                            String bizScriptId = scriptInfo.getString("id");
                            String bizScriptName = scriptInfo.getString("txt_scriptname");
                            String bizScriptNum = scriptInfo.getString("txt_scriptnumber");
                            if (bizScriptUnitId.equals(nodeID)) {
                                if (scriptFlag) {
                                    scriptSecMenu = new TreeNode(firNodeId, nodeID + SECSCRIPT, text);
                                    scriptFirMenu.addChild(scriptSecMenu);
                                    scriptFlag = false;
                                }

                                String scriptNodeParentId = nodeID + SECSCRIPT;
                                String scriptNodeId = bizScriptId + SCRIPT;
                                // E.g. script S5 named Init with number S001 in unit U3 gives
                                // "A1#S5_script" with text "Init-S001" under "U3#secscript".
                                TreeNode scriptThiMenu = new TreeNode(scriptNodeParentId,
                                        bizAppId + "#" + scriptNodeId, bizScriptName + "-" + bizScriptNum);
                                scriptSecMenu.addChild(scriptThiMenu);
                            }
                        }
                    }
                }

            }

            // 应用工作台处理
            if (WORKBENCH_NUM.equals(firNumber)) {
                // 从方案表中查询应用下的方案信息
                QFilter qApp = null;
                // For dev type "2" the schemes are looked up under the master app id; for any
                // other type, under the app itself.
                if ("2".equals(appType)) {
                    qApp = new QFilter(BIZAPP, "=", masterAppId);
                } else {
                    qApp = new QFilter(BIZAPP, "=", bizAppId);
                }
                QFilter[] filters = {qApp};
                String selectFields = "id,number,name,schemetype";
                DynamicObject[] protalSchemaObjects =
                        BusinessDataServiceHelper.load("portal_scheme", selectFields, filters, "schemetype");

                // Without schemes no workbench node is added.
                if (protalSchemaObjects != null && protalSchemaObjects.length > 0) {
                    TreeNode workBenchFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);

                    treeNodeList.add(workBenchFirMenu);
                    // 默认方案二级节点标识
                    boolean sysWorkBench = true;
                    // 个性方案二级节点标识
                    boolean personalWorkBench = true;
                    // Schemes arrive ordered by schemetype, so all type "1" rows come before type
                    // "3" rows. That lets one variable hold the current group: first the default
                    // group, then the personal one. Rows of other types are ignored.
                    TreeNode workBenchSecMenu = new TreeNode();
                    for (DynamicObject protalSchemaObject : protalSchemaObjects) {
                        String pageSchemeKey = protalSchemaObject.getString("id");
                        String pageSchemeName = protalSchemaObject.getLocaleString("name").getLocaleValue();
                        String pageSchemeType = protalSchemaObject.getString("schemetype");
                        // 默认方案分类
                        if ("1".equals(pageSchemeType)) {
                            if (sysWorkBench) {
                                workBenchSecMenu = new TreeNode(firNodeId, "workbench#sysmenu#" + bizAppId,
                                        ResManager.loadKDString("默认方案", "BizAppDeployHandle_7",
                                                "bamp-ricc-business", new Object[]{}));

                                workBenchFirMenu.addChild(workBenchSecMenu);
                                sysWorkBench = false;
                            }
                            // Scheme ids get the "#bench" suffix, and group ids start with
                            // "workbench#sysmenu" or "workbench#permenu". These are exactly the
                            // patterns getSelectedAppList uses to route the selection and find the
                            // app id.
                            TreeNode workBenchThirMenu = new TreeNode("workbench#sysmenu#" + bizAppId, pageSchemeKey + "#bench", pageSchemeName);
                            workBenchSecMenu.addChild(workBenchThirMenu);

                        } else if ("3".equals(pageSchemeType)) {
                            if (personalWorkBench) {
                                workBenchSecMenu = new TreeNode(firNodeId, "workbench#permenu#" + bizAppId,
                                        ResManager.loadKDString("个性方案", "BizAppDeployHandle_8",
                                                "bamp-ricc-business", new Object[]{}));

                                workBenchFirMenu.addChild(workBenchSecMenu);
                                personalWorkBench = false;
                            }

                            TreeNode workBenchThirMenu = new TreeNode("workbench#permenu#" + bizAppId, pageSchemeKey + "#bench", pageSchemeName);
                            workBenchSecMenu.addChild(workBenchThirMenu);

                        }
                    }
                }
            }
        }
        return treeNodeList;
    }

    /**
     * 拼接根节点标题
     *
     * @param appName      应用名称
     * @param appNumber    应用编码
     * @param industryName 领域名称
     */
    public static String getfirstNodeText(String appName, String appNumber, String industryName) {
        // Example: "Sales", "SD", "Finance" give "【Sales-SD(Finance)】" followed by the localized
        // metadata word; a blank industry drops the parenthesized part.
        StringBuilder firNodeText = new StringBuilder("【");
        firNodeText.append(appName);
        firNodeText.append("-");
        firNodeText.append(appNumber);
        // 应用所在领域
        if (StringUtils.isNotBlank(industryName)) {
            firNodeText.append("(");
            firNodeText.append(industryName);
            firNodeText.append(")");
        }
        firNodeText.append("】");
        // --元数据
        firNodeText.append(ResManager.loadKDString("元数据", "BizAppDeployHandle_16", "bamp-ricc-business",
                new Object[]{}));
        return firNodeText.toString();
    }

}
