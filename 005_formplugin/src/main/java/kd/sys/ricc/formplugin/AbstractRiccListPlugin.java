/*
 * Cancels opening of the list, with a message asking for parameter initialization, whenever
 * SysParaUtil.getInitConfig returns null. Otherwise the list opens as the base list plugin allows.
 */
package kd.sys.ricc.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 前传 传输包相关的列表插件抽象类
 */
public class AbstractRiccListPlugin extends AbstractListPlugin {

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
