// Stand-in for the Kingdee Cosmic platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each helper returns a new array of the input's type; only clone accepts null.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> T[] clone(T[] a) {
        return a == null ? null : a.clone();
    }

    public static <T> T[] remove(T[] a, int index) {
        List<T> l = new ArrayList<>(Arrays.asList(a));
        l.remove(index);
        return l.toArray(Arrays.copyOf(a, 0));
    }

    public static <T> T[] add(T[] a, int index, T value) {
        List<T> l = new ArrayList<>(Arrays.asList(a));
        l.add(index, value);
        return l.toArray(Arrays.copyOf(a, 0));
    }
}
