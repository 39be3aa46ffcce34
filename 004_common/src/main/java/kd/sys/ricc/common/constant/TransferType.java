/*
 * Three transfer mode strings: transfer only, transfer then sync, and sync only.
 */
package kd.sys.ricc.common.constant;

/**
 * 传输方式
 */
public final class TransferType {

    /**
     * 单独传输
     */
    public static final String TRANSFER = "transfer";

    /**
     * 传输并同步
     */
    public static final String TRANSFERANDSYN = "transferandsyn";

    /**
     * 仅同步
     */
    public static final String ONLYSYN = "onlysyn";

    /**
     * 屏蔽构造方法
     */
    private TransferType() {
        // Throws even when reached through reflection, so the class serves only its constants.
        throw new IllegalStateException("Utility class");
    }
}
