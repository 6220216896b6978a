// Stand-in for the Kingdee Cosmic platform: the request body of an API node, JSON text or form data.
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.ArrayList;
import java.util.List;

public class RequestBody {
    private String enctype;
    private String json;
    private List<ParameterSetting> formData = new ArrayList<>();

    /** "json" or "formData". */
    public String getEnctype() { return enctype; }
    public void setEnctype(String enctype) { this.enctype = enctype; }
    public String getJson() { return json; }
    public void setJson(String json) { this.json = json; }
    public List<ParameterSetting> getFormData() { return formData; }
    public void setFormData(List<ParameterSetting> formData) { this.formData = formData; }
}
