// Stand-in for the Kingdee Cosmic platform: common no-code constants.
package kd.bos.nocode.constant;

import kd.bos.stub.Store;

public final class CommonConstants {
    public static final String USER_DESC = "用户";
    public static final String ORG_DESC = "组织";
    public static final String ORG_MANAGER_DESC = "组织负责人";
    public static final String APP_ROLE_DESC = "应用角色";

    private CommonConstants() {
    }

    /** Whether a form-designer element type is not offered in no-code forms (seed "nonImplElements": [ids]). */
    public static boolean isNonImplElement(String elementTypeId) {
        return elementTypeId != null && Store.list("nonImplElements").contains(elementTypeId);
    }
}
