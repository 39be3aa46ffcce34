// Stand-in for the host platform's API (kd.bos.*): one error of an operation.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
	private final Object pkValue;
	private final String errorCode;
	private final String title;
	private final String message;
	private final ErrorLevel level;

	/**
	 * This stub drops id, dataEntityIndex and rowIndex, unlike the platform's class, which keeps
	 * them.
	 */
	public ValidationErrorInfo(String id, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode, String title, String message, ErrorLevel level) {
		this.pkValue = pkValue;
		this.errorCode = errorCode;
		this.title = title;
		this.message = message;
		this.level = level;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return message;
	}
}
