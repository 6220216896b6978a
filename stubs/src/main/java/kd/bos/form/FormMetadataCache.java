// Stand-in for the Kingdee Cosmic platform: form configurations from the store's forms (the entity type id is the form id).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        JSONObject f = Store.form(formId);
        return f == null ? null : new FormConfig(f.getString("id"));
    }
}
