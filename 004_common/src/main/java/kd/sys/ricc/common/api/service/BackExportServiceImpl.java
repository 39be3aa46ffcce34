/*
 * Runs the add-to-data-packet background job synchronously and returns its failure log. exportAll
 * reads form settings from the parameter map and opens a form view only for Excel imports, so the
 * job can be tied to that page. It then dispatches the scheduled job, waits for it to end and
 * closes the view. Failure text comes from the task's failure reason or, taking precedence, from a
 * failmessage entry in the task's JSON data. A null return means neither was present.
 */
package kd.sys.ricc.common.api.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.common.log.LogRecordBuffer;
import kd.sys.ricc.common.schedule.TaskHandler;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;

public class BackExportServiceImpl implements BackExportService {
	
	@Override
	public Object exportAll(Object inputParam) {
		// The input must be a Map. It is changed in place: parentPageId is added when a view
		// exists, and the same map becomes the job's parameters.
		Map<String, Object> param = (Map<String, Object>) inputParam;
		String formId = (String) param.get("formId");
		String pageType = (String) param.get("pagetype");
		String appId = (String) param.get("appId");
		String importType = (String)param.get("importtype");
		// The view is null unless importtype is "excel"; in that case no parentPageId is set and
		// the job is built without a view.
		FormView view = (FormView) createFormView(formId, pageType, appId, importType, null);
		if(view != null) {
			param.put("parentPageId", view.getPageId());
		}
		LogRecordBuffer failMsg = excuteAddDataPacketTask(param, view);
		if(view != null) {
			// The view is closed only after the job has finished, because the job may refer to its
			// page.
			view.close();
		}
		return failMsg;
	}
	
	
	/**
     * 执行后台任务
     * @return
     */
    public static LogRecordBuffer excuteAddDataPacketTask(Map<String, Object> param, FormView view) {
    	LogRecordBuffer logRecordBuffer = null;
    	//执行后台任务
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包", "BackExportServiceImpl_0", "sys-ricc-common", new Object[0]),
        		"kd.sys.ricc.common.schedule.addpacket.AddDataPacketTask",
        		"kd.sys.ricc.common.schedule.addpacket.AddTaskClick", view, param);
        // The job's app id is fixed to ricc, whatever appId the request carried.
        jobFormInfo.getJobInfo().setAppId("ricc");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());

		// 挂起，等待任务结束
		TaskHandler taskHandler = new TaskHandler(taskId, null);
		// This blocks the calling thread until the task ends, so queryTask below sees its final
		// state.
		taskHandler.wait2End();
		
		// 获取任务最终结果
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		// A failed task starts the buffer with its failure reason.
		if (taskInfo.isFailure()) {
			logRecordBuffer = new LogRecordBuffer().append(taskInfo.getFailureReason());
		}
		
		// Null task data is read as an empty JSON object, so parsing cannot fail on a missing
		// payload.
		Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData() == null ? "{}" : taskInfo.getData(), Map.class);
		if (data != null && data.containsKey("failmessage")) {
			// failmessage replaces any failure reason set above. It is first read as a serialized
			// LogRecordBuffer; if that parse throws, the raw string becomes the buffer's only
			// entry.
			try {
				logRecordBuffer = SerializationUtils.fromJsonString((String) data.get("failmessage"), LogRecordBuffer.class);
			} catch (Exception e) {
				logRecordBuffer = new LogRecordBuffer().append((String) data.get("failmessage"));
			}
		}
		
    	return logRecordBuffer;
    }
    
    /**
     * 根据pageType，创建对于的list或bill界面。
     * @param formId
     * @param pageType
     * @param appId
     * @param importType
     * @param pageEnterParam
     * @return
     */
	public static IFormView createFormView(String formId, String pageType, String appId, String importType, String pageEnterParam) {
		// Only Excel imports get a view; any other importtype, including null, returns null.
		if(!"excel".equals(importType)) {
			return null;
		}
	    FormShowParameter parameter = null;
	    // bos_dynamicform pages open as a plain form; any other page type is opened as a list of
	    // that type. Both use a main new-tab page.
	    if ("bos_dynamicform".equals(pageType)) {
	      parameter = ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage, null, null, null);
	    } else {
	      parameter = ShowParameterUtil.listShowParameter(formId, pageType, ShowType.MainNewTabPage, null, null, "", "");
	    }
		parameter.setCustomParam("ServiceAppId", appId);

	    // The config must be created before loadData is invoked on the page id, and the view is
	    // then fetched from the current session by that same id.
	    FormConfigFactory.createConfig(parameter);
	    invokeFormServiceMethod(formId, parameter);
	    return SessionManager.getCurrent().getViewNoPlugin(parameter.getPageId());
	}

    private static void invokeFormServiceMethod(String formId, FormShowParameter parameter) {
    	// Asks the form service to run one loadData action on the new page, with an empty key and
    	// no arguments.
    	DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
            new Object[]{parameter.getPageId(), "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
    }	
}
