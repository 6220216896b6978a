// Stand-in for the Kingdee Cosmic platform: the micro-service a workflow node calls.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

public class AutoService {
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;

    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
}
