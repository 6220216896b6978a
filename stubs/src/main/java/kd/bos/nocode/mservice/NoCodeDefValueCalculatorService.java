// Stand-in for the Kingdee Cosmic platform: turns filter rows into a condition expression.
package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NoCodeDefValueCalculatorService {
    /** "field compareType value" per row ([{fieldName, compareType, value}]), joined with " and ". */
    public String getFilterInfo(List<Map<String, Object>> filters) {
        return filters.stream().map(f -> String.format("%s %s %s", f.get("fieldName"), f.get("compareType"),
                f.get("value") == null ? "" : f.get("value")).trim()).collect(Collectors.joining(" and "));
    }
}
