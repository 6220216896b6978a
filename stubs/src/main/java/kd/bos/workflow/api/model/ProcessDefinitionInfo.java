// Stand-in for the Kingdee Cosmic platform: a published version of a workflow process model.
package kd.bos.workflow.api.model;

public class ProcessDefinitionInfo {
    private Long id;
    private Long modelId;
    private String entityId;
    private String data;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
