/*
 * Drives a multi-tab form where a user picks applications and their metadata for export, attaches
 * SQL files, and adds the result to a transfer packet. The left tree lists the current developer's
 * applications loaded from bos_devportal_bizapp, and each one expands lazily through
 * BizAppDeployHandle. Checked nodes are copied into the right tree, while the chosen application
 * ids and each application's subtree are kept as JSON in the page cache. Upload, install-order and
 * packet-selection dialogs report back through closedCallBack, which updates that cache or the SQL
 * entry grid. afterCreateNewData must seed the cached left root before any search or tree refresh,
 * and export reads only the cached id list.
 */
package kd.sys.ricc.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.handle.BizAppDeployHandle;
import kd.sys.ricc.common.handle.BizAppExportHandle;
import kd.sys.ricc.common.schedule.TaskSerailHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 元数据打包
 */
public class BIzAppDeployPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, UploadListener, TreeNodeQueryListener {

    /**
     * Key of the left tree that lists the applications available for export.
     */
    private final static String TREEVIEW_AP = "treeviewap";
    /**
     * Key of the right tree holding the metadata already chosen for export.
     */
    private final static String TREEVIEW_SELECT = "treeviewselect";
    /**
     * Page cache key under which error log text from lazily expanded applications is accumulated,
     * newer text placed after older text.
     */
    private final static String DETAILERRORINFO = "detailerrorinfo";
    private final static String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Page cache key for the JSON list of chosen application ids; add, delete, upload and
     * install-order callbacks rewrite it, and export reads it.
     */
    private final static String SELECTAPPIDS = "selectappids";
    /**
     * Entry grid that receives one row per uploaded SQL file.
     */
    private final static String SQLENTRYENTITY = "sqlentryentity";

    public static final String ADDAPPMETA = "addappmeta";
    public static final String KINGDEE = "kingdee";
    public static final String BTN_ADDNODE = "btn_addnode";
    public static final String BTN_DELNODE = "btn_delnode";
    public static final String NEXTSTEP = "nextstep";
    /**
     * Id shared by the roots of both trees; queryTreeNodeChildren ignores it and deleteNode keeps
     * it.
     */
    public static final String ROOTNODE = "rootnode";
    public static final String BEFORESTEP = "beforestep";

    public static final String UPLOADTAB = "uploadtab";
    public static final String TABPANEL = "tabpanel";
    /**
     * Page cache key for the serialized left root, written in afterCreateNewData and read back by
     * every left tree refresh.
     */
    private final static String LEFTROOT = "leftroot";

    /**
     * Localized hint shown when an action needs at least one chosen application.
     */
    private String getNeedSelectedAppTip() {
        return ResManager.loadKDString("请选择需要导出的元数据。",
                "BIzAppDeployPlugin_14", "sys-ricc-formplugin");
    }

    //注册监听事件
    public void registerListener(EventObject e) {
        //注册树节点点击监听事件
        TreeView tree = (TreeView) this.getView().getControl(TREEVIEW_AP);
        // Both trees get click and lazy-load listeners, so queryTreeNodeChildren serves expansion
        // in either tree.
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);
        TreeView selectTree = (TreeView) this.getView().getControl(TREEVIEW_SELECT);
        selectTree.addTreeNodeClickListener(this);
        selectTree.addTreeNodeQueryListener(this);

        // All these step buttons route through click, which dispatches on the control key.
        addClickListeners(BTN_ADDNODE, BTN_DELNODE, NEXTSTEP, "nextsource", "nextinfo", BEFORESTEP, "beforesql",
                "beforesource", "metaconfirm", "attachmentconfirm", "sourceconfirm", "infoconfirm", ADDAPPMETA,
                "appseqbutton");
        //上传文件
        addItemClickListeners("sqltoolbarap", "sourcetoolbarap");
        // Pressing enter in the search box reloads the left tree filtered by name or number; an
        // empty entry reloads the full list.
        Search searchleftap = this.getControl("searchleftap");
        //给搜索控件增加监听事件
        searchleftap.addEnterListener(k -> {
            //获取用户输入的searchText值
            String text = k.getText();
            if (!StringUtils.isEmpty(text)) {
                this.initAppMeta(text);
            } else {
                this.initAppMeta(null);
            }
        });
    }

    /**
     * Builds a root with the shared ROOTNODE id and an empty parent id; "left" gives the plain
     * label, "right" wraps it in the chosen label, and any other value leaves the text empty.
     */
    private TreeNode renderNewTreeRoot(String type) {

        String name = ResManager.loadKDString("应用元数据", "BIzAppDeployPlugin_1",
                "sys-ricc-formplugin");
        String text = "";

        if ("left".equals(type)) {
            text = name;
        } else if ("right".equals(type)) {
            text = String.format(ResManager.loadKDString("已选%s", "BIzAppDeployPlugin_18",
                    "sys-ricc-formplugin"), name);
        }

        TreeNode root = new TreeNode("", ROOTNODE, text);
        root.setIsOpened(true);

        return root;
    }

    //初始化方法
    public void afterCreateNewData(EventObject e) {
        //初始化左侧树根节点名称
        TreeNode leftRoot = renderNewTreeRoot("left");
        // The left root is cached rather than added here because updateLeftTreeNode rebuilds it
        // from this JSON on every load.
        getPageCache().put(LEFTROOT, SerializationUtils.toJsonString(leftRoot));

        //初始化右侧树根节点名称
        TreeNode rightRoot = renderNewTreeRoot("right");
        TreeView rightTree = (TreeView) this.getView().getControl(TREEVIEW_SELECT);
        // The right tree starts with only its root; addNode appends chosen subtrees beneath it.
        rightTree.addNode(rightRoot);
        //初始化
        initAppMeta(null);
    }

    /**
     * Blocks opening when the metadata packet switch is off or the user lacks the export
     * permission on the application list page; both checks run, so when both fail the second
     * message replaces the first.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //是否支持元数据打包
        if (!SysParaUtil.canMetaPacket()) {
            e.setCancelMessage(ResManager.loadKDString("当前配置管控模式不能访问该界面，如要访问，请"
                            + "联系管理员在实施配置中心【基础设置】->【参数设置】修改配置管控模式，打开支持元数据打包开关。",
                    "BIzAppDeployPlugin_21", "sys-ricc-formplugin"));
            e.setCancel(true);
        }

        //用户是否有开发平台导出权限
        boolean isHasPermisson = PermissionUtil.checkPagePermission("bos_devportal_bizapplist",
                "4730fc9f000004ae");
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("没有开发平台导出权限，请先添加导出权限后再试。",
                    "BIzAppDeployPlugin_22", "sys-ricc-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * Loads children when a node is expanded; the root is skipped because its children are the
     * applications already present, and any other node id is passed on as an application id.
     */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        if (e.getNodeId() != null) {
            String nodeId = e.getNodeId().toString();

            if (ROOTNODE.equals(nodeId)) {
                return;
            }

            //获取树节点集合
            List<TreeNode> treeNodeList = getOneAppTreeNodes(nodeId);
            //为树添加子节点集合
            treeView.addNodes(treeNodeList);
        }
    }

    /**
     * Each matching key runs its own branch; metaconfirm and attachmentconfirm both open the
     * packet chooser.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //获取事件源
        Control source = (Control) evt.getSource();
        //获取事件源的key
        String key = source.getKey();
        if (StringUtils.equals(BTN_ADDNODE, key)) {
            addNode();
        }
        if (StringUtils.equals(BTN_DELNODE, key)) {
            deleteNode();
        }
        if (StringUtils.equals(NEXTSTEP, key) || StringUtils.equals("nextsource", key)
                || StringUtils.equals("nextinfo", key)) {
            nextstepMethod(key);
        }
        if (StringUtils.equals(BEFORESTEP, key) || StringUtils.equals("beforesql", key)
                || StringUtils.equals("beforesource", key)) {
            beforestepMethod(key);
        }
        if (StringUtils.equals("appseqbutton", key)) {
            this.appSequenceConfirm();
        }
        if (StringUtils.equals("metaconfirm", key)) {
            this.openSelectPacketForm();
        }
        if (StringUtils.equals("attachmentconfirm", key)) {
            this.openSelectPacketForm();
        }
    }

    /**
     * Moves back one tab: the metadata button returns to the metadata tab, the SQL button to the
     * upload tab, and the source button to the source upload tab.
     */
    public void beforestepMethod(String key) {
        //获取选项卡控件
        Tab tab = (Tab) this.getView().getControl(TABPANEL);
        if (BEFORESTEP.equals(key)) {
            tab.activeTab("metatab");
        } else if ("beforesql".equals(key)) {
            tab.activeTab(UPLOADTAB);
        } else if ("beforesource".equals(key)) {
            tab.activeTab("sourceupload");
        }
    }

    /**
     * Moves forward one tab in the order metadata, SQL upload, source upload, package info.
     */
    public void nextstepMethod(String key) {
        //获取选项卡控件
        Tab tab = (Tab) this.getView().getControl(TABPANEL);
        if (NEXTSTEP.equals(key)) {
            //点击元数据后的下一步
            tab.activeTab(UPLOADTAB);
        } else if ("nextsource".equals(key)) {
            //点击建表sql资源文件后的下一步
            tab.activeTab("sourceupload");
        } else if ("nextinfo".equals(key)) {
            //点击资源文件下一步后
            tab.activeTab("packageinfo");
        }
    }

    /**
     * Only the two SQL upload items act; other toolbar items fall through without effect.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();
        switch (key) {
            case "uploaddbsql":
                upLoadResourceMethod("uploaddbsql");
                break;
            case "uploadpresql":
                upLoadResourceMethod("uploadpresql");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the install-order dialog with the cached ids; its answer arrives in closedCallBack as
     * appsequencecallback and replaces the cached id list with the returned order.
     */
    private void appSequenceConfirm() {
        String selectAppIds = getPageCache().get(SELECTAPPIDS);
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString(
                    getNeedSelectedAppTip(), "BizAppDeployPlugin_2",
                    "sys-ricc-formplugin"));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_installseq");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(SELECTAPPIDS, selectAppIds);
            CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 上传文件
     *
     * @param sourceType 资源上传类型
     */
    private void upLoadResourceMethod(String sourceType) {
        // Upload needs at least one chosen application; the dialog receives the ids as a list
        // together with the SQL kind, and its result comes back as uploadcallback.
        String selectedAppIds = getPageCache().get(SELECTAPPIDS);
        if (StringUtils.isBlank(selectedAppIds)) {
            getView().showTipNotification(ResManager.loadKDString("请先在【配置元数据】环节选中要导出的应用信息",
                    "BIzAppDeployPlugin_4", "sys-ricc-formplugin"));
            return;
        }

        List<String> leftAppList = (List<String>) SerializationUtils
                .fromJsonString(selectedAppIds, List.class);
        FormShowParameter parameter = new FormShowParameter();

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_uploadinfo");
        parameter.setCustomParam("uploadsourcetype", sourceType);
        parameter.setCustomParam(SELECTAPPIDS, leftAppList);
        parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
        this.getView().showForm(parameter);
    }


    //获取所有的元数据
    private void initAppMeta(String searchText) {
        // The query keeps only applications whose developer equals the current one and differs
        // from the KINGDEE value.
        String sourceISV = ISVServiceHelper.getISVInfo().getId();
        QFilter isvFilter = new QFilter("isv", "=", sourceISV);
        QFilter kingdeeIsvFilter = new QFilter("isv", "!=", KINGDEE);
        isvFilter.and(kingdeeIsvFilter);
        // A search term matches either name or number by full-text like, and is joined to the
        // developer filter with AND.
        if (StringUtils.isNotEmpty(searchText)) {
            QFilter searchFilter = new QFilter("name", "ftlike", searchText);
            QFilter searchNumberFilter = new QFilter("number", "ftlike", searchText);
            searchFilter.or(searchNumberFilter);
            isvFilter.and(searchFilter);
        }
        // Loads id, developer, number, name, cloud and industry for each matching application.
        DynamicObject[] appInfo = BusinessDataServiceHelper.load(
                BIzAppDeployPlugin.BOS_DEVPORTAL_BIZAPP, "id,isv,number,name,bizcloud,industry", new QFilter[]{isvFilter});
        String addAppId;
        String appName;
        // With no match the left tree is reset to its bare root; the no-application message
        // appears only on the unfiltered load, so an empty search result stays silent.
        if (appInfo.length <= 0) {
            updateLeftTreeNode(Collections.emptyList());
            if (StringUtils.isEmpty(searchText)) {
                this.getView().showMessage(ResManager.loadKDString("不存在可以导出的二开应用和拓展应用，请先去开发平台创建二开应用。",
                        "BIzAppDeployPlugin_5", "sys-ricc-formplugin"));
            }
            return;
        }

        List<String> appIdsList = new ArrayList<>();
        StringBuilder appNames = new StringBuilder();

        //创建一个树节点集合
        List<TreeNode> nodeList = new ArrayList<>(appInfo.length);
        for (int i = 0; i < appInfo.length; i++) {
            //拿到第i个应用的id
            addAppId = appInfo[i].getString("id");
            String appNumber = appInfo[i].getString("number");
            //拿到第i个应用的名称
            appName = appInfo[i].getLocaleString("name").getLocaleValue();
            String appISV = appInfo[i].getString("isv");

            // A duplicate id in the result is handled only once.
            if (!appIdsList.contains(addAppId)) {
                // Rows from another developer or with the KINGDEE value are not shown; their names
                // are gathered into one tip, e.g. two such rows A and B give 【A】 , 【B】.
                if (!sourceISV.equals(appISV) || KINGDEE.equalsIgnoreCase(appISV)) {
                    if (StringUtils.isBlank(appNames)) {
                        appNames.append('【').append(appName).append('】');
                    } else {
                        appNames.append(" , ")
                                .append('【').append(appName).append('】');
                    }
                    continue;
                }
                appIdsList.add(addAppId);
                DynamicObject industry = appInfo[i].getDynamicObject("industry");
                String industryName = "";
                // Without an industry the label is built with an empty industry name.
                if (StringUtils.isNotBlank(industry)) {
                    industryName = industry.getLocaleString("name").getLocaleValue();
                }
                String firNodeText = BizAppDeployHandle.getfirstNodeText(appName, appNumber, industryName);
                // Each application node is a child of the root and marked as having children, so
                // expanding it triggers queryTreeNodeChildren.
                TreeNode appNode = new TreeNode(ROOTNODE, addAppId, firNodeText, true);
                nodeList.add(appNode);
            }
        }
        updateLeftTreeNode(nodeList);
        if (StringUtils.isNotBlank(appNames)) {

            String notificationBuilder = String.format(ResManager.loadKDString("不允许导出非本开发商下的应用：%s",
                    "BIzAppDeployPlugin_19", "sys-ricc-formplugin"), appNames);
            getView().showTipNotification(notificationBuilder);
        }
    }

    /**
     * Rebuilds the left root from the cached JSON and attaches the given nodes, so each load shows
     * only the latest result instead of adding to earlier ones; addNode then updateNode pushes the
     * whole subtree to the client.
     */
    private void updateLeftTreeNode(List<TreeNode> nodeList) {
        TreeNode leftRoot = SerializationUtils.fromJsonString(
                getPageCache().get(LEFTROOT), TreeNode.class);
        leftRoot.addChildren(nodeList);
        TreeView leftTree = (TreeView) this.getView().getControl(TREEVIEW_AP);
        leftTree.addNode(leftRoot);
        leftTree.updateNode(leftRoot);
    }

    //删除节点
    private void deleteNode() {
        //获取右侧的树控件
        TreeView selectTree = (TreeView) this.getView().getControl(TREEVIEW_SELECT);

        //获取选择的元数据
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        // Removing needs at least one checked node in the right tree.
        if (ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要移除的元数据。",
                    "BIzAppDeployPlugin_7", "sys-ricc-formplugin"));
            return;
        }
        String selectAppIds = getPageCache().get(SELECTAPPIDS);
        List<String> selectAppList = new ArrayList<>();
        if (StringUtils.isNotBlank(selectAppIds)) {
            selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
            if (StringUtils.isNotBlank(ids)) {
                // For each chosen application, every checked id is removed from its cached subtree
                // and the subtree is written back; if the application node itself was checked, its
                // id leaves the list and its cached subtree is dropped.
                ListIterator<String> listIterator = selectAppList.listIterator();
                while (listIterator.hasNext()) {
                    String selectAppId = listIterator.next();
                    String selectAppNode = getPageCache().get(selectAppId);
                    TreeNode selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                    for (String selectTreeNodeId : ids) {
                        selectAppTreeNode.deleteChildNode(selectTreeNodeId);
                    }
                    getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));
                    if (ids.contains(selectAppId)) {
                        listIterator.remove();
                        getPageCache().remove(selectAppId);
                    }
                }
            }
        }
        // The list is saved even when nothing was cached before, which leaves an empty JSON list.
        getPageCache().put(SELECTAPPIDS, SerializationUtils.toJsonString(selectAppList));
        // The root id is taken out of the delete list, so a checked root clears its children but
        // stays in the tree and is then unchecked.
        ids.remove(ROOTNODE);
        //移除节点
        selectTree.deleteNodes(ids);
        selectTree.uncheckNode(ROOTNODE);
    }


    /**
     * Copies the checked left nodes into the right tree; newGetRightNodesList first merges their
     * application ids and subtrees into the page cache.
     */
    private void addNode() {
        //获取右侧的树控件
        TreeView rightTree = (TreeView) this.getView().getControl(TREEVIEW_SELECT);

        //获取左侧的树控件
        TreeView leftTree = (TreeView) this.getView().getControl(TREEVIEW_AP);
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。",
                    "BIzAppDeployPlugin_8", "sys-ricc-formplugin"));
            return;
        }

        //获取右侧树结构集合
        List<TreeNode> deployappList = newGetRightNodesList();
        //验证deployappList
        if (deployappList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。",
                    "BIzAppDeployPlugin_9", "sys-ricc-formplugin"));
        } else {
            //把数据集合添加到右侧树
            rightTree.addNodes(deployappList);
            rightTree.updateNodes(deployappList);
        }
    }

    /**
     * BizAppDeployHandle turns the left tree's selected node maps into three results: the
     * application ids, the nodes for the right tree, and per-application subtree JSON keyed by
     * application id.
     */
    private List<TreeNode> newGetRightNodesList() {
        //拿到左侧树集合
        TreeView leftTree = (TreeView) this.getView().getControl(TREEVIEW_AP);
        //拿到选中的树节点
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
        BizAppDeployHandle bizAppDeployHandle = new BizAppDeployHandle(selectNodes);
        //获取此次选择的应用id
        List<String> nowSelectAppIdList = bizAppDeployHandle.getSelectedAppList();
        //把选中数据变成右侧树结构
        List<TreeNode> addNodeList = bizAppDeployHandle.getNodeList();
        //获取需要缓存的树节点信息
        Map<String, String> treeNodeMap = bizAppDeployHandle.getTreeNodeMap();
        //获取选择的应用id
        String hasSelectedAppIds = getPageCache().get(SELECTAPPIDS);

        List<String> hasSelectedAppList = new ArrayList<>(10);

        if (!StringUtils.isEmpty(hasSelectedAppIds)) {
            //把应用id转换为list
            hasSelectedAppList = (List<String>) SerializationUtils.fromJsonString(hasSelectedAppIds, List.class);
        }

        //合并此次选择的应用id
        for (String appid : nowSelectAppIdList) {
            // Ids are merged without duplicates, earlier picks first; e.g. cached [a, b] plus new
            // [b, c] becomes [a, b, c].
            if (!hasSelectedAppList.contains(appid)) {
                hasSelectedAppList.add(appid);
            }
        }
        getPageCache().put(BIzAppDeployPlugin.SELECTAPPIDS, SerializationUtils.toJsonString(hasSelectedAppList));
        if (!treeNodeMap.isEmpty()) {
            // Each application's subtree is cached under its own id, which is how deleteNode later
            // finds it.
            getPageCache().put(treeNodeMap);
        }
        return addNodeList;
    }

    /**
     * Builds one application's child nodes and collects two kinds of text from the handle: a log
     * appended to the cached DETAILERRORINFO, and a message shown to the user as incomplete
     * metadata.
     */
    private List<TreeNode> getOneAppTreeNodes(String bizAppId) {
        BizAppDeployHandle bizAppDeployHandle = new BizAppDeployHandle();
        List<TreeNode> treeNodeList = bizAppDeployHandle.getOneAppTreeNodes(bizAppId);

        //获取逻辑错误日志信息
        StringBuilder detailErrorLogInfo = bizAppDeployHandle.getDetailErrorLogInfo();
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            String detailerrorinfoStr = getPageCache().get(DETAILERRORINFO);
            // Earlier log text is placed in front, so the cache grows in the order applications
            // were expanded.
            if (detailerrorinfoStr != null) {
                //错误信息
                detailErrorLogInfo.insert(0, detailerrorinfoStr);
            }
            detailerrorinfoStr = detailErrorLogInfo.toString();
            getPageCache().put(DETAILERRORINFO, detailerrorinfoStr);
        }

        //获取错误信息
        StringBuilder detailErrorMsg = bizAppDeployHandle.getDetailErrorMsg();

        if (StringUtils.isNotBlank(detailErrorMsg)) {
            this.getView().showMessage(ResManager.loadKDString("应用元数据不完整。",
                    "BIzAppDeployPlugin_10", "sys-ricc-formplugin"), detailErrorMsg.toString(),
                    MessageTypes.Default);
        }

        return treeNodeList;
    }

    /**
     * Three dialog results arrive here by action id; uploadcallback and appsequencecallback do
     * nothing when the dialog returns no data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        //上传资源回写

        if ("uploadcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            Map<String, Object> returnInfo = (Map<String, Object>) evt.getReturnData();
            JSONArray urlArr = (JSONArray) returnInfo.get("urlinfo");

            String belongAppId = (String) returnInfo.get("belongappid");

            // The uploaded file's application joins the chosen list if absent, so an application
            // can become part of the export through SQL files alone.
            String selectAppIds = getPageCache().get(BIzAppDeployPlugin.SELECTAPPIDS);
            if (StringUtils.isBlank(selectAppIds)) {
                List<String> selectAppList = new ArrayList<>(1);
                selectAppList.add(belongAppId);
                getPageCache().put(BIzAppDeployPlugin.SELECTAPPIDS, SerializationUtils.toJsonString(selectAppList));
            } else {
                List<String> selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
                if (!selectAppList.contains(belongAppId)) {
                    selectAppList.add(belongAppId);
                }
                getPageCache().put(BIzAppDeployPlugin.SELECTAPPIDS, SerializationUtils.toJsonString(selectAppList));
            }

            String sourceType = (String) returnInfo.get("sourcetype");
            String dataBase = (String) returnInfo.get("database");

            String belongAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false)
                    .getName().getLocaleValue();
            // The kind from the dialog is compared with the localized labels, so only build-table
            // or preset SQL results write grid rows.
            if (ResManager.loadKDString("建表SQL", "BIzAppDeployPlugin_11", "sys-ricc-formplugin").equals(sourceType)
                    || ResManager.loadKDString("预置SQL", "BIzAppDeployPlugin_16", "sys-ricc-formplugin").equals(sourceType)) {
                int sourceRowCount = this.getModel().getEntryRowCount(SQLENTRYENTITY);
                // New rows are appended after existing ones; with 3 rows present and 2 files
                // returned, the files fill rows 3 and 4.
                this.getModel().batchCreateNewEntryRow(SQLENTRYENTITY, urlArr.size());

                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject urlInfo = (JSONObject) urlArr.get(i);
                    int rowIndex = i + sourceRowCount;
                    // Every entry of one JSON object writes the same row, so an object with
                    // several entries leaves only its last name and path there.
                    urlInfo.forEach((urlName, url) -> {
                        this.getModel().setValue("sqlname", urlName, rowIndex);
                        this.getModel().setValue("sqlappname", belongAppName, rowIndex);
                        this.getModel().setValue("sqltype", sourceType, rowIndex);
                        this.getModel().setValue("urlpath", url, rowIndex);
                        this.getModel().setValue("sqlappid", belongAppId, rowIndex);
                        this.getModel().setValue("databasetype", dataBase, rowIndex);
                    });
                }
            }
        } else if ("appsequencecallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            // The returned map's iteration order becomes the new id order, and the numbers are
            // cached under appsequenceinfo in that same order.
            Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();

            List<String> appIdList = new ArrayList<>(returnInfo.size());
            List<String> appNumList = new ArrayList<>(returnInfo.size());
            for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
                String bizAppId = entry.getKey();
                String bizAppNmber = entry.getValue();
                appIdList.add(bizAppId);
                appNumList.add(bizAppNmber);
            }

            getPageCache().put(SELECTAPPIDS, SerializationUtils.toJsonString(appIdList));
            getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
        }
        // Checked on its own, so it runs regardless of the earlier branches.
        if ("select_packet".equalsIgnoreCase(evt.getActionId())) {
            this.afterReturnPacketForm(evt);
        }
    }


    /**
     * 是否已选择应用
     */
    public boolean checkSelectedAppids() {
        // Returns true only when the cache holds a list with at least one id; a missing, blank,
        // null or empty value gives false.
        String selectAppIds = getPageCache().get(BIzAppDeployPlugin.SELECTAPPIDS);
        if (StringUtils.isBlank(selectAppIds)) {
            return false;
        } else {
            List<String> selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
            if (selectAppList == null || selectAppList.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 选择传输包页面
     */
    public void openSelectPacketForm() {
        // The packet list opens only once at least one application is chosen.
        boolean selected = this.checkSelectedAppids();
        if (!selected) {
            this.getView().showTipNotification(ResManager.loadKDString(getNeedSelectedAppTip(), "BizAppDeployPlugin_2",
                    "sys-ricc-formplugin"));
        } else {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("dataPacketOpenFrom", "openFromGuide");
            customParams.put("custParamPage", null);
            // This put replaces the earlier dataPacketOpenFrom value, so the list receives
            // openFromMetadata.
            customParams.put("dataPacketOpenFrom", "openFromMetadata");
            // Only packets with status A and of the metadata type are listed, in a 1000 by 600
            // modal whose result returns as select_packet.
            QFilter filter = new QFilter("status", "=", "A");
            filter.and(new QFilter("packettype", "=", DataPacketTypeEnum.METADATA.getVal()));
            ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter("ricc_datapacket_lo",
                    "bos_list", ShowType.Modal, customParams, Collections.singletonList(filter), "", "");
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("600");
            listShowParameter.getOpenStyle().setInlineStyleCss(style);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "select_packet"));
            this.getView().showForm(listShowParameter);
        }
    }


    /**
     * 选择传输包返回事件
     */
    private void afterReturnPacketForm(final ClosedCallBackEvent closedCallBackEvent) {

        // A dialog closed with no data does nothing; otherwise the selected packet is handed to
        // export.
        Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (params != null) {
            ListSelectedRow selectedPacket = (ListSelectedRow) params.get("selectedPacket");
            this.exportMetadataByCloud(selectedPacket);
        }
    }


    private void exportMetadataByCloud(ListSelectedRow selectedPacket) {
        String selectAppIds = getPageCache().get(BIzAppDeployPlugin.SELECTAPPIDS);
        // A blank cache and an empty or null list both stop with the same hint.
        if (StringUtils.isBlank(selectAppIds)) {
            getView().showTipNotification(ResManager.loadKDString(
                    getNeedSelectedAppTip(), "BizAppDeployPlugin_2", "sys-ricc-formplugin"));
            return;
        }
        List<String> selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
        if (selectAppList == null || selectAppList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString(
                    getNeedSelectedAppTip(), "BizAppDeployPlugin_2", "sys-ricc-formplugin"));
            return;
        }
        // More than five applications go to a progress form instead of exporting in this request;
        // e.g. six ids open the progress form, five export here. A new one is refused while a
        // metadata packet task exists.
        if (selectAppList.size() > 5) {
            boolean taskExist = TaskSerailHelper.taskExist(TaskSerailHelper.METADATA_PACKET_TASK);
            if (taskExist) {
                getView().showTipNotification(ResManager.loadKDString("已经有任务在执行元数据打包了，请等待任务执行结束之后再发起",
                        "BIzAppDeployPlugin_17", "sys-ricc-formplugin"));
                return;
            }
            Map<String, Object> allParam = new HashMap<>();
            // The progress form receives the whole page cache, so it sees the id list, the
            // per-application subtrees and the install order.
            allParam.put("custParam", getPageCache().getAll());
            allParam.put("formId", "ricc_metadata_export");
            allParam.put("parentPageId", getView().getPageId());
            allParam.put("selectedPacket", selectedPacket);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ricc_addpacketprogress");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCaption(ResManager.loadKDString("元数据添加到传输包", "BIzAppDeployPlugin_15", "sys-ricc-formplugin"));
            formShowParameter.setCustomParams(allParam);
            Set<String> taskKeySet = new HashSet<>();
            taskKeySet.add(TaskSerailHelper.METADATA_PACKET_TASK);
            // The task key set is passed under the once key and names the same task checked above.
            formShowParameter.setCustomParam(TaskSerailHelper.RICC_ONCE_KEY, taskKeySet);
            this.getView().showForm(formShowParameter);
            return;
        }
        // For one to five applications the export runs here; any exception is shown as an error
        // and keeps this form open.
        BizAppExportHandle bizAppExportHandle = new BizAppExportHandle(this.getView(), null);
        try {
            bizAppExportHandle.exportMetadataByCloud(selectedPacket, selectAppList);
        } catch (Exception e) {
            getView().showErrorNotification(CommonUtil.getExceptionDetailInfo(e));
            return;
        }
        // Success is reported on the parent view because this form closes right after.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("元数据打包成功,请到传输包列表界面查看。", "BIzAppDeployPlugin_23", "sys-ricc-formplugin"));

        this.getView().close();
    }

}
