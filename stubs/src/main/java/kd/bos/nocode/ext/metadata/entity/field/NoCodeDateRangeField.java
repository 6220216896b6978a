// Stand-in for the Kingdee Cosmic platform: a no-code date range field (two columns).
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class NoCodeDateRangeField extends Field<Object> {
    public NoCodeDateRangeField(Map<String, Object> props) {
        super(props);
    }

    /** Its StartDateFieldName, else the field name + "_startdate". */
    public String getStartDateFieldName() {
        String s = prop("StartDateFieldName");
        return s != null ? s : getFieldName() + "_startdate";
    }
}
