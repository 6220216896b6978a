// Stand-in for the Kingdee Cosmic platform: error text helpers.
package kd.bos.nocode.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class NcErrorUtil {
    private NcErrorUtil() {
    }

    public static String getStackTrace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
