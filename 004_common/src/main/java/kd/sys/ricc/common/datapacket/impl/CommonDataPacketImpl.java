/*
 * Exports the chosen records of one entity to a JSON file and imports such a file back into the
 * current environment. If no records are chosen, the export takes all records found for a guide
 * instead. The file maps each record id to its field data and to the id and number of each
 * base-data value it references. Export loads records in batches of BATCH_SIZE, flattens each one
 * with getDataMap and getBdPropertiesMap, and writes one map to disk. Import first reads the match
 * mode into compareKey. It then works in batches: it creates or updates records, fills plain,
 * entry and sub-entry fields, resolves base-data through getBDFromFilter, and saves. In
 * RollbackOnError mode the whole import runs in one new transaction, which is marked for rollback
 * once any error text has been collected.
 */
package kd.sys.ricc.common.datapacket.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 通用子包实现类。<br>
 * 将选中单据的数据及其基础资料信息打包导出为json文件，并支持从该文件引入。
 */
public class CommonDataPacketImpl implements SubDataPacket {

	private static final Log logger = LogFactory.getLog(CommonDataPacketImpl.class);

	/**
	 * 分批处理数量
	 */
	private static final int BATCH_SIZE = 3000;

	/**
	 * Key of the list of [id, number] pairs inside each base-data info map; export writes it and
	 * setBDProperties, setEntryBDProperties and setSubEntryBDProperties read it back.
	 */
	private static final String CONTENT = "content";
	/**
	 * Keys of the map built by getDifferDynamicProperties; map2DynamicObject, map2Entry and
	 * map2SubEntry read the field-type lists back under these names.
	 */
	private static final String ALL_PRO_LIST = "allProList";
	private static final String DATE_LIST = "dateList";
	private static final String DECIMAL_LIST = "decimalList";
	private static final String BOOLEAN_LIST = "booleanList";
	private static final String ENTRY_LIST = "entryList";
	/**
	 * Key holding the number field name of the referenced base-data entity, later used as the
	 * filter field in getBDFromFilter.
	 */
	private static final String NUMBER_FIELD = "numberField";
	/**
	 * Entity names that idCovert leaves unconverted, together with two more named inline there.
	 */
	private static final String SCH_JOB = "sch_job";
	private static final String SCH_SCHEDULE = "sch_schedule";

	/**
	 * Message prefixes below go through ResManager so they follow the user's language; callers
	 * append counts or details.
	 */
	private String getBeginImportTips() {
		return ResManager.loadKDString("引入开始， size：", "CommonDataPacketImpl_40", "sys-ricc-common", new Object[0]);
	}

	public String getBdFoundTip() {
		return ResManager.loadKDString("基础资料不存在，", "CommonDataPacketImpl_41", "sys-ricc-common", new Object[0]);
	}

	private String getLocalNumberFoundTip() {
		return ResManager.loadKDString("在当前环境中不存在编码为", "CommonDataPacketImpl_42", "sys-ricc-common", new Object[0]);
	}

	private String getEntryNotExistTip() {
		return ResManager.loadKDString("实体上不存在", "CommonDataPacketImpl_43", "sys-ricc-common", new Object[0]);
	}

	private String getLocalEnvTip() {
		return ResManager.loadKDString("在当前环境的", "CommonDataPacketImpl_44", "sys-ricc-common", new Object[0]);
	}

	/**
	 * 基础资料匹配方式：
	 * 0：找id匹配；
	 * 1：找number匹配；
	 * 2:找id或者number；
	 * 其他：id和number都匹配
	 */
	private int compareKey = -1;

	/**
	 * Returns an empty result for null input. Without selected rows it fills selectRows with every
	 * record found for the guide number and marks a full export, which skips the numbered summary.
	 * Records are loaded batch by batch, and each batch's id-to-content map is merged into
	 * contentMap. An entityType key holding the entity name is added last. The whole map is
	 * written to a file named by the current millisecond time under the local path. A write
	 * failure is appended to the output errors, but the path and status 0 are still set.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {

		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		if (sdpInputParams == null) {
			return sdpOutputParams;
		}

		// 选中的单据行
		ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
		Map<String, Object> custParam = sdpInputParams.getParam();
		// entityNumber drives the metadata lookup; entityName only appears in the summary title.
		String entityName = (String) custParam.get("entityname");
		String entityNumber = (String) custParam.get("entitynumber");

		// 构建待导出数据的实体对象
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		boolean isAllExport = false;

		if (selectRows.isEmpty()) {
			logger.info("json动态序列化方式一键打包导出数据开始");

			String guideNumber = (String) custParam.get("guidenumber");
			// selectRows is not reassigned, so this call is expected to add the found rows to the
			// same collection; if it finds none, the batch loop is skipped and the file holds only
			// entityType.
			CommonQuery.getAllSelectDatas(selectRows, guideNumber);
			isAllExport = true;
		}
		int totalSize = selectRows.size();
		logger.info("json动态序列化方式导出数据,总数：" + totalSize);
		AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();

		List<List<ListSelectedRow>> spitBatchList = SubDataPacketCommon.splitBatch(selectRows, BATCH_SIZE);

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));

		Map<String, Object> oneSplitContentMap;

		// Sized for one entry per record plus the entityType key added after the loop.
		HashMap<String, Object> contentMap = new HashMap<>(totalSize + 1);
		// Only when there are rows is the summary text set; an empty full export leaves it unset.
		if (!selectRows.isEmpty()) {
			int orderNum = 0;
			int completeCountStart = 0;
			for (int i = 0; i < spitBatchList.size(); i++) {
				List<ListSelectedRow> oneBatchList = spitBatchList.get(i);

				// 批量加载单据数据
				Object[] ids = new Object[oneBatchList.size()];

				for (int j = 0; j < oneBatchList.size(); j++) {
					ids[j] = oneBatchList.get(j).getPrimaryKeyValue();
				}
				// dyos holds this batch's records loaded by primary key; getSelectedInfo numbers
				// them in this order.
				DynamicObject[] dyos = BusinessDataServiceHelper.load(ids, entityType);
				// completeCountStart is the number of records handled before this batch, so the
				// progress reported inside getDataMap is an overall position out of totalSize.
				oneSplitContentMap = getDataMap(dyos, addPacketProgress, totalSize, completeCountStart);

				if (!isAllExport) {
					// orderNum carries over between batches, so summary lines are numbered
					// continuously across the whole export.
					orderNum =getSelectedInfo(entityNumber, stringBuilder, orderNum, dyos);
				}
				// The value only seeds the next batch's progress start, e.g. 0, 3000, 6000 for
				// three batches.
				completeCountStart += BATCH_SIZE;
				// Keys are id strings, so an id met again in a later batch keeps only the later
				// content.
				contentMap.putAll(oneSplitContentMap);
			}
			sdpOutputParams.setSelectedInfo(stringBuilder.toString());
		}
		ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress,logger,ResManager.loadKDString("数据处理已完成，正在生成文件...", "CommonDataPacketImpl_45", "sys-ricc-common", new Object[0]));

		String filename = System.currentTimeMillis() + ".json";
		// Import requires this key and removes it before treating every remaining key as a record
		// id.
		contentMap.put("entityType", entityType.getName());
		String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
		logger.info("json动态序列化方式导出数据,本地文件地址：" + fullFilePath);

		try {
			logger.info("json动态序列化方式导出数据,写入文件map大小：" + contentMap.size());
			CommonUtil.writeMap2File(fullFilePath, contentMap);
		} catch (Exception e) {
			logger.error("json动态序列化方式写入文件出错，" + e);
			sdpOutputParams.append(String.format(ResManager.loadKDString("json动态序列化方式写入文件出错　%n", "CommonDataPacketImpl_46", "sys-ricc-common", new Object[0])), e);
		}
		// Path and status 0 are set even after a write error, so callers must inspect the output's
		// error text.
		sdpOutputParams.setExportFilePath(fullFilePath);
		sdpOutputParams.setStatus(0);
		return sdpOutputParams;
	}
	/**
	 * Appends one SELECTED_FORMAT line per record and returns the last order number used. For
	 * srm_audit_org the number and name come from its org reference. For other entities the first
	 * record decides whether number or billno supplies the number and whether a name exists; a
	 * missing property gives null in the line. The general path reads element 0, so dyos must not
	 * be empty there.
	 */
	private int getSelectedInfo(String entityNumber,StringBuilder stringBuilder,int orderNum,DynamicObject[] dyos){
		if ("srm_audit_org".equals(entityNumber)) {
			for (DynamicObject dy : dyos) {
				stringBuilder.append(String.format(CommonConstant.SELECTED_FORMAT, ++orderNum, dy.get("org.number"),
						dy.get("org.name")));
			}
		} else {
			DynamicObject d = dyos[0];
			String numberProp = null;
			String nameProp = null;
			if (d.containsProperty("number")) {
				numberProp = "number";
			} else if (d.containsProperty("billno")) {
				numberProp = "billno";
			}
			if (d.containsProperty("name")) {
				nameProp = "name";
			}
			for (DynamicObject dy : dyos) {
				stringBuilder
						.append(String.format(CommonConstant.SELECTED_FORMAT, ++orderNum,
								numberProp != null ? dy.get(numberProp) : null,
								nameProp != null ? dy.get(nameProp) : null));
			}
		}
		return orderNum;
	}

	/**
	 * Reads fileUrl and the match mode. If no mode is configured it stops with a setup message,
	 * because every base-data lookup needs it. The file comes from the attachment file service and
	 * is parsed as one JSON object; a missing file, an IO error and a JSON error each return early
	 * with their own message. entityType is then taken out, so the remaining keys are record ids,
	 * and the records are imported in rollback or resume mode. Status is 1 when any error text was
	 * gathered, otherwise 0.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {

		// 子包文件地址
		String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
		SdpOutputParams sdpOutputParams = new SdpOutputParams();

		// Must run before any import path, as the field it sets decides how getBDFromFilter
		// matches references.
		compareKey = getCompareKey();
		if(compareKey < 0) {
			return sdpOutputParams.append(ResManager.loadKDString("请先到目标环境【实施配置中心】→【基础设置】→【参数设置】进行参数配置的初始化。", "CommonDataPacketImpl_47", "sys-ricc-common", new Object[0]));
		}

		// 根据地址获取文件，没有则返回错误信息
		fileUrl = CommonUtil.checkUrl(fileUrl);
		FileService fs = FileServiceFactory.getAttachmentFileService();
		JSONObject dataMap = null;
		if (fs.exists(fileUrl)) {
			long start = System.currentTimeMillis();
			// try-with-resources closes the stream on success as well as on either caught
			// exception.
			try (InputStream in = fs.getInputStream(fileUrl)) {
				long start1 = System.currentTimeMillis();
				String resStr = CommonUtil.inputStreamToString(in);
				long end2 = System.currentTimeMillis();
				logger.info("code inputStreamToString run cost :" + (end2 - start1) + " ms");
				dataMap = JSON.parseObject(resStr);
			} catch (IOException e) {
				return sdpOutputParams.append(ResManager.loadKDString("文件读取发生异常。", "CommonDataPacketImpl_48", "sys-ricc-common", new Object[0]), e);
			} catch (JSONException e) {
				return sdpOutputParams.append(ResManager.loadKDString("子包数据转换json失败。", "CommonDataPacketImpl_49", "sys-ricc-common", new Object[0]), e);
			}
			long end = System.currentTimeMillis();
			logger.info("code try run cost :" + (end - start) + " ms");
		} else {
			return sdpOutputParams.append(String.format(
					ResManager.loadKDString("根据地址%s没有获取到有效的文件", "CommonDataPacketImpl_50", "sys-ricc-common", new Object[0]),fileUrl));
		}

		// idSet is a live key view of dataMap, so removing entityType below also drops it from
		// idSet and from the count of records to import.
		Set<String> idSet = dataMap.keySet();
		/*子包中必须包含实体类型，否则不能数据引入*/
		String entryentity = null;
		if (dataMap.containsKey("entityType") && dataMap.get("entityType") != null) {
			// String.valueOf turns the stored value into the entity name written at export.
			entryentity = String.valueOf(dataMap.remove("entityType"));
		} else {
			// Only the last path segment after '/' is put into the message.
			String filename = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
			return sdpOutputParams.append(String.format(ResManager.loadKDString(
					"文件%s中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏",
					"CommonDataPacketImpl_51", "sys-ricc-common", new Object[0]),filename));
		}
		Object synmode = sdpInputParams.getParam().get("synmode");

		// Any other value, including a missing synmode, uses resume mode, where batches are not
		// wrapped in a shared transaction and failures are only reported.
		if (synmode != null && "RollbackOnError".equals(String.valueOf(synmode))) {
			synOnBatchRollbackMode(sdpOutputParams,dataMap, entryentity, idSet);
		} else {
			long start = System.currentTimeMillis();
			synOnBatchResumeMode(sdpOutputParams,dataMap, entryentity, idSet);
			long end = System.currentTimeMillis();
			logger.info("synOnBatchResumeMode数据处理 run cost :" + (end - start) + " ms");
		}
		// Errors appended anywhere during import, including those from doBatchSave, make the
		// status 1.
		sdpOutputParams.setStatus(sdpOutputParams.getError().length() > 0 ? 1 : 0);
		return sdpOutputParams;
	}

	/**
	 * Runs the whole import inside one requires-new transaction. Errors recorded by batchPorcess
	 * do not throw by themselves, so non-empty error text is turned into a RiccBizException. That
	 * exception reaches the catch, which marks the transaction for rollback before the handle
	 * closes. A generic message is added only when the exception arrived with no recorded error
	 * text, so specific messages are not duplicated.
	 */
	public void synOnBatchRollbackMode(SdpOutputParams outputParams,JSONObject dataMap,
									   String entityName, Set<String> idSet){
		int totalSize = idSet.size();
		logger.info(getBeginImportTips()+ totalSize);

		/*
		 开启事务,标记为：requires new
		 */
		try(TXHandle h1 = TX.requiresNew()){
			try {
				batchPorcess(outputParams,dataMap, entityName, idSet, totalSize);
				if (!StringUtils.isEmpty(outputParams.getErrorStr())) {
					throw new RiccBizException();
				}
			} catch (Exception e) {
				/*发生异常事务回滚*/
				h1.markRollback();
				if (StringUtils.isEmpty(outputParams.getErrorStr())) {
					logger.error("数据引入出现未检查到的异常：" + CommonUtil.getExceptionDetailInfo(e));
					outputParams.append(ResManager.loadKDString("数据引入出现未检查的异常。", "CommonDataPacketImpl_62", "sys-ricc-common", new Object[0]), e);
				}
			}
		}
	}

	/**
	 * Same batch processing without its own transaction; each batch's outcome stands on its own
	 * and errors are only collected.
	 */
	public void synOnBatchResumeMode(SdpOutputParams outputParams, JSONObject dataMap, String entityName, Set<String> idSet) {
		int totalSize = idSet.size();
		logger.info(getBeginImportTips()+ totalSize);
		batchPorcess(outputParams, dataMap, entityName, idSet, totalSize);
	}

	/**
	 * 分批次处理数据
	 */
	@SuppressWarnings("unchecked")
	private void batchPorcess(SdpOutputParams outputParams, JSONObject dataMap, String entityName, Set<String> idSet,
							  int totalSize) {
		// Collects converted ids and hands them to batchImport whenever the count reaches a
		// multiple of BATCH_SIZE or the last id. For example, 7000 ids are flushed at 3000, 6000
		// and 7000. successCount sums the saved records; when it differs from totalSize, a summary
		// is inserted at the front of the error text.
		int i = 0;
		int successCount = 0;
		List<Object> ids = new ArrayList<Object>(BATCH_SIZE);
		for (Object id : idSet) {
			// The converted id is both the load key and the key used to fetch the record's content
			// from dataMap in batchImport.
			ids.add(idCovert(entityName, id));
			i++;
			// Skips ahead unless a batch is full or this is the final id; e.g. with 3500 ids the
			// second flush happens at i = 3500 with 500 ids.
			if (i % BATCH_SIZE != 0 && i != totalSize) {
				continue;
			}
			successCount += batchImport(entityName, ids, dataMap,outputParams);
			logger.info(String.format("批次%1$s处理成功%2$s条数据！", i, successCount));
			// The same list is refilled for the next batch, so it is cleared only after
			// batchImport has returned.
			ids.clear();
		}
		// The summary goes first so readers see totals before the per-record reasons appended
		// during import.
		if (totalSize != successCount) {
			outputParams.getError()
					.insert(0,
							String.format(
									ResManager.loadKDString("共%1$s条数据，处理成功%2$s条数据,错误数据出错原因：",
											"CommonDataPacketImpl_52", "sys-ricc-common", new Object[0]),
									totalSize, successCount));
		}
		logger.info(String.format("共%1$s条数据，处理成功%2$s条数据！", totalSize, successCount));
	}

	/**
	 * Builds id-to-content entries for one batch of loaded records. Each content map has the
	 * serialized fields under data and header base-data info under bd. It also has one top-level
	 * key per entry or sub-entry name, holding that entry's base-data info. Records whose
	 * serialized id is null are left out but still counted in progress, which is reported after
	 * each record.
	 */
	public static Map<String, Object> getDataMap(DynamicObject[] dyos,
												 AddPacketProgress addPacketProgress, int totalSize, int completeCountStart) {

		int size = dyos.length;

		HashMap<String, Object> idAndContentMap = new HashMap<>(size);

		for (DynamicObject dyo : dyos) {
			Map<String, Object> contentMap = new HashMap<>();
			/* 特殊处理：方案分录不随子包导出 */
			if ("ricc_basedata_item".equals(dyo.getDataEntityType().getName())) {
				// Clears the loaded object's collection before serializing, so those rows appear
				// neither under data nor in the base-data info.
				dyo.getDynamicObjectCollection("ricc_schemeentry").clear();
			}
			Map<String, Object> dataMap = CommonUtil.object2map(dyo);
			Map<String, Object> bdMap = getBdPropertiesMap(dyo);

			// Entry info keys are entry and sub-entry property names placed beside data and bd;
			// map2Entry and map2SubEntry find them there with allData.get(name).
			contentMap.putAll((HashMap) bdMap.get("entry"));
			contentMap.put("data", dataMap);
			contentMap.put("bd", bdMap.get("head"));

			if (dataMap.get("id") != null) {
				//idAndContentMap ：key=单据id，value=单据数据及其基础资料信息
				idAndContentMap.put(String.valueOf(dataMap.get("id")), contentMap);
			}
			completeCountStart++;
			ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, completeCountStart);
		}
		return idAndContentMap;
	}

	/**
	 * 获取单据实体中的所有基础资料属性的基础资料信息map。<br>
	 * 包含基础资料字段代表的基础资料实体、编码字段名、基础资料id和基础资料编码；<br>
	 * head：单据头的基础资料及多选基础资料字段；entry：分录及子分录中的基础资料字段。
	 */
	public static Map<String, Object> getBdPropertiesMap(DynamicObject dyo) {
		// A header single base-data field becomes a four-string array of base entity, number
		// field, id and number, which setBDProperties reads by index 0 to 3. A multi-select field
		// becomes a map of type, numberField and a list of [id, number] pairs. Null references and
		// empty multi-selects are left out, so setBDProperties has nothing to apply for them.
		Map<String, Object> bdMap = new HashMap<>();
		Map<String, Object> bdheadMap = new HashMap<>();
		HashMap<String, Object> bdentryMap = new HashMap<>();

		if (dyo != null) {
			DataEntityPropertyCollection proptiesCol = dyo.getDataEntityType().getProperties();
			for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
				// Assistant-data properties are excluded before the base-data test, so they are
				// not recorded in the head map.
				if (!(iDataEntityProperty instanceof AssistantProp) && iDataEntityProperty instanceof BasedataProp) {
					String numberField = getBasedataPropNumberField(iDataEntityProperty);
					Object bd = dyo.get(iDataEntityProperty);

					if (bd != null) {
						String number = String.valueOf(((DynamicObject) bd).get(numberField));
						String baseinfo[] = {((BasedataProp) iDataEntityProperty).getBaseEntityId(), numberField,
								((DynamicObject) bd).getPkValue().toString(), number};
						bdheadMap.put(iDataEntityProperty.getName(), baseinfo);
					}
				} else if (iDataEntityProperty instanceof MulBasedataProp) {
					String numberField = ((MulBasedataProp) iDataEntityProperty).getNumberProp();
					Object bd = dyo.get(iDataEntityProperty);
					if (bd != null) {
						DynamicObjectCollection bds = (DynamicObjectCollection) bd;
						if (!bds.isEmpty()) {
							HashMap<String, Object> bdContentMap = new HashMap<>();
							String refBosType = ((MulBasedataProp) iDataEntityProperty).getBaseEntityId();

							bdContentMap.put("type", refBosType);
							bdContentMap.put(NUMBER_FIELD, numberField);
							List<Object> mulBdList = new ArrayList<>(bds.size());
							for (DynamicObject o2 : bds) {
								// Reads the multi-select row type's second property as the
								// referenced record; on import the rows are rebuilt through
								// fbasedataid instead.
								DynamicObject refDyo = (DynamicObject) o2
										.get(o2.getDataEntityType().getProperties().get(1));
								String[] values = {String.valueOf(refDyo.getPkValue()),
										String.valueOf(refDyo.get(numberField))};
								mulBdList.add(values);
							}
							bdContentMap.put(CONTENT, mulBdList);
							bdheadMap.put(iDataEntityProperty.getName(), bdContentMap);
						}
					}
				} else if (iDataEntityProperty instanceof EntryProp) {
					// 分录中的基础资料信息放入bdentryMap
					getEntryBdMap(dyo, bdentryMap, iDataEntityProperty);
				}
			}
		}
		bdMap.put("head", bdheadMap);
		bdMap.put("entry", bdentryMap);

		return bdMap;
	}

	/**
	 * 获取基础资料属性字段的编码字段名。<br>
	 * 默认取属性的getNumberProp，存在编码属性时取编码属性的名称
	 */
	private static String getBasedataPropNumberField(IDataEntityProperty iDataEntityProperty) {
		// When a number property object exists its name is preferred over getNumberProp; the
		// chosen name is written to the file and becomes the filter field in getBDFromFilter.
		String numberField = ((BasedataProp) iDataEntityProperty).getNumberProp();
		IDataEntityProperty numbProp = ((BasedataProp) iDataEntityProperty).getNumbProp();
		if (!Objects.isNull(numbProp)) {
			numberField = numbProp.getName();
		}
		return numberField;
	}

	/**
	 * 获取entryentity下的基础资料信息，主要包括属性字段归属的基础资料。<br>
	 * bdentryMap--entryentity--基础资料字段名--基础资料–实体，基础资料code，基础资料id等<br>
	 * 子分录的基础资料信息以子分录名放入bdentryMap
	 */
	private static void getEntryBdMap(DynamicObject dyo, HashMap<String, Object> bdentryMap,
									  IDataEntityProperty iDataEntityProperty) {
		// The property list is taken from the first row's type, so all rows are treated as sharing
		// it. Each base-data field stores one slot per entry row, with null where the row has no
		// value, so indexes line up with the rows rebuilt on import. For example, rows A, empty, B
		// give [[idA,noA], null, [idB,noB]]. An empty entry still puts an empty map under its
		// name.
		DynamicObjectCollection entrys = dyo.getDynamicObjectCollection(iDataEntityProperty);
		// 分录中基础资料字段的信息
		HashMap<String, Object> entrydataMap = new HashMap<>();
		if (entrys != null && !entrys.isEmpty()) {
			DataEntityPropertyCollection propties = entrys.get(0).getDataEntityType().getProperties();
			for (IDataEntityProperty entityProperty : propties) {
				if (!(entityProperty instanceof AssistantProp) && entityProperty instanceof BasedataProp) {
					String numberField = getBasedataPropNumberField(entityProperty);
					HashMap<String, Object> bdContentMap = new HashMap<>();
					bdContentMap.put("type", ((BasedataProp) entityProperty).getBaseEntityId());
					bdContentMap.put(NUMBER_FIELD, numberField);
					List<Object> entrybdvalueList = new ArrayList<>(entrys.size());
					for (DynamicObject o2 : entrys) {
						DynamicObject bd = (DynamicObject) o2.get(entityProperty);
						if (bd != null) {
							String values[] = {String.valueOf(bd.getPkValue()), String.valueOf(bd.get(numberField))};
							entrybdvalueList.add(values);
						} else {
							entrybdvalueList.add(null);
						}
					}
					bdContentMap.put(CONTENT, entrybdvalueList);
					entrydataMap.put(entityProperty.getName(), bdContentMap);

				} else if (entityProperty instanceof SubEntryProp) {
					DynamicObjectCollection subentrys = null;
					// Looks for the first row with a non-empty sub-entry only to learn the
					// sub-entry's property list; the stored values are then gathered from every
					// row.
					for (DynamicObject entryRow : entrys) {
						subentrys = entryRow.getDynamicObjectCollection(entityProperty);
						if (subentrys != null && !subentrys.isEmpty()) {
							break;
						}
					}
					// 子单据属性的信息
					HashMap<String, Object> subEntryDataMap = new HashMap<>();
					if (subentrys != null && !subentrys.isEmpty()) {
						getSubEntryBdProperties(entrys, entityProperty, subentrys, subEntryDataMap);
					}
					// Sub-entry info sits at the same level as entry names, keyed by the sub-entry
					// property name, which is where map2SubEntry looks it up.
					bdentryMap.put(entityProperty.getName(), subEntryDataMap);
				}
			}
		}
		bdentryMap.put(iDataEntityProperty.getName(), entrydataMap);
	}

	/**
	 * For each base-data field of the sub-entry, stores a list with one inner list per parent
	 * entry row. Each inner list holds one [id, number] pair or null per sub-entry row; a parent
	 * row without sub-entries gives an empty inner list. setSubEntryBDProperties later picks the
	 * inner list by parent row index. For example, two parent rows with 2 and 0 sub-rows give
	 * [[p1, p2], []].
	 */
	private static void getSubEntryBdProperties(DynamicObjectCollection entrys, IDataEntityProperty entityProperty,
			DynamicObjectCollection subentrys, HashMap<String, Object> subEntryDataMap) {
		// 子单据属性的信息
		DataEntityPropertyCollection subPropties = subentrys.get(0).getDataEntityType()
				.getProperties();
		for (IDataEntityProperty subProperty : subPropties) {
			if (subProperty instanceof AssistantProp || !(subProperty instanceof BasedataProp)) {
				continue;
			}
			String numberField = getBasedataPropNumberField(subProperty);
			HashMap<String, Object> bdContentMap = new HashMap<>();
			bdContentMap.put("type", ((BasedataProp) subProperty).getBaseEntityId());
			bdContentMap.put(NUMBER_FIELD, numberField);
			List<Object> entrybdvalueList = new ArrayList<>(entrys.size());
			for (DynamicObject entry : entrys) {
				// 子分录属性下对应的基础资料信息
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(entityProperty);
				List<Object> subentrybdvalueList = new ArrayList<>(entrys.size());
				if (subEntrys != null && !subEntrys.isEmpty()) {
					for (DynamicObject subEntry : subEntrys) {
						DynamicObject bd = (DynamicObject) subEntry.get(subProperty);
						if (bd != null) {
							String values[] = {String.valueOf(bd.getPkValue()),
									String.valueOf(bd.get(numberField))};
							subentrybdvalueList.add(values);
						} else {
							subentrybdvalueList.add(null);
						}
					}
				}
				entrybdvalueList.add(subentrybdvalueList);
			}
			bdContentMap.put(CONTENT, entrybdvalueList);
			subEntryDataMap.put(subProperty.getName(), bdContentMap);
		}
	}

	/**
	 * 将 map 对象的数据填充到动态实体（dynamicObject）中。<br>
	 * 包含分录数据；单据头的基础资料字段另行处理<br>
	 *
	 * @param currentObj
	 *            单据实体
	 * @param op
	 *            操作，1：新增；2：更新
	 * @param alldata
	 *            单条单据的子包数据
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DynamicObject map2DynamicObject(DynamicObject currentObj, int op, Map<String, Object> alldata) {

		Map<String, Object> billMap = (Map<String, Object>) alldata.get("data");
		if (currentObj != null && billMap != null) {
			// Built from the target's own metadata, so fields that exist in the file but not in
			// this environment are passed over without error.
			Map<String, List<String>> differProMap = getDifferDynamicProperties(currentObj);
			List<String> allProList = differProMap.get(ALL_PRO_LIST);
			List<String> dateList = differProMap.get(DATE_LIST);
			List<String> decimalList = differProMap.get(DECIMAL_LIST);
			List<String> booleanList = differProMap.get(BOOLEAN_LIST);
			List<String> entryList = differProMap.get(ENTRY_LIST);

			/* 不用填充的字段属性定义公共单据头字段（特殊处理的字段，这些字段不存在数据引出和引入的问题） */
			String specialProperties = "id,seq,masterid,entryid,detailid,creator,createtime,modifier,modifytime,auditor,audittime";
			for (Map.Entry<String, Object> entry : billMap.entrySet()) {
				String key = entry.getKey();

				if (allProList.contains(key)) {
					if (specialProperties.contains(key)) {/* 不填充，字段单独处理 */
						if (op == 1 && "createtime".equals(key)) {
							currentObj.set(key, new Date());
						}
						continue;
					} else if (dateList.contains(key)) {/* 日期字段处理 */
						// The stored value must be epoch milliseconds as a number or numeric text;
						// a null value here throws.
						currentObj.set(key, new Date(Long.parseLong(entry.getValue().toString())));
						continue;
					} else if (decimalList.contains(key)) {/* 数字类型转换 */
						currentObj.set(key, obj2decimal(entry.getValue()));
						continue;
					} else if (booleanList.contains(key)) {/* 布尔类型字段处理 */
						// An empty string becomes the char '0'; any other value is set exactly as
						// read from JSON.
						currentObj.set(key, StringUtils.isEmpty(entry.getValue().toString()) ? '0' : entry.getValue());
						continue;
					} else if (entryList.contains(key)) {
						// Passes the whole record so map2Entry can reach the entry's base-data
						// info stored beside data.
						map2Entry(currentObj,alldata, billMap, key);
						continue;
					}
					// 处理不需要转换格式的 非基础资料字段
					currentObj.set(key, entry.getValue());
				}
			}
		}
		return currentObj;
	}

	/**
	 * 子包数据填充到实体的分录实体（entryentity）
	 *
	 * @param currentObj 当前实体
	 * @param allData 单条单据的子包数据
	 * @param billMap 子包数据
	 * @param key 分录属性名
	 */
	@SuppressWarnings("unchecked")
	private void map2Entry(DynamicObject currentObj,Map<String, Object> allData, Map<String, Object> billMap, String key) {
		// 实体中获取对应的分录属性
		DynamicObjectCollection entrys = currentObj.getDynamicObjectCollection(key);
		// Existing rows are dropped, so on update the entry ends up with exactly the packet's rows
		// in packet order.
		entrys.clear();

		// 分录数据：多条分录
		List<Map<String, Object>> packetEntryDataList = (List<Map<String, Object>>) billMap.get(key);

		// 构建空的分录实体，组装分录里属性
		String entryEntityName = currentObj.getDynamicObjectType().getName() + "." + key;
		// An empty object of type rootEntity.entryKey supplies the entry's metadata for field
		// classification and base-data validation.
		DynamicObject entryProperties = ORM.create().newDynamicObject(entryEntityName);

		Map<String, List<String>> entrydifferProMap = getDifferDynamicProperties(entryProperties);
		List<String> entryallProList = entrydifferProMap.get(ALL_PRO_LIST);
		List<String> entrydateList = entrydifferProMap.get(DATE_LIST);
		List<String> entrydecimalList = entrydifferProMap.get(DECIMAL_LIST);
		List<String> entrybooleanList = entrydifferProMap.get(BOOLEAN_LIST);
		List<String> entryentryList = entrydifferProMap.get(ENTRY_LIST);

		// Row index i is handed to map2SubEntry so sub-entry base-data can be taken from the
		// matching parent row's slice.
		for (int i = 0; i < packetEntryDataList.size(); i++) {
			// 单条分录数据map
			Map<String, Object> map = packetEntryDataList.get(i);
			// 分录实体新增一行数据
			DynamicObject newEntry = entrys.addNew();
			for (Map.Entry<String, Object> e : map.entrySet()) {
				String entryKey = e.getKey();
				// 校验分录属性名
				if (entryallProList.contains(entryKey)) {
					// 日期型
					if (entrydateList.contains(entryKey)) {
						newEntry.set(entryKey, new Date(Long.parseLong(e.getValue().toString())));
						continue;
					} else if (entrydecimalList.contains(entryKey)) {// 金额型
						newEntry.set(entryKey, obj2decimal(e.getValue()));
						continue;
					} else if (entrybooleanList.contains(entryKey)) {// 布尔型
						newEntry.set(entryKey, StringUtils.isEmpty(e.getValue().toString()) ? '0' : e.getValue());
						continue;
					} else if (entryentryList.contains(entryKey)) {// 子分录
						map2SubEntry(currentObj, allData, (List<Map<String, Object>>) e.getValue(), key, newEntry, entryKey,i);
						continue;
					}
					// 其他普通字段或者分录id字段
					newEntry.set(entryKey, e.getValue());
				}
			}
		}
		// 处理分录属性中的基础资料字段
		if (!packetEntryDataList.isEmpty()) {
			// Runs after all rows exist because base-data values are assigned by row index;
			// allData.get(key) is the entry's info map written at export.
			setEntryBDProperties((Map<String, Object>) allData.get(key), entrys, entryProperties);
		}
	}

	/**
	 * Rebuilds one parent row's sub-entry from its list of row maps. Fields are classified through
	 * an empty object of type root.entry.subentry, with the same conversions as map2Entry but
	 * without deeper nesting. Base-data values are then set from the sub-entry's info under
	 * allData, using line, the parent row index, to pick this row's slice.
	 */
	@SuppressWarnings("unchecked")
	private void map2SubEntry(DynamicObject currentObj, Map<String, Object> allData, List<Map<String, Object>> packetSubEntryDataList,
							  String entryKey, DynamicObject newEntry, String subEntryKey,int line) {
		// 获取子分录所有数据
		DynamicObjectCollection subentrys = newEntry.getDynamicObjectCollection(subEntryKey);
		// Cleared so the sub-entry holds only the rows from the packet.
		subentrys.clear();

		// 构建空的子分录实体，组装子分录里属性
		String subEntryEntityName = currentObj.getDynamicObjectType().getName() + "." + entryKey + "." + subEntryKey;
		DynamicObject subEntryProperties = ORM.create().newDynamicObject(subEntryEntityName);

		Map<String, List<String>> subEntrydifferProMap = getDifferDynamicProperties(subEntryProperties);
		List<String> subEntryallProList = subEntrydifferProMap.get(ALL_PRO_LIST);
		List<String> subEntrydateList = subEntrydifferProMap.get(DATE_LIST);
		List<String> subEntrydecimalList = subEntrydifferProMap.get(DECIMAL_LIST);
		List<String> subEntrybooleanList = subEntrydifferProMap.get(BOOLEAN_LIST);

		for (Map<String, Object> subEntryMap : packetSubEntryDataList) {
			// 新增一条数据
			DynamicObject newSubEntry = subentrys.addNew();
			for (Map.Entry<String, Object> subEntryData : subEntryMap.entrySet()) {
				String subEntryFieldKey = subEntryData.getKey();
				// 校验子分录属性名
				if (subEntryallProList.contains(subEntryFieldKey)) {
					if (subEntrydateList.contains(subEntryFieldKey)) {// 日期型
						newSubEntry.set(subEntryFieldKey,
								new Date(Long.parseLong(subEntryData.getValue().toString())));
					} else if (subEntrydecimalList.contains(subEntryFieldKey)) {// 金额型
						newSubEntry.set(subEntryFieldKey, obj2decimal(subEntryData.getValue()));
					} else if (subEntrybooleanList.contains(subEntryFieldKey)) {// 布尔型
						newSubEntry.set(subEntryFieldKey,
								StringUtils.isEmpty(subEntryData.getValue().toString()) ? '0' : subEntryData.getValue());
					} else {//其他普通字段或者分录id字段
						newSubEntry.set(subEntryFieldKey, subEntryData.getValue());
					}
				}
			}
		}
		// 处理子分录属性中的基础资料字段，按上级分录行号取值
		if (!packetSubEntryDataList.isEmpty()) {
			setSubEntryBDProperties((Map<String, Object>) allData.get(subEntryKey), subentrys, subEntryProperties,line);
		}
	}

	/**
	 * For each stored field, takes the list at index line and assigns sub-row i from its element
	 * i, skipping null slots. For example, with line = 1 and stored [[a],[b,c]], the two sub-rows
	 * get b and c. A reference missing in this environment, or a field the sub-entry metadata
	 * lacks, throws RiccBizException, which batchImport reports for that record.
	 */
	@SuppressWarnings("unchecked")
	private void setSubEntryBDProperties(Map<String, Object> packetSubBdMap, DynamicObjectCollection subentrys,
										 DynamicObject subEntryProperties,int line) {
		Map<String, Object> currentBdMap = getDynamicBDProperties(subEntryProperties);
		/* 遍历子包的元数据属性map，赋值给对应实体分录的属性 */
		for (Map.Entry<String, Object> propertyMap : packetSubBdMap.entrySet()) {
			String fieldName = propertyMap.getKey();
			Map<String, String> bdValueMap = (Map<String, String>) propertyMap.getValue();
			if (currentBdMap.containsKey(fieldName)) {
				String entityName = bdValueMap.get("type");
				String numberField = bdValueMap.get(NUMBER_FIELD);
				JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
				// Index line must be below the number of parent rows recorded at export.
				arrays = arrays.getJSONArray(line);
				for (int i = 0; i < subentrys.size(); i++) {
					DynamicObject entry = subentrys.get(i);
					if (arrays.get(i) != null) {
						JSONArray value = arrays.getJSONArray(i);
						DynamicObject bd = getBDFromFilter(entityName, numberField, value.getString(0),
								value.getString(1));
						if (bd == null) {
							String displayName = ((BasedataProp) currentBdMap.get(fieldName)).getDisplayName().getLocaleValue();
							// 要赋值字段信息，ID或者编码，在当前环境不匹配导致基础资料数据为空问题及打印。
							throw new RiccBizException(String.format(ResManager.loadKDString(
									"%1$s%2$s%3$s%4$s%5$s的数据",
									"CommonDataPacketImpl_53", "sys-ricc-common", new Object[0]), getBdFoundTip(),
									displayName, entityName, getLocalNumberFoundTip(),
									value.getString(1)));
						}
						entry.set(fieldName, bd);
					}
				}
			} else {
				throw new RiccBizException(String.format(ResManager.loadKDString(
						"元数据不匹配，子单据体分录字段%1$s%2$s%3$s%4$s", 
						"CommonDataPacketImpl_54", "sys-ricc-common",new Object[0]),
						fieldName, getLocalEnvTip(),
						subentrys.getRootEntity().getDynamicObjectType().getDisplayName(),
						getEntryNotExistTip()));
			}
		}
	}

	/***
	 * 获取数据实体中的属性字段信息（多选基础资料字段除外），并按照属性类型分类存储；Long型字段不计入allProList<br>
	 * 同时也会识别entry和基础资料字段，分别放入entryList、bdList
	 *
	 * @return Map{
	 *  allProList = List<字段名称> 所有字段名称集合；
	 *  dateList = List<字段名称> 所有日期类型字段名称集合；
	 *  decimalList = List<字段名称> 所有decimal类型字段名称集合；
	 *  bdList = List<字段名称> 所有基础资料类型字段名称集合；
	 * 	booleanList = List<字段名称> 所有布尔类型字段名称集合；
	 *  entryList = List<字段名称> 所有分录字段名称集合；
	 *  }
	 */
	public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject dynamicObject) {
		// Entry properties are recorded before the multi-select skip. Long properties are left out
		// of allProList, so callers never copy them from data. A property lands in at most one of
		// the date, base-data, decimal and boolean lists, tested in that order.
		Map<String, List<String>> differProMap = new HashMap<String, List<String>>();

		List<String> allProList = new ArrayList<String>();
		List<String> bdList = new ArrayList<String>();
		List<String> dateList = new ArrayList<String>();
		List<String> decimalList = new ArrayList<String>();
		List<String> booleanList = new ArrayList<String>();
		List<String> entryList = new ArrayList<String>();// 存在分录

		if (dynamicObject != null) {
			DataEntityPropertyCollection proptiesCol = dynamicObject.getDataEntityType().getProperties();
			for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
				if (iDataEntityProperty instanceof EntryProp) {
					entryList.add(iDataEntityProperty.getName());
				}
				// Multi-select base-data is filled from the bd info by setBDProperties rather than
				// from data.
				if (iDataEntityProperty instanceof MulBasedataProp) {
					continue;
				}
				// id字段==LongProp
				if (!(iDataEntityProperty instanceof LongProp)) {
					allProList.add(iDataEntityProperty.getName());
				}
				// 日期类型==DateProp
				if (!(iDataEntityProperty instanceof DateProp)) {
					if (iDataEntityProperty instanceof BasedataProp) {
						bdList.add(iDataEntityProperty.getName());
					} else if (iDataEntityProperty instanceof DecimalProp) {
						decimalList.add(iDataEntityProperty.getName());
					} else if (iDataEntityProperty instanceof BooleanProp) {
						booleanList.add(iDataEntityProperty.getName());
					}
				} else {
					dateList.add(iDataEntityProperty.getName());
				}
			}
		}

		differProMap.put(ALL_PRO_LIST, allProList);
		differProMap.put("bdList", bdList);
		differProMap.put(DATE_LIST, dateList);
		differProMap.put(DECIMAL_LIST, decimalList);
		differProMap.put(BOOLEAN_LIST, booleanList);
		differProMap.put(ENTRY_LIST, entryList);

		return differProMap;
	}

	/**
	 * Null or empty becomes zero, and commas are removed first, so "1,234.50" gives 1234.50. Other
	 * non-numeric text makes the BigDecimal constructor throw NumberFormatException.
	 */
	public static BigDecimal obj2decimal(Object obj) {
		String str;
		if (obj == null || StringUtils.isEmpty(obj.toString())) {
			str = "0";
		} else {
			str = obj.toString().replace(",", "");
		}
		return new BigDecimal(str);
	}

	/**
	 * Applies the header base-data info saved under bd. A single-value field uses the four-element
	 * array of entity, number field, id and number. A multi-select field has its collection
	 * cleared and gets one row per stored pair, with the reference set through fbasedataid. Names
	 * matching the system-field text are skipped, except that creator is set to the current user
	 * when op is 1. A reference not found, or a stored field the entity lacks, throws
	 * RiccBizException and ends filling of that record.
	 */
	@SuppressWarnings("unchecked")
	public DynamicObject setBDProperties(Map<String, Object> packetBdMap, DynamicObject currentObj, int op) {

		Map<String, Object> currentBdMap = getDynamicBDProperties(currentObj);
		/*跳过系统默认字段的赋值*/
		String specialProperties = "id,masterid,entryid,detailid,creator,createtime,modifier,modifytime,auditor,audittime";
		/* 遍历子包的元数据属性map，赋值给对应实体属性 */
		for (Map.Entry<String, Object> propertyMap : packetBdMap.entrySet()) {
			String fieldName = propertyMap.getKey();
			if (currentBdMap.containsKey(fieldName)) {
				if (specialProperties.contains(fieldName)) {/* 不填充，字段单独处理 */
					if (op == 1 && "creator".equals(fieldName)) {
						currentObj.set(fieldName, RequestContext.get().getCurrUserId());
					}
					continue;
				}
				// currentBdMap holds only BasedataProp or MulBasedataProp objects, so anything
				// that is not a BasedataProp is handled as a multi-select.
				if (currentBdMap.get(fieldName) instanceof BasedataProp) {
					String displayName = ((BasedataProp)currentBdMap.get(fieldName)).getDisplayName().getLocaleValue();
					List<String> fieldInfo = (List<String>) propertyMap.getValue();
					// Index order matches the baseinfo array written in getBdPropertiesMap.
					DynamicObject bd = getBDFromFilter(fieldInfo.get(0), fieldInfo.get(1), fieldInfo.get(2),
							fieldInfo.get(3));
					if (bd == null) {
						throw new RiccBizException(String.format(ResManager.loadKDString(
								"%1$s%2$s%3$s%4$s%5$s的数据",
								"CommonDataPacketImpl_53", "sys-ricc-common", new Object[0]), getBdFoundTip(),
								displayName, fieldInfo.get(0), getLocalNumberFoundTip(),
								fieldInfo.get(3)));
					}
					currentObj.set(fieldName, bd);
				} else {
					Map<String, String> bdValueMap = (Map<String, String>) propertyMap.getValue();
					String entityName = bdValueMap.get("type");
					String numberField = bdValueMap.get(NUMBER_FIELD);
					JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
					DynamicObjectCollection basedatas = currentObj
							.getDynamicObjectCollection((IDataEntityProperty) currentBdMap.get(fieldName));
					// Cleared so that on update the multi-select holds exactly the stored values,
					// in stored order.
					basedatas.clear();
					for (int i = 0; i < arrays.size(); i++) {
						JSONArray value = arrays.getJSONArray(i);
						DynamicObject bd = getBDFromFilter(entityName, numberField, value.getString(0),
							 value.getString(1));
						if (bd == null) {
							throw new RiccBizException(String.format(ResManager.loadKDString(
									"%1$s%2$s%3$s的%4$s基础资料",
									"CommonDataPacketImpl_55", "sys-ricc-common", new Object[0]), getBdFoundTip(),
									getLocalNumberFoundTip(),
									 value.getString(1), ((IDataEntityProperty) currentBdMap.get(fieldName)).getDisplayName()));
						}
						DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
						newRow.set("fbasedataid", bd);
						basedatas.add(newRow);
					}
				}
			} else {
				throw new RiccBizException(String.format(ResManager.loadKDString(
						"元数据不匹配，字段%1$s%2$s%3$s%4$s%5$s",
						"CommonDataPacketImpl_56", "sys-ricc-common", new Object[0]),
						fieldName, getLocalEnvTip(),
						currentObj.getDynamicObjectType().getDisplayName(),
						currentObj.getDataEntityType().getName(), getEntryNotExistTip()));
			}
		}
		return currentObj;
	}

	/**
	 * Assigns entry rows' base-data by position: element i of each stored content list goes to row
	 * i, and null elements leave the row's field unset. Relies on map2Entry having rebuilt the
	 * rows in exported order. Missing references or fields throw RiccBizException.
	 */
	@SuppressWarnings("unchecked")
	public void setEntryBDProperties(Map<String, Object> packetBdMap, DynamicObjectCollection currentObjEntrys,
			DynamicObject entryProperties) {
		Map<String, Object> currentBdMap = getDynamicBDProperties(entryProperties);
		/* 遍历子包的元数据属性map，赋值给对应实体分录的属性 */
		for (Map.Entry<String, Object> propertyMap : packetBdMap.entrySet()) {
			String fieldName = propertyMap.getKey();
			Map<String, String> bdValueMap = (Map<String, String>) propertyMap.getValue();
			if (currentBdMap.containsKey(fieldName)) {
				String entityName = bdValueMap.get("type");
				String numberField = bdValueMap.get(NUMBER_FIELD);
				JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
				for (int i = 0; i < currentObjEntrys.size(); i++) {
					DynamicObject entry = currentObjEntrys.get(i);
					if (arrays.get(i) != null) {
						JSONArray value = arrays.getJSONArray(i);
						DynamicObject bd = getBDFromFilter(entityName, numberField, value.getString(0),
								value.getString(1));
						if (bd == null) {
							throw new RiccBizException(String.format(ResManager.loadKDString(
									"%1$s%2$s%3$s的%4$s基础资料", 
									"CommonDataPacketImpl_55", "sys-ricc-common", new Object[0]), getBdFoundTip(),
									getLocalNumberFoundTip(),
									value.getString(1), ((IDataEntityProperty) currentBdMap.get(fieldName)).getDisplayName()));
						}
						entry.set(fieldName, bd);
					}
				}
			} else {
				throw new RiccBizException(String.format(ResManager.loadKDString(
						"元数据不匹配，分录字段%1$s%2$s%3$s%4$s", 
						"CommonDataPacketImpl_57", "sys-ricc-common", new Object[0]),
						fieldName, getLocalEnvTip(),
						currentObjEntrys.getRootEntity().getDynamicObjectType().getName(), getEntryNotExistTip()));
			}
		}
	}

	/**
	 * Finds a base-data record by id, by number, by either or by both, depending on compareKey,
	 * through the cached loader. The result is first looked up by the converted id. If the filter
	 * matched other records, for example by number alone, the first one returned is used. Returns
	 * null when nothing matches, which every caller reports as a missing reference.
	 */
	private DynamicObject getBDFromFilter(String entityName, String numberField, Object id, String number) {
		QFilter filter = null;
		// Same conversion as record ids, so the filter and the lookup on the result map use the
		// same key type.
		id = idCovert(entityName, id);
		switch (compareKey) {
		case 0:
			filter = new QFilter("id", "=", id);
			break;
		case 1:
			filter = new QFilter(numberField, "=", number);
			break;
		case 2:
			filter = new QFilter("id", "=", id).or(numberField, "=", number);
			break;
		// Any compareKey other than 0, 1 or 2 requires both id and number to match.
		default:
			filter = new QFilter("id", "=", id).and(numberField, "=", number);
			break;
		}
		Map<Object, DynamicObject> basedatas = BusinessDataServiceHelper.loadFromCache(entityName,
				new QFilter[] { filter });
		DynamicObject bd = basedatas.get(id);
		if (basedatas.size() > 0 && bd == null) {
			bd = basedatas.values().iterator().next();
		}
		return bd;
	}

	/**
	 * Maps name to property for single base-data fields, excluding assistant data, and for
	 * multi-select fields; every other property is skipped. Callers use it to check stored field
	 * names and to tell single from multi-select.
	 */
	public static Map<String, Object> getDynamicBDProperties(DynamicObject dyo) {
		Map<String, Object> bdMap = new HashMap<String, Object>();
		if (dyo != null) {
			DataEntityPropertyCollection proptiesCol = dyo.getDataEntityType().getProperties();
			for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
				if (iDataEntityProperty instanceof AssistantProp || !(iDataEntityProperty instanceof BasedataProp)) {
					if (!(iDataEntityProperty instanceof MulBasedataProp)) {
						continue;
					}
				}
				bdMap.put(iDataEntityProperty.getName(), iDataEntityProperty);
			}
		}
		return bdMap;
	}

	/**
	 * Reads comparekey from a ricc_initconfig record loaded without any filter; returns -1 when
	 * none exists, which importPacket treats as not configured.
	 */
	public int getCompareKey() {
		int key = -1;
		DynamicObject data = BusinessDataServiceHelper.loadSingle("ricc_initconfig", "id,comparekey", new QFilter[0]);
		if (data != null) {
			key = data.getInt("comparekey");
		}
		return key;
	}

	/**
	 * Copies two derived values after the generic fill. For ism_interorgsettlerule, currencysrc is
	 * taken from the first entryentity row's currencysource when rows exist. For
	 * bd_periodoutline_tree, periodyear1 is copied from periodyear.
	 */
	public void specialFieldFill(DynamicObject currentObj) {
		// 特殊的字段处理
		if (currentObj != null) {
			String entityName = currentObj.getDynamicObjectType().getName();
			if ("ism_interorgsettlerule".equals(entityName)) {
				if (!currentObj.getDynamicObjectCollection("entryentity").isEmpty()) {
					currentObj.set("currencysrc", currentObj.getDynamicObjectCollection("entryentity").get(0).get("currencysource"));
				}
			} else if ("bd_periodoutline_tree".equals(entityName)) {
				currentObj.set("periodyear1", currentObj.get("periodyear"));
			}
		}
	}

	/**
	 * Saves all prepared records in one save operation with the ishasright and isStrict variables
	 * set, and returns the size of the success id list. On failure the result message and every
	 * error or validation message are appended, followed by a newline.
	 */
	public int doBatchSave(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams) {
		OperateOption option = OperateOption.create();
		// 视同有权限
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("isStrict", "false");
		OperationResult result = new OperationResult();
		// Starts as failed so that a save that throws still goes through the failure branch below.
		result.setSuccess(false);
		try {
			result = SaveServiceHelper.saveOperate(entityName, saveDy.toArray(new DynamicObject[0]), option);
		} catch (Exception e) {
			// 保存异常记录到输出信息中
			sdpOutputParams.append(ResManager.loadKDString("保存操作执行时出现异常。", "CommonDataPacketImpl_58", "sys-ricc-common", new Object[0]), e);
		}
		if (!result.isSuccess()) {
			sdpOutputParams.append(ResManager.loadKDString("数据保存操作执行失败：", "CommonDataPacketImpl_59", "sys-ricc-common", new Object[0]))
				.append(result.getMessage());
			result.getAllErrorOrValidateInfo().forEach(
					x -> sdpOutputParams.getError().append(x.getMessage()));
			sdpOutputParams.append("\n");
		}
		return result.getSuccessPkIds().size();
	}

	/**
	 * Mutable holder reused for every record in batchImport: the object to save, op 1 for new or 2
	 * for existing, and whether filling failed.
	 */
	public static class BatchModal {

		private DynamicObject dynamicObject;
		private int op;
		private boolean failed;

		public boolean isSuccess() {
			return !failed;
		}

		public void reset() {
			this.dynamicObject = null;
			this.op = 0;
			this.failed = false;
		}
	}

	/**
	 * 批量导入数据
	 *
	 * @param ids
	 *            批量单据id
	 * @return 保存成功的数量
	 */
	public int batchImport(String entityName, List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams) {
		List<DynamicObject> saveDyList = new ArrayList<>();
		Map<String, DynamicObject> idsMap = loadDynamicObject2Map(entityName, ids);
		BatchModal batchModal = new BatchModal();
		for (Object id : ids) {
			@SuppressWarnings("unchecked")
			Map<String, Object> alldata = (Map<String, Object>) dataMap.get(id);
			// Compared by toString of the converted id, the same form loadDynamicObject2Map uses
			// for its keys.
			if (idsMap.containsKey(id.toString())) {
				batchModal.dynamicObject = idsMap.get(id.toString());
				batchModal.op = 2;
			} else {
				// 实体构建、ID赋值
				batchModal.dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
				batchModal.dynamicObject.set("id", id);
				batchModal.op = 1;
			}
			// failed is false here for every record, since the holder starts cleared and is reset
			// at the end of each pass.
			if (batchModal.isSuccess()) {
				try {
					// specialFieldFill must follow, as it reads entry rows and header values set
					// by the earlier fills.
					map2DynamicObject(batchModal.dynamicObject, batchModal.op, alldata);
					setBDProperties((Map<String, Object>) alldata.get("bd"), batchModal.dynamicObject, batchModal.op);
					specialFieldFill(batchModal.dynamicObject);
				} catch (RiccBizException e) { // 明确的自定义异常，打印异常信息
					outputParams.append(
							String.format(ResManager.loadKDString("%1$s %2$s的字段赋值出现异常。%n",
									"CommonDataPacketImpl_60", "sys-ricc-common", new Object[0]),
									batchModal.dynamicObject.getDynamicObjectType().getDisplayName(),
									entityName), e);
					batchModal.failed = true;
				} catch (Exception e) {
					logger.error(id + "字段赋值出现未检查到的异常：" + CommonUtil.getExceptionDetailInfo(e));
					outputParams.append(
							String.format(ResManager.loadKDString("%1$s%2$s 的字段赋值出现未检查的异常。%n",
									"CommonDataPacketImpl_61", "sys-ricc-common", new Object[0]),
									batchModal.dynamicObject.getDynamicObjectType().getDisplayName(),
									entityName), e);
					batchModal.failed = true;
				}
			}
			if (batchModal.isSuccess()) {
				saveDyList.add(batchModal.dynamicObject);
			}
			batchModal.reset(); // 重置，供下一条数据复用
		}
		return doBatchSave(entityName, saveDyList, outputParams);
	}

	/**
	 * 批量加载单据实体
	 *
	 * @return key=单据id，value=单据实体
	 */
	public static Map<String, DynamicObject> loadDynamicObject2Map(String entityName, List<Object> ids) {
		// Ids with no stored record are simply absent from the result, which batchImport takes as
		// records to create.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType(entityName));
		int batchSize = dynamicObjects.length;
		Map<String, DynamicObject> idsMap = new HashMap<>(batchSize);
		for (DynamicObject dy : dynamicObjects) {
			idsMap.put(dy.getString("id"), dy);
		}
		return idsMap;
	}

	/**
	 * 对特殊的ID进行转换处理
	 */
	private Object idCovert(String entityName, Object id) {
		// 这些实体的id保持原样，其他实体的id尽量转换为Long
		if (SCH_JOB.equals(entityName) || SCH_SCHEDULE.equals(entityName) || "bos_entityobject".equals(entityName) || "sch_taskdefine".equals(entityName)) {
			return id;
		} else {
			try {
				id = Long.parseLong(id.toString());
			} catch (NumberFormatException e) {
				return id;
			}
		}
		return id;
	}
}
