// Stand-in for the Kingdee Cosmic platform: the designer metadata service (reached by name through DispatchApiServiceHelper).
package kd.bos.nocode.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public class NoCodeDesignMetadataService {
    /** The designer's domain model (seed "domainModel") as JSON, or null. */
    public String getNoCodeDomainModel(String modelType, String formId) {
        JSONObject dm = Store.seed().getJSONObject("domainModel");
        return dm == null ? null : dm.toJSONString();
    }
}
