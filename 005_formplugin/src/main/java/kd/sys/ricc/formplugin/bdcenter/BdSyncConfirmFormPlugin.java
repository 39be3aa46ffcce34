/*
 * Dialog that collects the target environment and phone number for a base data sync and sends them
 * back to the opening form. When the form is created, it picks the default data center. If the
 * phone field is empty, it fills it with the phone this user last entered for that environment in
 * ricc_bdsync_log, or with the user's own phone if there is none. Changing the environment refills
 * the phone the same way. On OK, it checks both fields, returns the environment fields and phone
 * to the parent, then closes.
 */
package kd.sys.ricc.formplugin.bdcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.query.CommonQuery;

/**
 * 确认同步界面
 */
public class BdSyncConfirmFormPlugin extends AbstractFormPlugin {

	private static final String CONNECTION_ENV = "connectionenv";// 连接环境
	private static final String CONNECTION_USER = "connectionuser";// 手机号

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btncancel", "btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 连接环境默认为平台
		long dataCenter = CommonQuery.getDefaultDataCenter();
		getModel().setValue(CONNECTION_ENV, dataCenter);
		// 连接环境手机号默认获取当前连接环境的历史记录的最新值
		String phone = (String) getModel().getValue(CONNECTION_USER);
		if (StringUtils.isEmpty(phone)) {
			// getLastUserPhone looks up history by the display text that genTarEnvText builds, not
			// by id, so both must use the same format.
			this.getView().getModel().setValue(CONNECTION_USER, getLastUserPhone(genTarEnvText(dataCenter)));
		}
	}

	@Override
	public void click(EventObject evt) {
		Button button = (Button) evt.getSource();
		String key = button.getKey();
		// Only btnok has a branch. btncancel is registered but does nothing here.
		if ("btnok".equals(key)) {
			DynamicObject conEnv = (DynamicObject) getModel().getValue(CONNECTION_ENV);
			String phone = (String) getModel().getValue(CONNECTION_USER);
			if (Objects.isNull(conEnv) || StringUtils.isEmpty(phone)) {// 信息填写不完整
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写完整同步的目标环境信息", "BdSyncConfirmFormPlugin_1", "sys-ricc-formplugin"));
			} else {
				// The format check runs only after both fields are known to be filled.
				if (!StringUtils.isPhoneNumberValid(phone)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("手机号码格式不正确", "BdSyncConfirmFormPlugin_0", "sys-ricc-formplugin"));
					return;
				}
				// 将目标环境信息与手机号返回给父页面
				Map<String, Object> syncParam = new HashMap<>();
				syncParam.put("evnurl", conEnv.getString("evnurl"));
				syncParam.put("number", conEnv.getString("number"));
				syncParam.put("appsecuret", conEnv.getString("appsecuret"));
				syncParam.put("phone", phone);
				syncParam.put("name", conEnv.getString("name"));
				// The data must be returned before close, so the parent receives it in its close
				// callback.
				this.getView().returnDataToParent(syncParam);
				this.getView().close();
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (CONNECTION_ENV.equals(key)) {
			DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// When the environment is cleared, the phone is left as it is.
			if (newCenter == null) {
				return;
			}
			long newCenterId = newCenter.getLong("id");
			getModel().setValue(CONNECTION_USER, getLastUserPhone(genTarEnvText(newCenterId)));
		}
	}

	/**
	 * 通过目标环境id来生成目标环境展示文本；目标环境为空时则为空
	 * 
	 */
	private String genTarEnvText(long dcId) {
		// An id of 0 means no environment and gives "", so the lookup then matches only logs whose
		// tarenv is empty.
		if (dcId != 0) {
			DynamicObject dc = QueryServiceHelper.queryOne("ricc_destaccount", "name,evnurl",
					new QFilter("id", "=", dcId).toArray());
			// For example, evnurl X and name Y give "X(Y)", which is matched against tarenv in the
			// sync log.
			return dc.getString("evnurl") + "(" + dc.getString("name") + ")";
		} else {
			return "";
		}
	}

	/**
	 * 获取当前用户手机号--尝试获取该目标环境的该用户上一次输入的手机号
	 * 
	 * @param tarEnvText 目标环境展示文本
	 * @return
	 */
	private String getLastUserPhone(String tarEnvText) {
		// Limits the search to logs for the same target environment text that were created by the
		// current user.
		QFilter dcFilter = new QFilter("tarenv", "=", tarEnvText);
		QFilter userFilter = new QFilter("creator.id", "=", UserServiceHelper.getCurrentUserId());
		DynamicObjectCollection logs = QueryServiceHelper.query("ricc_bdsync_log", "taruser",
				new QFilter[] { dcFilter, userFilter }, "createtime desc", 1);
		if (logs == null || logs.isEmpty()) {
			// With no matching history, it falls back to the current user's own phone.
			return CommonQuery.getCurrentUserPhone();
		}
		return logs.get(0).getString("taruser");
	}
}
