// Stand-in for the Kingdee Cosmic platform: whether the platform is being deployed (store setting "deploying").
package kd.bos.metadata.devportal;

import kd.bos.stub.Store;

public final class EnvTypeHelper {
    private EnvTypeHelper() {
    }

    public static boolean isDeploying() {
        return Store.map("settings").getBooleanValue("deploying");
    }
}
