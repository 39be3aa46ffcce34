// Stand-in for the host platform's API (kd.bos.*): characters that attachment file names may not hold.
package kd.bos.servicehelper;

public final class AttachmentServiceHelper {
	/** Replaced with "_" in stored file names. */
	public static final String[] SPECIAL_SYMBOLS = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|"};
	/** Removed from file names. */
	public static final String[] SPECIAL_CHARACTERS = {"\r", "\n", "\t"};

	private AttachmentServiceHelper() {
	}
}
