// Stand-in for the Kingdee Cosmic platform: a tenant's domain URL (store settings "domainUrls": {tenant: url}, else "domainUrl").
package kd.bos.url;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        JSONObject settings = Store.map("settings");
        JSONObject byTenant = settings.getJSONObject("domainUrls");
        String url = byTenant == null ? null : byTenant.getString(tenantCode);
        return url != null ? url : settings.getString("domainUrl");
    }
}
