// Stand-in for the host platform's API (kd.bos.*): gives the file services.
package kd.bos.fileservice;

public final class FileServiceFactory {
	private static final FileService ATTACHMENTS = new FileService("attachment");

	private FileServiceFactory() {
	}

	public static FileService getAttachmentFileService() {
		return ATTACHMENTS;
	}
}
