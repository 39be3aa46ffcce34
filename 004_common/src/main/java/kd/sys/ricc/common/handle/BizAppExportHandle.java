/*
 * Builds metadata export packages for the selected development-portal apps and attaches them as
 * sub data packets to a chosen data packet. exportMetadataByCloud groups the apps by business
 * cloud. For each cloud, exportMetadata writes each app's chosen resources under a temporary
 * directory, zips each app, bundles those zips with appInfo.xml and an optional errorInfo.txt,
 * uploads the bundle and returns one sub data packet row. getLoadResourceIdList or
 * getNoLoadResourceIdList decides, per app, which resources are exported by refilling the
 * instance's id lists and flags and appending a readable summary to selectedMetaInfo. Paths are
 * handed between methods through the view's page cache (ZIP_PATH, SELECT_APP_PATH), so calls on
 * one instance must run in sequence.
 */
package kd.sys.ricc.common.handle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.common.datapacket.SubDataPacketDispatch;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Each instance carries mutable per-app and per-cloud state between its methods, so concurrent
 * calls on one instance would mix their id lists, flags and summary text.
 */
public class BizAppExportHandle {

	private static final Log logger = LogFactory.getLog(BizAppExportHandle.class);

	/**
	 * Suffixes recognised on tree node ids in getLoadResourceIdList; the text between '#' and the
	 * suffix is taken as the form or script id.
	 */
	private static final String PAGE = "_page";
	private static final String SCRIPT = "_script";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
	private static final String BIZCLOUD = "bizcloud";
	/**
	 * Used both to join a cloud id and number into a map key and, as the regex of String.split, to
	 * separate them again; quotes and a hyphen outside brackets have no regex meaning, so
	 * "100'-'fi" splits into "100" and "fi".
	 */
	private static final String KEY_SPLIT = "'-'";
	/**
	 * Page-cache keys. DETAILERRORINFO seeds the error text, ZIP_PATH and SELECT_APP_PATH carry
	 * the current paths to zipDMFile and exportSource, and exportMetadataByCloud removes several
	 * of these keys when it finishes.
	 */
	private static final String DETAILERRORINFO = "detailerrorinfo";
	private static final String DATAMODEL = "datamodel";
	private static final String ZIP_PATH = "zippath";
	private static final String SQLENTRYENTITY = "sqlentryentity";
	private static final String SELECT_APP_PATH = "selectapppath";
	private static final String URL_NAME = "urlname";
	private static final String URL = "url";
	private static final String PREINSDATA = "preinsdata";
	private static final String SELECTAPPIDS = "selectappids";
	private static final String APPIDSVALUE = "appidsvalue";
	private static final String LEFTROOT = "leftroot";
	/**
	 * Owned by this instance only. It is cleared at the start of
	 * each per-cloud export, filled while each app's resources are collected, and stored on that
	 * cloud's sub data packet, so its text covers only the apps of one cloud group.
	 */
	private final StringBuilder selectedMetaInfo = new StringBuilder();

	private IFormView view;
	private AddPacketProgress addPacketProgress;
	/**
	 * complete counts exported apps across every cloud group of one run, and total is the number
	 * of requested app ids; both are sent to the progress reporter.
	 */
	private int complete = 0;
	private int total = 0;
	/**
	 * Refilled for each app just before its export. pageIds and scriptIds hold form and script
	 * ids, btIdList and crIdList hold bill type and code rule ids, wkBenchList holds portal scheme
	 * ids, and treeNodeList holds the raw node ids collected from the app's tree.
	 */
	private List<String> pageIds = new ArrayList<>();
	private List<String> scriptIds = new ArrayList<>();
	/**
	 * Decide whether the app's own metadata and its cloud's metadata are exported.
	 */
	private boolean appFlag = false;
	private boolean cloudFlag = false;
	private List<String> btIdList = new ArrayList<>();
	private List<String> crIdList = new ArrayList<>();
	private List<Long> wkBenchList = new ArrayList<>();
	private List<String> treeNodeList = new ArrayList<>();

	public BizAppExportHandle(IFormView view, AddPacketProgress addPacketProgress) {
		this.view = view;
		this.addPacketProgress = addPacketProgress;
	}

	/**
	 * 导出元数据
	 */
	public void exportMetadataByCloud(ListSelectedRow selectedPacket, List<String> selectAppList) {
		// Ids that match no app are simply absent from the result; the method only fails when none
		// of them matched.
		QFilter idFilter = new QFilter("id", "in", selectAppList);
		DynamicObject[] appInfos = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP,
				"id,number,isv,name,version,bizcloud.id as cloudid,bizcloud", new QFilter[] { idFilter });
		if (appInfos.length <= 0) {
			throw new RiccBizException(ResManager.loadKDString("勾选的应用信息异常，可能已被删除",
					"BizAppExportHandle_36", "sys-ricc-common", new Object[0]));
		}
		// total counts requested ids, not loaded apps, so with 3 ids of which 2 load, progress
		// ends at 2 of 3.
		total = selectAppList.size();
		ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, 0);
		// The first loaded app names the temporary directory, the outer zip and the version folder
		// for every cloud group, not only for its own cloud.
		String defaultCloudNum = ((DynamicObject) appInfos[0].get(BIZCLOUD)).getString("number");
		String defaultAppNum = appInfos[0].getString("number");
		String defaultAppVersion = appInfos[0].getString("version");
		// A HashMap, so the order in which cloud groups are exported is unspecified.
		Map<String, List<String>> cloudAppListMap = appListGroupByCloud(appInfos);
		DynamicObject guide = CommonQuery.queryGuideByNumber("ricc_metadata_export", "id,name,number");
		Set<Map.Entry<String, List<String>>> entrySet = cloudAppListMap.entrySet();
		List<DynamicObject> subdataPackets = new ArrayList<>(entrySet.size());
		try {
			// Reset once per run so that progress keeps counting across all cloud groups.
			complete = 0;
			for (Map.Entry<String, List<String>> entry : entrySet) {
				DynamicObject subdataPacket = exportMetadata(selectedPacket, entry.getKey(), defaultCloudNum,
						defaultAppNum, defaultAppVersion, guide, entry.getValue());
				// exportMetadata returns null for every failure it catches. The null becomes a
				// RiccBizException that the catch below wraps, so the first failing group stops
				// the loop and no rows are saved, even for groups whose files were already
				// uploaded.
				if (subdataPacket == null) {
					throw new RiccBizException(ResManager.loadKDString("导出元数据异常，请重试！",
							"BizAppExportHandle_37", "sys-ricc-common", new Object[0]));
				}
				subdataPackets.add(subdataPacket);
			}
			// Saving happens only after every group produced a row, so all rows are stored
			// together.
			SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), subdataPackets);
		} catch (RiccBizException e) {
			throw new RiccBizException(String.format(ResManager.loadKDString("导出元数据异常，请重试！%s",
					"BizAppExportHandle_38", "sys-ricc-common", new Object[0]), e.getMessage()));
		} finally {
			view.getPageCache().remove(LEFTROOT);
			view.getPageCache().remove(DETAILERRORINFO);
			view.getPageCache().remove(APPIDSVALUE);
			view.getPageCache().remove(SELECTAPPIDS);
			view.getPageCache().remove(ZIP_PATH);
		}
	}

	/**
	 * 以业务云分组，处理应用元数据
	 */
	private Map<String, List<String>> appListGroupByCloud(DynamicObject[] appInfos) {
		// Keys join cloud id and number with KEY_SPLIT; for example, apps in cloud id 100 with
		// number "fi" all land in the list under "100'-'fi", in load order.
		Map<String, List<String>> cloudAppListMap = new HashMap<>(appInfos.length);
		for (DynamicObject oneApp : appInfos) {
			String cloudId = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("id");
			String cloudNumber = ((DynamicObject) oneApp.get(BIZCLOUD)).getString("number");
			String key = cloudId + KEY_SPLIT + cloudNumber;
			String appId = oneApp.getString("id");
			List<String> appidList = new ArrayList<>();
			if (cloudAppListMap.containsKey(key)) {
				appidList = cloudAppListMap.get(key);
			}
			appidList.add(appId);
			cloudAppListMap.put(key, appidList);
		}
		return cloudAppListMap;
	}

	/**
	 * 按云导出元数据（一个云对应导出一次数据包）
	 */
	private DynamicObject exportMetadata(ListSelectedRow selectedPacket, String cloudInfo, String defaultCloudNum,
			String defaultAppNum, String defaultAppVersion, DynamicObject guide, List<String> selectAppList) {
		// An empty group returns null, which the caller turns into an exception.
		if (selectAppList == null || selectAppList.isEmpty()) {
			return null;
		}
		String localPath = CommonUtil.generateLocalPath();
		// With cloud "fi", app "gl" and version "1.0", the app tree is built under
		// localPath/fi-gl-dm/<traceId>/datamodel/1.0/main.
		String defaultAppPackageName = defaultCloudNum + "-" + defaultAppNum + "-dm";
		String defaultDMPath = localPath + File.separator + defaultAppPackageName;
		// All groups of one request share this trace id and therefore the same defaultZipPath; the
		// finally block at the end deletes that directory after each group, so one group's files
		// do not reach the next group's bundle.
		String traceIdHash = RequestContext.get().getTraceId();
		String defaultZipPath = defaultDMPath + File.separator + traceIdHash;
		// Cached so that zipDMFile, which reads only the page cache, zips this directory.
		view.getPageCache().put(ZIP_PATH, defaultZipPath);
		String defaultAppPath = defaultZipPath + File.separator + DATAMODEL + File.separator + defaultAppVersion
				+ File.separator + "main";
		try {
			// Failing to resolve the directory ends the group with null; the result of mkdirs is
			// not checked.
			File defaultAppFile = new File(defaultAppPath).getCanonicalFile();
			defaultAppFile.mkdirs();
		} catch (Exception e) {
			logger.error("安装包创建失败。失败原因", e);
			return null;
		}
		List<String> appZipNames = new ArrayList<>();
		// The SQL entry row count is handed to putSqlIntoApp, which fills dbschemaMsg and
		// preinsdataMsg for this app with objects read back below through the urlname and url
		// keys.
		int sqlRowCount = view.getModel().getEntryRowCount(SQLENTRYENTITY);
		// The cached error text seeds detailErrorInfo; getNoLoadResourceIdList appends to it, and
		// a non-empty result is written to errorInfo.txt.
		String detailErrorInfoStr = view.getPageCache().get(DETAILERRORINFO);
		StringBuilder detailErrorInfo = new StringBuilder();
		detailErrorInfo.append(detailErrorInfoStr == null ? "" : detailErrorInfoStr);

		List<String> appNumberList = new ArrayList<>(selectAppList.size());
		// 清空元数据记录信息
		selectedMetaInfo.delete(0, selectedMetaInfo.length());
		for (String selectAppId : selectAppList) {
			AppMetadata selectAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(selectAppId, false);
			// An app whose metadata cannot be loaded is skipped without a progress tick and is
			// left out of appInfo.xml.
			if (selectAppMeta == null) {
				continue;
			}
			JSONArray dbschemaMsg = new JSONArray();
			JSONArray preinsdataMsg = new JSONArray();
			AppPackageUtil.putSqlIntoApp(sqlRowCount, selectAppId, dbschemaMsg, preinsdataMsg, view.getModel());
			// Must run before the export steps below, because it resets and then refills every id
			// list and flag they read. It sits outside the try, so an exception it raises leaves
			// this method instead of returning null.
			getLoadResourceIdList(selectAppId, detailErrorInfo);
			// Numbers are lowercased for the per-app folder and zip names; for example, cloud "FI"
			// and app "GL" give the package "fi-gl-dm".
			String selectAppNum = selectAppMeta.getNumber().toLowerCase();
			appNumberList.add(selectAppNum);
			String selectCloudId = selectAppMeta.getBizCloudID();
			DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(selectCloudId,
					BOS_DEVPORTAL_BIZCLOUD, "number");
			String selectCloudNum = selectCloudObject.getString("number").toLowerCase();
			String selectAppPath = defaultAppPath + File.separator + selectAppNum;
			// Cached so that exportSource, called for code rules and bill types, writes into this
			// app's folder; the key is removed once createAppXML has run.
			view.getPageCache().put(SELECT_APP_PATH, selectAppPath);
			String appPackageName = selectCloudNum + "-" + selectAppNum + "-dm";
			InputStream appMD5Input = null;
			try {
				// 导出应用文件
				File selectAppFile = new File(selectAppPath).getCanonicalFile();
				if (!selectAppFile.exists()) {
					selectAppFile.mkdirs();
				}
				if (cloudFlag) {
					DevportalUtil.expCloudMetadata(selectCloudId, selectAppPath, "EXPORT_CLOUD");
				}
				if (appFlag) {
					DevportalUtil.expAppMetadata(selectAppId, selectAppPath, "EXPORT_APP");
				}
				// Form ids from the tree are exported only if they still exist in bos_formmeta.
				if (!pageIds.isEmpty()) {
					// 过滤不存在的表单id
					for (String pageId : pageIds) {
						if (QueryServiceHelper.exists("bos_formmeta", pageId)) {
							DevportalUtil.expFormMetadata(pageId, selectAppPath, "EXPORT_PAGE");
						}
					}
				}
				if (!scriptIds.isEmpty()) {
					for (String scriptId : scriptIds) {
						DevportalUtil.expScriptMeta(scriptId, selectAppPath);
					}
				}
				// Each entry that putSqlIntoApp produced is exported with the category "dbschema"
				// here, or with "preinsdata" below.
				if (dbschemaMsg != null && !dbschemaMsg.isEmpty()) {
					for (int i = 0; i < dbschemaMsg.size(); i++) {
						JSONObject urlObj = (JSONObject) dbschemaMsg.get(i);
						String urlName = urlObj.getString(URL_NAME);
						String url = urlObj.getString(URL);
						AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, "dbschema");
					}
				}
				if (preinsdataMsg != null && !preinsdataMsg.isEmpty()) {
					for (int i = 0; i < preinsdataMsg.size(); i++) {
						JSONObject urlObj = (JSONObject) preinsdataMsg.get(i);
						String urlName = urlObj.getString(URL_NAME);
						String url = urlObj.getString(URL);
						AppPackageUtil.exportSchOrPreSource(selectAppPath, urlName, url, PREINSDATA);
					}
				}
				// Collects the names of the .sql files written by exportSource and is passed to
				// exportPageScheme and createAppXML, so the app descriptor can list them.
				List<String> sqlNameList = new ArrayList<>();
				if (!crIdList.isEmpty()) {
					List<CoderuleFile> coderuleFileList = CodeRuleServiceHelper
							.exportCodeRuleByCoderuleID(crIdList);
					if (!coderuleFileList.isEmpty()) {
						for (CoderuleFile coderuleFile : coderuleFileList) {
							sqlNameList.add(coderuleFile.getFileName() + ".sql");
							exportSource(coderuleFile);
						}
					}
				}
				if (!btIdList.isEmpty()) {
					List<BillTypeFile> billtypeExportFileList = BillTypeServiceHelper.exportBillTypeByIds(btIdList);
					if (!billtypeExportFileList.isEmpty()) {
						for (BillTypeFile billtypeFile : billtypeExportFileList) {
							sqlNameList.add(billtypeFile.getFileName() + ".sql");
							exportSource(billtypeFile);
						}
					}
				}
				// Stays false when there are no workbench schemes; otherwise it takes
				// exportPageScheme's result and is passed to createAppXML.
				boolean hasXmlFlag = false;
				if (!wkBenchList.isEmpty()) {
					hasXmlFlag = AppPackageUtil.exportPageScheme(wkBenchList, selectAppPath, sqlNameList);
				}
				AppPackageUtil.createDataModelXML(selectAppId, selectAppNum, selectCloudNum, defaultAppVersion,
						defaultZipPath);
				AppPackageUtil.createAppXML(selectAppId, selectAppNum, selectAppPath, dbschemaMsg, preinsdataMsg,
						sqlNameList, hasXmlFlag);
				// 清除当前应用路径缓存
				view.getPageCache().remove(SELECT_APP_PATH);
				List<String> fileList = new ArrayList<>();
				String datamodelPath = defaultZipPath + File.separator + DATAMODEL;
				// Lists every file under datamodel so that filelist.txt can record their paths
				// relative to that folder.
				List<String> appSourceList = DevportalUtil.recursiveFiles(datamodelPath, fileList);
				StringBuilder appRelPathBuilder = new StringBuilder();
				appSourceList.forEach(appSource -> {
					// Cuts at the first "datamodel" in the path, so
					// ".../datamodel/1.0/main/gl/app.xml" becomes "/1.0/main/gl/app.xml".
					// filelist.txt itself is skipped, since a file from an earlier app is still on
					// disk.
					int datamodelIndex = appSource.indexOf(DATAMODEL);
					String appRelPath = appSource.substring(datamodelIndex + DATAMODEL.length());
					if (!appRelPath.endsWith("filelist.txt")) {
						appRelPathBuilder.append(appRelPath);
						appRelPathBuilder.append(System.lineSeparator());
					}
				});
				String appInfoPath = datamodelPath + File.separator + "filelist.txt";
				// createLogInfo deletes and rewrites the file, so each app gets a fresh listing.
				createLogInfo(appRelPathBuilder.toString(), appInfoPath);

				// 压缩文件包，以应用分割
				zipDMFile(appPackageName);
				appZipNames.add(appPackageName);
				String dmPath = defaultZipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
				Path zipPath = Paths.get(DevportalUtil.checkFilePath(dmPath));
				// Opening the archive turns a missing zip into an exception, which ends the group
				// with null.
				appMD5Input = Files.newInputStream(zipPath);
				// The app's folder is deleted after zipping, so the next app's zip does not carry
				// this app's files again.
				if(selectAppFile.exists()){
					AppUtils.deleteKd(selectAppFile);
				}
			} catch (Exception e) {
				logger.error(e);
				return null;
			} finally {
				if (appMD5Input != null) {
					try {
						appMD5Input.close();
					} catch (Exception exception) {
						logger.error(exception);
						AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", exception.getMessage());
					}
				}
			}
			// One tick per exported app across all groups; with 2 apps in one group and 1 in
			// another, progress goes 1/3, 2/3, 3/3.
			ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, ++complete);
		}
		DynamicObject subDataPakcet;
		try {
			// A non-blank JSON list cached under "appsequenceinfo" replaces the collected app
			// numbers, and so sets the app order written to appInfo.xml.
			String appSequenceInfo = view.getPageCache().get("appsequenceinfo");
			if (StringUtils.isNotBlank(appSequenceInfo)) {
				appNumberList = SerializationUtils.fromJsonString(appSequenceInfo, List.class);
			}
			if (appNumberList != null && !appNumberList.isEmpty()) {
				String packagePath = defaultZipPath + File.separator + "appInfo.xml";
				AppPackageUtil.createAppInfo(defaultZipPath, appNumberList, packagePath);
			}
			// errorInfo.txt is written only when at least one error was recorded.
			if (detailErrorInfo.length() > 0) {
				String packagePath = defaultZipPath + File.separator + "errorInfo.txt";
				createLogInfo(detailErrorInfo.toString(), packagePath);
			}
			// Bundles the per-app zips named in appZipNames; the upload below reads the outer
			// archive from defaultZipPath/<defaultAppPackageName>.zip.
			DevportalUtil.zipFiles(appZipNames, defaultZipPath, defaultAppPackageName);
			// 上传文件
			String downloadPath = defaultZipPath + File.separator + defaultAppPackageName + ".zip";
			// The stored name is the guide number, an underscore, the current time in milliseconds
			// and ".zip", for example "ricc_metadata_export_<millis>.zip".
			String fileName = guide.getString("number") + "_" + System.currentTimeMillis() + ".zip";
			String uploadPath = SysParaUtil.getSavePath() + selectedPacket.getNumber();
			List<DynamicObject> list = CommonUtil.uploadDataPacket(selectedPacket.getPrimaryKeyValue(), localPath,
					downloadPath, uploadPath, fileName);
			// An empty upload result ends the group with null; otherwise the first returned row's
			// id links the sub data packet to the uploaded file.
			if (list.isEmpty()) {
				logger.error("上传文件失败，请重试！");
				return null;
			}
			Map<String, Object> custParam = new HashMap<>();
			// Recovers the cloud id and number from the group key; "100'-'fi" yields cloudId "100"
			// and cloudNumber "fi".
			String[] cloudInfoArr = cloudInfo.split(KEY_SPLIT);
			custParam.put("cloudId", cloudInfoArr[0]);
			custParam.put("cloudNumber", cloudInfoArr[1]);
			// The row carries the CONFIG packet type, the guide id, -1, the uploaded file id, the
			// file name, the cloud parameters and this group's summary text.
			subDataPakcet = SubDataPacketDispatch.createEntryRow(DataPacketTypeEnum.CONFIG.getVal(),
					guide.getLong("id"), -1,
					list.get(0).getLong("id"), fileName, custParam, selectedMetaInfo.toString());
		} catch (Exception e) {
			logger.error("导出元数据异常，", e);
			return null;
		} finally {
			// Runs after success and after failures caught in this block. It deletes the trace-id
			// directory and then removes the <cloud>-<app>-dm parent if it is empty, so the next
			// group starts from an empty directory.
			try {
				File zipFile = new File(defaultZipPath).getCanonicalFile();
				if (zipFile.exists()) {
					AppUtils.deleteKd(zipFile);
					String appNumberStr = localPath + File.separator + defaultAppPackageName;
					File appNumberPath = new File(appNumberStr);
					if (appNumberPath.listFiles().length == 0) {
						boolean deleteFlag = appNumberPath.delete();
						logger.info(appNumberPath + "delete:" + deleteFlag);
					}
				}
			} catch (Exception ioExp) {
				logger.error(ioExp);
				AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "io", ioExp.getMessage());
			}
		}
		return subDataPakcet;
	}

	/**
	 * 获取布局树上当前所选应用下的资源id（页面、脚本）
	 */
	private void getLoadResourceIdList(String selectAppId, StringBuilder detailErrorInfo) {
		// Every selection field is reset first, so nothing from the previous app leaks into this
		// one.
		pageIds.clear();
		scriptIds.clear();
		appFlag = false;
		cloudFlag = false;
		btIdList.clear();
		crIdList.clear();
		wkBenchList.clear();
		treeNodeList.clear();
		// The app's tree, as a serialized TreeNode, is cached under the app id itself.
		String selectAppNode = view.getPageCache().get(selectAppId);
		TreeNode selectAppTreeNode = null;
		if (StringUtils.isNotBlank(selectAppNode)) {
			selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
			AppPackageUtil.getTreeNodeChildren(selectAppTreeNode, treeNodeList);
		}
		// With no cached tree, the lists stay empty and both flags stay false, so only the
		// generated XML and file list are written for this app.
		if (treeNodeList.isEmpty()) {
			return;
		}
		// A single collected id is treated as a whole-app selection and is resolved from the
		// server by getNoLoadResourceIdList.
		if (treeNodeList.size() == 1) {
			getNoLoadResourceIdList(selectAppId, detailErrorInfo);
		} else {
			getSelectedAppInfo(selectAppTreeNode);
			for (String id : treeNodeList) {
				// Suffixes are tested in this order. "x#abc_page" gives page id "abc",
				// "x#s1_script" gives script id "s1", "#cld" and "#app" set the flags, and
				// "123#cr", "123#bt" and "456#bench" give ids 123, 123 and 456. A non-numeric
				// bench prefix makes Long.valueOf throw.
				if (id.endsWith(PAGE)) {
					String pageSource = id.split("#")[1];
					String pageId = pageSource.substring(0, pageSource.indexOf(PAGE));
					pageIds.add(pageId);
				} else if (id.endsWith(SCRIPT)) {
					String scriptSource = id.split("#")[1];
					String scriptId = scriptSource.substring(0, scriptSource.indexOf(SCRIPT));
					scriptIds.add(scriptId);
				} else if (id.endsWith("#cld")) {
					cloudFlag = true;
				} else if (id.endsWith("#app")) {
					appFlag = true;
				} else if (id.endsWith("cr")) {
					crIdList.add(id.split("#cr")[0]);
				} else if (id.endsWith("bt")) {
					btIdList.add(id.split("#bt")[0]);
				} else if (id.endsWith("bench")) {
					String wkBenchId = id.split("#")[0];
					// 取#之前的工作台方案id
					wkBenchList.add(Long.valueOf(wkBenchId));
				}
			}
		}
	}

	/**
	 * 获取树节点上应用下页面信息，并拼接成字符串
	 *
	 * @param selectAppTreeNode 当前应用节点
	 */
	private void getSelectedAppInfo(TreeNode selectAppTreeNode) {
		// A null node appends nothing to the summary.
		if (selectAppTreeNode == null) {
			return;
		}
		String appName = selectAppTreeNode.getText();
		// Writes a header such as "\n------Sales------\n" before the app's selected children.
		selectedMetaInfo.append("\n------");
		selectedMetaInfo.append(appName);
		selectedMetaInfo.append("------\n");
		List<TreeNode> childTreeNodeList = selectAppTreeNode.getChildren();
		if (childTreeNodeList != null) {
			getChildrenSelectedInfo(childTreeNodeList);
		}
	}

	/**
	 * 递归拼接当前应用下元数据树选中的元数据内容
	 *
	 * @param childTreeNodeList 子节点内容集合
	 */
	private void getChildrenSelectedInfo(List<TreeNode> childTreeNodeList) {
		// Walks the tree depth-first, one line per node. Ids containing "sec" are wrapped, as in
		// "【Base】", and ids containing "menu" start on a new line and end with "：", as in
		// "\nOrders：". An id containing both gets both marks.
		for (Iterator<TreeNode> childTreeNodeIterator = childTreeNodeList.iterator(); childTreeNodeIterator
				.hasNext();) {
			TreeNode childTreeNode = childTreeNodeIterator.next();
			String id = childTreeNode.getId();
			if (id.contains("sec")) {
				selectedMetaInfo.append("【");
			}
			if (id.contains("menu")) {
				selectedMetaInfo.append("\n");
			}
			selectedMetaInfo.append(childTreeNode.getText());
			if (id.contains("sec")) {
				selectedMetaInfo.append("】");
			}
			if (id.contains("menu")) {
				selectedMetaInfo.append("：");
			}
			selectedMetaInfo.append("\n");
			List<TreeNode> childTreeNodeChild = childTreeNode.getChildren();
			if(childTreeNodeChild != null){
				getChildrenSelectedInfo(childTreeNode.getChildren());
			}
		}
	}

	/**
	 * 导出单据类型和编码规则的ddl为sql
	 */
	public void exportSource(Object objectFile) {
		// Precondition: exportMetadata has cached SELECT_APP_PATH for the app being exported.
		String appPath = view.getPageCache().get(SELECT_APP_PATH);
		String fileName = "";
		// Types other than CoderuleFile and BillTypeFile keep an empty name and no content, which
		// yields an empty file named ".sql".
		List<String> dataList = Collections.emptyList();
		if (objectFile instanceof CoderuleFile) {
			fileName = ((CoderuleFile) objectFile).getFileName();
			dataList = ((CoderuleFile) objectFile).getFileContent();
		} else if (objectFile instanceof BillTypeFile) {
			fileName = ((BillTypeFile) objectFile).getFileName();
			dataList = ((BillTypeFile) objectFile).getFileContent();
		}
		String filePath = appPath + File.separator + PREINSDATA + File.separator + fileName + ".sql";
		File file = new File(filePath);
		File coderuleAboveFile = file.getParentFile();
		if (!coderuleAboveFile.exists()) {
			coderuleAboveFile.mkdirs();
		}
		// An existing file is left unchanged, so when two exported items share a file name, the
		// first one's content is kept.
		if (!file.exists()) {
			try {
				boolean fileCreate = file.createNewFile();
				if (fileCreate) {
					Path customZipPath = Paths.get(DevportalUtil.checkFilePath(filePath));
					try (OutputStream outputStream = Files.newOutputStream(customZipPath);
							OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);) {
						for (String data : dataList) {
							writer.write(data + System.lineSeparator());
						}
					}
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage());
			}
		}
	}

	/**
	 * Replaces the file at packagePath with the given text in UTF-8; it is used for filelist.txt
	 * and errorInfo.txt. IOExceptions are only recorded through AppUtils.addLog, while
	 * checkFilePath runs before the try, so its exceptions propagate.
	 */
	public void createLogInfo(String detailErrorInfo, String packagePath) {
		String checkPackagePath = DevportalUtil.checkFilePath(packagePath);
		File packageFile = new File(packagePath);
		OutputStream fos = null;
		try {
			if (packageFile.exists()) {
				boolean packageDelete = packageFile.delete();
				logger.info(packageFile + "delete:" + packageDelete);
			}
			boolean packageCreate = packageFile.createNewFile();
			if (packageCreate) {
				Path customZipPath = Paths.get(checkPackagePath);
				fos = Files.newOutputStream(customZipPath);
				fos.write(detailErrorInfo.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException ioError) {
			AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", ioError.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception exception) {
					AppUtils.addLog(BOS_DEVPORTAL_BIZAPP, "createLogInfo", exception.getMessage());
				}
			}
		}
	}

	/**
	 * 压缩应用中dm下的文件，并以每个应用命名
	 *
	 * @param appPackageName 压缩文件名
	 */
	public void zipDMFile(String appPackageName) {
		// The root directory is the only entry passed to DevportalUtil.zipFile; if that directory
		// does not exist, the entry list is empty.
		String zipPath = view.getPageCache().get(ZIP_PATH);
		JSONArray files = new JSONArray();
		File file = new File(zipPath);
		if (file.exists()) {
			files.add(zipPath);
		}
		File dmFile = new File(zipPath + File.separator + "dm");
		if (!dmFile.exists()) {
			dmFile.mkdirs();
		}
		String zipFilePath = zipPath + File.separator + "dm" + File.separator + appPackageName + ".zip";
		Path customZipPath = Paths.get(DevportalUtil.checkFilePath(zipFilePath));
		// Try-with-resources closes the zip stream; an IOException is rethrown as
		// RiccBizException.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
			DevportalUtil.zipFile(files, out, "");
		} catch (IOException ioError) {
			throw new RiccBizException(ioError);
		}
	}

	/**
	 * 获取未加载的元数据页面信息
	 */
	public void getNoLoadResourceIdList(String bizAppId, StringBuilder detailErrorInfo) {
		// Builds the full-app selection when the tree carries no detail. It sets the same fields
		// that getLoadResourceIdList resets and appends a summary to selectedMetaInfo.
		AppMetadata appMeta;
		try {
			// A load failure is recorded in detailErrorInfo, and the method returns with every
			// flag false and every list empty.
			appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		} catch (Exception e) {
			detailErrorInfo.append(String.format(
					ResManager.loadKDString("getNoLoadResourceIdList：加载应用失败 ，id=%s", "BizAppExportHandle_39",
							"sys-ricc-common", new Object[0]),
					bizAppId));
			logger.error(String.format("getNoLoadResourceIdList：加载应用失败 ，id=%s", bizAppId));
			return;
		}
		String appType = appMeta.getDevType();
		String masterAppId = appMeta.getMasterId();
		String appName = appMeta.getName().getLocaleValue();
		String appNum = appMeta.getNumber();
		String inheritPath = appMeta.getInheritPath();
		// Each first-level node definition is matched by its number against the blocks below, and
		// each block both selects ids for export and appends its section to the summary.
		JSONArray firNodesArr = AppPackageUtil.getFirNodes();
		selectedMetaInfo.append("\n------");
		selectedMetaInfo.append(BizAppDeployHandle.getfirstNodeText(appName, appNum, ""));
		selectedMetaInfo.append("------");
		for (Object firNodeObj : firNodesArr) {
			JSONObject firNode = (JSONObject) firNodeObj;
			String firNumber = firNode.getString("number");
			if ("cloudnum".equals(firNumber)) {
				// Cloud metadata is selected only when this app is its cloud's base app and that
				// app still exists; a missing cloud only adds an error line.
				String bizCloudId = appMeta.getBizCloudID();
				DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,
						BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
				if (Objects.isNull(cloudObject)) {
					detailErrorInfo.append(String.format(ResManager.loadKDString("getNoLoadResourceIdList：%1$s所在的业务云【%2$s】不存在。",
							"BizAppExportHandle_40", "sys-ricc-common", new Object[0]), appName, bizCloudId));
					logger.error(String.format("getNoLoadResourceIdList：%s所在的业务云【%s】不存在。",appName, bizCloudId));
				} else {
					String cloudBaseAppId = cloudObject.getString("baseapp_id");
					QFilter qFilter = new QFilter("id", "=", cloudBaseAppId);
					QFilter[] filters = {qFilter};
					Boolean cloudBaseAppExist = QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, filters);
					if (Boolean.TRUE.equals(cloudBaseAppExist) && bizAppId.equals(cloudBaseAppId)) {
						selectedMetaInfo.append(ResManager.loadKDString("\n业务云：\n",
								"BizAppExportHandle_61", "sys-ricc-common", new Object[0]));
						selectedMetaInfo.append(cloudObject.getString("name"));
						selectedMetaInfo.append("-");
						selectedMetaInfo.append(bizCloudId);
						cloudFlag = true;
					}
				}
			}
			if ("appnum".equals(firNumber)) {
				selectedMetaInfo.append(ResManager.loadKDString("\n\n应用信息(包括菜单、功能分组)：\n",
						"BizAppExportHandle_62", "sys-ricc-common", new Object[0]));
				selectedMetaInfo.append(appName);
				selectedMetaInfo.append("\n");
				appFlag = true;
			}
			if ("billtypenum".equals(firNumber)) {
				// Bill types are looked up for the app ids returned for the app's inherit path and
				// its own id; a lookup failure is recorded and leaves the list empty.
				List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
				List<Map<String, Object>> billTypeList = Collections.emptyList();
				try {
					billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
				} catch (Exception exception) {
					detailErrorInfo.append(String.format(
							ResManager.loadKDString("getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错，错误原因：%s",
									"BizAppExportHandle_43", "sys-ricc-common", new Object[0]),
							exception.getMessage()));
					logger.error("getNoLoadResourceIdList：BillTypeServiceHelper.getBillTypesByAppId出错，错误原因："+exception.getMessage());
				}
				if (billTypeList != null && !billTypeList.isEmpty()) {
					selectedMetaInfo.append(ResManager.loadKDString("\n单据类型：\n",
							"BizAppExportHandle_63", "sys-ricc-common", new Object[0]));
					for (Map<String,Object> billType : billTypeList) {
						btIdList.add(String.valueOf(billType.get("id")));
						selectedMetaInfo.append(billType.get("name"));
						selectedMetaInfo.append("\n");
					}
				}
			}
			if ("coderulenum".equals(firNumber)) {
				// Same lookup pattern as for bill types, but for code rules; their ids feed
				// crIdList for the .sql export.
				List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
				List<CodeRuleInfo> codeRules = Collections.emptyList();
				try {
					codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
				} catch (Exception exception) {
					detailErrorInfo.append(ResManager.loadKDString("getNoLoadResourceIdList：CodeRuleServiceHelper.getAllCodeRuleByAppId出错，错误原因：",
							"BizAppExportHandle_45", "sys-ricc-common", new Object[0]));
					detailErrorInfo.append(exception.getMessage());
					logger.error("getNoLoadResourceIdList：CodeRuleServiceHelper.getAllCodeRuleByAppId出错，错误原因："+exception.getMessage());
				}
				if (codeRules != null && !codeRules.isEmpty()) {
					selectedMetaInfo.append(ResManager.loadKDString("\n编码规则：\n",
							"BizAppExportHandle_64", "sys-ricc-common", new Object[0]));
					for (CodeRuleInfo codeRule : codeRules) {
						crIdList.add(codeRule.getId());
						selectedMetaInfo.append(codeRule.getName());
						selectedMetaInfo.append("\n");
					}
				}
			}
			if ("pagenum".equals(firNumber)) {
				// Pages come from unit-form relations for this app. Each form is joined to its
				// name and number into entries such as "u1≌f1≌Order≌ord01". A form is selected
				// only when its unit id equals a function packet id, and that packet's name is
				// written once as a header.
				QFilter appFilter = new QFilter("bizapp", "=", bizAppId);
				QFilter[] pageFilters = {appFilter};
				boolean pageExist = QueryServiceHelper.exists("bos_devportal_unitrelform", pageFilters);
				if (!pageExist) {
					continue;
				}
				List<String> formIds = new ArrayList<>();
				List<String> formAndUnitIds = new ArrayList<>();
				Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", pageFilters);
				unitreForms.forEach((unitreKey, unitreVal) -> {
					String formId = unitreVal.getString("form");
					String bizUnitId = unitreVal.getString("bizunit");
					formIds.add(formId);
					String formAndUnitID = formId + "≌" + bizUnitId;
					formAndUnitIds.add(formAndUnitID);
				});
				QFilter[] metaFilters = {new QFilter("id", "in", formIds)};
				Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,name,number", metaFilters);
				List<String> formInfos = new ArrayList<>();
				fromMetaResult.forEach((metaKey, metaValue) -> formAndUnitIds.forEach(form -> {
					String[] formAndUnitInfo = form.split("≌");
					if (formAndUnitInfo.length == 2) {
						String formId = formAndUnitInfo[0];
						if (formId.equals(metaKey)) {
							String unitId = formAndUnitInfo[1];
							String formName = metaValue.getLocaleString("name").getLocaleValue();
							String formNum = metaValue.getString("number");
							String formInfo = unitId + "≌" + formId + "≌" + formName + "≌" + formNum;
							formInfos.add(formInfo);
						}
					}
				}));
				List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
				selectedMetaInfo.append(ResManager.loadKDString("\n页面：\n",
						"BizAppExportHandle_65", "sys-ricc-common", new Object[0]));
				for (AppFunctionPacketElement functionElement : functionElements) {
					String nodeId = functionElement.getId();
					boolean pageFlag = true;
					for (String formInfo : formInfos) {
						String[] formInfoArr = formInfo.split("≌");
						String bizUnitId = formInfoArr[0];
						String bizFormId = formInfoArr[1];
						String bizFormName = formInfoArr[2];
						String bizFormNumber = formInfoArr[3];
						if (bizUnitId.equals(nodeId)) {
							pageIds.add(bizFormId);
							if (pageFlag) {
								selectedMetaInfo.append("【");
								selectedMetaInfo.append(functionElement.getName().getLocaleValue());
								selectedMetaInfo.append("】\n");
								pageFlag = false;
							}
							selectedMetaInfo.append(bizFormName);
							selectedMetaInfo.append("-");
							selectedMetaInfo.append(bizFormNumber);
							selectedMetaInfo.append("\n");
						}
					}
				}
			}
			if ("scriptnum".equals(firNumber)) {
				// Scripts are loaded ordered by script number and grouped under the function
				// packet whose id matches their bizunitid; a script whose unit matches no packet
				// is not selected.
				QFilter appFilter = new QFilter("bizappid", "=", bizAppId);
				QFilter[] scriptFiltersExist = {appFilter};
				boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
				if (!scriptExist) {
					continue;
				}
				String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
				String scriptOrderBy = "txt_scriptnumber";
				Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript"
						, scriptFields, scriptFiltersExist, scriptOrderBy);
				List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
				selectedMetaInfo.append(ResManager.loadKDString("\n脚本：\n",
						"BizAppExportHandle_66", "sys-ricc-common", new Object[0]));
				for (AppFunctionPacketElement functionElement : functionElements) {
					String nodeID = functionElement.getId();
					String text = functionElement.getName().getDefaultItem();
					if (!scriptInfos.isEmpty()) {
						boolean scriptFlag = true;
						for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
							DynamicObject scriptInfo = entry.getValue();
							String bizScriptUnitId = scriptInfo.getString("bizunitid");
							String bizScriptId = scriptInfo.getString("id");
							if (bizScriptUnitId.equals(nodeID)) {
								if (scriptFlag) {
									selectedMetaInfo.append("【");
									selectedMetaInfo.append(text);
									selectedMetaInfo.append("】\n");
									scriptFlag = false;
								}
								scriptIds.add(bizScriptId);
								selectedMetaInfo.append(scriptInfo.getString("txt_scriptname"));
								selectedMetaInfo.append("-");
								selectedMetaInfo.append(scriptInfo.getString("txt_scriptnumber"));
								selectedMetaInfo.append("\n");
							}
						}
					}
				}
			}
			if ("workbenchnum".equals(firNumber)) {
				QFilter qApp;
				// For dev type "2", workbench schemes are looked up by the master app id; for
				// every other type, by this app's id.
				if ("2".equals(appType)) {
					qApp = new QFilter("bizapp", "=", masterAppId);
				} else {
					qApp = new QFilter("bizapp", "=", bizAppId);
				}
				QFilter[] filters = {qApp};
				String selectFields = "id,number,name,schemetype";
				DynamicObject[] protalSchemaObjects = BusinessDataServiceHelper.load(
						"portal_scheme", selectFields, filters, "schemetype");
				// Every found scheme id is selected. Loading is ordered by schemetype, and types
				// "1" and "3" each write their section header once before their first scheme;
				// schemes of other types are listed under whichever header came last.
				if (protalSchemaObjects != null && protalSchemaObjects.length > 0) {
					boolean sysWorkBench = true;
					boolean personalWorkBench = true;
					selectedMetaInfo.append(ResManager.loadKDString("\n应用工作台：\n",
							"BizAppExportHandle_67", "sys-ricc-common", new Object[0]));
					for (DynamicObject protalSchemaObject : protalSchemaObjects) {
						String pageSchemeKey = protalSchemaObject.getString("id");
						wkBenchList.add(Long.valueOf(pageSchemeKey));
						String pageSchemeType = protalSchemaObject.getString("schemetype");
						if ("1".equals(pageSchemeType)) {
							if (sysWorkBench) {
								selectedMetaInfo.append(ResManager.loadKDString("\n默认方案：\n",
										"BizAppExportHandle_68", "sys-ricc-common", new Object[0]));
								sysWorkBench = false;
							}
						} else if ("3".equals(pageSchemeType)) {
							if (personalWorkBench) {
								selectedMetaInfo.append(ResManager.loadKDString("\n个性方案：\n",
										"BizAppExportHandle_69", "sys-ricc-common", new Object[0]));
								personalWorkBench = false;
							}
						}
						selectedMetaInfo.append(protalSchemaObject.getString("name"));
						selectedMetaInfo.append("\n");
					}
				}
			}
		}
	}
}
