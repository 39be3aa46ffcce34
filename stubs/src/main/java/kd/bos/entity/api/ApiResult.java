// Stand-in for the host platform's API (kd.bos.*): a web API's answer. A plain bean, so that it
// survives a JSON round trip.
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private String errorCode;
	private String message;
	private Object data;

	public static ApiResult fail(String message) {
		return fail(message, null);
	}

	public static ApiResult fail(String message, String errorCode) {
		ApiResult r = new ApiResult();
		r.setSuccess(false);
		r.setMessage(message);
		r.setErrorCode(errorCode);
		return r;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return com.alibaba.fastjson.JSON.toJSONString(this);
	}
}
