/*
 * Plain bean for one user or organization field on a node's form, holding an id, a field name, a
 * field type and a display name, each read and written through unchecked getters and setters.
 */
package kd.bos.nocode.wf.designer.pojo;

/**
 * 节点表单上的人员/组织字段，作为审批人候选
 */
public class UserOrOrgFieldInfo {
    private String id;
    private String fieldName;
    private String fieldType;
    private String name;

    public UserOrOrgFieldInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
