// Stand-in for the Kingdee Cosmic platform: the design metadata of a no-code business button (its designer item map).
package kd.bos.nocode.ext.metadata.form.control;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.nocode.ext.form.control.NoCodeBizButton;

public class NoCodeBizButtonAp extends JSONObject {
    public NoCodeBizButtonAp(Map<String, Object> item) {
        super(item);
    }

    public LocaleString getName() {
        return new LocaleString(getString(containsKey("Name") ? "Name" : "name"));
    }

    public Object buildRuntimeControl() {
        NoCodeBizButton b = new NoCodeBizButton(getString("operation"));
        b.setKey(getString(containsKey("Key") ? "Key" : "key"));
        return b;
    }

    public void setTriggerProcess(String v) {
        put("TriggerProcess", v);
    }

    public void setTriggerProcessAfterInput(String v) {
        put("TriggerProcessAfterInput", v);
    }

    public void setInputForm(String v) {
        put("InputForm", v);
    }

    public void setInputContent(String v) {
        put("InputContent", v);
    }
}
