// Stand-in for the Kingdee Cosmic platform: a reference property pointing at another entity (seed type "ref", or "mulref", with refEntity).
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.stub.Store;

public class DynamicComplexProperty extends DynamicProperty implements INoCodeRefBillProp {
    private final String refEntity;

    public DynamicComplexProperty(String name, String type, String refEntity) {
        super(name, type);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    @Override
    public String getBillEntityId() {
        JSONObject f = Store.form(refEntity);
        return f == null ? refEntity : f.getString("id");
    }

    @Override
    public String getBillEntityNumber() {
        JSONObject f = Store.form(refEntity);
        return f == null ? refEntity : f.getString("number");
    }

    @Override
    public boolean isMultiSelect() {
        return "mulref".equals(getType());
    }

    /** The seed property's custom "RefTableKey". */
    @Override
    public String getRefTableKey() {
        return (String) getCustomProperty("RefTableKey");
    }

    /** The seed property's custom "PropsDisplay". */
    @Override
    public String getPropsDisplay() {
        return (String) getCustomProperty("PropsDisplay");
    }
}
