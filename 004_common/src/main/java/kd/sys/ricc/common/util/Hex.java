/*
 * Thin wrapper over Commons Codec hex encoding that turns decoder failures into the project's
 * business exception with a localized message.
 */
package kd.sys.ricc.common.util;

import org.apache.commons.codec.DecoderException;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 十六进制编解码
 * 跨数据中心传输时，字节数据以十六进制文本放在 json 报文中，encode 与 decode 互为逆运算。
 */
public class Hex {

    private Hex() {
    }

    /**
     * 字节数组转为小写十六进制文本
     */
    public static String encode(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHexString(data);
    }

    /**
     * 十六进制文本转回字节数组
     */
    public static byte[] decode(String data) {
        try {
            // Odd-length text or a non-hex character raises DecoderException, which is rethrown
            // below with its cause kept.
            return org.apache.commons.codec.binary.Hex.decodeHex(data);
        } catch (DecoderException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("十六进制数据解码失败：%s", "Hex_0",
                "sys-ricc-common", new Object[0]), e.getMessage()), e);
        }
    }
}
