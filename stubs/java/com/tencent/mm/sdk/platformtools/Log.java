// Stand-in for the WeChat SDK's Log (com.tencent.mm.sdk.platformtools); not the real library.
// Writes to android.util.Log; a null message is written as "null".
package com.tencent.mm.sdk.platformtools;

public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
