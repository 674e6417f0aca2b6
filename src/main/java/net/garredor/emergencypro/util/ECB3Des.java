/*
 * Encrypts and decrypts UTF-8 text with Triple DES in ECB mode under the fixed KEY, carrying the
 * ciphertext as Base64 without line breaks. Encrypt returns null on any failure, while decrypt
 * lets exceptions through to the caller.
 */
package net.garredor.emergencypro.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES(ECB模式)加解密,密文为Base64
 */
public class ECB3Des {
	private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";
	private static final String KEY = "garredor-emergency-3des!";

	/**
	 * 加密,失败返回null
	 */
	public static String encryptThreeDESECB(String src) {
		if (src == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, getKey());
			// PKCS5 padding rounds up to whole 8-byte blocks, so a 5-byte text gives 8 bytes,
			// which encode to 12 Base64 characters.
			byte[] bytes = cipher.doFinal(src.getBytes("UTF-8"));
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解密
	 */
	public static String decryptThreeDESECB(String src) throws Exception {
		if (src == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		// The input must be NO_WRAP Base64 as produced by encryptThreeDESECB; a wrong key or bad
		// padding throws from doFinal.
		byte[] bytes = cipher.doFinal(Base64.decode(src, Base64.NO_WRAP));
		return new String(bytes, "UTF-8");
	}

	private static SecretKeySpec getKey() throws Exception {
		return new SecretKeySpec(KEY.getBytes("UTF-8"), "DESede");
	}
}
