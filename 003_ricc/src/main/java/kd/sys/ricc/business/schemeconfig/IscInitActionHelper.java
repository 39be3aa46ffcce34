/*
 * Assembles the seven steps of the integration initialization in two forms. createIscInitActions
 * returns new executable Action objects in a fixed order. createSubTaskEntries returns unsaved
 * ricc_schemeconfig.entryentity rows carrying the ACTION_*_PK ids, serial numbers 1 to 7, a
 * localized name, a description and a result-page label, each starting in status 1. The helper
 * only builds these objects: IscInitTask runs the action list, and persisting the rows is left to
 * the code that attaches them to a scheme config.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.sys.ricc.business.schemeconfig.actions.CreateIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.DeployIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeDateWriteAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeEnableAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeImportAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeReleaseAction;
import kd.sys.ricc.business.schemeconfig.actions.TestIscLinkAction;

/**
 * 初始化集成工具辅助类
 *
 */
public class IscInitActionHelper {
    /**
     * Fixed, consecutive keys used as the id of the seven sub-task rows, so each row gets a
     * distinct id that is the same on every call.
     */
    public static final long ACTION_SCHEMEIMPORT_PK = 1553603468705404928L;
    public static final long ACTION_SCHEMEENABLE_PK = 1553603468705404929L;
    public static final long ACTION_SCHEMERELEASE_PK =1553603468705404930L;
    public static final long ACTION_SCHEMEDATAWRITE_PK =1553603468705404931L;
    public static final long ACTION_CREATEISCLINK_PK = 1553603468705404932L;
    public static final long ACTION_TESTISCLINK_PK = 1553603468705404933L;
    public static final long ACTION_DEPLOYISCLINK_PK = 1553603468705404934L;

    /**
     * The class exposes only static factories, so it is never instantiated.
     */
    private IscInitActionHelper() {
    }


    /**
     * 构建集成初始Action集合
     */
    public static List<Action> createIscInitActions() {
        // Each call returns new instances. List order is the execution order in IscInitTask, which
        // stops at the first step ending in status 4, so moving an entry changes which steps still
        // run after a failure.
        List<Action> actions = new ArrayList<Action>(8);

        Action action = new IscSchemeImportAction();
        actions.add(action);

        action = new IscSchemeEnableAction();
        actions.add(action);

        action = new IscSchemeReleaseAction();
        actions.add(action);

        action = new IscSchemeDateWriteAction();
        actions.add(action);

        action = new CreateIscLinkAction();
        actions.add(action);

        action = new TestIscLinkAction();
        actions.add(action);

        action = new DeployIscLinkAction();
        actions.add(action);

        return actions;
    }

    /**
     * 初始化子任务列表
     */
    public static List<DynamicObject> createSubTaskEntries() {
        List<DynamicObject> subTasks = new ArrayList<>();

        // Each row's serial number equals its position in the list, starting at 1. Names and
        // descriptions are looked up through ResManager.loadKDString by resource key in the
        // bamp-ricc-business project.
        DynamicObject subTask = setSubTaskValue(IscInitActionHelper.ACTION_SCHEMEIMPORT_PK, 1,
                ResManager.loadKDString("集成方案导入","IscInitActionHelper_0","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("导入实施配置中心预置的星瀚与星瀚之间数据传输的集成方案","IscInitActionHelper_1","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("数据集成方案","IscInitActionHelper_2","bamp-ricc-business",new Object[0]));
        subTasks.add(subTask);

        subTask = setSubTaskValue(IscInitActionHelper.ACTION_SCHEMEENABLE_PK,2,
                ResManager.loadKDString("启用集成启动方案","IscInitActionHelper_3","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("将导入后的集成启动方案进行启用","IscInitActionHelper_4","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("启动方案","IscInitActionHelper_5","bamp-ricc-business",new Object[0]));
        subTasks.add(subTask);

        subTask = setSubTaskValue(IscInitActionHelper.ACTION_SCHEMERELEASE_PK,3,
                ResManager.loadKDString("发布集成服务流程","IscInitActionHelper_6","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("将导入后的集成服务流程进行发布","IscInitActionHelper_7","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("服务流程","IscInitActionHelper_8","bamp-ricc-business",new Object[0]));
        subTasks.add(subTask);

        subTask = setSubTaskValue(IscInitActionHelper.ACTION_SCHEMEDATAWRITE_PK,4,
                ResManager.loadKDString("基础数据中心清单方案列表更新","IscInitActionHelper_9","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("将集成方案与基础数据中心进行关联，关联后可在基础数据中心快速执行对应基础资料的集成方案","IscInitActionHelper_10","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("基础数据中心","IscInitActionHelper_11","bamp-ricc-business",new Object[0]));
        subTasks.add(subTask);


        subTask = setSubTaskValue(IscInitActionHelper.ACTION_CREATEISCLINK_PK,5,
                ResManager.loadKDString("生成集成连接","IscInitActionHelper_12","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("根据您所填写的环境信息生成对应的集成云连接器","IscInitActionHelper_13","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("连接器配置","IscInitActionHelper_14","bamp-ricc-business",new Object[0]));
        subTasks.add(subTask);

        // Rows 5, 6 and 7 all use resource key IscInitActionHelper_14 for the result-page label,
        // so editing that resource entry renames all three.
        subTask = setSubTaskValue(IscInitActionHelper.ACTION_TESTISCLINK_PK,6,
                ResManager.loadKDString("测试集成连接","IscInitActionHelper_15","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("测试生成的集成云连接是否能正常连接","IscInitActionHelper_16","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("连接器配置","IscInitActionHelper_14","bamp-ricc-business",new Object[0]));
        subTasks.add(subTask);

        subTask = setSubTaskValue(IscInitActionHelper.ACTION_DEPLOYISCLINK_PK,7,
                ResManager.loadKDString("部署集成连接","IscInitActionHelper_17","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("调用集成连接的部署功能将源系统与目标系统进行连接，部署成功后就可以正常使用相关功能了","IscInitActionHelper_18","bamp-ricc-business",new Object[0]),
                ResManager.loadKDString("连接器配置","IscInitActionHelper_14","bamp-ricc-business",new Object[0]));
        subTasks.add(subTask);

        return subTasks;
    }

    /**
     * Creates a new entry object and fills its fields; nothing is saved here. The id comes from
     * the caller's constant, so two calls to createSubTaskEntries yield rows with the same ids.
     */
    private static DynamicObject setSubTaskValue(long id, int num, String name, String detail, String resultPage) {
        DynamicObject subTask = ORM.create().newDynamicObject("ricc_schemeconfig.entryentity");
        subTask.set("id", id);
        subTask.set("fserialnum", num);
        subTask.set("task_name", name);
        subTask.set("task_description", detail);
        //待执行
        subTask.set("taskstatus",1);
        subTask.set("handlepage", resultPage);
        return subTask;
    }

}
