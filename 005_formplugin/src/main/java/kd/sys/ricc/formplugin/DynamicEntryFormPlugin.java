/*
 * Shows a selection dialog whose grid columns are built at runtime from the "fields" list the
 * caller passes, where each map gives a column id and name. The same list drives three layers that
 * must agree: the column metadata sent to the client, text properties added to a cloned entry
 * type, and the grid's runtime field controls. Rows come from the "fieldVals" list, and a row can
 * be preselected by value. The returndataop operation hands the first selected row back to the
 * opening form and closes the dialog.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.sys.ricc.common.util.StringUtils;

public class DynamicEntryFormPlugin extends AbstractFormPlugin implements ClickListener{

	
	private static final String KEY_ENTRYENTITY = "entryentity";
	public static final String FIELDS = "fields";
	public static final String FIELD_VALS = "fieldVals";
	public static final String SELECTED_VAL = "selectedval";
	public static final String SELECTED_FIELD = "selectedfield";

	/**
	 * Replaces the columns of the existing entryentity grid in the client metadata with those
	 * generated from the caller's field list; the map's id names the control being overridden.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		
		FormShowParameter formShowParameter = ((FormShowParameter)e.getSource()).getShowParameter();
		// 得到新的Ap
		@SuppressWarnings("unchecked")
		List<Map<String,String>> filedsList = (List<Map<String,String>>) formShowParameter.getCustomParam(FIELDS);
		EntryAp entryAp = createDynamicEntryAp(filedsList);
		Map<String, Object> mapEntry = new HashMap<String, Object>();
		mapEntry.put("id", KEY_ENTRYENTITY);
		// 用EntryAp生成的columns（key与name）覆盖分录的对应列
		mapEntry.put("columns", entryAp.createControl().get("columns"));
		e.getItems().add(mapEntry);
	}
	
	/**
	 * Builds the initial data with one entry row per map in fieldVals, using each map key as a
	 * property name, so the keys are expected to be ids registered in registDynamicProps. Rows get
	 * seq values 0, 1, 2 and so on in list order, and afterBindData later uses these as grid row
	 * indexes. If fieldVals is empty the loop never runs and no data entity is set on the event.
	 */
	@SuppressWarnings("unchecked")
	public void createNewData(BizDataEventArgs e) {
		DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Map<Object,Object>> list = (List<Map<Object,Object>>) formShowParameter.getCustomParam(FIELD_VALS);
		
		// 添加分录
		DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
		int i=0;
		for(Map<Object, Object> oneVal : list) {
			DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
			newRow.set("seq",i++);
			for (Map.Entry<Object, Object> entry : oneVal.entrySet()) {
				newRow.set(entry.getKey().toString(),entry.getValue());
			}
			rows.add(newRow);
			e.setDataEntity(dataEntity);
		}
		
		// The label text comes from the caller's tips parameter.
		String tips = (String) formShowParameter.getCustomParam("tips");
		Label label = this.getControl("labelap");
		label.setText(tips);
	}

	//选中当前目标数据
	@Override
	public void afterBindData(EventObject e) {
		EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String selectedVal = (String) formShowParameter.getCustomParam(SELECTED_VAL);
		String selectedField = (String) formShowParameter.getCustomParam(SELECTED_FIELD);
		// Both parameters are required; the first row whose selectedField value equals selectedVal
		// is selected and the search stops there.
		if(StringUtils.isNotEmpty(selectedVal) && StringUtils.isNotEmpty(selectedField)) {
			DynamicObjectCollection entrys = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
			for (DynamicObject dy : entrys) {
				if(selectedVal.equals(dy.getString(selectedField))) {
					// 选中当前行
					entryGrid.selectRows(new int[]{}, 1);
					entryGrid.selectRows(new int[]{dy.getInt("seq")}, 1);
					break;
				}
			}
		}
	}

	/**
	 * 克隆原始实体类型，并把动态属性加入到新的实体类型中
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		// A clone failure is wrapped in a KDException that carries the exception's message.
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// clone一份，避免修改原始类型
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(
					exp,
					new ErrorCode(
							"LoadCustomControlMetasSample",
							exp.getMessage()), new Object[0]);
		}
		// 把动态属性注册到实体类型中
		registDynamicProps(newMainType);
		e.setNewEntityType(newMainType);
	}

	// 将动态属性注册到分录实体类型中
	private void registDynamicProps(MainEntityType newMainType) {
		// Looks up the entry type by the same key used for the grid, so the properties land on the
		// rows that createNewData fills.
		EntryType entryType = (EntryType) newMainType.getAllEntities().get(KEY_ENTRYENTITY);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		@SuppressWarnings("unchecked")
		List<Map<String,String>> filedsList = (List<Map<String,String>>) formShowParameter.getCustomParam(FIELDS);
		for(Map<String,String> oneFiled : filedsList) {
			// 注册
			TextProp textProp = new TextProp();
			textProp.setName(oneFiled.get("id"));
			textProp.setDisplayName(new LocaleString(oneFiled.get("name")));
			// dbIgnore keeps each property out of database mapping, so these values exist only in
			// the form model.
			textProp.setDbIgnore(true);
			textProp.setAlias("");
			entryType.registerSimpleProperty(textProp);
		}
	}
	
	/**
	 * Adds the runtime field controls for the dynamic columns to the existing grid before binding,
	 * so the grid has an edit control for each property registered on the entry type; each control
	 * is attached to this view first.
	 */
	public void beforeBindData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 得到新的Ap
		@SuppressWarnings("unchecked")
		List<Map<String,String>> filedsList = (List<Map<String,String>>) formShowParameter.getCustomParam(FIELDS);
		EntryAp dynamicEntryAp = createDynamicEntryAp(filedsList);
		
		EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
		Container container = (Container) dynamicEntryAp.buildRuntimeControl();
		List<Control> fieldEdits = container.getItems();
		// 把动态控件加入到原始的EntryEntity中去
		for (Control fieldEdit : fieldEdits) {
			fieldEdit.setView(this.getView());
			entryGrid.getItems().add(fieldEdit);
		}
	}

	/**
	 * 初始化Ap
	 */
	private EntryAp createDynamicEntryAp(List<Map<String, String>> filedsList) {
		// Builds a grid layout with a selection checkbox column and one text column per field map.
		// The map's id serves as control id, key and field key alike, which is why it must match
		// the property names registered in registDynamicProps. It is called both for client
		// metadata and for runtime controls, so both see the same columns.
		EntryAp entryAp = new EntryAp();
		entryAp.setKey("entryap");
		entryAp.setShowSelChexkbox(true);
		
		for(Map<String,String> oneFiled : filedsList) {
			EntryFieldAp fieldAp = new EntryFieldAp();
			fieldAp.setId(oneFiled.get("id"));
			fieldAp.setKey(oneFiled.get("id"));
			fieldAp.setName(new LocaleString(oneFiled.get("name")));
			fieldAp.setFireUpdEvt(true);
			TextField field = new TextField();
			field.setId(oneFiled.get("id"));
			field.setKey(oneFiled.get("id"));
			fieldAp.setField(field);
			entryAp.getItems().add(fieldAp);
		}
		return entryAp;
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (!(args.getSource() instanceof AbstractOperate))
			return;
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		// Only the returndataop operation is handled; other operations pass through unchanged.
		if ("returndataop".equals(opKey)) {
			// 选择的数据
			EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
			// With no row selected, the operation is cancelled; only the first selected row is returned.
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows == null || selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DynamicEntryFormPlugin_0", "sys-ricc-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// Selected indexes are positions in the entry collection, so selectRows[0] indexes it
			// directly.
			DynamicObjectCollection entrys = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
			// 返回选中的一行
			this.getView().returnDataToParent(entrys.get(selectRows[0]));
			this.getView().close();
		}
	}

}
