// Stand-in for the Kingdee Cosmic platform: filter compare types per field type (store "filterCompareTypes": {type: [...]}).
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.stub.Store;

public class NoCodeFilterMetadata {
    public static NoCodeFilterMetadata get() {
        return new NoCodeFilterMetadata();
    }

    public List<Object> getCompareTypes(String fieldType) {
        JSONArray a = Store.map("filterCompareTypes").getJSONArray(fieldType);
        return a == null ? new ArrayList<>() : new ArrayList<>(a);
    }
}
