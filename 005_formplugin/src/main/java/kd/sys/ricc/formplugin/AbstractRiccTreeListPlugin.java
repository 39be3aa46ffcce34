/*
 * Cancels opening of the tree list, with a message asking for parameter initialization, whenever
 * SysParaUtil.getInitConfig returns null. It reuses the same resource key as the flat list plugin.
 */
package kd.sys.ricc.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 前传 传输包相关的树插件抽象类
 */
public class AbstractRiccTreeListPlugin extends AbstractTreeListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        DynamicObject initConfig = SysParaUtil.getInitConfig();
        if (initConfig == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("系统还没进行参数配置，请联系管理员在实施配置中心【基础设置】->【参数设置】进行参数配置初始化系统。", "AbstractRiccTreeListPlugin_0", "sys-ricc-formplugin", new Object[]{}));
        }
    }
}
