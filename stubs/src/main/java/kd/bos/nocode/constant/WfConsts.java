// Stand-in for the Kingdee Cosmic platform: no-code workflow constants, variable patterns and enums.
package kd.bos.nocode.constant;

import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class WfConsts {
    public static final String NODE_START_START_TIME_NAME = "开始时间";
    public static final String NODE_START_END_TIME_NAME = "结束时间";
    public static final String NODE_START_LOOP_TYPE_NAME = "重复周期";
    public static final String NODE_START_TRIGGER_TIME_NAME = "触发时间";

    /** Any variable: ${...}. */
    public static final Pattern varPattern = Pattern.compile("\\$\\{[^{}]+\\}");
    /** A field of the process's own record: ${model.field}. */
    public static final Pattern varModelPattern = Pattern.compile("\\$\\{model\\.[^{}]+\\}");
    public static final Pattern varModelWithIdPattern = Pattern.compile("\\$\\{model\\.[^{}]+\\.id\\}");
    /** A process variable: ${proc.macro.item}, ${proc.procName}. */
    public static final Pattern varProcPattern = Pattern.compile("\\$\\{proc\\.[^{}]+\\}");
    /** A node's handler: ${proc.<nodeId>Assignee}, ${proc.<nodeId>Assignee.name}. */
    public static final Pattern varProcPattern_ASSIGNEE = Pattern.compile("\\$\\{proc\\.[^{}]*Assignee(\\.name)?\\}");
    public static final Pattern varProcWithIdPattern = Pattern.compile("\\$\\{proc\\.[^{}]+_id\\}");
    /** A field of referenced record(s), see MultiRefBillInfo: ${disp.formId.field.encodedValue}. */
    public static final Pattern VAR_DISP_PATTERN = Pattern.compile("\\$\\{disp\\.[^{}]+\\}");
    /** Groups: 1 form id, 2 field. */
    public static final Pattern VAR_DISP_PATTERN_OF_FIELD = Pattern.compile("\\$\\{disp\\.([^.{}]+)\\.([^.{}]+)\\.[^.{}]*\\}");
    /** A result of a node: ${proc.<nodeId>ExecuteResult.<field>}; groups: 1 node id, 2 field. */
    public static final Pattern VAR_PROC_PATTERN_OF_EXECUTERESULT = Pattern.compile("\\$\\{proc\\.([^.{}]+?)_?ExecuteResult\\.([^{}]+)\\}");
    public static final Pattern VAR_PROC_PATTERN_OF_EXECUTERESULT_QUERYDATASET =
            Pattern.compile("\\$\\{proc\\.([^.{}]+?)_?ExecuteResult\\.QueryDataSet(_id)?\\}");

    private WfConsts() {
    }

    public enum SyncTypeEnum {
        ALL("all"), VARIABLES("variables"), ERRORS("errors");

        private final String code;

        SyncTypeEnum(String code) { this.code = code; }

        public String getCode() { return code; }
    }

    public enum QueryModeEnum { byfilter, byapi, byrela }

    public enum QueryNumberEnum {
        one, multi;

        public String getCode() { return name(); }
    }

    public enum NewModeEnum { one, multi }

    public enum ApiQueryNumberEnum { single, multi }

    public enum QueryDataFetchType {
        DYNAMIC("dynamic");

        private final String code;

        QueryDataFetchType(String code) { this.code = code; }

        public String getCode() { return code; }
    }

    /** The "QueryResult" variable of a query node: whether it found records. */
    public enum QueryResultEnum {
        FOUND("1", "找到记录"), NOT_FOUND("0", "未找到记录");

        private final String code;
        private final String name;

        QueryResultEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /** The combo items [{value, name}] (a JSONArray, so the sync keeps them as they are). */
        public static JSONArray getItems() {
            JSONArray items = new JSONArray();
            for (QueryResultEnum e : values()) {
                JSONObject item = new JSONObject(true);
                item.put("value", e.code);
                item.put("name", e.name);
                items.add(item);
            }
            return items;
        }
    }

    /** When a form-submit trigger fires. */
    public enum FireTypeEnum {
        FIRST("first", "首次提交时"), EVERY("every", "每次提交时"), NONE("", "");

        private final String code;
        private final String name;

        FireTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() { return code; }
        public String getName() { return name; }

        /** NONE for an unknown or missing code. */
        public static FireTypeEnum getByCode(String code) {
            for (FireTypeEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return NONE;
        }
    }

    /** Types of the custom variables of a calculation node. */
    public enum CustomVarTypeEnum {
        TEXT("text"), NUMBER("number"), DATE("date"), BOOL("bool");

        private final String code;

        CustomVarTypeEnum(String code) { this.code = code; }

        public String getCode() { return code; }

        /** TEXT for an unknown or missing code. */
        public static CustomVarTypeEnum getByCode(String code) {
            for (CustomVarTypeEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return TEXT;
        }
    }

    /** Whether a running workflow locks a record against editing. */
    public enum WfLockStatusEnum {
        LOCKED("locked"), UNLOCKED("unlocked");

        private final String code;

        WfLockStatusEnum(String code) { this.code = code; }

        public String getCode() { return code; }
    }
}
