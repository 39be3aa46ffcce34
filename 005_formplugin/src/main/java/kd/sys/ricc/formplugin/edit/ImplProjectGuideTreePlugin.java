/*
 * Keeps the tree's order field in step with its parent and stamps a status before operations. When
 * the parent field changes, and once when a new record is created, the view and the order field
 * key go to ImplOrderUtil.treeParentChange. Before save the model status is set to C, and before
 * delete or modify it is set to A.
 */
package kd.sys.ricc.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.sys.ricc.common.util.ImplOrderUtil;

/**
 * 功能描述：实施项目引导树插件，父节点变化时调整顺序字段
 *
 */
public class ImplProjectGuideTreePlugin extends AbstractBasePlugIn implements IDataModelChangeListener {
    /**
     * 父节点视图字段
     */
    private static final String FIELD_PARANT = "parent";
    /**
     * 顺序视图字段
     */
    private static final String FIELD_ORDER = "orderfield";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only a change to the parent field triggers reordering; edits to any other field are
        // ignored.
        if (StringUtils.equals(FIELD_PARANT, fieldKey)) {
            ImplOrderUtil.treeParentChange(getView(),FIELD_ORDER);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // 设置父节点顺序
        ImplOrderUtil.treeParentChange(getView(),FIELD_ORDER);
    }

    /**
     * 操作之前接口
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        if(args.getSource() instanceof AbstractOperate){
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            // The status is written in beforeDoOperation, so the operation that follows finds the
            // new value already in the model.
            if("save".equals(opKey)){
                // 保存时状态设为 C
                getModel().setValue("status","C");
            }
            if("delete".equals(opKey) || "modify".equals(opKey)){
                // 删除或修改时状态设为 A
                getModel().setValue("status","A");
            }
        }
    }
}
