// Stand-in for the Kingdee Cosmic platform: loads and creates data rows over the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Data;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /**
     * The stub sorts in memory by the text of the first orderBy field only, so 10 comes before 9,
     * while the platform's database ordering compares numbers as numbers.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = Data.query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] o = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(d -> String.valueOf(QFilter.valueAt(d, o[0])));
            found.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : found) {
            out.add(Data.select(d, selectFields));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Data.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Data.byPk(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
