// Stand-in for the Kingdee Cosmic platform: rule and association requests of a form designer.
package kd.bos.nocode.ext.defvalue;

import java.util.Map;

public interface RuleListener {
    void getBizRule(Map<String, Object> data);

    void getBizRules(Map<String, Object> data);

    void getFormRules(Map<String, Object> data);

    void saveBizRule(Map<String, Object> data);

    void saveFormRule(Map<String, Object> data);

    void deleteBizRule(Map<String, Object> data);

    void deleteFormRule(Long ruleId);

    void getAvailableAssociationFields(String sourceFormId, String sourceFieldKey, String targetFormId);

    void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey);

    void getDesignerMetadata(String formId);
}
