/*
 * Reads a stream to its end in 1024-byte chunks and decodes the collected bytes as GBK.
 */
package net.garredor.emergencypro.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 
 * 流信息转换工具类
 * 
 */
public class StreamUtil {

	public static String streamToString(InputStream in) {
		String content = null;
		byte b[] = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = -1;
		try {
			while ((len = in.read(b)) != -1) {
				baos.write(b, 0, len);
			}
			// Returns null if reading or decoding fails; the stream is left open for the caller to
			// close.
			content = new String(baos.toByteArray(), "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	
}
