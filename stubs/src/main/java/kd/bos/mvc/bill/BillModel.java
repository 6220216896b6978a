// Stand-in for the Kingdee Cosmic platform: a bill's data model over one row of the store.
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Data;

public class BillModel implements IBillModel {
    private final String entity;
    private DynamicObject data;
    private Object pk;
    private boolean changed;

    /** Loads the row with this pk, or new data when pk is null. */
    public BillModel(String entity, Object pk) {
        this.entity = entity;
        if (pk == null) {
            createNewData();
        } else {
            load(pk);
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public boolean isDataLoaded() {
        return data != null;
    }

    @Override
    public void createNewData() {
        data = BusinessDataServiceHelper.newDynamicObject(entity);
        pk = null;
        changed = false;
    }

    /** New data holding the current values, without the pk (what the copy operation does). */
    public void copyData() {
        DynamicObject from = data;
        createNewData();
        from.toMap().keySet().stream().filter(k -> !"id".equals(k)).forEach(k -> data.set(k, from.get(k)));
    }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, value);
        changed = true;
    }

    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void setPKValue(Object pk) {
        this.pk = pk;
    }

    @Override
    public void load(Object pk) {
        this.pk = pk;
        data = Data.byPk(entity, pk);
        changed = false;
    }

    @Override
    public void syncDataFromDB(List<String> fields) {
        DynamicObject stored = Data.byPk(entity, pk != null ? pk : data.getPkValue());
        if (stored != null) {
            fields.forEach(f -> data.set(f, stored.get(f)));
        }
    }

    @Override
    public void updateCache() {
        changed = false;
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
