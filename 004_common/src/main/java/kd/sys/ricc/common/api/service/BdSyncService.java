/*
 * Imports base data that arrives at a target data center as Excel files and reports counts back.
 * The request names a method: importWithTempUrl reads the file from attachment storage at tempUrl,
 * while any other method decodes the data parameter. A .zip file is split into its workbooks and
 * any other file becomes one entry. All entries then go into one batch import, whose totals and
 * report become the API result.
 */
package kd.sys.ricc.common.api.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.sys.ricc.common.api.ApiArgs;
import kd.sys.ricc.common.api.RiccWebApiService;
import kd.sys.ricc.common.datapacket.impt.ExcelImportHelper;
import kd.sys.ricc.common.datapacket.impt.ExcelImportResult;
import kd.sys.ricc.common.util.Hex;

/**
 * 基础资料同步服务
 *
 */
public class BdSyncService extends RiccWebApiService {

	private static final Log logger = LogFactory.getLog(BdSyncService.class);
	
	private static final String TEMP_URL = "tempUrl";
	private static final String FILE_NAME = "fileName";
	private static final String URL = "url";
	private static final String METHOD_NAME = "methodName";
	private static final String FORM_ID = "formId";
	private static final String PAGEENTERPARAM = "pageEnterParam";

	@SuppressWarnings("unchecked")
    @Override
	protected void doService(ApiArgs apiArgs) {
		super.doService(apiArgs);
		// msg serves only as the prefix of failure messages.
		StringBuilder msg = new StringBuilder(ResManager.loadKDString("\n目标数据中心接口调用成功，数据处理中...\n",
				"BdSyncService_17", "sys-ricc-common", new Object[0]));
		Map<String, Object> params = apiArgs.getParam();
		String methodName = (String) params.get(METHOD_NAME);
		String tempUrl = (String) params.get(TEMP_URL);
		String fileName = (String) params.get(FILE_NAME);
		String formId = (String) params.get(FORM_ID);
		String pageEnterParam = (String) params.get(PAGEENTERPARAM);
		String appId = (String)DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});

		logger.info("开始执行同步，同步方法：" + methodName);
		List<Map<String, String>> fileInfos = new ArrayList<>();
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// A missing temp file ends the call early with a 404 failure. The check applies only to
		// importWithTempUrl, because other methods carry their bytes in data.
		if ("importWithTempUrl".equals(methodName) && !fileService.exists(tempUrl)) {
			apiArgs.setResult(ApiResult.fail(msg.append(ResManager.loadKDString("临时文件丢失，请重试: \n",
					"BdSyncService_18", "sys-ricc-common", new Object[0])).append(tempUrl).toString(), "404"));
			return;
		}
        String data = (String) params.get("data");
		// fileName must be present; a null value throws NullPointerException here.
		if (fileName.endsWith(".zip")) {
			InputStream in;
			if ("importWithTempUrl".equals(methodName)) {
				in = fileService.getInputStream(tempUrl);
			} else {
				in = new ByteArrayInputStream(parseData(data));
			}
			// Each workbook found in the archive becomes one file-info map.
			fileInfos = ExcelImportHelper.parseXlsxZipFile(in, formId);
		} else {
			if ("importWithTempUrl".equals(methodName)) {
				// The stored temp file is passed on by its URL without being read here, keyed by
				// fileName and url.
				Map<String, String> fileInfo = new HashMap<>(2);
				fileInfo.put(FILE_NAME, fileName);
				fileInfo.put(URL, tempUrl);
				fileInfos.add(fileInfo);
			} else {
				Map<String, String> fileInfo = ExcelImportHelper.parseXlsxFile(new ByteArrayInputStream(parseData(data)),
						formId, fileName);
				fileInfos.add(fileInfo);
			}
		}
		// An empty list can come only from the zip branch, since the other branches always add one
		// entry; it produces a plain failure instead of an import.
		if (!fileInfos.isEmpty()) {
			String pageType = (String) params.get("pageType");
			ExcelImportResult importResult = ExcelImportHelper.batchExecuteExcelImport(fileInfos, formId,
					pageEnterParam, pageType);
			ApiResult result = new ApiResult();
			Map<String, Object> returnData = new HashMap<>();
			// total and failed are returned whether or not the import succeeded; the report text
			// is sent only on failure.
			returnData.put("total", importResult.getTotal());
			returnData.put("failed", importResult.getFailed());
			result.setData(returnData);
			if (!importResult.isSuccess()) {
				result.setSuccess(false);
				result.setMessage(importResult.getReport());
				result.setErrorCode("fail");
			} else {
				result.setSuccess(true);
				result.setErrorCode("success");
			}
			apiArgs.setResult(result);
		} else {
			apiArgs.setResult(ApiResult
					.fail(msg.append(ResManager.loadKDString("未接收到同步数据，请重新操作试试\n",
							"BdSyncService_19", "sys-ricc-common", new Object[0])).toString()));
		}
	}

	/**
	 * Bytes for methods other than importWithTempUrl come from the data parameter through
	 * Hex.decode.
	 */
	private byte[] parseData(String data) {
		return Hex.decode(data);
	}
}
