// Stand-in for the Kingdee Cosmic platform: the ids of template apps (seed "templateApps").
package kd.bos.nocode.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.stub.Store;

public final class NoCodeTemplateUtil {
    private NoCodeTemplateUtil() {
    }

    public static Set<String> queryTemplateAppIds() {
        Set<String> out = new HashSet<>();
        Store.list("templateApps").forEach(a -> out.add(String.valueOf(a)));
        return out;
    }
}
