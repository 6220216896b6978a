// Stand-in for the Kingdee Cosmic platform: list settings; extra display fields every referenced form offers (seed "refBillExtraFields": [{key, caption}]).
package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.stub.Store;

public final class ListConfigUtils {
    private ListConfigUtils() {
    }

    public static void addExtraFieldsForRefBill(String formId, JSONArray data) {
        for (Object o : Store.list("refBillExtraFields")) {
            DispProp p = new DispProp();
            p.setProperyKey(((JSONObject) o).getString("key"));
            p.setPropertyCaption(((JSONObject) o).getString("caption"));
            data.add(p);
        }
    }
}
