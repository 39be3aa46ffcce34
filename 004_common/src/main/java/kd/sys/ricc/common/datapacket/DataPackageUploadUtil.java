/*
 * Checks uploaded data-package archives, and copies the files attached to a packet's sub-packets
 * into the attachment file service. packageCheck runs one DataPackageUploader per attachment URL.
 * processCopySubPacket downloads each sub-packet's first file into memory and uploads all of them
 * in one batch under the save path plus the packet number. It then registers them as attachments
 * through attListToNameIdMap and points each sub-packet entry at its new attachment by file name.
 * This method does not save the sub-packet entries it changes.
 */
package kd.sys.ricc.common.datapacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 上传下载工具类
 */
public class DataPackageUploadUtil {

	private static final Log logger = LogFactory.getLog(DataPackageUploadUtil.class);

	// 储存路径
	private static final String STORAGE_PATH = SysParaUtil.getSavePath();

	/**
	 * Throws so the class is used only through its static methods.
	 */
	private DataPackageUploadUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 上传压缩包校验
	 *
	 * @param attachmentPanel 附件控件
	 * @param attachments     上传的附件列表
	 * @return 校验失败时的提示信息，全部通过时为null
	 */
	public static String packageCheck(AttachmentPanel attachmentPanel, List<Map<String, Object>> attachments) {
		// Stops at the first failing archive and returns its message. Attachments checked before
		// it have already been removed from the panel, and later ones stay. An empty list returns
		// null.
		for (Map<String, Object> attachment : attachments) {
			String url = (String) attachment.get("url");
			DataPackageUploader dataPackageUploader = new DataPackageUploader(url);
			// 校验
			dataPackageUploader.doUpload();
			if (!dataPackageUploader.isSuccess()) {
				return dataPackageUploader.getMsg();
			}
			// 删除暂存的zip包文件
			attachmentPanel.remove(attachment);
		}
		return null;
	}

	/**
	 * 处理拷贝包子分录
	 *
	 * @param dataPacketId     数据包id
	 * @param dataPacketNum    数据包编号
	 * @param sourceSubPackets 子分录
	 */
	public static void processCopySubPacket(long dataPacketId, String dataPacketNum,
											DynamicObjectCollection sourceSubPackets)
			throws IOException {
		FileService fs = FileServiceFactory.getAttachmentFileService();

		// 上传路径
		String uploadPath = STORAGE_PATH + dataPacketNum + File.separator;

		// 附件列表
		List<Map<String, Object>> attachments = new ArrayList<>();

		// Sized to every sub-packet, but i only advances for entries that reach the end of the
		// loop, so the array is cut to i before the upload.
		FileItem[] subFileItems = new FileItem[sourceSubPackets.size()];
		int i = 0;
		// Declared outside the loop, so after the loop it holds only the last file's stream. The
		// finally block closes that stream along with the FileItems.
		InputStream inputStream = null;
		logger.info("开始复制分录文件，共" + sourceSubPackets.size()+"个");
		for (DynamicObject subPacket : sourceSubPackets) {
			String fileName = subPacket.getString("filename");
			DynamicObjectCollection dyFiles = subPacket.getDynamicObjectCollection("subdatapacketfile");
			// 只取第一个附件
			DynamicObject file = dyFiles.get(0);
			DynamicObject fileBaseDataId = file.getDynamicObject("fbasedataid");
			// A skipped entry gets no FileItem and no attachment map, so later it finds no
			// attachment id and is left unchanged.
			if (fileBaseDataId == null) {
				logger.error("获取文件名为[" + fileName + "]附件信息失败！");
				continue;
			}
			String fileUrl = fileBaseDataId.getString("url");
			fileUrl = CommonUtil.checkUrl(fileUrl);
			long size = fileBaseDataId.getLong("size");
			String type = fileBaseDataId.getString("type");
			// Target path is the storage path, then the packet number and a separator, then the
			// file name. For example, packet P01 with file a.zip gives STORAGE_PATH + "P01" +
			// separator + "a.zip".
			Map<String, Object> uploadFileMap = CommonUtil.createUploadFileMap("ricc_datapacket", dataPacketId,
					"subdatapacketfile", uploadPath + fileName, fileName, size, type);
			logger.info("文件url："+ fileUrl);
			// The whole file is buffered in memory, then wrapped in a byte stream for the upload.
			try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {

				// 读取源文件
				fs.download(fileUrl, outputStream, "ricc_file_httpclient");

				inputStream = new ByteArrayInputStream(outputStream.toByteArray());
				logger.info("文件大小："+ size);
				// For a ByteArrayInputStream, available() is the full byte count, so zero means
				// the download produced no bytes.
				if (inputStream.available() == 0) {
					logger.error("复制文件失败! 无法获取文件流,文件地址：" + fileUrl);
					throw new RiccBizException(String.format(ResManager.loadKDString("复制文件失败! 无法获取文件流,文件地址：%s", "DataPackageUploadUtil_4", "sys-ricc-common"), fileUrl));
				}

			} catch (RiccBizException e) {
				throw e;
			} catch (Exception e) {
				logger.error("复制文件失败。", e);
				throw new RiccBizException(String.format(ResManager.loadKDString("复制文件失败! 无法获取文件流,文件地址：%s", "DataPackageUploadUtil_4", "sys-ricc-common"), fileUrl));
			}
			FileItem fi = new FileItem(fileName, uploadPath + fileName, inputStream);
			subFileItems[i] = fi;
			i++;
			attachments.add(uploadFileMap);
		}
		// Drops the null slots left by skipped entries. For example, 3 sub-packets with one
		// skipped give i = 2 and a two-element array.
		subFileItems = Arrays.copyOf(subFileItems, i);

		try {
			// One batch upload. Any failure stops the whole copy before any attachment is saved.
			fs.upload(subFileItems);
		} catch (Exception e) {
			logger.error("上传失败!", e);
			throw new RiccBizException(String.format(ResManager.loadKDString("上传失败! %s", "DataPackageUploadUtil_5", "sys-ricc-common"), CommonUtil.getExceptionDetailInfo(e)));
		} finally {
			// Runs whether or not the upload succeeds.
			for (FileItem fileItem : subFileItems) {
				fileItem.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
		List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments("ricc_datapacket", "", attachments);
		Map<String, String> filenameAttId = attListToNameIdMap(attList);

		// Matches entries to new attachments by file name. If two entries share a name, both get
		// whichever id was put into the map last.
		for (DynamicObject subPacket : sourceSubPackets) {
			String fileName = subPacket.getString("filename");
			String attId = filenameAttId.get(fileName);
			if (attId == null) {
				continue;
			}
			MulBasedataDynamicObjectCollection collection = CommonUtil
					.createAttachmentField(subPacket.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType(),
							Long.parseLong(attId));
			subPacket.set("entrycreatetime", System.currentTimeMillis());
			subPacket.set("entryupdatetime", System.currentTimeMillis());
			subPacket.set("entrysyncstate", 0);
			subPacket.set("subdatapacketfile", collection);
		}
	}

	/**
	 * 附件dy列表转成key文件名value为附件id的map
	 * @param attList 附件列表
	 * @return Map
	 */
	public static Map<String, String> attListToNameIdMap(List<DynamicObject> attList) {
		// Presized to the list length. A later duplicate name overwrites the earlier id.
		Map<String, String> filenameAttId = new HashMap<>(attList.size());
		for (DynamicObject dyo : attList) {
			filenameAttId.put(dyo.getString("name"), dyo.getString("id"));
			// Each attachment is flagged with tempfile 1, and the whole list is saved in one call
			// before the map is returned.
			dyo.set("tempfile", 1);
		}
		SaveServiceHelper.save(attList.toArray(new DynamicObject[0]));
		return filenameAttId;
	}

}
