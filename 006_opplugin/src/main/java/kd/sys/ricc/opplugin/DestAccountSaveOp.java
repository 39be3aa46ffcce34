/*
 * A save-operation plugin for destination data centre records. onPreparePropertys makes status and
 * evnurl available to this plugin. A validator rejects records whose evnurl is not a URL.
 * beforeExecuteOperationTransaction sets each record's status to "C" and trims evnurl before it is
 * stored.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.util.StringUtils;

/**
 * Description: 目标数据中心保存操作
 */
public class DestAccountSaveOp extends AbstractOperationServicePlugIn {
    private static final String STATUS = "status";
    private static final String EVNURL = "evnurl";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads status and evnurl with the entity so they can be set and validated below.
        e.getFieldKeys().add(STATUS);
        e.getFieldKeys().add(EVNURL);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dyo : entities) {
            // Every saved record is set to status "C", whatever its previous value.
            dyo.set(STATUS, "C");
            dyo.set(EVNURL, dyo.getString(EVNURL).trim());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();
                for (ExtendedDataEntity entity : entities) {
                    // The value is cast to String and checked with StringUtils.isUrl. A record
                    // that fails gets an error message attached to it.
                    if (!StringUtils.isUrl((String)entity.getValue(EVNURL))){
                        this.addErrorMessage(entity,ResManager.loadKDString("环境地址格式不正确，请检查后再保存","DestAccountSaveOp_0", "sys-ricc-opplugin"));
                    }
                }
            }
        });
    }
}
