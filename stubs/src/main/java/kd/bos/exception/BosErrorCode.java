// Stand-in for the host platform's API (kd.bos.*): the platform's error codes.
package kd.bos.exception;

public final class BosErrorCode {
	public static final ErrorCode dataSource = new ErrorCode("bos.dataSource", "%s");
	public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");

	private BosErrorCode() {
	}
}
