/*
 * Exports a list of configuration items, one after another, into a single transfer packet, and
 * reports progress after each item. Several threads may run call() on the same instance at once.
 * Each thread takes the next item from the shared list while holding the lock, so every item is
 * exported by exactly one thread. Each export asks FormService for the form's app id, builds a
 * form view, and hands the parameters to BackExportServiceImpl. A non-null result from that call,
 * or a thrown exception, counts as a failure and is added to errMsg. Every item also raises
 * completeCount, and that count is reported to AddPacketProgress.
 */
package kd.sys.ricc.common.schedule.addpacket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.form.FormView;
import kd.sys.ricc.common.api.service.BackExportServiceImpl;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.log.LogRecordBuffer;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 一键打包单据导出任务类
 * 
 *
 */
public class OneKeyPackTaskHandler implements Callable<Object>{

	/**
	 * Holds the items not yet taken; call() removes them from the front.
	 */
	private final CopyOnWriteArrayList<JSONObject> configItems;

	private final AddPacketProgress allProgress;

	private boolean done;

	private final JSONObject packet;

	private AtomicInteger completeCount;

	private AtomicInteger successCount;

	/**
	 * Fixed when the object is built, so it stays the same while items are taken; progress is
	 * always reported against this number.
	 */
	private final int total;

	/**
	 * Guards the empty check and the removal as one step, so two threads cannot both see the last
	 * item and both try to remove it.
	 */
	private final Object lock = new Object();

	//错误信息
	private LogRecordBuffer errMsg = new LogRecordBuffer();

	public OneKeyPackTaskHandler(JSONArray configItems, AddPacketProgress allProgress, JSONObject packet) {
		// Copies the array into a separate list, so items taken here never change the caller's
		// JSONArray.
		this.configItems = new CopyOnWriteArrayList<>(configItems.toJavaList(JSONObject.class));
		this.allProgress = allProgress;
		this.packet = packet;
		this.total = configItems.size();
	}

	/**
	 * 一单据导出执行完毕后，反馈进度
	 * 
	 * @param success
	 *        该单据导出是否成功
	 */
	public void feedOnceProgress(boolean success) {
		// Only successes raise successCount, but completeCount rises for every item. With total
		// 10, the third item to finish reports feedbackProgress(10, 3), whether or not it
		// succeeded.
		if (success) {
			this.getSuccessCount().incrementAndGet();
		}
		allProgress.feedbackProgress(total, this.getCompleteCount().addAndGet(1));
	}

	/**
	 * 执行单据导出
	 */
	@Override
	public Object call() {
		// The loop ends through the return below once the list is empty. Setting done there also
		// stops the other worker at its next check.
		while (!isDone()) {
			JSONObject config = null;
			synchronized (lock) {
				if (configItems.isEmpty()) {
					this.setDone(true);
					return null;
				}
				config = configItems.remove(0);
			}
			if (config == null) {
				continue;
			}
			// 单据编码 或 自定义页面标识
			String formId =  config.getString("formid");
			// 导入方式
			String importType = config.getString("importtype");
			// 页面打开参数
			String pageEnterParam = config.getString("pageenterparam");
			// 添加导出任务
			Map<String, Object> params = new HashMap<>(4);
			params.put("guideId",config.get("id"));
			params.put("formId", formId);
			//自定义页面时使用自定义页面标识
			String pageType =  config.getString("pagetype");
			// For custom pages, the value of custompage replaces pagetype before it is passed on.
			if("custom".equals(pageType)){
				pageType = config.getString("custompage");
			}
			params.put("pagetype", pageType);
			// 传输包类型
			params.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
			// 选中的传输包
			params.put("selectedPacket", packet);
			// 导入方式
			params.put("importtype", importType);
			// 一键打包，打包方式改为一键打包
			params.put("packmode", PackMode.ONE_KEY_PACK.getValue());
			// 获取应用ID
			String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
					new Object[] {formId});
			params.put("appId", appId);
			LogRecordBuffer result = null;
			try {
				// parentPageId is set only when a view was created; the view, even if null, is
				// still passed to the export.
				FormView view = (FormView) BackExportServiceImpl.createFormView(formId, pageType, appId, importType, pageEnterParam);
				if (view != null) {
					params.put("parentPageId", view.getPageId());
				}
				// A null result means the export succeeded; any returned buffer holds the failure
				// messages.
				result = BackExportServiceImpl.excuteAddDataPacketTask(params, view);
			} catch (Exception e) {
				// The exception becomes a failure result, so one bad item does not stop the rest
				// of the list.
				result = new LogRecordBuffer().append(e.getMessage(), e);
			}
			if(result != null) {
				// Each message starts with the item's name; the developer message is added only
				// when it is non-empty.
				this.getErrMsg().append(String.format(ResManager.loadKDString("%n【%1$s】导出发生异常：%2$s"
						, "OneKeyPackTaskHandler_3"
						, "sys-ricc-common"), config.getString("name"),result.getMessageStr()));
				if(!StringUtils.isEmpty(result.getDevMessageStr())) {
					this.getErrMsg().appendDev(String.format(ResManager.loadKDString("%n【%1$s】导出发生异常：%2$s"
							, "OneKeyPackTaskHandler_3"
							, "sys-ricc-common"), config.getString("name"),result.getDevMessageStr()));
				}
				//这里直接count++
				this.feedOnceProgress(false);
				continue;
			}
			this.feedOnceProgress(true);
		}
		return null;
	}

	/**
	 * Creates the counter on first use, starting at 0.
	 */
	public AtomicInteger getCompleteCount() {
		if (this.completeCount == null) {
			this.completeCount = new AtomicInteger(0);
		}
		return completeCount;
	}

	private void setCompleteCount(AtomicInteger completeCount) {
		this.completeCount = completeCount;
	}

	public AtomicInteger getSuccessCount() {
		if (this.successCount == null) {
			this.successCount = new AtomicInteger(0);
		}
		return successCount;
	}

	public int getTotal() {
		return total;
	}
	
	public LogRecordBuffer getErrMsg() {
		return errMsg;
	}

	public void setSuccessCount(AtomicInteger successCount) {
		this.successCount = successCount;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

}
