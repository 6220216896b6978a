// Stand-in for the Kingdee Cosmic platform: when an API node test ran, how long it took and its status.
package kd.bos.nocode.entity;

public class WorkflowTestApiRequestInfo {
    private String requestTime;
    private String cost;
    private int statusCode;

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
