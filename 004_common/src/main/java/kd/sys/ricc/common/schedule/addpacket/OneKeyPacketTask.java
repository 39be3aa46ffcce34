package kd.sys.ricc.common.schedule.addpacket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.schedule.AbstractSerailTask;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 创建一键打包任务类，实现多线程导出数据
 *
 */
public class OneKeyPacketTask extends AbstractSerailTask {

	private static final Log logger = LogFactory.getLog(OneKeyPacketTask.class);

	/**
	 * Created on first use in getAddPacketProgress(), tied to this task's taskId.
	 */
	private AddPacketProgress addPacketProgress;
	
	/**
	 * preWriteLog is called before the export and afterWriteLog after it; getLogId() then gives
	 * the id that is returned to the page.
	 */
	ConfigLog configLog = new ConfigLogImpl();

	@Override
	public void realExecute(RequestContext requestContext, Map<String, Object> map) {
		//所选单据
		JSONArray configs = (JSONArray) JSON.parse(String.valueOf(map.get("selectedConfigs")));
		// Shows 0 of N before any work starts, so the page already knows the total.
		this.getAddPacketProgress().feedbackProgress(configs.size(), 0);
		//创建传输包
		JSONObject packet = createOnePacket();
		//创建导出处理器
		OneKeyPackTaskHandler taskHandler = new OneKeyPackTaskHandler(configs,this.getAddPacketProgress(),packet);
		Map<String, Object> data = new HashMap<>(4);
		//打包日志
		configLog.preWriteLog(packet.getString("nu"), packet.getString("na"), 2 , taskId);	
		data.put("packetNumber", packet.getString("nu"));
		data.put("total", taskHandler.getTotal());
		// Fewer than 5 configs run on the current thread. With 5 or more, the same handler is
		// submitted twice to a pool of 2 threads. This works because call() takes items from a
		// shared, locked list. Example: 4 configs run inline; 5 configs use two workers.
		if(configs.size() < 5) {
			taskHandler.call();
		}else {
			// 使用线程池
			ThreadPool threadPool = ThreadPools.newFixedThreadPool("OneKeyPackThreadPool", 2);
			try {
				Future f1 = threadPool.submit(taskHandler);
				Future f2 = threadPool.submit(taskHandler);
				//等待
				this.waitToEnd(f1,f2);
			}catch(RiccBizException e) {
				taskHandler.getErrMsg().append((e.getMessage()), e);
			}finally {
				threadPool.close();
			}
		}
		// The end time is set before savePackingLog, which passes errMsg to afterWriteLog.
		taskHandler.getErrMsg().setEndTime(System.currentTimeMillis());
		// 成功 < 总数时，将返回信息记录到返回值中
		if (taskHandler.getSuccessCount().get() < taskHandler.getTotal()) {
			data.put("successCount", taskHandler.getSuccessCount());
			data.put("failmsg", taskHandler.getErrMsg().toString());
		}
		//打包结束
		Object logId = this.savePackingLog(taskHandler);
		//返回日志Id
		data.put("logId", logId);
		//传给前端表单的信息
		this.getAddPacketProgress().feedbackCustData(data);
		//推送进度给前端
		this.getAddPacketProgress().complete();
	}
	
	/**
	 * 保存打包日志
	 * @param taskHandler
	 */
	private Object savePackingLog(OneKeyPackTaskHandler taskHandler) {
		//日志
		configLog.afterWriteLog(taskHandler.getTotal(), taskHandler.getSuccessCount().get() ,taskHandler.getErrMsg());
		//返回日志ID
		return configLog.getLogId();
	}

	/**
	 * Polls both futures until both are done, sleeping between checks. The sleep starts at 500 and
	 * is recomputed each round by ScheduleUtil from the current value and 5000.
	 */
	private void waitToEnd(Future f1,Future f2) {
		int sleepSecond = 500;
		byte interruptedCount = 0;
		while (!f1.isDone() || !f2.isDone()) {
			try {
				Thread.sleep(sleepSecond);
				logger.info("一键打包任务等待中");
			} catch (InterruptedException e) {
				// The counter is compared before it is incremented, so interrupts 1 to 4 are
				// tolerated and the fifth throws. Checks: 0, 1, 2 and 3 are not greater than 3,
				// but 4 is.
				if (interruptedCount++ > 3) {
					logger.error("OneKeyPacketTask.waitToEnd error: " + CommonUtil.getExceptionDetailInfo(e));
					throw new RiccBizException(ResManager.loadKDString("一键打包任务等待被多次强制中断,请稍后重试"
							,"OneKeyPacketTask_0"
							,"sys-ricc-common"));
				}
			}
			sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond,5000);
		}
	}

	/**
	 * 创建一键打包传输包
	 * @return
	 */
	private JSONObject createOnePacket() {
		// The fields are filled in before CodeRuleServiceHelper.getNumber, which receives the
		// object. The number it returns is used both as the packet's number and inside its name.
		DynamicObject oneKeyPacket = ORM.create().newDynamicObject("ricc_datapacket");
		oneKeyPacket.set("id", DB.genLongId("ricc_datapacket"));
		// 默认同步卡片数据状态为A：可用
		oneKeyPacket.set("status", "A");
		// 创建人
		oneKeyPacket.set("creator", RequestContext.get().getCurrUserId());
		// 创建时间
		oneKeyPacket.set("createtime", System.currentTimeMillis());
		// 导出卡片数量
		oneKeyPacket.set("dltrcount", 0);
		// 启用状态
		oneKeyPacket.set("enable","1");
		// 传输包类型
		oneKeyPacket.set("packettype", DataPacketTypeEnum.CONFIG.getVal());
		// 传输包编码
		String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", oneKeyPacket, null);
		oneKeyPacket.set("number", readNumber);
		// 传输包名称
		oneKeyPacket.set("name", String.format(ResManager.loadKDString("一键打包%s"
				, "OneKeyPacketTask_5"
				, "sys-ricc-common")
				,readNumber));
		// A failed save is wrapped in RiccBizException, which stops realExecute before any export
		// runs.
		try {
			SaveServiceHelper.save(new DynamicObject[] { oneKeyPacket });
		} catch (Exception e) {
			throw new RiccBizException(String.format(ResManager.loadKDString("创建一键打包的传输包时出现异常：%s"
					,"OneKeyPacketTask_6"
					,"sys-ricc-common")
					,CommonUtil.getExceptionDetailInfo(e)));
		}
		// pkv, na and nu carry id, name and number. The handler passes this object to each export
		// as selectedPacket.
		JSONObject packet = new JSONObject();
		packet.put("pkv", oneKeyPacket.getString("id"));
		packet.put("na", oneKeyPacket.getString("name"));
		packet.put("nu", oneKeyPacket.getString("number"));
		return packet;
	}

	public AddPacketProgress getAddPacketProgress() {
		if (this.addPacketProgress == null) {
			this.addPacketProgress = new AddPacketProgress(taskId);
		}
		return addPacketProgress;
	}
}
