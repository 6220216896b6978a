// Stand-in for the Kingdee Cosmic platform: a form's metadata, built from designer metadata {formmeta, entitymeta, ...}.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;

public class FormMetadata extends AbstractMetadata {
    private final JSONObject design;
    private final List<Object> items = new ArrayList<>();
    private final EntityMetadata entityMetadata;

    public FormMetadata(Map<String, Object> designMeta) {
        design = MetadataDao.copy(designMeta);
        JSONObject fm = design.getJSONObject("formmeta");
        setId(fm.getString("Id"));
        for (int i = 0; fm.getJSONArray("Items") != null && i < fm.getJSONArray("Items").size(); i++) {
            JSONObject item = fm.getJSONArray("Items").getJSONObject(i);
            // Other controls stay raw JSON maps; the platform builds a typed control for each.
            items.add("NoCodeBizButtonAp".equals(item.getString("_Type_")) ? new NoCodeBizButtonAp(item) : item);
        }
        JSONObject first = items.isEmpty() ? new JSONObject() : (JSONObject) items.get(0);
        entityMetadata = new EntityMetadata(design.getJSONObject("entitymeta"), first.getString("dbRoute"));
    }

    /** The form's control items: the designer item maps (or objects that serialize to them). */
    public List<Object> getItems() {
        return items;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setBizappId(String bizappId) {
        design.getJSONObject("formmeta").put("BizappId", bizappId);
        design.put("bizappid", bizappId);
    }

    /** The designer metadata again, with the current items and entity metadata. */
    public Map<String, Object> buildDesignMeta(String lang) {
        // Ignores lang and returns the same copy for every language, unlike the platform, which
        // localizes for it.
        JSONObject copy = MetadataDao.copy(design);
        copy.getJSONObject("formmeta").put("Items", JSON.parseArray(JSON.toJSONString(items, SerializerFeature.DisableCircularReferenceDetect)));
        copy.put("entitymeta", MetadataDao.copy(entityMetadata.getDesign()));
        return copy;
    }
}
