// Stand-in for the Kingdee Cosmic platform: a filter/list configuration request from a designer (form id and parameters).
package kd.bos.nocode.ext.defvalue;

import java.util.EventObject;
import java.util.Map;

public class NoCodeFilterConfigEvent extends EventObject {
    private final String realFormId;
    private final Map<String, Object> param;

    public NoCodeFilterConfigEvent(Object source, String realFormId, Map<String, Object> param) {
        super(source);
        this.realFormId = realFormId;
        this.param = param;
    }

    public String getRealFormId() {
        return realFormId;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
