// Stand-in for the Kingdee Cosmic platform: one filter condition of a workflow node.
package kd.bos.nocode.ext.metadata.wf.info;

public class FilterItem {
    private String fieldName;
    private String compareType;
    private String value;
    private String fieldType;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
}
