// Stand-in for the Kingdee Cosmic platform: builds no-code rule records (not served by this stand-in yet).
package kd.bos.nocode.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class NoCodeRuleService {
    public DynamicObject genRule(Map<String, Object> data, int type) {
        throw new UnsupportedOperationException("NoCodeRuleService.genRule is not served by this stand-in yet");
    }
}
