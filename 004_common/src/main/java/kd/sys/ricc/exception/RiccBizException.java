package kd.sys.ricc.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 实施配置中心业务异常
 * 平台业务异常的子类，不需要声明抛出；错误码固定为 ricc.bizexception，异常信息即错误码的信息。
 */
public class RiccBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * 实施配置中心业务异常错误码
     */
    private static final String ERROR_CODE = "ricc.bizexception";

    public RiccBizException() {
        // The cast picks the String constructor; a bare null would match both the String and the
        // Throwable overloads.
        this((String) null);
    }

    public RiccBizException(String message) {
        super(new ErrorCode(ERROR_CODE, message));
    }

    public RiccBizException(Throwable cause) {
        // A null cause gives a null message and attaches no cause.
        this(cause == null ? null : cause.toString(), cause);
    }

    public RiccBizException(String message, Throwable cause) {
        this(message);
        // Callers pass e.getCause(), which may be null; only a real cause is attached.
        if (cause != null) {
            initCause(cause);
        }
    }
}
