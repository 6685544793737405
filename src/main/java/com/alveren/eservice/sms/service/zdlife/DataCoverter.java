package com.alveren.eservice.sms.service.zdlife;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 数据转换
 *
 */
public class DataCoverter {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * @param data 原始数据
	 * @return MD5摘要
	 */
	public static byte[] encodeByMD5(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/**
	 * @param bytes 字节数组
	 * @return 小写十六进制字符串, 每字节两位
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
		}
		return sb.toString();
	}
}
