package core.util;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return null或空字符串返回true，否则返回false
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
