// Stand-in for the Kingdee Cosmic platform: the current request (user, language, client), set by the host from the scenario's context.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext(new JSONObject());
    private final JSONObject ctx;

    private RequestContext(JSONObject ctx) {
        this.ctx = ctx;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(JSONObject ctx) {
        current = new RequestContext(ctx == null ? new JSONObject() : ctx);
    }

    public String getUserId() {
        return ctx.getString("userId");
    }

    public long getCurrUserId() {
        return ctx.getLongValue("userId");
    }

    public Lang getLang() {
        return Lang.from(ctx.getString("lang"));
    }

    public String getLoginIP() {
        return ctx.getString("loginIP");
    }

    public String getQueryString() {
        String q = ctx.getString("queryString");
        return q == null ? "" : q;
    }

    public String getUserAgent() {
        return ctx.getString("userAgent");
    }

    public String getTenantCode() {
        return ctx.getString("tenantCode");
    }

    public long getOrgId() {
        return ctx.getLongValue("orgId");
    }

    public String getClient() {
        return ctx.getString("client");
    }
}
