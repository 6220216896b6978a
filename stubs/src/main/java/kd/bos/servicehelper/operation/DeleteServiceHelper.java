// Stand-in for the Kingdee Cosmic platform: deletes the store's rows that match.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Data;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject d : Data.query(entity, filters)) {
            n += Data.delete(entity, d.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(MainEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Data.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
