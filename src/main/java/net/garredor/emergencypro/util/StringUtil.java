/*
 * Strips <p> tags with any attributes and &nbsp;, both case-insensitively, plus CR, LF and tab.
 * For example, <P>a&nbsp;b</p> followed by a newline becomes ab.
 */
package net.garredor.emergencypro.util;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 去掉段落标签、空格符和换行制表符,null返回""
	 */
	public static String removeLabel(String str) {
		if (str == null) {
			return "";
		}
		return str.replaceAll("(?i)</?p[^>]*>", "")
				.replaceAll("(?i)&nbsp;", "")
				.replaceAll("[\\r\\n\\t]", "");
	}
}
