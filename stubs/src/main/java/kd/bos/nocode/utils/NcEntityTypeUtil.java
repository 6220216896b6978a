// Stand-in for the Kingdee Cosmic platform: maps a no-code form id to its bill entity number.
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class NcEntityTypeUtil {
    private NcEntityTypeUtil() {
    }

    public static String getRealBillEntityNumber(String formId) {
        JSONObject f = Store.form(formId);
        return f == null || f.getString("number") == null ? formId : f.getString("number");
    }
}
