// Stand-in for the host platform's API (kd.bos.*): the path of an attachment in the file service.
package kd.bos.util;

public final class FileNameUtils {
	private FileNameUtils() {
	}

	public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
			String uid, String fileName) {
		return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + uid + "/" + fileName;
	}
}
