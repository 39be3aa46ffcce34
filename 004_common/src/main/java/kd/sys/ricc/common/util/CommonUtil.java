/*
 * Collects static helpers for the data packet module. They build unique local temp folders, zip a
 * folder into one of them, upload a local file to the attachment file service, bind it to an
 * attachment field and then delete the local copies. uploadDataPacket chains
 * uploadFileToAttachmentField, uploadFile and createUploadFileMap in that order, so the attachment
 * field is saved only after the bytes have been uploaded without error. Other helpers turn list
 * selections into id arrays with a numbered summary, publish file bytes as temporary cache URLs
 * and read them back, bump packet download counters and renumber rows. No mutable state is shared
 * between calls; each reads the request context or platform services directly.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.FileUtils;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.exception.RiccBizException;

public class CommonUtil {

	/**
	 * Chunk size in bytes for the file copy loop in compress, the only place it is read.
	 */
	private static final int BUFFER_SIZE = 2 * 1024;

	private static final Log logger = LogFactory.getLog(CommonUtil.class);

	/**
	 * Throwing here means even a reflective instantiation fails, so the class is reachable only
	 * through its static methods.
	 */
	private CommonUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Builds a path of the form user home, fixed download folder, then a global long id, so each
	 * call yields a distinct folder and concurrent exports do not share files. The folder is not
	 * created here; dirToZip, for example, creates it through checkAndCreateDir.
	 */
	public static String generateLocalPath() {

		String userHome = System.getProperty("user.home");
		String tempPath = String.valueOf(DB.genGlobalLongId());

		String localPath = userHome + File.separator + "KINGDEEDOWNLOAD" + File.separator + tempPath;
		return checkFilePath(localPath);
	}

	/**
	 * Replaces every "../" with "#", so "a/../b" becomes "a/#b"; all other characters are returned
	 * unchanged.
	 */
	public static String checkFilePath(String path) {
		return path.replace("../", "#");
	}

	public static void saveLog(List<DynamicObject> logs) {

		// A null or empty list returns without calling the save service.
		if (logs == null || logs.isEmpty()) {
			return;
		}

		// saveOperate takes an array, so the list is copied into one sized exactly to it and all
		// logs are saved as ricc_log in a single operation.
		DynamicObject[] dys = new DynamicObject[logs.size()];
		logs.toArray(dys);

		SaveServiceHelper.saveOperate("ricc_log", dys, OperateOption.create());
	}

	public static List<Map<String, Object>> uploadFile(String formId, Object pkid, String attachKey,
			String fileExportPath, String uploadPath, String fileName) {
		FileService fs = FileServiceFactory.getAttachmentFileService();

		// The existence check runs before anything is built or sent, so a missing local file fails
		// fast with no remote side effects.
		File file = new File(FileUtils.checkFileUrl(fileExportPath));
		if (!file.exists()) {

			throw new RiccBizException(
					ResManager.loadKDString("上传失败，文件不存在。", "CommonUtil_17", "sys-ricc-common"));
		}
		// The remote path is the upload folder joined with File.separator, e.g. "/ricc/dp" and
		// "a.zip" give "/ricc/dp/a.zip" on a Unix-like host.
		uploadPath = uploadPath + File.separator + fileName;
		// The type is the text after the last dot, e.g. "pack.tar.zip" gives "zip"; the size is
		// the local file length.
		Map<String, Object> uploadFileMap = createUploadFileMap(formId, pkid.toString(), attachKey, uploadPath, fileName, file.length(), fileName.substring(fileName.lastIndexOf('.')+1));
		
		// Try-with-resources closes the local stream whether the upload succeeds or throws.
		try (InputStream inputStream = new FileInputStream(fileExportPath)) {
			FileItem fi = new FileItem(fileName, uploadPath, inputStream);
			fs.upload(fi);
		} catch (Exception e) {
			// Any upload failure is rethrown with the full stack trace text, so no descriptor is
			// returned for a file that was not stored.
			throw new RiccBizException(String.format(
					ResManager.loadKDString("上传失败!%s ", "CommonUtil_18", "sys-ricc-common"),
					getExceptionDetailInfo(e)));
		}
		List<Map<String, Object>> attachments = new ArrayList<>();
		// A one-element list is returned because AttachmentFieldServiceHelper.saveAttachments
		// takes a list of descriptors.
		attachments.add(uploadFileMap);
		return attachments;
	}

	public static Map<String, Object> createUploadFileMap(String formId, Object pkid, String attachKey,
			String uploadPath, String fileName, long size, String type) {
		// Fills the keys the attachment field save expects; pkid is stored as a string and
		// lastModified is the build time, not the file's timestamp.
		Map<String, Object> uploadFileMap = new HashMap<>();
		uploadFileMap.put("entityNum", formId);
		uploadFileMap.put("billPkId", String.valueOf(pkid));
		uploadFileMap.put("lastModified", System.currentTimeMillis());
		// The uid joins "rc-upload-" with a global id and is logged so the stored attachment can
		// be matched to this upload.
		uploadFileMap.put("uid", "rc-upload-" + DB.genGlobalLongId());

		// 添加上传文件服务器uid日志
		logger.info("传输包上传文件服务器uid：" + uploadFileMap.get("uid"));
		uploadFileMap.put("attachKey", attachKey);
		uploadFileMap.put("client", "web");
		uploadFileMap.put("name", fileName);
		uploadFileMap.put("url", uploadPath);
		uploadFileMap.put("size", size);
		uploadFileMap.put("type", type);
		uploadFileMap.put("status", "success");
		return uploadFileMap;
	}

	public static List<DynamicObject> uploadFileToAttachmentField(String formId, Object pkid, String attachKey,
			String fileExportPath, String uploadPath, String fileName) {

		List<Map<String, Object>> attachments = uploadFile(formId, pkid, attachKey, fileExportPath, uploadPath,
				fileName);
		// The descriptors are passed with an empty second argument, and the saved attachment
		// records are returned.
		return AttachmentFieldServiceHelper.saveAttachments(formId, "", attachments);
	}

	/**
	 * Uploads the packet into the subdatapacketfile field of ricc_datapacket, then removes local
	 * files. Example: localTempPath "/h/d/1" and fileFullPath "/h/d/2/p.zip" delete "/h/d/2" and
	 * then "/h/d/1". Cleanup runs only if the upload succeeded, because a failure throws first.
	 */
	public static List<DynamicObject> uploadDataPacket(Object pkid, String localTempPath, String fileFullPath,
			String uploadPath, String fileName) {
		// 上传文件到附件字段
		List<DynamicObject> list = uploadFileToAttachmentField("ricc_datapacket", pkid, "subdatapacketfile",
				fileFullPath, uploadPath, fileName);

		// The file's folder is everything before the last separator.
		String fileDir = fileFullPath.substring(0, fileFullPath.lastIndexOf(File.separator));
		// When the file sits directly in localTempPath, the separate delete is skipped so the same
		// folder is not removed twice.
		if (!fileDir.equals(localTempPath)) {
			AppUtils.deleteKd(new File(fileDir));
		}
		// 删除本地传输包文件夹
		AppUtils.deleteKd(new File(localTempPath));
		return list;
	}

	/**
	 * For each selected row, puts the primary key as a string into "ids" and appends a 1-based
	 * numbered line with the row's number and name. That line follows a title formatted with the
	 * entity name twice. An empty selection gives an empty array and the title alone.
	 */
	public static Map<String, Object> getStrArrByRowCollection(ListSelectedRowCollection selectRow,
			String entityname) {
		Map<String, Object> resMap = new HashMap<>();
		String[] ids = new String[selectRow.size()];
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append(String.format(CommonConstant.getSelectedTitle(), entityname, entityname));
		for (int i = 0; i < selectRow.size(); i++) {
			ids[i] = String.valueOf(selectRow.get(i).getPrimaryKeyValue());
			stringBuilder.append(String.format(CommonConstant.SELECTED_FORMAT, i + 1, selectRow.get(i).getNumber(),
					selectRow.get(i).getName()));
		}
		resMap.put("ids", ids);
		resMap.put("selectedInfo", stringBuilder.toString());
		return resMap;
	}

	/**
	 * Same as the string variant, but each key is parsed to a long; a non-numeric key throws
	 * NumberFormatException.
	 */
	public static Map<String, Object> getLongArrByRowCollection(ListSelectedRowCollection selectRow,
			String entityname) {
		Map<String, Object> resMap = new HashMap<>();
		long[] ids = new long[selectRow.size()];
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append(String.format(CommonConstant.getSelectedTitle(), entityname, entityname));
		for (int i = 0; i < selectRow.size(); i++) {
			ids[i] = Long.parseLong(selectRow.get(i).getPrimaryKeyValue().toString());
			stringBuilder.append(String.format(CommonConstant.SELECTED_FORMAT, i + 1, selectRow.get(i).getNumber(),
					selectRow.get(i).getName()));
		}
		resMap.put("ids", ids);
		resMap.put("selectedInfo", stringBuilder.toString());
		return resMap;
	}

	/**
	 * Recursively writes sourceFile into zos under the entry name. Files are copied in BUFFER_SIZE
	 * chunks and folders recurse over their children. With keepDirStructure, children are named
	 * "parent/child" and an empty folder gets a "name/" entry. Without it, every file goes to the
	 * archive root under its bare name and empty folders are dropped, so two files with the same
	 * name in different folders collide and putNextEntry throws ZipException.
	 */
	private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure)
			throws Exception {
		byte[] buf = new byte[BUFFER_SIZE];
		if (sourceFile.isFile()) {
			// 压缩单个文件
			zos.putNextEntry(new ZipEntry(name));
			try (FileInputStream in = new FileInputStream(sourceFile)) {
				int len;
				while ((len = in.read(buf)) != -1) {
					zos.write(buf, 0, len);
				}
				zos.closeEntry();
			}

		} else {
			File[] listFiles = sourceFile.listFiles();
			if (listFiles == null || listFiles.length == 0) {
				// 需要保留原来的文件结构时,需要对空文件夹进行处理
				if (keepDirStructure) {
					// 空文件夹的处理
					zos.putNextEntry(new ZipEntry(name + "/"));
					// 没有文件，不需要文件的copy
					zos.closeEntry();
				}
			} else {
				for (File file : listFiles) {
					// 判断是否需要保留原来的文件结构
					if (keepDirStructure) {
						// 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
						// 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了
						compress(file, zos, name + "/" + file.getName(), keepDirStructure);
					} else {
						compress(file, zos, file.getName(), keepDirStructure);
					}

				}
			}
		}
	}

	public static void toZip(String srcDir, OutputStream out, boolean keepDirStructure) {

		// Entry names are encoded as GBK. Closing the ZipOutputStream also closes out, and any
		// exception is rethrown with its text.
		try (ZipOutputStream zos = new ZipOutputStream(out, Charset.forName("GBK"))) {
			File sourceFile = new File(srcDir);
			compress(sourceFile, zos, sourceFile.getName(), keepDirStructure);
		} catch (Exception e) {
			throw new RiccBizException("zip error from CommonUtil" + e);
		}

	}

	/**
	 * Zips dirPath flattened, with keepDirStructure false, into "<zipName>.zip" inside a fresh
	 * temp folder and returns the full zip path. The caller must delete that folder later. On
	 * failure the new folder is deleted before the exception is rethrown.
	 */
	public static String dirToZip(String dirPath, String zipName) {
		String zipPath = CommonUtil.generateLocalPath();
		File file = CommonUtil.checkAndCreateDir(zipPath);
		String zipFullPath = zipPath + File.separator + zipName + ".zip";
		File zipfile = new File(zipFullPath);
		try (FileOutputStream fos = new FileOutputStream(zipfile)) {
			toZip(dirPath, fos, false);
		} catch (Exception e) {
			CommonUtil.deleteLocalFile(file);
			throw new RiccBizException(String.format(
					ResManager.loadKDString("目录打包为zip失败：%s", "CommonUtil_19", "sys-ricc-common"),
					getExceptionDetailInfo(e)));
		}
		return zipFullPath;
	}

	/**
	 * 根据传入的文件地址返回一个在内存中的文件流
	 */
	public static ByteArrayOutputStream getFileOnputStream(String fileUrl) {
		// The whole remote file is downloaded into memory, so its size is bounded by the heap.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		FileServiceFactory.getAttachmentFileService().download(fileUrl, outputStream, "icc_httpclient");
		return outputStream;
	}

	public static Map<String, Object> object2map(DynamicObject o) {
		return DynamicObjectUtil.object2Map(o);
	}

	public static Map<String, DynamicObject> dynamicObjectCollectionToMap(String key,
			DynamicObjectCollection dynamicObjectCollection) {
		// Keys each row by its string value of the given field; rows sharing a key keep only the
		// last one.
		Map<String, DynamicObject> map = new HashMap<>();
		for (DynamicObject dy : dynamicObjectCollection) {
			map.put(dy.getString(key), dy);
		}
		return map;
	}

	public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType dynamicObjectType,
			long fbasedataId) {
		// Builds a one-row collection for a multi-basedata attachment field. The row gets a fresh
		// FPKID and references the attachment id under both fbasedataid and fbasedataid_id.
		MulBasedataDynamicObjectCollection fileList = new MulBasedataDynamicObjectCollection();
		DynamicObject dyFile = new DynamicObject(dynamicObjectType);
		dyFile.set("FPKID", ID.genLongId());
		dyFile.set("fbasedataid", fbasedataId);
		dyFile.set("fbasedataid_id", fbasedataId);
		fileList.add(dyFile);
		return fileList;
	}

	public static String checkUrl(String url) {
		// Keeps the text after the first "path=", e.g. "x?path=/a/b.zip" gives "/a/b.zip"; null,
		// empty or marker-free input is returned as is.
		if (!StringUtils.isEmpty(url) && url.contains("path=")) {
			url = url.split("path=")[1];
		}
		return url;
	}

	public static File checkAndCreateDir(String path) {
		File file = new File(path);
		// mkdirs also creates missing parent folders. The File is returned whether or not it
		// already existed.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static void deleteLocalFile(File fileTemp) {
		try {
			// Deletes the folder and everything in it; an IOException is rethrown with its
			// message.
			org.apache.commons.io.FileUtils.deleteDirectory(fileTemp);
		} catch (IOException e) {
			throw new RiccBizException(String.format(
					ResManager.loadKDString("删除临时文件夹失败！%s", "CommonUtil_20", "sys-ricc-common"),
					e.getMessage()));
		}
	}

	/**
	 * 返回异常的详细信息
	 */
	public static String getExceptionDetailInfo(Throwable exception) {
		// Null input yields fixed text instead of a NullPointerException.
		if (exception == null) {
			return "exception is null";
		}
		String retMsg;
		try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw);) {
			// printStackTrace writes the full trace, including causes, into the StringWriter. An
			// IOException while closing is turned into a message instead of being thrown.
			exception.printStackTrace(pw);
			pw.flush();
			sw.flush();
			retMsg = sw.toString();
		} catch (IOException e) {
			retMsg = String.format(ResManager.loadKDString("exception 解析失败！%s", "CommonUtil_21", "sys-ricc-common"),
					e.getMessage());
		}
		return retMsg;
	}

	/**
	 * @description 递增数据包下载次数
	 */
	public static void addDownloadCount(List<Object> addDownloadCountList) {

		DynamicObjectType datapacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
		// Loads all listed packets in one call, raises each dltrcount by one and saves them
		// together. If the save fails, a single exception carries all the error info.
		DynamicObject[] needAddCountDataPackets = BusinessDataServiceHelper.load(addDownloadCountList.toArray(),
				datapacketType);
		for (DynamicObject needAddCountDataPacket : needAddCountDataPackets) {
			needAddCountDataPacket.set("dltrcount", needAddCountDataPacket.getInt("dltrcount") + 1);
		}
		OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", needAddCountDataPackets,
				OperateOption.create());
		if (!operationResult.isSuccess()) {
			throw new RiccBizException(
					String.format(ResManager.loadKDString("下载次数增加失败！%s", "CommonUtil_22", "sys-ricc-common"),
							operationResult.getAllErrorInfo().toString()));
		}
	}

	/**
	 * @description 移除无效的数据包，并重新排序
	 */
	public static void processInvalidPacket(DynamicObjectCollection dCollection, List<DynamicObject> invalidList) {

		// After the invalid rows are removed, seq is reset to 1..n in the current order. Example:
		// removing the second of rows 1, 2, 3 leaves seq 1, 2.
		dCollection.removeAll(invalidList);
		for (int i = 0; i < dCollection.size(); i++) {
			DynamicObject row = dCollection.get(i);
			row.set("seq", (i + 1));
			dCollection.set(i, row);
		}
	}

	/**
	 * 判断是否显示异常堆栈，静态开关优先级较高。 判断逻辑为：静态开关值为true时，无论公共参数配置为何值，都为true。 判断顺序：
	 * 1、判断静态开关，如果静态开关为true，返回true，程序终止； 2、读取缓存中的公共参数，如果公共参数为 true，返回true,
	 * 如果值为false，返回false；
	 * 
	 * @return true：显示，false: 不显示
	 */
	public static boolean isShowStackTrace() {

		// 修改jvm启动参数：-Dexception_showstacktrace=true 开关优先。
		String showStackTrace = System.getProperty("exception_showstacktrace");
		// The system property wins, and only the exact text "true" counts.
		if ("true".equals(showStackTrace)) {
			return true;
		}

		// 从公共参数中获取是否显示异常堆栈。
		Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
		if (cache != null && cache.size() > 0) {
			Object isShowStackTrace = cache.get("showstacktrace");
			if (isShowStackTrace != null) {
				// The cast assumes the cached parameter is a Boolean.
				return (boolean) isShowStackTrace;
			}
		}

		// 默认不显示。
		return false;
	}

	/**
	 * inputStream 转字符串
	 *
	 */
	public static String inputStreamToString(InputStream inputStream) {
		// Reads until end of stream and decodes the bytes as UTF-8. Only the buffer is closed; the
		// caller still owns inputStream.
		String resultStr = "";

		try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				result.write(buffer, 0, length);
			}
			resultStr = result.toString("UTF-8");
		} catch (IOException e1) {
			throw new RiccBizException(
					String.format(
							ResManager.loadKDString("inputStream转字符串异常：%s", "CommonUtil_23",
									"sys-ricc-common"),
							CommonUtil.getExceptionDetailInfo(e1)));
		}
		return resultStr;
	}

	public static void writeMap2File(String fullFilePath, Map<String, Object> objectMap) {
		// Serializes the map with fastjson, appends a newline and overwrites the target file with
		// the UTF-8 bytes.
		String jsonStr = JSON.toJSONString(objectMap);
		File jsonFile = new File(fullFilePath);
		try (ByteArrayOutputStream output = new ByteArrayOutputStream();
				FileOutputStream out = new FileOutputStream(jsonFile);) {
			output.write(jsonStr.getBytes(StandardCharsets.UTF_8));
			// 添加换行符
			output.write('\n');
			byte[] objBytes = output.toByteArray();
			try (InputStream inputStream = new ByteArrayInputStream(objBytes)) {
				inputStreamToOutputStream(inputStream, out);
			}
		} catch (Exception e) {
			throw new RiccBizException(String.format(
					ResManager.loadKDString("----写入文件失败----%s", "CommonUtil_24", "sys-ricc-common"),
					getExceptionDetailInfo(e)));
		}
	}

	public static void inputStreamToOutputStream(InputStream inputStream, OutputStream outputStream)
			throws IOException {
		// Copies in 4 KB chunks until read returns -1; neither stream is flushed or closed here,
		// so the caller owns both.
		byte[] bytes = new byte[1024 * 4];
		int index;
		while ((index = inputStream.read(bytes)) != -1) {
			outputStream.write(bytes, 0, index);
		}
	}


	/**
	 * 通过远程url获取临时url
	 */
	public static String getTempUrlFormFileUrl(String fileUrl, int timeout) {
		// A non-positive timeout is replaced by 18000. The remote file is loaded into memory and
		// saved in the temp file cache under fileUrl.
		if (timeout <= 0) {
			timeout = 18000;
		}
		String tempFileUrl = null;
		try (ByteArrayOutputStream outputStream = getFileOnputStream(fileUrl);) {
			final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			tempFileUrl = cache.saveAsUrl(fileUrl, outputStream.toByteArray(), timeout);
			// A relative "tempfile..." result is prefixed with the domain context URL so callers
			// receive an absolute link.
			if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
				tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
			}
		} catch (Exception e) {
			throw new RiccBizException(
					ResManager.loadKDString("获取文件流失败!", "CommonUtil_25", "sys-ricc-common"), e);
		}
		return tempFileUrl;
	}

	/**
	 * 通过本地文件路径获取临时url
	 */
	public static String getTempUrlFormLocalFile(String localFilePath, int timeout) {
		// Same as the remote variant, but the file name after the last separator is the cache name
		// and bytes stream straight from disk.
		if (timeout <= 0) {
			timeout = 18000;
		}
		int lastIndexOf = localFilePath.lastIndexOf(File.separator);
		String fileName = localFilePath.substring(lastIndexOf + 1);
		try (FileInputStream in = new FileInputStream(localFilePath);) {
			final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			String tempFileUrl = cache.saveAsUrl(fileName, in, timeout);
			if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
				tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
			}
			return tempFileUrl;
		} catch (Exception e) {
			throw new RiccBizException(
					ResManager.loadKDString("获取文件流失败!", "CommonUtil_25", "sys-ricc-common"), e);
		}
	}

	/**
	 * 根据临时文件url获取文件content
	 */
	public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			throw new RiccBizException(
					ResManager.loadKDString("临时文件url为空！", "CommonUtil_26", "sys-ricc-common"));
		}
		// The cast requires the common temp file cache to implement TempFileCacheDownloadable.
		final TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
				.getTempFileCache();
		String[] queryParams;
		try {
			queryParams = new URL(url).getQuery().split("&");
		} catch (MalformedURLException e) {
			throw new RiccBizException(String
					.format(ResManager.loadKDString("临时文件url解析失败。%s", "CommonUtil_27", "sys-ricc-common"),
							e.getMessage()));
		}
		final Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
		// Splits the query into key/value pairs, e.g. "...?configKey=k&id=9" leads to get("k",
		// "9").
		for (String queryParam : queryParams) {
			String[] p = queryParam.split("=");
			downloadFileParams.put(p[0], p[1]);
		}
		return downLoad.get(downloadFileParams.get("configKey"),
				downloadFileParams.get("id"));
	}


	/**
	 * 根据业务动态对象和异常信息 构建异常错误信息对象
	 */
	public static ValidationErrorInfo buildOpErrMessage(DynamicObject obj, KDBizException exp) {
		// pkId stays null when obj is null; both indexes are 0, the level is Error and the code
		// comes from the exception, so exp must not be null.
		Object pkId = null;
		if (!Objects.isNull(obj)) {
			pkId = obj.getPkValue();
		}
		int dataIndex = 0;
		int rowIndex = 0;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = exp.getMessage();
		return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, exp.getErrorCode().getCode(), ResManager
						.loadKDString("Ricc操作错误提示", "CommonUtil_28", "sys-ricc-common"), msg, errorLevel);
	}


	public static String upload2FileService(String fileName, String formId, String appId, FileService fileService, InputStream in) {
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		// The storage path combines tenant, account, app, form, a dash-free random UUID and the
		// file name with special symbols replaced by "_". The FileItem keeps the original name,
		// and the stream is not closed here.
		String uuid = UUID.randomUUID().toString().replace("-", "");
		String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, uuid, replaceSpeSymbol(fileName));
		try {
			FileItem fi = new FileItem(fileName, path, in);
			fileService.upload(fi);
		} catch (Exception e) {
			throw new RiccBizException(String.format(
					ResManager.loadKDString("上传失败! %s", "CommonUtil_29", "sys-ricc-common"),
					getExceptionDetailInfo(e)));
		}
		return path;
	}

	private static String replaceSpeSymbol(String str) {
		// Replaces each entry of SPECIAL_SYMBOLS found in the name with "_".
		for (int i = 0; i < AttachmentServiceHelper.SPECIAL_SYMBOLS.length; i++) {
			if (str.contains(AttachmentServiceHelper.SPECIAL_SYMBOLS[i])) {
				str = str.replace(AttachmentServiceHelper.SPECIAL_SYMBOLS[i], "_");
			}
		}
		return str;
	}

	private static String replaceSpeChar(String str) {
		// Removes each entry of SPECIAL_CHARACTERS found in the string.
		for (int i = 0; i < AttachmentServiceHelper.SPECIAL_CHARACTERS.length; i++) {
			if (str.contains(AttachmentServiceHelper.SPECIAL_CHARACTERS[i])) {
				str = str.replace(AttachmentServiceHelper.SPECIAL_CHARACTERS[i], "");
			}
		}
		return str;
	}

	/**
	 * 根据租户获取租户参数
	 */
	public static String getTenantProperty(String key) {
		// The property is read for the tenant of the current request context.
		String tenantId = RequestContext.get().getTenantId();
		return SystemPropertyUtils.getProptyByTenant(key, tenantId);
	}
}
