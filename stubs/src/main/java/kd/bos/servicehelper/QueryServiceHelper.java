// Stand-in for the Kingdee Cosmic platform: queries over the store; rows come flat, a path such as "ref.prop" as its own key.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Data;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, Object pk) {
        return Data.byPk(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject d : BusinessDataServiceHelper.load(entity, "*", filters, orderBy)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            for (String f : selectFields.split(",")) {
                row.set(f.trim(), QFilter.valueAt(d, f.trim()));
            }
            out.add(row);
        }
        return out;
    }
}
