/*
 * Sends one HTTP request with HttpURLConnection and keeps its JSON response, status code and
 * cookies. The constructor reduces the URL to scheme and host, the builder setters collect headers
 * and form fields, and run then applies them, attaches stored cookies, writes any POST body and,
 * on HTTP 200, calls the overridable success hook before saving the Set-Cookie headers. Cookies
 * live in one static CookieManager shared by every instance, so a cookie stored by one request is
 * sent by later requests to the same scheme and host.
 */
package jp.co.mitenex.odoritagirl.libs;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RunnableHttpRequest {
		
	private String _fullUrl = null;
	private String _url = null;
	private String _domain = null;
	private String _method = null;
	
	private Map<String, String> _postParams = null;
	private Map<String, String> _requestProperties = null;

	private JSONObject _response = null;
	/**
	 * Static, so all instances in the process share one cookie store; it is created lazily by run
	 * or addCookie.
	 */
	private static CookieManager _cookieMgr = null;
	private int _responseCode = 0;
	
	
	public RunnableHttpRequest(String url)
	{
		_fullUrl = url;
		_method = "GET";
		_parseUrl();
	}

	public RunnableHttpRequest(String url, String method)
	{
		_fullUrl = url;
		_method = method;
		_parseUrl();
	}
	

	/**
	 * Returns this so the caller can read getResponseCode and getResponse afterwards; network
	 * failures surface as IOException.
	 */
	public RunnableHttpRequest run() throws JSONException, IOException {
		
		HttpURLConnection con = null;
		PrintStream ps = null;
		try{
			URL url = new URL(_fullUrl);
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod(_method);
			if (_requestProperties != null && !_requestProperties.isEmpty()) {
				Iterator<Map.Entry<String, String>> iter = _requestProperties.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, String> entry = iter.next();
					con.setRequestProperty(
							entry.getKey(),
							entry.getValue());
				}
			}
			if(_cookieMgr == null){
				_cookieMgr = new CookieManager();
			}
			if(_cookieMgr != null && _cookieMgr.getCookieStore().getCookies().size() > 0){
				StringBuilder sb = new StringBuilder();
				Iterator<HttpCookie> iter = _cookieMgr.getCookieStore().getCookies().iterator();
				while(iter.hasNext()){
					HttpCookie a_httpCookie = iter.next();
					// Only cookies whose domain equals this request's scheme-and-host string are
					// sent, which matches because addCookie stores every cookie with that string
					// as its domain.
					if(a_httpCookie.getName()!=null && a_httpCookie.getDomain()!=null && a_httpCookie.getDomain().equals(_url)){
						sb.append(a_httpCookie.toString());
						if(iter.hasNext()){sb.append(";");}
					}
				}
				con.setRequestProperty("Cookie", sb.toString());
				Log.e("share cookie before", _url);
			}
			
			// Redirects are not followed, so a 3xx status skips the success hook and no cookies
			// are saved.
			con.setInstanceFollowRedirects(false);
			con.setDoInput(true);
			
			if("POST".equals(_method)){
				con.setDoOutput(true);
				if (_postParams != null && !_postParams.isEmpty()) {
					StringBuilder str = new StringBuilder();
					Iterator<Map.Entry<String, String>> iter = _postParams.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, String> entry = iter.next();
						// Keys and values are appended as given, e.g. fields a=1 and b=2 give
						// a=1&b=2, in HashMap iteration order.
						str.append(entry.getKey())
								.append("=")
								.append(entry.getValue());
						if (iter.hasNext()) {
							str.append("&");
						}
					}
					if (str.length() > 0) {
						ps = new PrintStream(con.getOutputStream());
						ps.print(str);
						ps.close();
					}
				}
			}
			con.connect();
			
			_responseCode = con.getResponseCode();
			// Any status other than 200 leaves the response null and stores no cookies from this
			// reply.
			if(_responseCode == HttpURLConnection.HTTP_OK){
				onHttpRequestDidSucceeded(con);
				
				// Cookies are saved only after the hook has read the body.
				List<String> cookiesHeader = con.getHeaderFields().get("Set-Cookie");
				if(cookiesHeader != null){
					for(String cookie : cookiesHeader) {
						Log.e("share cookie after", _url+" "+HttpCookie.parse(cookie).get(0).getName());
						addCookie(cookie);
					}
				}
			}
		}finally{
			if(ps != null){ps.close();}
			if(con != null){con.disconnect();}
		}
		return this;
	}
	
	
	protected void onHttpRequestDidSucceeded(HttpURLConnection con) throws IOException, JSONException{
		InputStream in = con.getInputStream();
		String strJson = ReadInputStreamAsString.read(in);
		// A blank body leaves the response null; a body that is not a JSON object makes the
		// JSONObject constructor throw JSONException.
		if(strJson != null && strJson.trim().length() > 0){
			_response = new JSONObject(strJson);
		}
	}
	
	public int getResponseCode(){
		return _responseCode;
	}
	
	public JSONObject getResponse(){
		return _response;
	}
	
	/**
	 * Returns null until the shared manager has been created by a run or addCookie call.
	 */
	public CookieStore getCookieStore(){
		if(_cookieMgr != null && _cookieMgr.getCookieStore() != null){
			return _cookieMgr.getCookieStore();
		}
		return null;
	}
	
	public RunnableHttpRequest addCookie(String cookie){
		Log.e("addCookie", _url);
		if(cookie != null){
			// HttpCookie.parse can yield several cookies from one header and throws
			// IllegalArgumentException on a malformed one.
			List<HttpCookie> l = HttpCookie.parse(cookie);
			if(l!=null && l.size()!=0){
				for (HttpCookie httpCookie : l) {
					addCookie(httpCookie);
				}
			}
		}
		return this;
	}
	
	public RunnableHttpRequest addCookie(HttpCookie inCookie){
		if(inCookie != null){
			if(_cookieMgr == null){
				_cookieMgr = new CookieManager();
			}
			URI uri = URI.create(_url);
			inCookie.setDomain(_url);
			// An existing cookie with the same name and domain is removed first, so the new value
			// replaces it instead of sitting beside it.
			if (_cookieMgr.getCookieStore().getCookies().size() > 0) {
				Iterator<HttpCookie> iter = _cookieMgr.getCookieStore().getCookies().iterator();
				while (iter.hasNext()) {
					HttpCookie a_httpCookie = iter.next();
					Log.e("cookie domain", a_httpCookie.getDomain() != null ? a_httpCookie.getDomain() : "null");
					Log.e("cookie name", a_httpCookie.getName() != null ? a_httpCookie.getName() : "null");
					if (a_httpCookie.getName() != null
							&& inCookie.getName() != null
							&& a_httpCookie.getName().equals(inCookie.getName())

							&& a_httpCookie.getDomain() != null
							&& inCookie.getDomain() != null
							&& a_httpCookie.getDomain().equals(inCookie.getDomain())

					) {
						_cookieMgr.getCookieStore().remove(uri, a_httpCookie);
					}
				}
			}
			_cookieMgr.getCookieStore().add(uri, inCookie);
			Log.e("addCookie", inCookie.getName() + " uri=" + uri.toString());
		}
		return this;
	}
	
	public RunnableHttpRequest addPostParam(String key, String val){
		// A repeated key replaces the earlier value.
		if(_postParams==null){_postParams = new HashMap<String, String>();}
		_postParams.put(key, val);
		return this;
	}
	
	public RunnableHttpRequest setUserAgent(String ua){
		return this.setRequestProperty("User-Agent", ua);
	}
	
	public RunnableHttpRequest setRequestProperty(String key, String val){
		if(_requestProperties==null){_requestProperties = new HashMap<String, String>();}
		_requestProperties.put(key, val);
		return this;
	}
	
	private void _parseUrl(){
		_domain = _fullUrl.replace("http://", "");
		_domain = _domain.replace("https://", "");
		
		String[] split = _domain.split("\\?");
		if(split.length > 0){_domain = split[0];}
		split = _domain.split("/");
		if(split.length > 0){_domain = split[0];}

		String scheme = null;
		if(_fullUrl.startsWith("https")){
			scheme = "https";
		}else if(_fullUrl.startsWith("http")){
			scheme = "http";
		}
		if(scheme != null){
			_url = scheme + "://" + _domain;
		}else{
			// Without an http or https prefix, the full URL is kept, so cookie domains are
			// compared against it unchanged.
			_url = _fullUrl;
		}
	}
}
