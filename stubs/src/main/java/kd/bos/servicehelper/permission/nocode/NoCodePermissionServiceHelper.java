// Stand-in for the Kingdee Cosmic platform: no-code app roles (seed "roles": [{id, appId, name, description}]).
package kd.bos.servicehelper.permission.nocode;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.nocode.model.Role;
import kd.bos.stub.Store;

public final class NoCodePermissionServiceHelper {
    private NoCodePermissionServiceHelper() {
    }

    public static List<Role> getRoleByAppId(String appId) {
        List<Role> out = new ArrayList<>();
        for (Object o : Store.list("roles")) {
            JSONObject r = (JSONObject) o;
            if (appId != null && appId.equals(r.getString("appId"))) {
                out.add(r.toJavaObject(Role.class));
            }
        }
        return out;
    }
}
