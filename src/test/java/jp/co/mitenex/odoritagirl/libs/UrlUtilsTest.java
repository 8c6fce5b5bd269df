/*
 * Checks two URL helpers: putTimestampToUrl appends a bare run of digits as a query part, and
 * getQueryAsMap turns a query string into decoded key-value pairs, including for odori-* scheme
 * URLs.
 */
package jp.co.mitenex.odoritagirl.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The URL rules page navigation and the odori-* schemes rest on. */
public class UrlUtilsTest {

    @Test
    public void timestampAlwaysLeavesAQuery() {
        // With no query yet, the digits follow a new "?".
        assertTrue(UrlUtils.putTimestampToUrl("http://h/a").matches("http://h/a\\?\\d+"));
        // With an existing query, the digits follow "&" instead.
        assertTrue(UrlUtils.putTimestampToUrl("http://h/a?x=1").matches("http://h/a\\?x=1&\\d+"));
    }

    @Test
    public void queryMapIsDecodedAndEmptyWithoutQuery() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("file", "a b");
        expected.put("id", "1");
        expected.put("flag", "");
        // "a%20b" decodes to "a b", a bare "flag" maps to "", and "#top" stays out of the values.
        assertEquals(expected, UrlUtils.getQueryAsMap("odori-sound://begin_bgm?file=a%20b&id=1&flag#top"));
        // A URL with no query gives an empty map.
        assertTrue(UrlUtils.getQueryAsMap("odori-download://").isEmpty());
        assertEquals("1", UrlUtils.getQueryAsMap("odori-purchase://?code=1").get("code"));
    }
}
