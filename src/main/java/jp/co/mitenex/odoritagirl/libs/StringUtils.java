package jp.co.mitenex.odoritagirl.libs;

import java.util.List;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Joins the items with the separator, as in ("a", "b") and "," giving "a,b".
	 */
	public static String implode(List<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String item : list) {
			if (sb.length() > 0) sb.append(separator);
			sb.append(item);
		}
		return sb.toString();
	}
}
