/*
 * Computes MD5 digests as 32-character lowercase hex text for strings, files and input streams,
 * and compares a file's or stream's digest with an expected value. The file and stream paths read
 * in 8 KB chunks and wrap any failure in RiccBizException carrying the exception detail; the
 * string path only wraps a missing algorithm.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

/**
 * MD5工具
 */
public class MD5Util {

	private MD5Util() {
	}

	/**
	 * 计算字符串MD5
	 */
	public static String stringToMD5(String plainText) {
		byte[] secretBytes = null;
		// The text is turned into bytes with the platform default charset, so the same string can
		// hash differently on hosts whose defaults differ.
		try {
			// 生成一个MD5加密计算摘要
			MessageDigest md = MessageDigest.getInstance("md5");
			// 计算md5函数
			md.update(plainText.getBytes());
			secretBytes = md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new RiccBizException(ResManager.loadKDString("没有这个md5算法！", "MD5Util_5", "sys-ricc-common",new Object[0]));
		}
		// 16进制数字
		StringBuilder md5code = new StringBuilder(new BigInteger(1, secretBytes).toString(16));
		// 如果生成数字未满32位，需要前面补0
		while (md5code.length() < 32) {
			// BigInteger drops leading zero digits: a digest whose first byte is 0x0a prints as 31
			// hex digits, and one zero is put back in front to reach 32.
			md5code.insert(0, "0");
		}
		return md5code.toString();

	}

	/**
	 * 校验md5值
	 */
	public static boolean md5CheckForFile(File file, String md5){
		if(file == null || md5 == null || "".equals(md5)){
			return false;
		}
		// A null file or a null or empty expected value returns false without reading anything;
		// the comparison is case-sensitive against lowercase hex, so an upper-case expected value
		// gives false.
		return md5.equals(fileToMD5(file));
	}

	/**
	 * 校验md5值
	 */
	public static boolean md5CheckForInputStream(InputStream inputStream, String md5){
		if(inputStream == null || md5 == null || "".equals(md5)){
			return false;
		}
		// The stream is read to its end by inStreamToMD5, so it is consumed once this returns.
		return md5.equals(inStreamToMD5(inputStream));
	}

	/**
	 * 获取文件MD5值
	 */
	public static String fileToMD5(File file) {
		// try-with-resources closes the file even when reading or hashing fails.
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int length;
			while ((length = fileInputStream.read(buffer)) != -1) {
				md5Digest.update(buffer, 0, length);
			}
			return new String(Hex.encodeHex(md5Digest.digest()));
		} catch (Exception e) {
			throw new RiccBizException(String.format(ResManager.loadKDString("获取MD5值失败：%s","MD5Util_6", "sys-ricc-common",new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
		}
	}

	/**
	 * 获取输入流的MD5值
	 */
	public static String inStreamToMD5(InputStream in){
		try {
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int length;
			// The caller keeps ownership of the stream: it is read to its end here but not closed.
			while ((length = in.read(buffer)) != -1) {
				md5Digest.update(buffer, 0, length);
			}
			return new String(Hex.encodeHex(md5Digest.digest()));
		} catch (Exception e) {
			throw new RiccBizException(String.format(ResManager.loadKDString("获取输入流的MD5值失败：%s","MD5Util_7", "sys-ricc-common",new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
		}
	}
}
