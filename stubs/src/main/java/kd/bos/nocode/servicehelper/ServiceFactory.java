// Stand-in for the Kingdee Cosmic platform: no-code services by name.
package kd.bos.nocode.servicehelper;

import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.wf.NoCodeWfRecordApiService;
import kd.bos.nocode.wf.NoCodeWfService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static Object getService(String name) {
        switch (name) {
            case "NoCodeWfRecordApiService":
                return new NoCodeWfRecordApiService();
            case "NoCodeDefValueCalculatorService":
                return new NoCodeDefValueCalculatorService();
            case "NoCodeWfService":
                return new NoCodeWfService();
            default:
                throw new IllegalArgumentException("no service " + name);
        }
    }
}
