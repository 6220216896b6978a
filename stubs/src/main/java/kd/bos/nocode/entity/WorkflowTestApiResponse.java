// Stand-in for the Kingdee Cosmic platform: what an API node test replies: request info, response headers and body fields.
package kd.bos.nocode.entity;

import java.util.List;

import kd.bos.nocode.restapi.common.util.NameValueTypePair;

public class WorkflowTestApiResponse {
    private WorkflowTestApiRequestInfo requestInfo;
    private List<NameValueTypePair> header;
    private List<NameValueTypePair> body;

    public WorkflowTestApiRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(WorkflowTestApiRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public List<NameValueTypePair> getHeader() {
        return header;
    }

    public void setHeader(List<NameValueTypePair> header) {
        this.header = header;
    }

    public List<NameValueTypePair> getBody() {
        return body;
    }

    public void setBody(List<NameValueTypePair> body) {
        this.body = body;
    }
}
