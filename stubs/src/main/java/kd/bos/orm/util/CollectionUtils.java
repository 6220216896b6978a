// Stand-in for the Kingdee Cosmic platform: collection helpers.
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
