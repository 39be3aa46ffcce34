/*
 * Keeps tree-node records of base-data types ordered and sets their status. A change of parent and
 * the creation of a new record both recompute orderfield through ImplOrderUtil.treeParentChange.
 * Before save the status is set to "C", and before delete or modify it is set to "A".
 */
package kd.sys.ricc.formplugin.bdcenter.centerlist;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.sys.ricc.common.util.ImplOrderUtil;

/**
 * <p>
 * <strong>功能说明</strong>：主数据基础信息或者数据中心树-基础信息类型事件处理插件。
 * </p>
 */
public class BdCenterTreePlugin extends AbstractBasePlugIn implements IDataModelChangeListener {

    /**
     * Property name that triggers a recalculation of the order number.
     */
    private static final String FIELD_PARANT = "parent";

    /**
     * Field key passed to ImplOrderUtil as the order number to set.
     */
    private static final String FIELD_ORDER = "orderfield";

    /**
     * 修改父节点后重新设置排序号
     *
     * @param e 属性变化参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(FIELD_PARANT, fieldKey)) {
            // Only a change of the parent field recomputes the order; changes to other fields
            // leave it as it is.
            ImplOrderUtil.treeParentChange(getView(), FIELD_ORDER);
        }
    }

    /**
     * 新建时设置初始排序号
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // New records go through the same call, so they get an order number before any parent
        // change.
        ImplOrderUtil.treeParentChange(getView(), FIELD_ORDER);
    }

    /**
     * 保存时状态置为C，删除或修改时状态置为A
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only AbstractOperate sources carry an operation key; other sources leave status
        // unchanged.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            // The status is written to the model before the operation runs.
            if ("save".equals(opKey)) {
                this.getModel().setValue("status", "C");
            }
            if ("delete".equals(opKey) || "modify".equals(opKey)) {
                this.getModel().setValue("status", "A");
            }
        }
    }

}
