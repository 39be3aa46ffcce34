/*
 * Edits the configuration of a microservice call and hands it back to the caller as a JSON object.
 * afterCreateNewData parses the config custom parameter, resolves the cloud and app numbers to
 * base data records, and fills the header fields and the params entry through setEntryValue. While
 * the user edits, propertyChanged keeps the hidden cloudnumber and appnumber fields in step with
 * the selected cloud and app. It also locks either val or entity on a row, so a row is meant to
 * carry only one of them. beforeF7Select limits the app list to the selected cloud. On OK, click
 * builds the JSON from the number fields, the header values and getEntryData's rows, then returns
 * it and closes.
 */
package kd.sys.ricc.formplugin.bccenter.centerlist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

public class MicroServicecfgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
   
	public static final String VAL = "val";
	public static final String NAME ="name";
	public static final String CLOUDNUMBER ="cloudnumber";
	public static final String APPNUMBER = "appnumber";
	public static final String BTNOK = "btnok";
	public static final String PARAMS = "params";
	public static final String MUST = "must";
	public static final String CONFIG = "config";
	public static final String ENTITY = "entity";
	public static final String ADVCONTOOLBARAP = "advcontoolbarap";
	public static final String ADD = "add";
	public static final String CLOUD = "cloud";
	public static final String APPID = "appid";
	public static final String SERVICENAME = "servicename";
	public static final String BATCHCOUNT = "batchcount";
	
	public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{VAL,BTNOK});
        this.addItemClickListeners(new String[]{ADVCONTOOLBARAP});
        BasedataEdit app =this.getView().getControl(APPID);
		app.addBeforeF7SelectListener(this);
    }
	
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			JSONObject obj = new JSONObject();
			// The JSON keys cloud and appid hold numbers taken from the hidden number fields, not
			// ids; afterCreateNewData looks them up by number again when the dialog reopens.
			String cloudNumber =(String)this.getModel().getValue(CLOUDNUMBER);
        	String appNumber =(String)this.getModel().getValue(APPNUMBER);
        	obj.put(CLOUD, cloudNumber);
        	obj.put(APPID, appNumber);
        	obj.put(SERVICENAME,this.getModel().getValue(SERVICENAME));
        	obj.put(BATCHCOUNT, this.getModel().getValue(BATCHCOUNT));
        	obj.put("filetransfertype", this.getModel().getValue("filetransfertype"));
        	List<Map<String, Object>> extParams = this.getEntryData(PARAMS, NAME,VAL, MUST, ENTITY);
        	// Every parameter row must have a val or an entity. A row with neither shows a tip and
        	// leaves the dialog open without returning anything.
        	for(int i = 0;i < extParams.size();i++) {
        		Map<String, Object> param = extParams.get(i);
        		if(StringUtils.isEmpty((String)param.get(VAL)) && StringUtils.isEmpty((String)param.get(ENTITY))) {
        			this.getView().showTipNotification(ResManager.loadKDString("参数值不能为空。", "MicroServicecfgPlugin_0", "sys-ricc-formplugin", new Object[0]), Integer.valueOf(3000));
        			return;
        		}
        	}
        	
        	// Each params element is a map with the keys name, val, must and entity, where entity
        	// is a base data number or null.
        	obj.put(PARAMS ,extParams);
            this.getView().returnDataToParent(obj);    
            this.getView().close();
		}
	}
	
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if(ADD.equalsIgnoreCase(key)) {
			this.addDecisionItem();
		}
	}
	
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// config is expected in the same JSON shape that click returns.
		String config = (String)parameter.getCustomParam(CONFIG);
		if(StringUtils.isNotBlank(config)) {
			JSONObject jsonobj = (JSONObject)JSONObject.parse(config);
			String cloud = (String)jsonobj.get(CLOUD);
			if(!StringUtils.isEmpty(cloud)) {
				// When no record matches the number, both the base data field and its number field
				// stay unset.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id", new QFilter[]{new QFilter("number", "=", cloud)});
		        if(obj!=null) {
		        	this.getModel().setValue(CLOUD, obj.getPkValue());
		        	this.getModel().setValue(CLOUDNUMBER, cloud);
		        }
			}
			String appid = (String)jsonobj.get(APPID);
			if(!StringUtils.isEmpty(appid)) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", appid)});
		        if(obj!=null) {
		        	this.getModel().setValue(APPID, obj.getPkValue());
		        	this.getModel().setValue(APPNUMBER,appid );
		        }
			}
			// servicename and batchcount are copied as they are and become null when the JSON
			// lacks them.
			this.getModel().setValue(SERVICENAME, jsonobj.get(SERVICENAME));
			this.getModel().setValue(BATCHCOUNT, jsonobj.get(BATCHCOUNT));
			JSONArray extParams = jsonobj.getJSONArray(PARAMS);
			if(extParams != null && !extParams.isEmpty()) {
				setEntryValue(extParams, PARAMS, NAME,VAL ,MUST ,ENTITY);
			}
    		
		}
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// The enable changes below target the row of the first change in the set, while val and
		// entity are read without a row index.
		int index = e.getChangeSet()[0].getRowIndex();
		String val = (String)this.getModel().getValue(VAL);
		String entityResult = "";
		Object obj = this.getModel().getValue(ENTITY);
		if(obj != null) {
			DynamicObject dy = (DynamicObject)this.getModel().getValue(ENTITY);
        	// The selected entity's number stands in for the entity in the emptiness checks below.
        	entityResult = dy.get("number").toString();
		}
		// Clearing the cloud or app clears its number field too, so the number fields never keep a
		// stale value.
		if(CLOUD.equals(propName)) {
			DynamicObject cloud =(DynamicObject) this.getModel().getValue(CLOUD);
			if(cloud == null) {
				this.getModel().setValue(CLOUDNUMBER, null);
			}else {
				this.getModel().setValue(CLOUDNUMBER, (String)cloud.get("number"));
			}
  		} else if(APPID.equals(propName)) {
  			DynamicObject appid =(DynamicObject) this.getModel().getValue(APPID);
  			if(appid == null) {
  				this.getModel().setValue(APPNUMBER, null);
  			}else {
  				this.getModel().setValue(APPNUMBER, (String)appid.get("number"));
  			}
  		}
		
		// For example, typing a val on an empty row locks entity; clearing it again leaves both
		// empty and unlocks both. When both are filled, enablement is left unchanged.
		if(VAL.equals(propName) || ENTITY.equals(propName)) {
			if(!val.isEmpty() && entityResult.equals("")) {
				getView().setEnable(false, index, new String[]{ENTITY});
			}else if(!entityResult.isEmpty() && val.isEmpty()) {
				getView().setEnable(false, index, new String[]{VAL});
			}else if(entityResult.isEmpty() && val.isEmpty()) {
				getView().setEnable(true, index, new String[]{VAL});
				getView().setEnable(true, index, new String[]{ENTITY});
			}
		}
		
	}
	
	/**
	 * A new row starts with entity disabled, so val is its default input, and the row is selected
	 * for editing.
	 */
	private void addDecisionItem() {
		AbstractGrid grid = this.getView().getControl(PARAMS);
        grid.clearEntryState();
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow(PARAMS);
        this.getView().setEnable(false, index, new String[]{ENTITY});
        grid.selectRows(index);
	}
	/**
	 * Converts each row of the entry into a map, keyed by the passed field names, for the returned
	 * JSON.
	 */
	private List<Map<String, Object>> getEntryData(String entryName,String name,String val, String must, String entityname) {
		AbstractGrid grid = this.getControl(entryName);
		DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
		List<Map<String, Object>> result = new ArrayList(col.size());
		
		for(DynamicObject i : col) {
			String nameResult =i.getString(name);
			String valResult = i.getString(val);
			String mustValue=i.getString(must);
			String entityResult = "";
			// A row without an entity gets null rather than an empty string.
			if(!StringUtils.isEmpty(i.getString(entityname))) {
				DynamicObject dy = i.getDynamicObject(entityname);
	        	entityResult = dy.get("number").toString();
			}else {
				entityResult = null;
			}
			
			Map<String, Object> map = new HashMap();
			map.put(name, nameResult);
			map.put(val, valResult);
			map.put(must, mustValue);
			map.put(entityname, entityResult);
			result.add(map);
		}

		return result;
	}
	
	/**
	 * The rows are created in one batch of data.size() and filled by index, so the JSON order
	 * becomes the row order.
	 */
	private void setEntryValue(JSONArray data ,String entryName,String name,String val, String must, String entityname) {
        if (data != null && !data.isEmpty()) {
            IDataModel model = this.getModel();
            model.batchCreateNewEntryRow(entryName, data.size());
            for(int i = 0;i < data.size();i++) {
            	model.setValue(name, data.getJSONObject(i).get(name), i );
            	model.setValue(must, data.getJSONObject(i).get(must), i );
            	// When a row has both val and entity, val wins and entity is locked and left
            	// blank; when it has neither, enablement is left unchanged.
            	if(!StringUtils.isEmpty((String)data.getJSONObject(i).get(val))) {
            		getView().setEnable(true, i, new String[]{VAL});
            		getView().setEnable(false, i, new String[]{ENTITY});
            		model.setValue(val, data.getJSONObject(i).get(val), i );
            	}else if (!StringUtils.isEmpty((String)data.getJSONObject(i).get(entityname))) {
            		getView().setEnable(false, i, new String[]{VAL});
            		getView().setEnable(true, i, new String[]{ENTITY});
            		// The entity is given by number, so setItemValueByNumber resolves it to the
            		// base data record.
            		model.setItemValueByNumber(entityname, (String)data.getJSONObject(i).get(entityname), i );
            	}
            	
            }
        }	
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		// With no cloud chosen, the app list is unfiltered; otherwise setFilter restricts it to
		// apps whose bizcloud is the cloud's id.
		DynamicObject cloud = (DynamicObject) this.getModel().getValue(CLOUD);
		if(cloud != null) {
			ListShowParameter showParameter = (ListShowParameter)args.getFormShowParameter();
			QFilter qFilter = new QFilter("bizcloud", "=", cloud.get("id"));
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	
}
