// Stand-in for the Kingdee Cosmic platform: the no-code expression functions.
package kd.bos.nocode.utils;

import java.util.regex.Pattern;

import kd.bos.entity.function.FunctionTypes;

public final class FuncUtil {
    /** An expression calling a date function. */
    public static final Pattern HAS_DATE_FUNC_PATTERN = Pattern.compile(".*\\b(TODAY|NOW|DATE\\w*|YEAR|MONTH|DAY)\\s*\\(.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private FuncUtil() {
    }

    public static FunctionTypes getNoCodeFunctionType() {
        return FunctionTypes.get();
    }
}
