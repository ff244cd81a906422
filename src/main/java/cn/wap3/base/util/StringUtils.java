/*
 * Null, empty or whitespace-only strings count as blank; all others do not.
 */
package cn.wap3.base.util;

public class StringUtils {

	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}
}
