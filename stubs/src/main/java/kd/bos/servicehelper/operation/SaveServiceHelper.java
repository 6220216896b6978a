// Stand-in for the Kingdee Cosmic platform: saves data rows into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Data;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** The saved objects, each with its pk set. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Data.save(o);
        }
        return objects.clone();
    }
}
