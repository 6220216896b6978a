// Stand-in for the Kingdee Cosmic platform: URL decoding.
package kd.bos.nocode.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class URLCodecUtils {
    private URLCodecUtils() {
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
