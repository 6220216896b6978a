// Stand-in for the Kingdee Cosmic platform: a stored workflow process model (data = the model JSON).
package kd.bos.workflow.api.model;

import kd.bos.dataentity.entity.LocaleString;

public class ProcessModel {
    private Long id;
    private LocaleString name;
    private String number;
    private String data;
    private String entityId;
    private String appId;
    private String businessId;
    private Long orgId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getBusinessId() { return businessId; }
    public void setBusinessId(String businessId) { this.businessId = businessId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
}
