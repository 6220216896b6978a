// Stand-in for the Kingdee Cosmic platform: a variable for one field of the record(s) another variable refers to.
package kd.bos.nocode.ext.metadata.wf.info;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MultiRefBillInfo {
    private final String formId;
    private final String prop;
    private final String value;

    public MultiRefBillInfo(String formId, String prop, String value) {
        this.formId = formId;
        this.prop = prop;
        this.value = value;
    }

    public String getFormId() { return formId; }
    public String getProp() { return prop; }
    public String getValue() { return value; }

    /** "${disp.<formId>.<prop>.<value in URL-safe base 64>}", matched by WfConsts.VAR_DISP_PATTERN_OF_FIELD. */
    public static String encodeMultiRefBillInfo(MultiRefBillInfo info) {
        String v = info.value == null ? "" : info.value;
        return String.format("${disp.%s.%s.%s}", info.formId, info.prop,
                Base64.getUrlEncoder().withoutPadding().encodeToString(v.getBytes(StandardCharsets.UTF_8)));
    }
}
