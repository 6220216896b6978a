// Stand-in for the Kingdee Cosmic platform: a node calling an outside HTTP API.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

public class NoCodeWfNodeApiInvoke extends NoCodeWfNodeAutoMicroSrv {
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private String method;
    private String url;
    /** "basic", "oauth2" or blank (no authentication). */
    private String authType;
    private String accessTokenUrl;
    private List<ParameterSetting> requestHeader = new ArrayList<>();
    private RequestBody requestBody = new RequestBody();
    private int timeout;
    private boolean sslAuth;
    private String username;
    private String password;
    private String queryNumber;
    private String multiArgName;
    private List<ParameterSetting> responseParams = new ArrayList<>();

    /** The response parameters with their names in base 62, safe inside a variable value. */
    @JSONField(serialize = false)
    public List<ParameterSetting> getResponseParamsBase62() {
        List<ParameterSetting> out = new ArrayList<>();
        for (ParameterSetting p : responseParams) {
            ParameterSetting c = JSON.parseObject(JSON.toJSONString(p), ParameterSetting.class);
            c.setName(p.getName() == null ? null : base62(p.getName()));
            out.add(c);
        }
        return out;
    }

    private static String base62(String s) {
        StringBuilder b = new StringBuilder();
        BigInteger n = new BigInteger(1, s.getBytes(StandardCharsets.UTF_8));
        BigInteger radix = BigInteger.valueOf(62);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(radix);
            b.append(DIGITS.charAt(qr[1].intValue()));
            n = qr[0];
        }
        return b.reverse().toString();
    }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getAuthType() { return authType; }
    public void setAuthType(String authType) { this.authType = authType; }
    public String getAccessTokenUrl() { return accessTokenUrl; }
    public void setAccessTokenUrl(String accessTokenUrl) { this.accessTokenUrl = accessTokenUrl; }
    public List<ParameterSetting> getRequestHeader() { return requestHeader; }
    public void setRequestHeader(List<ParameterSetting> requestHeader) { this.requestHeader = requestHeader; }
    public RequestBody getRequestBody() { return requestBody; }
    public void setRequestBody(RequestBody requestBody) { this.requestBody = requestBody; }
    /** Seconds. */
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public boolean isSslAuth() { return sslAuth; }
    public void setSslAuth(boolean sslAuth) { this.sslAuth = sslAuth; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    /** "single" or "multi" (WfConsts.ApiQueryNumberEnum). */
    public String getQueryNumber() { return queryNumber; }
    public void setQueryNumber(String queryNumber) { this.queryNumber = queryNumber; }
    /** The response property holding the rows when queryNumber is multi. */
    public String getMultiArgName() { return multiArgName; }
    public void setMultiArgName(String multiArgName) { this.multiArgName = multiArgName; }
    public List<ParameterSetting> getResponseParams() { return responseParams; }
    public void setResponseParams(List<ParameterSetting> responseParams) { this.responseParams = responseParams; }
}
