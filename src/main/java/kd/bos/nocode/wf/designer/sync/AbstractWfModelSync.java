/*
 * Builds, for each workflow designer node, the variable list and the validation error list that
 * the designer shows, and writes them into JSON maps keyed by node id. buildVariable calls the
 * subclass hooks hasVar and genVars, then postSetVars nests the fields that belong to the first
 * record variable under it. buildError calls genErrors and stores whatever it adds. addVar gives
 * every variable entry its shape, including the record title, billEntityId and displayProp for
 * "pk" types. The expendChildren helpers attach child variable lists for single records, multiple
 * records or API outputs.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.MultiRefBillInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasTriggerProcess;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 模型同步抽象基类
 */
public abstract class AbstractWfModelSync<T extends NoCodeWfGraphCell> implements IWfModelSync<T> {

    protected static final Log logger = LogFactory.getLog(AbstractWfModelSync.class);

    /**
     * 同步参数
     */
    protected WfDesignerMetaSyncEvent syncArgs;
    /**
     * 元数据模型
     */
    protected NoCodeWfMetaData ncMetaData;

    protected static final String KEY_NODE_ID = "nodeId";
    protected static final String KEY_VAR = "var";
    /**
     * Joins a type caption and a field caption, for example "[文本]" and "节点名称" give "[文本]节点名称".
     */
    protected static final String KEY_TITLE_FORMAT = "%s%s";
    protected static final String KEY_VALUE_FORMAT = "%s.%s";
    protected static final String KEY_TYPE_TEXT = "text";
    protected static final String KEY_ERRORS = "errors";

    /**
     * 校验信息报错
     */
    protected JSONObject errors;

    /**
     * 变量清单
     */
    protected JSONObject variables;

    /**
     * 上下文
     */
    protected WfDesignerCtx ctx;

    /**
     * The variables and errors fields stay null when the event param lacks their key.
     * buildVariable and buildError write into the maps passed to them, not into these fields.
     */
    public AbstractWfModelSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        this.syncArgs = syncArgs;
        this.ctx = ctx;
        // 从同步参数中取变量清单和校验信息
        if (this.syncArgs.getParam().containsKey(WfConsts.SyncTypeEnum.VARIABLES.getCode())) {
            variables = (JSONObject) this.syncArgs.getParam().get(WfConsts.SyncTypeEnum.VARIABLES.getCode());
        }
        if (this.syncArgs.getParam().containsKey(WfConsts.SyncTypeEnum.ERRORS.getCode())) {
            errors = (JSONObject) this.syncArgs.getParam().get(WfConsts.SyncTypeEnum.ERRORS.getCode());
        }
        this.ncMetaData = ncMetaData;
    }


    @Override
    public void buildVariable(JSONObject variables, T node) {

        boolean hasV = hasVar(node);

        // 初始化时，没有变量的节点跳过
        if ( !hasV && syncArgs.isInit())
            return;

        // 生成变量
        JSONArray fieldVars = new JSONArray();
        // Outside init, a node without variables still gets an empty array, so any list stored
        // earlier for it is replaced.
        if (hasV) {
            genVars(node, fieldVars);
            postSetVars(node, fieldVars);
        }
        // Variables built for a node with a blank id are dropped, because there is no key to store
        // them under.
        if (StringUtils.isNotBlank(node.getId())) {
            variables.put(node.getId(), fieldVars);
        }
    }

    /**
     * 是否含有变量
     *
     * @param node
     * @return
     */
    protected abstract boolean hasVar(T node);

    /**
     * 生成该节点下的变量
     *
     * @param node
     * @param fieldVars
     */
    protected abstract void genVars(T node, JSONArray fieldVars);

    /**
     * 变量生成后的后置处理：把记录变量所属单据的字段变量归入其子节点
     *
     * @param node
     * @param fieldVars
     */
    protected void postSetVars(T node, JSONArray fieldVars) {
        // Only the first variable marked isRec is used as the parent. For example [rec(owner "a"),
        // x(owner "a"), y(owner "b")] becomes [rec{children:[x]}, y].
        if (fieldVars.size() > 0) {
            // 处理引用数据
            JSONObject refField = (JSONObject) fieldVars.stream().filter(f -> f instanceof JSONObject && isRec( (JSONObject) f)).findFirst().orElse(null);
            if (refField != null) {
                // The option here cannot be null, because isRec returns true only when an option
                // map exists.
                Map<String, Object> option = (Map<String, Object>) refField.get("option");
                String ownerFormId = (String) option.get("ownerFormId");
                if (StringUtils.isNotBlank(ownerFormId)) {
                    List<Object> ownedFieldVars = fieldVars.stream().filter(f -> f instanceof JSONObject && !isRec( (JSONObject) f) && isOwner( (JSONObject) f, ownerFormId)).collect(Collectors.toList());
                    if (!ownedFieldVars.isEmpty()) {
                        JSONArray childFieldVars = new JSONArray(ownedFieldVars.size());
                        childFieldVars.addAll(ownedFieldVars);
                        option.put("children", childFieldVars);
                        // Unlike the expendChildren helpers, which set cannotAssign to true, these
                        // nested fields stay assignable.
                        option.put("isMulti", false);
                        option.put("cannotAssign", false);
                        // Owned fields are removed from the top level so each one appears only
                        // once, under its record.
                        fieldVars.removeAll(ownedFieldVars);
                    }
                }
            }
        }

    }

    /**
     * Returns false when the option or the isRec flag is missing. A flag that is present is
     * unboxed as a boolean.
     */
    private boolean isRec(JSONObject fieldVar) {
        Map<String, Object> option = (Map<String, Object>) fieldVar.get("option");
        if (option == null) {
            return false;
        }
        return option.containsKey("isRec") && (boolean) option.get("isRec");
    }

    private boolean isOwner(JSONObject fieldVar, String ownerFormId) {
        Map<String, Object> option = (Map<String, Object>) fieldVar.get("option");
        if (option == null) {
            return false;
        }
        // The match ignores case. A field whose ownerFormId is null is never treated as owned.
        return ownerFormId.equalsIgnoreCase((String) option.get("ownerFormId"));
    }

    /**
     * Builds a {title, value, type, option} entry, appends it to fieldVars and returns it. A null
     * option is replaced by a new map. A map the caller passes in is changed in place, because the
     * pk branch and fixupValueItems add keys to it.
     */
    protected JSONObject addVar(String title, String value, String type, Map<String, Object> option, JSONArray fieldVars, T node) {
        JSONObject fieldVar = new JSONObject();
        fieldVar.put("title", title);
        fieldVar.put("value", value);
        fieldVar.put("type", type);
        if (option == null) {
            option = new HashMap<>();
        }

        // Any type beginning with "combo" has its valueItems flattened to single-language names.
        if (StringUtils.isNotBlank(type) && type.startsWith("combo")) {
            // value item 兼容多语言
            this.fixupValueItems(type, option);
        }

        // 表单id类型的变量处理
        if ("pk".equalsIgnoreCase(type) && (node instanceof IHasFormId)) {
            // This branch applies only to pk variables of nodes that carry a target form.
            IHasFormId theNode = (IHasFormId) node;

            // A variable is retitled as a record and marked isRec when visible is absent or true.
            // A hidden pk variable keeps its given title.
            if (!option.containsKey("visible") || (boolean) option.get("visible")) {

                String nodeName = ((NoCodeWfNode) node).getName();

                // The first matching node kind wins. Other node kinds keep their own name.
                if (node instanceof NoCodeWfNodeQueryData) {
                    nodeName = "查找";
                } else if (node instanceof NoCodeWfNodeUpdateBill) {
                    nodeName = "修改";
                } else if (node instanceof NoCodeWfNodeNewBill) {
                    nodeName = "新增";
                } else if (node instanceof NoCodeWfNodeApiInvoke) {
                    nodeName = "返回";
                } else if (node instanceof NoCodeWfNodeStart) {
                    nodeName = "触发流程";
                }

                // For a target caption "Orders" on a new-bill node the title becomes
                // "[Orders][单条]新增的记录".
                String rootNodeName = String.format("[%s][%s]%s的记录", theNode.getTargetFormCaption(), "单条", nodeName);
                fieldVar.put("title", rootNodeName);
                option.put("isRec", true);
            }

            // billEntityId is set whether or not the variable is visible.
            option.put("billEntityId", theNode.getTargetFormId());

            // 补充默认显示字段
            if (StringUtils.isEmpty((String) option.get("displayProp"))) {
                // The default display is the first five column ids joined by commas, for example
                // "a,b,c,d,e".
                List<ShowColumnInfo> showColumnInfos = NcEntityTypeUtil.buildRefBillPropsData(theNode.getTargetFormId());
                String displayProps = showColumnInfos.stream().limit(5).map(ShowColumnInfo::getId).collect(Collectors.joining(","));
                option.put("displayProp", displayProps);
            }

        } else if ("pk".equalsIgnoreCase(type) && (node instanceof NoCodeWfNodeApiInvoke)) { // API节点返回的PK类型
            // This branch is reached only by API nodes that do not carry a form id. They get a
            // fixed record title and no billEntityId.
            String rootNodeName = String.format("[%s][%s]%s的记录", "API", "单条", "返回");
            fieldVar.put("title", rootNodeName);
            option.put("isRec", true);

        }

        // An empty option is left out of the entry altogether.
        if (!option.isEmpty()) {
            fieldVar.put("option", option);
        }
        fieldVars.add(fieldVar);
        return fieldVar;
    }

    
    /**
     * 处理 "valueItems":[{"value" : "1", "name" : {"zh_CN" : "Item1", "zh_HK" : "Item2"} }, ... ]   to
     * "valueItems":[{"value" : "1", "name" : "Item1"}, ...]
     *
     * @param type
     * @param option
     */
    private void fixupValueItems(String type, Map<String, Object> option) {

        // A valueItems value that is not an ArrayList is left exactly as it is.
        Object valueItemsObj = option.get("valueItems");
        
        if( valueItemsObj != null && !( valueItemsObj instanceof ArrayList ) )  {
            return;
        }

        // When valueItems is missing, the default items for the combo type are loaded instead.
        List<ValueMapItem> valueItems = valueItemsObj == null
                ? NcEntityTypeUtil.getSelectItems(type)
                : (List<ValueMapItem>) valueItemsObj;

        // A null or empty list leaves option unchanged.
        if (valueItems != null && !valueItems.isEmpty()) {
            JSONArray items = new JSONArray();
            for (ValueMapItem valueItem : valueItems) {
                // Items marked invisible are dropped from the result.
                if (!valueItem.isItemVisible()) {
                    continue;
                }
                JSONObject item = new JSONObject();
                // The name object is turned into a single string with toString.
                item.put("name", valueItem.getName().toString());
                item.put("value", valueItem.getValue());
                items.add(item);
            }

            // The original list is replaced by the new JSONArray of {name, value} entries.
            option.put("valueItems", items);
        }
    }

    /**
     * Returns null, and adds nothing, when the id is blank, the metadata is null, or no name
     * variable exists. Otherwise a variable name "x" gives the value "${proc.x}". This method does
     * not go through addVar, so the entry has no option.
     */
    protected JSONObject addNodeNameVar(T node, JSONArray fieldVars) {
        if (!StringUtils.isBlank(node.getId()) && ncMetaData != null) {
            String nodeNameVar = VariableHelper.getNodeNameVar(node.getId(), this.ctx, ncMetaData);
            if (StringUtils.isBlank(nodeNameVar)) {
                return null;
            }

            JSONObject fieldVar = new JSONObject();
            fieldVar.put("title", String.format(KEY_TITLE_FORMAT, "[文本]", "节点名称"));
            fieldVar.put("value", String.format("${proc.%s}", nodeNameVar));
            fieldVar.put("type", KEY_TYPE_TEXT);

            fieldVars.add(fieldVar);
            return fieldVar;
        }
        return null;
    }

    @Override
    public void buildError(JSONObject errors, T node) {
        // Nodes with a blank id get no error entry.
        if (StringUtils.isBlank(node.getId())) {
            return;
        }
        JSONArray theErrors = new JSONArray();
        genErrors(node, theErrors);
        // On init, a node without errors is not written. Outside init, an empty array is stored so
        // that earlier errors are cleared.
        if (theErrors.isEmpty() && syncArgs.isInit()) {
            return;
        }
        errors.put(node.getId(), theErrors);
    }

    /**
     * 节点校验
     *
     * @param node
     * @param errors
     */
    protected abstract void genErrors(T node, JSONArray errors);

    /**
     * 节点校验错误添加
     *
     * @param type
     * @param msg
     * @param property
     * @param errors
     */
    protected void addErr(String type, String msg, String property, JSONArray errors) {
        // Each error entry has the form {type, msg, prop}, which matches addRequiredErr.
        JSONObject err = new JSONObject();
        err.put("type", type);
        err.put("msg", msg);
        err.put("prop", property);
        errors.add(err);
    }

    /**
     * 节点校验不能为空
     *
     * @param property
     * @param title
     * @param errors
     */
    protected static void addRequiredErr(String property, String title, JSONArray errors) {
        // The type is always "error" and the message is the title followed by "不能为空".
        JSONObject err = new JSONObject();
        err.put("type", "error");
        err.put("msg", String.format("%s%s", title, "不能为空"));
        err.put("prop", property);
        errors.add(err);
    }

    /**
     * Maps a data type code to its caption. getDataTypeCaption returns null for any code not
     * listed here, such as "pk".
     */
    private static final Map<String, String> MAPPING_DICT_DATA_TYPE = new HashMap<>();

    static {
        MAPPING_DICT_DATA_TYPE.put("text", "文本");
        MAPPING_DICT_DATA_TYPE.put("bool", "逻辑");
        MAPPING_DICT_DATA_TYPE.put("date", "日期:年月日");
        MAPPING_DICT_DATA_TYPE.put("time", "日期:时分秒");
        MAPPING_DICT_DATA_TYPE.put("number", "数字");
        MAPPING_DICT_DATA_TYPE.put("person", "人员");
        MAPPING_DICT_DATA_TYPE.put("org", "组织");
    }

    protected String getDataTypeCaption(String dataType) {
        return MAPPING_DICT_DATA_TYPE.get(dataType);
    }

    /**
     * triggerProcess holds comma-separated flow ids. If one of them matches this flow's id,
     * ignoring case, and the node has no gateway entry, a single error is added and the method
     * returns. Nothing is checked when the flow has no start node.
     */
    protected void genErrors_TriggerProcess(IHasTriggerProcess node, JSONArray errors) {


        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(this.ncMetaData);

        if (node != null && startNode != null && !StringUtils.isBlank(node.getTriggerProcess())) {
            // The trigger node is cast to a graph cell to read its id for the gateway lookup.
            String nodeId = ((NoCodeWfGraphCell) node).getId();
            String[] procs = node.getTriggerProcess().split(",");
            for (String proc : procs) {
                boolean isSameThis = this.ncMetaData.getId().equalsIgnoreCase(proc);
                if (isSameThis) {
                    // A self-reference is allowed when the node has entries in the context's
                    // gateway map.
                    List<Tuple<String, String>> tuples = ctx.getBelongToGatewayNode().get(nodeId);
                    if (tuples == null || tuples.isEmpty()) {
                        addErr("error", "触发流程引用了本流程，可能导致流程无限循环，请检查", "triggerProcess", errors);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 把节点上的单个单据实体下展开，形式为当前节点记录.XX
     *
     * @param option
     * @param formId
     */
    protected void expendChildrenToSimpleRefBill(Map<String, Object> option, String formId, String value, boolean expendOnlyInExp) {
        // Leaves option untouched when formId is blank or the form has no columns. Otherwise each
        // child value encodes formId, the column id and value through MultiRefBillInfo.
        if (StringUtils.isBlank(formId)) {
            return;
        }
        List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(formId);
        if (showColumns == null || showColumns.isEmpty()) {
            return;
        }
        JSONArray fieldVars = new JSONArray(showColumns.size());

        for (ShowColumnInfo showColumn : showColumns) {
            // The pk column is skipped because the record itself is already the parent variable.
            if ("pk".equalsIgnoreCase(showColumn.getType())) {
                continue;
            }

            JSONObject fieldVar = new JSONObject();
            String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(showColumn.getType(), showColumn.getOption());

            fieldVar.put("title", String.format(KEY_TITLE_FORMAT, dataTypeCaption, showColumn.getCaption()));
            fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, showColumn.getId(), value)));
            fieldVar.put("type", showColumn.getType());
            fieldVar.put("option", showColumn.getOption());
            fieldVars.add(fieldVar);
        }

        option.put("children", fieldVars);
        option.put("isMulti", false);
        // cannotAssign is true here, unlike the record nesting in postSetVars.
        option.put("cannotAssign", true);
        option.put("billEntityId", formId);
        // expendOnlyInExp is written only when true, and is otherwise absent.
        if (expendOnlyInExp) {
            option.put("expendOnlyInExp", true);
        }
    }

    /**
     * 把节点上的多条单据下展开
     *
     * @param option
     * @param formId
     * @param value
     */
    protected void expendChildrenToMultiRefBill(Map<String, Object> option, String formId, String value, boolean expendOnlyInExp) {
        if (StringUtils.isBlank(formId)) {
            return;
        }
        List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(formId);
        if (showColumns == null || showColumns.isEmpty()) {
            return;
        }
        JSONArray fieldVars = new JSONArray(showColumns.size());
        String formCaption = NcEntityTypeUtil.getFormCaption(formId);

        for (ShowColumnInfo showColumn : showColumns) {
            JSONObject fieldVar = new JSONObject();
            // In the multi-record form, the pk column is kept as a "关联的记录" child whose type comes
            // from getRefType.
            if ("pk".equalsIgnoreCase(showColumn.getType())) {
                fieldVar.put("title", String.format("[%s]%s", formCaption, "关联的记录"));
                fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, showColumn.getId(), value)));
                fieldVar.put("type", getRefType(formId));
                Map<String, Object> pkOption = new HashMap<>();
                pkOption.put("billEntityId", formId);
                pkOption.put("isMulti", false);
                fieldVar.put("option", pkOption);

            } else {
                String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(showColumn.getType(), showColumn.getOption());
                fieldVar.put("title", String.format(KEY_TITLE_FORMAT, dataTypeCaption, showColumn.getCaption()));
                fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, showColumn.getId(), value)));
                fieldVar.put("type", showColumn.getType());
                fieldVar.put("option", showColumn.getOption());
            }
            fieldVars.add(fieldVar);

        }

        option.put("children", fieldVars);
        // isMulti is true here, which sets it apart from expendChildrenToSimpleRefBill.
        option.put("isMulti", true);
        option.put("cannotAssign", true);
        option.put("billEntityId", formId);
        if (expendOnlyInExp) {
            option.put("expendOnlyInExp", true);
        }
    }


    /**
     * Children come from the API's output parameters rather than from form columns. formId must
     * still be non-blank and is used in each encoded value and in billEntityId.
     */
    protected void expendChildrenToMultiByApi(Map<String, Object> option, String apiId, String formId, String value, boolean expendOnlyInExp) {
        if (StringUtils.isBlank(formId)) {
            return;
        }
        List<ShowColumnInfo> openApiOutParams = OpenApiUtil.getOpenApiOutParams(apiId);
        if (openApiOutParams == null || openApiOutParams.isEmpty()) {
            return;
        }
        JSONArray fieldVars = new JSONArray(openApiOutParams.size());
        for (ShowColumnInfo showColumn : openApiOutParams) {
            JSONObject fieldVar = new JSONObject();
            fieldVar.put("title", String.format(KEY_TITLE_FORMAT, showColumn.getTypeCaption(), showColumn.getCaption()));
            // 出参配置了 Api_OutPropName 时用它作属性名，否则用字段id
            String propName = showColumn.getId();
            if (showColumn.getOption().containsKey("Api_OutPropName")) {
                propName = (String) showColumn.getOption().get("Api_OutPropName");
            }
            fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId,
                    propName, value)));
            fieldVar.put("type", showColumn.getType());
            fieldVar.put("option", showColumn.getOption());
            fieldVars.add(fieldVar);

        }

        option.put("children", fieldVars);
        option.put("isMulti", true);
        option.put("cannotAssign", true);
        option.put("billEntityId", formId);
        if (expendOnlyInExp) {
            option.put("expendOnlyInExp", true);
        }
    }

    /**
     * 按单据返回引用类型：user、org，其余为 refbill
     *
     * @param formId
     * @return
     */
    private String getRefType(String formId) {
        // The user check runs before the org check, so a form that passes both checks is reported
        // as "user".
        if (NcEntityTypeUtil.isRefBillOfUser(formId)) {
            return "user";
        }
        if (NcEntityTypeUtil.isRefBillOfOrg(formId)) {
            return "org";
        }
        return "refbill";
    }

    /**
     * 微服务节点的出参中是否含有 QueryDataSet
     *
     * @param nodeId
     * @return
     */
    protected boolean isMultiQueryDataset(String nodeId) {
        // Finds the node by id, ignoring case. The result is true only for an auto micro-service
        // node that has an output parameter numbered "QueryDataSet".
        Optional<NoCodeWfNode> first = this.ncMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(nodeId)).findFirst();
        if (first.isPresent()) {
            NoCodeWfNode noCodeWfNode = first.get();
            if (noCodeWfNode instanceof NoCodeWfNodeAutoMicroSrv) {
                NoCodeWfNodeAutoMicroSrv autoNode = (NoCodeWfNodeAutoMicroSrv) noCodeWfNode;
                return autoNode.getOutParams().stream().anyMatch(p -> "QueryDataSet".equalsIgnoreCase(p.getNumber()));
            }
        }
        return false;
    }

    /**
     * Adds two user variables with the same title. The first is visible, has a displayProp and the
     * value "${proc.X}". The second is hidden and has the value "${proc.X.name}". Because their
     * type is "user", the pk record branch of addVar never applies to them.
     */
    protected void addAssigneeVar(String varCaption, T node, JSONArray fieldVars) {
        // 处理用户类型数据
        String nodeAssigneeVar = VariableHelper.getNodeAssigneeVar(node.getId(), this.ctx, this.ncMetaData);
        Map<String, Object> option = new HashMap<>(1);
        Map<String, Object> optionName = new HashMap<>(1);
        option.put("billEntityId", "bos_user");

        List<ShowColumnInfo> showColumnInfos = NcEntityTypeUtil.buildRefBillPropsData("bos_user");
        String displayProps = showColumnInfos.stream().limit(5).map(ShowColumnInfo::getId).collect(Collectors.joining(","));
        option.put("displayProp", displayProps);
        optionName.put("billEntityId", "bos_user");
        // The caption is computed from the option that already holds billEntityId and displayProp.
        String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption("user", option);
        addVar(String.format(KEY_TITLE_FORMAT, dataTypeCaption, varCaption), String.format("${proc.%s}", nodeAssigneeVar), "user", option, fieldVars, node);
        // The name variable is kept out of view through its own option map, which leaves the first
        // variable's option unaffected.
        optionName.put("visible", false);
        addVar(String.format(KEY_TITLE_FORMAT, dataTypeCaption, varCaption), String.format("${proc.%s}", nodeAssigneeVar + ".name"), "user", optionName, fieldVars, node);
    }

}
