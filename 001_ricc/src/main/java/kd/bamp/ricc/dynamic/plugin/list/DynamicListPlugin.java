/*
 * Base plugin for dynamic lists: before the list opens it applies instructions from a JSON
 * "pageenterparam" to its show parameter, and when a bill opens from the list it passes
 * ServiceAppId along. For lists whose app id is set and is not ricc, opening a bill also activates
 * the page whose id is the app id followed by the main view's page id. For the importdetails and
 * exportdetails operations it switches the list's app id to ricc.
 */
package kd.bamp.ricc.dynamic.plugin.list;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 动态报表列表插件
 * 
 *
 */
public class DynamicListPlugin extends AbstractListPlugin {

	private static final String SETCUSTOMPARAM = "setCustomParam";
	private static final String SETAPPID = "setAppId";
	private static final String SETCAPTION = "setCaption";
	private static final String ADDCUSTPLUGIN = "addCustPlugin";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		String pageenterparam = (String) formShowParameter.getCustomParam("pageenterparam");
		if (pageenterparam != null && !pageenterparam.isEmpty()) {
			// Expected shape: {"params":{"setCaption":{"x":"Orders"}}} sets the caption to
			// "Orders". Each inner value is cast to String; inner names matter only for
			// setCustomParam, so with several setAppId or setCaption entries the last one wins.
			Map<String, Map<String, Object>> map = (Map) JSONObject.parseObject(pageenterparam).getJSONObject("params");
			for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
				String key = entry.getKey();
				Map<String, Object> tempMap = entry.getValue();
				for (java.util.Map.Entry<String, Object> anoentry : tempMap.entrySet()) {
					String name = anoentry.getKey();
					String value = (String) anoentry.getValue();
					switch (key) {
					case SETCUSTOMPARAM:
						formShowParameter.setCustomParam(name, value);
						break;
					case SETAPPID:
						formShowParameter.setAppId(value);
						break;
					case SETCAPTION:
						formShowParameter.setCaption(value);
						break;
					case ADDCUSTPLUGIN:
						formShowParameter.addCustPlugin(value);
						break;
					// Unknown outer keys are ignored.
					default:
						break;
					}
				}
			}
		}
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter billShowParam = e.getParameter();
		billShowParam.setCustomParam("ServiceAppId",
				this.getView().getFormShowParameter().getCustomParam("ServiceAppId"));

		String appId = this.getView().getFormShowParameter().getAppId();

		// For ricc or a null app id only ServiceAppId is passed on.
		if (appId != null && !"ricc".equals(appId)) {
			// 激活原生单据
			String mainViewPageId = this.getMainViewPageId();
			// Without a main or root page id there is nothing to activate.
			if (mainViewPageId == null || mainViewPageId.trim().length() == 0) {
				return;
			}
			// App id "fi" with main page id "abc" gives "fiabc"; if no such view exists nothing is
			// activated.
			String appPageId = appId + mainViewPageId;
			IFormView baseview = this.getView().getViewNoPlugin(appPageId);
			if (baseview != null) {
				baseview.activate();
				this.getView().sendFormAction(baseview);
			}
		}
	}
	
	private String getMainViewPageId() {
		IFormView mainView = this.getView().getMainView();
		if (mainView != null) {
			return mainView.getPageId();
		}
		// Falls back to the root page id when the list has no main view.
		return this.getView().getFormShowParameter().getRootPageId();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate)args.getSource();
		String opKey = op.getOperateKey();
		// The app id changes on this list's own show parameter, not on the operation.
		if("importdetails".equals(opKey) || "exportdetails".equals(opKey)) {
			//使用ricc的appId
			this.getView().getFormShowParameter().setAppId("ricc");
		}
	}
}
