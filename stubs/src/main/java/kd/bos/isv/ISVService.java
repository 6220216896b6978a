// Stand-in for the Kingdee Cosmic platform: the ISV this environment develops as (store setting "isv").
package kd.bos.isv;

import kd.bos.stub.Store;

public final class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(Store.map("settings").getString("isv"));
    }
}
