// Stand-in for the Kingdee Cosmic platform: a workflow node bound to a form.
package kd.bos.nocode.ext.metadata.wf.nodes;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.stub.Store;

public interface IHasFormId {
    /** The form the node works on, possibly prefixed "appId,". */
    String getTargetFormId();

    /** The name of the target form (seed "forms"), or the form id when the form is unknown. */
    @JSONField(serialize = false)
    default String getTargetFormCaption() {
        String id = getTargetFormId();
        if (id == null) {
            return null;
        }
        id = id.substring(id.indexOf(',') + 1);
        JSONObject f = Store.form(id);
        Object name = f == null ? null : f.get("name");
        if (name instanceof JSONObject) {
            name = ((JSONObject) name).getString("zh_CN");
        }
        return name == null ? id : name.toString();
    }
}
