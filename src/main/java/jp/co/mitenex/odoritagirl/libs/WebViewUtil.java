package jp.co.mitenex.odoritagirl.libs;

import android.webkit.CookieManager;

public class WebViewUtil {

	/**
	 * The WebView's cookies for the domain, as a "name=value; ..." header value, or null.
	 */
	public static String getCookie(String domain) {
		return CookieManager.getInstance().getCookie(domain);
	}
}
