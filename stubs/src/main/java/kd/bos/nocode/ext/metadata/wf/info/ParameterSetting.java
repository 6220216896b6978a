// Stand-in for the Kingdee Cosmic platform: a header, form-data or response parameter of an API node.
package kd.bos.nocode.ext.metadata.wf.info;

public class ParameterSetting {
    private String id;
    private String name;
    private String value;
    private String fieldName;
    private String fieldType;
    private String responseType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public String getResponseType() { return responseType; }
    public void setResponseType(String responseType) { this.responseType = responseType; }
}
