// Stand-in for the Kingdee Cosmic platform: the response to a workflow HTTP request (empty when it failed).
package kd.bos.nocode.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowHttpResponse {
    private int statusCode;
    private Map<String, String> originHeaders = new LinkedHashMap<>();
    private String responseBody;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> getOriginHeaders() {
        return originHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
