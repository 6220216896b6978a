// Stand-in for the Kingdee Cosmic platform: apps by number (seed "apps").
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String number) {
        JSONObject app = Store.find("apps", "number", number);
        return app == null ? null : app.getString("id");
    }
}
