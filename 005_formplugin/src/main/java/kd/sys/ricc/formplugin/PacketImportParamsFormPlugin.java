/*
 * Collects the parameters for importing a data package and returns them to the calling form. The
 * org F7 list can be narrowed by a serialized QFilter that the caller passes as the custom
 * parameter vch_filter. When OK is clicked, getAllFields reads the runtime form metadata of this
 * view's entity, and btnOkAction walks those items. Every field must hold a value, and the first
 * empty one stops the action with a tip naming that field. Otherwise the collected map is returned
 * to the parent and the dialog closes.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据包导入参数设置
 */
public class PacketImportParamsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(PacketImportParamsFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
		OrgEdit orgEdit = this.getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equalsIgnoreCase(key)) {
			btnOkAction();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		Object source = args.getSource();
		Control sourceCtl = (Control) source;
		String key = sourceCtl.getKey();
		if ("org".equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			// The filter arrives as a QFilter serialized string; it is added to the org list's
			// existing filters rather than replacing them, and nothing is added when it is empty.
			String vchFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("vch_filter");
			if (StringUtils.isNotEmpty(vchFilterStr)) {
				QFilter qFilter = QFilter.fromSerializedString(vchFilterStr);
				filterParam.getQFilters().add(qFilter);
			}
		}
	}

	public void btnOkAction() {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		Object fieldApVal = null;
		List<ControlAp<?>> items = this.getAllFields();
		DynamicObject dy;
		// Metadata items include non-field controls, so only FieldAp items are read, in the order
		// the metadata lists them.
		for (ControlAp<?> ap : items) {
			if (ap instanceof FieldAp) {
				fieldApVal = this.getModel().getValue(ap.getKey());
				// Both null and an empty string count as missing; the method returns without
				// handing anything to the parent, so the dialog stays open.
				if (fieldApVal == null || "".equals(fieldApVal)) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("请填写字段【%s】", "PacketImportParamsFormPlugin_0",
									"sys-ricc-formplugin", new Object[0]),
							ap.getName()));
					return;
				}
				paramMap.put(ap.getKey(), fieldApVal);
				// A base data value replaces the raw entry with its id and adds a number entry,
				// e.g. field org holding id 100 and number A01 yields org -> 100 and org_number ->
				// A01.
				if (fieldApVal instanceof DynamicObject) {
					dy = (DynamicObject) fieldApVal;
					paramMap.put(ap.getKey(), dy.getLong("id"));
					String number = null;
					// If the object has no readable number, the error is only logged and the
					// _number entry is stored as null.
					try {
						number = dy.getString("number");
					} catch (Exception e) {
						logger.error("获取对象的编码失败，key:" + ap.getKey());
					}
					paramMap.put(ap.getKey() + "_number", number);
				}
			}
		}
		this.getView().returnDataToParent(paramMap);
		this.getView().close();
	}

	/**
	 * Resolves the entity type from the form id that opened this view, then looks up the form
	 * metadata id by the entity's name and reads its runtime metadata.
	 */
	private List<ControlAp<?>> getAllFields() {
		MainEntityType entityType = EntityMetadataCache
				.getDataEntityType(this.getView().getFormShowParameter().getFormId());
		FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
		return taskMeta.getItems();
	}

}
