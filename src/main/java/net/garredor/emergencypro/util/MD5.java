/*
 * Returns the lowercase hex MD5 digest of a string's UTF-8 bytes.
 */
package net.garredor.emergencypro.util;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class MD5 {

	/**
	 * 返回32位小写的MD5值
	 */
	public String getMD5Str(String str) {
		if (str == null) {
			// A null input is hashed as the empty string instead of failing.
			str = "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			for (byte b : bytes) {
				// b & 0xff turns a signed byte such as -1 into 255, which prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
