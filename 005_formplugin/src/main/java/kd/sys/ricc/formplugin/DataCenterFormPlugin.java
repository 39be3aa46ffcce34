/*
 * Abstract base for forms that pick a data center (an account) in a remote environment. Subclasses
 * name four model fields: account id, account name, environment URL and the data-center combo.
 * When the URL is bound or changed, ApiUtil.getDestDataCenterList fills the combo and the page
 * cache with id-to-name pairs. Choosing a combo item copies the id and the cached name into the
 * account fields. Clicking the account-id field instead opens a modal list, whose close callback
 * writes both fields. The FL_DATA_CENTER page-cache flag marks a combo value set by the code
 * itself, so that the change does not overwrite the account name.
 */
package kd.sys.ricc.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * DataCenterFormPlugin该类 负责选择环境下的数据中心
 * FL_DATA_CENTER 标记数据中心字段由程序回填，此时不覆盖账套名称
 */
public abstract class DataCenterFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(DataCenterFormPlugin.class);
    public static final String FL_DATA_CENTER="fl_data_center";

    public abstract String getAccountIdField();
    public abstract String getAccountNameField();
    public abstract String getEnvUrlField();
    public abstract String getDataCenterField();
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is registered on the control whose key matches the subclass's
        // account-id field name, and on "datacenter".
        this.addClickListeners(new String[]{this.getAccountIdField(),"datacenter"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String  envUrl = (String) this.getView().getModel().getValue(this.getEnvUrlField());
        // The combo is filled for a URL already saved on the record. The next line then clears the
        // dirty flag so that this fill alone does not count as a user edit.
        this.fillComboListByDc(envUrl);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if(this.getAccountIdField().equals(controlKey)){
            String url = (String) this.getView().getModel().getValue(this.getEnvUrlField());
            // A URL is required before the remote environment can be queried, so a blank URL only
            // shows a tip.
            if(StringUtils.isBlank(url)){
                this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址。","DataCenterFormPlugin_0","sys-ricc-formplugin",new Object[0]));
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在连接目标环境获取数据中心。。。","DataCenterFormPlugin_1","sys-ricc-formplugin",new Object[0])));
            try {
                // The current account id is passed in so the popup receives it as selectedval.
                Map<String, Object> customParams = this.getShowDCListCustParams(url,(String) this.getModel().getValue(this.getAccountIdField()));
                FormShowParameter parameter = ShowParameterUtil.formShowParameter("ricc_dynamic_param", ShowType.Modal, customParams, ResManager.loadKDString("数据中心列表","DataCenterFormPlugin_2","sys-ricc-formplugin",new Object[0]), null);
                parameter.setCloseCallBack(new CloseCallBack(this,"accountIdCloseCallBack"));
                this.getView().showForm(parameter);
            }catch (RiccBizException e){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("连接失败,请检查连接信息是否正确： %s","DataCenterFormPlugin_9","sys-ricc-formplugin",new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
                logger.error(CommonUtil.getExceptionDetailInfo(e));
            }
            this.getView().hideLoading();
        }
    }

    /**
     * 关闭弹出页后回调，回写帐号信息
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if("accountIdCloseCallBack".equals(actionId)){
            Object returnData = evt.getReturnData();
            // The popup returns null when closed without a choice, and then the account fields
            // stay unchanged.
            if(returnData!=null){
                DynamicObject dataCenter = (DynamicObject)evt.getReturnData();
                getModel().setValue(this.getAccountIdField(), dataCenter.get("accountId"));
                getModel().setValue(this.getAccountNameField(), dataCenter.get("accountName"));
            }
        }
    }


    /**
     * 构建复制弹出页参数，请求目标环境，将数据中心列表信息返回前端列表框
     */
    private Map<String, Object> getShowDCListCustParams(String url,String accountVal){
        Map<String, Object> customParams = new HashMap<>();
        List<Map<String, String>> fieldList = new ArrayList<>();
        Map<String, String> accountKvParam = new HashMap<>();
        accountKvParam.put("id", "accountId");
        accountKvParam.put("name", ResManager.loadKDString("账套ID","DataCenterFormPlugin_4","sys-ricc-formplugin",new Object[0]));
        fieldList.add(accountKvParam);
        Map<String, String> accountNameKvParam = new HashMap<>();
        accountNameKvParam.put("id", "accountName");
        accountNameKvParam.put("name", ResManager.loadKDString("账套名称","DataCenterFormPlugin_5","sys-ricc-formplugin",new Object[0]));
        fieldList.add(accountNameKvParam);
        // The "fields" entry holds the column definitions (key plus localized title). The
        // "fieldVals" entry holds one row per data center, keyed by those same column keys.
        customParams.put("fields", fieldList);

        List<JSONObject> accountList = ApiUtil.getDestDataCenterList(url);
        List<Map<Object,Object>> fieldValList = new ArrayList<>(accountList.size());
        for(JSONObject oneCenter :accountList){
            Map<Object,Object> map = new HashMap<>(accountList.size());
            map.put("accountId",oneCenter.getString("accountId"));
            map.put("accountName",oneCenter.getString("accountName"));
            fieldValList.add(map);
        }
        customParams.put("fieldVals",fieldValList);

        String tips = String.format(ResManager.loadKDString("环境数据中心信息 %s","DataCenterFormPlugin_6","sys-ricc-formplugin",new Object[0]),url);
        customParams.put("tips",tips);

        customParams.put("selectedval",accountVal);

        customParams.put("selectedfield","accountId");

        return customParams;
    }

    /**
     * 请求目标环境，将数据中心列表填充到数据中心下拉框
     */
    private void fillComboListByDc(String url){
        // An empty URL leaves the combo untouched, including any items it already had.
        if(StringUtils.isEmpty(url)){
            return;
        }
        ComboEdit comboEdit = this.getView().getControl(this.getDataCenterField());
        List<JSONObject> accountList ;
        try {
            accountList  = ApiUtil.getDestDataCenterList(url);
        }catch (Exception e){
            this.getView().showErrorNotification(ResManager.loadKDString("未检测到数据中心信息，请检查录入的环境地址是否正确。","DataCenterFormPlugin_7","sys-ricc-formplugin",new Object[0]));
            comboEdit.setComboItems(Collections.EMPTY_LIST);
            return;
        }

        List<ComboItem> items = new ArrayList<>(accountList.size());

        for(JSONObject oneCenter :accountList){
            ComboItem comboItem = new ComboItem();
            String oneAccountId = oneCenter.getString("accountId");
            String oneAccountName = oneCenter.getString("accountName");
            comboItem.setId(oneAccountId);
            comboItem.setValue(oneAccountId);
            // The caption combines the name and the id, for example "Main(1001)", while the item
            // value is the id alone.
            comboItem.setCaption(new LocaleString(oneAccountName+"("+oneAccountId+")"));
            items.add(comboItem);
            // The id-to-name mapping is cached so that propertyChanged can set the account name
            // when the user picks an item.
            this.getPageCache().put(oneAccountId,oneAccountName);
        }
        String accountId = (String) this.getModel().getValue(this.getAccountIdField());
        // The flag is raised around the programmatic set so that propertyChanged keeps the
        // existing account name. It is reset to "0" afterwards in case no change event fired, for
        // example when the value was unchanged.
        this.getPageCache().put(DataCenterFormPlugin.FL_DATA_CENTER,"1");
        this.getView().getModel().setValue(this.getDataCenterField(),accountId);
        this.getPageCache().put(DataCenterFormPlugin.FL_DATA_CENTER,"0");
        comboEdit.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change-set row is used, and a null new value is passed on as null.
        Object changedValue = e.getChangeSet()[0].getNewValue();
        String newValue = changedValue == null ? null : changedValue.toString();

        if(this.getEnvUrlField().equals(fieldKey)){
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载数据中心，请稍后。。。","DataCenterFormPlugin_8","sys-ricc-formplugin",new Object[0])));
            // Changing the URL reloads the combo from the new environment, showing a loading mask
            // for the duration.
            this.fillComboListByDc(newValue);
            this.getView().hideLoading();
        }

        if(this.getDataCenterField().equals(fieldKey)){
            // The account id always follows the combo, whether the change came from the user or
            // from fillComboListByDc.
            this.getView().getModel().setValue(this.getAccountIdField(),newValue);
            String flDataCenter = this.getPageCache().get(FL_DATA_CENTER);
            // Only a user pick looks up the name in the page cache. A programmatic set consumes
            // the flag by resetting it to "0", so the next change counts as a user pick again.
            if(!"1".equals(flDataCenter)){
                this.getView().getModel().setValue(this.getAccountNameField(),newValue == null ? null : this.getPageCache().get(newValue));
            }else {
                this.getPageCache().put(FL_DATA_CENTER,"0");
            }
        }
    }
}
