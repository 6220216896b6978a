// Stand-in for the Kingdee Cosmic platform: calls into other no-code services; serves the designer domain model (seed "domainModel").
package kd.bos.nocode.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class DispatchApiServiceHelper {
    private DispatchApiServiceHelper() {
    }

    public static Object invokeApiService(String pkg, String app, String service, String method, Object... args) {
        if ("getNoCodeDomainModel".equals(method)) {
            JSONObject dm = Store.seed().getJSONObject("domainModel");
            return dm == null ? null : dm.toJSONString();
        }
        throw new UnsupportedOperationException(service + "." + method + " is not served by this stand-in yet");
    }
}
