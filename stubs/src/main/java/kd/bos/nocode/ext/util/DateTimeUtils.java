// Stand-in for the Kingdee Cosmic platform: date formatting.
package kd.bos.nocode.ext.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    public static String formatDateTime(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }
}
