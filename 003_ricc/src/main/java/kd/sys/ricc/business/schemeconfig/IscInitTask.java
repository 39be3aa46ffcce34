/*
 * Runs the integration initialization as an AbstractSerailTask. realExecute executes the steps
 * from IscInitActionHelper in order, then writes the overall result to ricc_schemeconfig's
 * init_status: 4 at the first failed step, which skips the rest, or 3 once every step has run.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.schedule.AbstractSerailTask;

/**
 * 集成初始化任务
 *
 */
public class IscInitTask extends AbstractSerailTask {

	private static final String MAIN_TASK_STATUS="init_status";

	@Override
	public void realExecute(RequestContext requestContext, Map<String, Object> map) {
		List<Action> subTask = IscInitActionHelper.createIscInitActions();
		for (Action action : subTask) {
			// If execute throws instead of setting status 4, the loop exits without updating
			// init_status.
			action.execute();
			//子任务异常时主任务标记为异常
			if (action.getStatus() == 4) {
				this.updateInitTaskStatus(4);
				return;
			}
		}
		//全部完成
		this.updateInitTaskStatus(3);
	}

	/**
	 * 更新初始化主任务状态
	 *
	 * @param status 状态
	 */
	private void updateInitTaskStatus(int status) {
		// Loads with an empty filter and only init_status selected, then saves that one record.
		DynamicObject schemeConfig = BusinessDataServiceHelper.loadSingle("ricc_schemeconfig", MAIN_TASK_STATUS, new QFilter[]{});
		schemeConfig.set(MAIN_TASK_STATUS, status);
		SaveServiceHelper.save(new DynamicObject[]{schemeConfig});
	}

}
