// Stand-in for the Kingdee Cosmic platform: the filters every user / org query carries; the stand-in keeps disabled rows out (field "enable" false).
package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class QFilterUtil {
    private QFilterUtil() {
    }

    public static List<QFilter> getUserEmbeddedFilters() {
        List<QFilter> out = new ArrayList<>();
        out.add(new QFilter("enable", "!=", false));
        return out;
    }

    public static List<QFilter> getOrgEmbeddedFilters() {
        return getUserEmbeddedFilters();
    }
}
