/*
 * Edits a grid of entry-point parameters, where each row holds a method name, a parameter name and
 * a value, and returns them to the calling page. afterCreateNewData fills the grid from the
 * "enterParams" custom parameter, a JSON object whose "params" maps each method to name/value
 * pairs. While the user edits, propertyChanged keeps setAppId and setCaption to one row each and
 * keeps setCustomParam names distinct, and it reverts any change that breaks these rules. It also
 * fills default names through setLineValue. The page cache key cacheParams carries a one-shot flag
 * between propertyChanged and setLineValue. On OK, getEntryData groups the rows back into the same
 * nested shape, which is returned as {"params": ...}, or as the string "isEmpty" when there are no
 * rows.
 */
package kd.sys.ricc.formplugin.other;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 页面参数插件
 */
public class PageEnterParamPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String PARAMS = "params";
    private static final String METHODNAME = "methodname";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String SETAPPID = "setAppId";
    private static final String SETCAPTION = "setCaption";
    private static final String SETCUSTOMPARAM = "setCustomParam";
    private static final String ADDCUSTPLUGIN = "addCustPlugin";
    /**
     * Marker stored under PAGECACHEPARAMS while a rejected method change is being reverted;
     * setLineValue removes it at its end, so it covers one call.
     */
    private static final String UNIQUE = "1";
    private static final String PAGECACHEPARAMS = "cacheParams";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        if (BTN_OK.equals(operateKey)) {
            // The parent receives either this JSON object or the plain string "isEmpty", so its
            // callback must handle both types.
            JSONObject obj = new JSONObject();
            DynamicObjectCollection entryEntity = this.getModel()
                    .getEntryEntity(PARAMS);

            Map<String, Map<String, Object>> entryEntityMap = getEntryData(entryEntity);

            // The map is empty only when the grid has no rows.
            if (entryEntityMap.isEmpty()) {
                this.getView().returnDataToParent("isEmpty");
            } else {
                obj.put(PARAMS, entryEntityMap);
                this.getView().returnDataToParent(obj);
            }
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // 获取当前变化的属性的旧值和新值
        ChangeData changeData = e.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // 获取当前属性变化的行index
        int index = changeData.getRowIndex();
        if (METHODNAME.equals(key)) {
            // 方法类型参数，方法唯一性验证，methodname/name设置值
            boolean methodUnique = this.checkUnique(METHODNAME, newValue, index);
            if (methodUnique) {
                setLineValue(newValue, index);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该方法只允许存在一条分录行数据，如需编辑，请修改已存在的数据。",
                        "PageEnterParamPlugin_1", "sys-ricc-formplugin"), 3000);
                // 获取变化行数据
                DynamicObject dynamicObject = this.getModel().getEntryEntity(PARAMS).get(index);
                // 将值还原，并标记当前行在设置方法值时不清空名称和值
                this.getPageCache().put(PAGECACHEPARAMS, UNIQUE);
                this.getModel().setValue(METHODNAME, oldValue, index);
                this.getModel().setValue(NAME, dynamicObject.get(NAME), index);
                this.getModel().setValue(VALUE, dynamicObject.get(VALUE), index);
            }
        } else if (NAME.equals(key)) {
            // 参数名称类型参数，唯一性验证
            DynamicObject currentLineData = e.getChangeSet()[0].getDataEntity();
            String methodName = currentLineData.getString(METHODNAME);
            // Duplicate names are rejected only on setCustomParam rows; names on other methods may
            // repeat freely.
            boolean nameIsDuplicate = SETCUSTOMPARAM.equals(methodName) && !checkUnique(NAME,
                    newValue, index) ;
            if (nameIsDuplicate) {
                this.getView().showTipNotification(ResManager.loadKDString("SetCustomParam方法不允许重复的参数名称。",
                        "PageEnterParamPlugin_2", "sys-ricc-formplugin"), 3000);
                this.getModel().setValue(NAME, oldValue, index);
            }
        }
    }

    /**
     * 设置方法对应的名称和值
     *
     * @param index 当前行索引
     */
    private void setLineValue(String value, int index) {
        String unUnique = this.getPageCache().get(PAGECACHEPARAMS);
        // Without the revert flag, changing a row's method always wipes its name and value, so
        // switching methods never keeps the old method's parameter.
        if (StringUtils.isEmpty(unUnique)) {
            this.getModel().setValue(NAME, null, index);
            this.getModel().setValue(VALUE, null, index);
        }
        if (StringUtils.isNotEmpty(value)) {
            switch (value) {
                case SETAPPID:
                    this.getModel().setValue(NAME, "appId", index);
                    break;
                case SETCAPTION:
                    this.getModel().setValue(NAME, "caption", index);
                    break;
                case ADDCUSTPLUGIN:
                    // 设置自定义插件参数，默认为custPlugin+Pos(以新分录中ADDCUSTPLUGIN方法的数量为Pos)
                    setCustPluginName(index);
                    break;
                default:
                    break;
            }
        }
        // 移除页面缓存标记
        this.getPageCache().remove(PAGECACHEPARAMS);
    }

    /**
     * 设置自定义插件参数名称，默认为custPlugin+Pos(以新分录中ADDCUSTPLUGIN方法的数量为Pos)
     */
    private void setCustPluginName(int index) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
        int count = 0;
        // Every row whose method is addCustPlugin is counted, the edited row included once its
        // method is set, so the third such row is named custPlugin3. Deleting rows can make names
        // repeat.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject lineData = entryEntity.get(i);
            String methodName = lineData.getString(METHODNAME);
            if (ADDCUSTPLUGIN.equals(methodName)) {
                count++;
            }
        }
        StringBuilder name = new StringBuilder();
        name.append("custPlugin");
        name.append(count);
        this.getModel().setValue(NAME, name.toString(), index);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // A missing or empty "enterParams" leaves the grid empty.
        String params = (String) parameter.getCustomParam("enterParams");
        if (params != null && !params.isEmpty()) {
            // The "params" object must map each method name to an object of name/value pairs, the
            // same shape getEntryData produces.
            Map<String, Map<String, Object>> map = (Map) JSONObject.parseObject(params).getJSONObject("params");
            setEntryEntity(map);
        }
    }

    /**
     * 验证值是否唯一
     *
     * @param type  字段类型
     * @param value 值
     * @param index 索引
     * @return 结果
     */
    private boolean checkUnique(String type, String value, int index) {
        // 获取表单上的分录数据
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(PARAMS);
        // 遍历表单上所有分录来进行唯一性校验
        int size = dynamicObjects.size();
        // With zero or one row there is nothing to clash with, so any value is accepted.
        if (size <= 1) {
            return true;
        }
        boolean flag = false;
        // Method values other than setAppId and setCaption, and empty names, skip the loop and are
        // accepted.
        if (METHODNAME.equals(type)) {
            // 如果修改类型为方法类型字段，只对SETAPPID/SETCAPTION两种方法进行唯一校验
            flag = SETAPPID.equals(value) || SETCAPTION.equals(value);
        } else if (NAME.equals(type)) {
            // 如果修改类型为名称类型字段对SETCUSTOMPARAM方法的唯一校验
            flag = StringUtils.isNotEmpty(value);
        }
        if (flag) {
            for (int i = 0; i < size; i++) {
                // 跳过正在编辑的行
                if (i == index) {
                    continue;
                }
                // 获取该行的方法名称
                String lineMethodName = dynamicObjects.get(i).getString(METHODNAME);
                // 获取该行上参数名称
                String currentLineName = dynamicObjects.get(i).getString(NAME);
                // 进行唯一校验
                flag = value.equals(lineMethodName) ||
                        (SETCUSTOMPARAM.equals(lineMethodName)
                                && value.equals(currentLineName));
                if (flag) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 将分录数据按方法分组
     *
     * @param dynamicObjects 分录
     * @return 分录数据结果，方法+(参数名、参数值)
     */
    private Map<String, Map<String, Object>> getEntryData(DynamicObjectCollection dynamicObjects) {
        // Rows with the same method share one inner map, so for a repeated method and name the
        // later row's value wins. Neither map keeps the grid's row order.
        Map<String, Map<String, Object>> result = new HashMap<>(dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject lineData = dynamicObjects.get(i);
            String methodName = lineData.getString(METHODNAME);
            String name = lineData.getString(NAME);
            String value = lineData.getString(VALUE);
            Map<String, Object> map;
            if (result.get(methodName) == null) {
                map = new HashMap<>(1);
            } else {
                map = result.get(methodName);
            }
            // Rows (setCustomParam, a, 1) and (setCustomParam, b, 2) become {setCustomParam: {a:
            // 1, b: 2}}.
            map.put(name, value);
            result.put(methodName, map);
        }
        return result;
    }

    /**
     * 设置分录数据
     *
     * @param map 方法+(参数名+参数值)
     */
    private void setEntryEntity(Map<String, Map<String, Object>> map) {
        IDataModel model = this.getModel();
        // The index counts only the rows created here, so it points at the new row only when the
        // grid starts with no rows.
        int index = 0;
        // 对外层map循环遍历
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> tempMap = entry.getValue();
            // 对内层map循环遍历
            for (Map.Entry<String, Object> otherentry : tempMap.entrySet()) {
                model.createNewEntryRow(PARAMS);
                String name = otherentry.getKey();
                // Values must be strings in the JSON, or this cast throws.
                String value = (String) otherentry.getValue();
                model.setValue(METHODNAME, key, index);
                model.setValue(NAME, name, index);
                model.setValue(VALUE, value, index++);
            }
        }
    }
}
