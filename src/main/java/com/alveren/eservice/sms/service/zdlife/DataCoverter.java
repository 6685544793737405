/*
 * Static byte helpers that give an MD5 digest of raw data and render bytes as lowercase hex.
 */
package com.alveren.eservice.sms.service.zdlife;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * 数据转换
 *
 */
public class DataCoverter {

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
		// HexFormat.of() uses no delimiter and lowercase digits, so {0x0f, (byte) 0xa0} gives
		// "0fa0".
		return HexFormat.of().formatHex(bytes);
	}
}
