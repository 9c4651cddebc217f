/*
 * Static string helpers: a test for null or empty optional values, such as the MD5 checked after a
 * download, and a UTF-8 URL encoder.
 */
package com.quatelix.ota.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * URL-encodes as UTF-8, so "a b" gives "a+b". Null gives "".
     */
    public static String encodeString(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset the Java platform must support, so this raw-text fallback is not
            // expected to run.
            return str;
        }
    }
}
