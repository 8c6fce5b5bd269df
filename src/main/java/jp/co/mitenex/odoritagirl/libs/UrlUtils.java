package jp.co.mitenex.odoritagirl.libs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils {

	/**
	 * Appends the current time in milliseconds to the query, so the page is not taken from the
	 * cache: "http://h/a" gives "http://h/a?1700000000000" and "http://h/a?x=1" gives
	 * "http://h/a?x=1&1700000000000". The result always has a query.
	 */
	public static String putTimestampToUrl(String url) {
		return url + (url.contains("?") ? "&" : "?") + System.currentTimeMillis();
	}

	/**
	 * The decoded query parameters, as in "odori-sound://begin_bgm?file=a&id=1" giving
	 * {file=a, id=1}. A URL without a query gives an empty map; a name without "=" maps to "".
	 */
	public static Map<String, String> getQueryAsMap(String url) {
		Map<String, String> map = new HashMap<String, String>();
		int start = url.indexOf('?');
		if (start < 0) {
			return map;
		}
		String query = url.substring(start + 1);
		int fragment = query.indexOf('#');
		if (fragment >= 0) {
			query = query.substring(0, fragment);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			map.put(decode(key), decode(value));
		}
		return map;
	}

	/**
	 * The host alone: "https://host:443/path?q" and "host:443" both give "host".
	 */
	public static String getDomain(String url) {
		String domain = url;
		int scheme = domain.indexOf("://");
		if (scheme >= 0) {
			domain = domain.substring(scheme + 3);
		}
		for (char end : new char[] {'/', '?', '#', ':'}) {
			int idx = domain.indexOf(end);
			if (idx >= 0) {
				domain = domain.substring(0, idx);
			}
		}
		return domain;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
