// Stand-in for the Kingdee Cosmic platform: string helpers.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Non-empty and only digits. */
    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
