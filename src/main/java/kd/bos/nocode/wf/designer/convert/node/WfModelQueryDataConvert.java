/*
 * Converts a workflow "query data" node between its stored form and its designer display form, and
 * builds the automatic service call that the node runs. Every method branches on the query mode.
 * byfilter works from formId and filter. byapi works from apiId and apiFilter. Any other mode,
 * including null, is treated as the relation mode driven by refbillField. onAfterLoad,
 * onBeforeSave and genOutParams all fill the node's cached refBillFormId when it is blank, and
 * onBeforeSave sets the single-or-multi query number before the superclass save runs.
 * genAutoService, genInParams and genOutParams then describe the service method, its inputs and
 * its output variables.
 */
package kd.bos.nocode.wf.designer.convert.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * Query node converter; the service class and cloud settings come from the auto-micro-service base
 * class, and this class adds the query-specific method name, inputs and outputs.
 */
public class WfModelQueryDataConvert extends WfModelAutoMicroServiceConvert<NoCodeWfNodeQueryData> {

    public WfModelQueryDataConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    /**
     * Answers true for every query node, whatever its content.
     */
    @Override
    protected boolean needFixupOutParams(NoCodeWfNodeQueryData node) {
        return true;
    }

    @Override
    protected NoCodeWfNodeQueryData convertTo_CreateNode() {
        return new NoCodeWfNodeQueryData();
    }

    /**
     * 将当前节点转换为展示节点
     * @param node   原始节点对象
     * @param disp   转换后的展示节点对象
     * @return
     */
    @Override
    protected boolean convertTo_disp(NoCodeWfNodeQueryData node, NoCodeWfNodeQueryData disp) {
        // Replaces ids with readable captions in the display copy; the stored node itself is never
        // changed here.
        if (node.getQueryModel() == WfConsts.QueryModeEnum.byfilter) {
            if (StringUtils.isNotBlank(node.getFormId())) {
                disp.setFormId(NcEntityTypeUtil.getFormCaption(node.getFormId()));
            }
        } else if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
            if (StringUtils.isNotBlank(node.getApiId())) {
                disp.setApiId(OpenApiUtil.getFormCaptionByApiId(node.getApiId()));
            }
        } else {
            //  根据关联的单据变量，获取单据名称
            JSONObject variable = VariableHelper.findVariable(node.getId(), node.getRefbillField(), ctx.getVariables(), ncMetaData, ctx);
            if (variable != null && !variable.isEmpty()) {
                disp.setRefbillField((String) variable.get("title"));
            }
            // This default only survives when the node's mode is null, because a non-null mode is
            // copied over it below.
            disp.setQueryModel(WfConsts.QueryModeEnum.byrela);
        }
        // 校对数量
        disp.setQueryNumber(node.getQueryNumber());
        if (node.getQueryModel() != null) {
            disp.setQueryModel(node.getQueryModel());
        }
        return true;
    }

    /**
     * Resolves the caption of the queried form with the same three-way branching as
     * convertTo_disp; in relation mode it first turns the bill variable into a form id.
     */
    private String getFormCaption(NoCodeWfNodeQueryData node) {
        // 获取目标单据相关信息
        if (node.getQueryModel() == WfConsts.QueryModeEnum.byfilter) {
            if (StringUtils.isNotBlank(node.getFormId())) {
                return NcEntityTypeUtil.getFormCaption(node.getFormId());
            }
        } else if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
            if (StringUtils.isNotBlank(node.getApiId())) {
                return OpenApiUtil.getFormCaptionByApiId(node.getApiId());
            }
        } else {
            String relaFormId = VariableHelper.getFormIdFromRefbillVariable(
                    node.getId(),
                    node.getRefbillField(), ctx.getVariables(), ncMetaData, ctx);
            if (StringUtils.isNotBlank(relaFormId)) {
                return NcEntityTypeUtil.getFormCaption(relaFormId);
            }
        }
        // Blank ids, or a relation variable that yields no form id, give an empty caption rather
        // than null.
        return "";
    }

    /**
     * 子类重写需要考虑是否需要重新发布
     *
     * @param node
     * @param oldNode
     * @return
     */
    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeQueryData node, NoCodeWfNodeQueryData oldNode) {
        // 1. 原始对象为空，新对象不为空，返回
        if (oldNode == null || node == null) {
            return true;
        }
        // 2. 对比查询方式和查询数量
        if (node.getQueryModel() != oldNode.getQueryModel()) {
            return true;
        }
        // Fields not checked in this method, such as orderby or topNumber, never force a new
        // version on their own.
        if (node.getQueryNumber() != oldNode.getQueryNumber()) {
            return true;
        }
        if (node.getQueryModel() == WfConsts.QueryModeEnum.byfilter) {
            if (!StringUtils.equals(node.getFormId(), oldNode.getFormId())) {
                return true;
            }
            // 对比原始的json对象
            String newFilter = SerializationUtils.toJsonString(node.getFilter());
            String oldFilter = SerializationUtils.toJsonString(oldNode.getFilter());
            if (!StringUtils.equals(newFilter, oldFilter)) {
                return true;
            }
        } else if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
            if (!StringUtils.equals(node.getApiId(), oldNode.getApiId())) {
                return true;
            }
            // 对比原始的json对象
            String newFilter = SerializationUtils.toJsonString(node.getApiFilter());
            String oldFilter = SerializationUtils.toJsonString(oldNode.getApiFilter());
            if (!StringUtils.equals(newFilter, oldFilter)) {
                return true;
            }
        } else {
            // Relation mode, and a null mode, compare only the referenced bill field.
            if (!StringUtils.equals(node.getRefbillField(), oldNode.getRefbillField())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeQueryData node, NoCodeWfNodeQueryData oldNode) {
        // 更新关联单据表单ID
        if (StringUtils.isNotBlank(node.getRefbillField())) {
            // item1 is the related form id, item2 the bill property if one is found, and item3 the
            // variable's JSON configuration.
            ThreeTuple<String, IDataEntityProperty, JSONObject> info = VariableHelper.getInfoFromRefbillVariable(
                    node.getId(), node.getRefbillField(),
                    ctx.getVariables(),
                    ncMetaData,
                    ctx);
            if (info != null) {
                node.setRefBillFormId(info.item1);
                // Only relation mode lets the referenced field decide the query number; the other
                // modes keep whatever the user chose.
                if (node.getQueryModel() == WfConsts.QueryModeEnum.byrela) {
                    // 根据节点的是否多选 多选的话 设置查找是多条，单选的话，设置查找是单条
                    IDataEntityProperty prop = info.item2;
                    // 从实体属性中获取是否多选类型信息
                    if (prop != null) {
                        // A property that is not a ref-bill property leaves the query number
                        // unchanged.
                        if (prop instanceof INoCodeRefBillProp) {
                            INoCodeRefBillProp refProp = (INoCodeRefBillProp) prop;
                            if (refProp.isMultiSelect()) {
                                node.setQueryNumber(WfConsts.QueryNumberEnum.multi);
                            } else {
                                node.setQueryNumber(WfConsts.QueryNumberEnum.one);
                            }
                        }
                    } else {
                        // 从变量配置对象中获取是否多选类型信息
                        JSONObject variable = info.item3;
                        // Without a property, the variable's option map decides; if it has no
                        // "isMulti" key, the query number is left as it was.
                        if (variable != null && variable.get("option") != null) {
                            // {"isMulti":true}
                            Map option = (Map) variable.get("option");
                            if (option.containsKey("isMulti")) {
                                if ((Boolean) option.get("isMulti")) {
                                    node.setQueryNumber(WfConsts.QueryNumberEnum.multi);
                                } else {
                                    node.setQueryNumber(WfConsts.QueryNumberEnum.one);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The superclass runs last, so it sees the refBillFormId and query number set above.
        super.onBeforeSave(node, oldNode);
    }

    @Override
    protected void genAutoService(NoCodeWfNodeQueryData node, NoCodeWfNodeQueryData oldNode) {
        // The base class fills the rest of the service description first; only the method name is
        // chosen here.
        super.genAutoService(node, oldNode);
        AutoService autoService = node.getAutoService();
        // 根据节点的查询方式，设置不同的调用方法
        if (node.getQueryModel() == WfConsts.QueryModeEnum.byfilter) {
            autoService.setMethodName("queryByFilter");
        } else if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
            autoService.setMethodName("queryByApi");
        } else {
            // A null mode also falls through to the relation method.
            autoService.setMethodName("queryByRela");
        }
    }

    /**
     * 生成自动服务的入参
     *
     * @param node
     * @param oldNode
     */
    @Override
    protected void genInParams(NoCodeWfNodeQueryData node, NoCodeWfNodeQueryData oldNode) {
        // Appends a new parameter group to the node's existing list instead of replacing it.
        List<InParams> result = node.getInParams();

        InParams inParams = new InParams();
        List<InParam> params = new ArrayList<>(10);
        // material for out params
        InParam entityNumberParam = new InParam();
        entityNumberParam.setNumber("entityNumber");
        // The value is a runtime expression, "${execution.entityNumber}", which the engine
        // resolves from the execution when the service runs.
        entityNumberParam.setValue(String.format("${execution.%s}", "entityNumber"));
        params.add(entityNumberParam);
        // internal param, need this param
        InParam businessKeyParam = new InParam();
        businessKeyParam.setNumber("businessKey");
        businessKeyParam.setValue(String.format("${execution.%s}", "businessKey"));
        params.add(businessKeyParam);
        // some param
        if (node.getQueryModel() == WfConsts.QueryModeEnum.byfilter) {
            InParam formIdInParam = new InParam();
            formIdInParam.setNumber("formId");
            formIdInParam.setValue(node.getFormId());
            params.add(formIdInParam);
            // filter Object
            InParam filterInParam = new InParam();
            filterInParam.setNumber("filter");
            filterInParam.setValue(node.getFilter());
            params.add(filterInParam);
            // order by string
            InParam orderbyInParam = new InParam();
            orderbyInParam.setNumber("orderby");
            orderbyInParam.setValue(node.getOrderby());
            params.add(orderbyInParam);
            // topnumber
            InParam topNumberInParam = new InParam();
            topNumberInParam.setNumber("topNumber");
            // A blank topNumber defaults to 1, and "5" becomes 5; a non-numeric string makes
            // parseInt throw NumberFormatException and aborts the save.
            int topNumber = 1;
            if (StringUtils.isNotBlank(node.getTopNumber())) {
                topNumber = Integer.parseInt(node.getTopNumber());
            }
            topNumberInParam.setValue(topNumber);
            params.add(topNumberInParam);
            InParam fetchTypeInParam = new InParam();
            fetchTypeInParam.setNumber("fetchType");
            // fetchType is sent only in filter mode.
            fetchTypeInParam.setValue(WfConsts.QueryDataFetchType.DYNAMIC.getCode());
            params.add(fetchTypeInParam);
        } else if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
            InParam apiIdInParam = new InParam();
            apiIdInParam.setNumber("apiId");
            apiIdInParam.setValue(node.getApiId());
            params.add(apiIdInParam);
            // filter Object
            InParam filterInParam = new InParam();
            filterInParam.setNumber("apiFilter");
            filterInParam.setValue(node.getApiFilter());
            params.add(filterInParam);
            // add form id, after use form id to translate field
            InParam formIdInParam = new InParam();
            formIdInParam.setNumber("formId");
            // The API's underlying form id is also passed so that fields can be translated later.
            formIdInParam.setValue(OpenApiUtil.getFormIdByApiId(node.getApiId()));
            params.add(formIdInParam);
            // order by string
            InParam orderbyInParam = new InParam();
            orderbyInParam.setNumber("orderby");
            orderbyInParam.setValue(node.getOrderby());
            params.add(orderbyInParam);
            // topnumber
            InParam topNumberInParam = new InParam();
            topNumberInParam.setNumber("topNumber");
            int topNumber = 1;
            if (StringUtils.isNotBlank(node.getTopNumber())) {
                topNumber = Integer.parseInt(node.getTopNumber());
            }
            topNumberInParam.setValue(topNumber);
            params.add(topNumberInParam);
        } else {
            // refbillField
            InParam refbillFieldInParam = new InParam();
            refbillFieldInParam.setNumber("refbillField");
            String refbillField = node.getRefbillField();
            // 总是获取FormId
            if (StringUtils.isNotBlank(refbillField) && WfConsts.VAR_PROC_PATTERN_OF_EXECUTERESULT.matcher(refbillField).matches()) {
                refbillField = refbillField.replaceAll("(\\$\\{proc\\..+?)(\\})", "$1_id$2");
            }
            refbillFieldInParam.setValue(refbillField);
            params.add(refbillFieldInParam);
            // relafFormId
            String relaFormId = node.getTargetFormId();
            InParam relaFormIdInParam = new InParam();
            relaFormIdInParam.setNumber("relaFormId");
            relaFormIdInParam.setValue(relaFormId);
            params.add(relaFormIdInParam);
        }
        // query number
        InParam queryNumberParam = new InParam();
        queryNumberParam.setNumber("queryNumber");
        // The query number code is added in every mode, after the mode-specific parameters.
        queryNumberParam.setValue(node.getQueryNumber().getCode());
        params.add(queryNumberParam);
        // add to inparams object
        inParams.setParams(params);
        result.add(inParams);
    }

    @Override
    protected void genOutParams(NoCodeWfNodeQueryData node, NoCodeWfNodeQueryData oldNode) {
        List<OutParam> outParams = node.getOutParams();
        // Multi mode returns one collection variable instead of one variable per field.
        if (node.getQueryNumber() == WfConsts.QueryNumberEnum.multi) {
            // 多个返回结果
            if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
                OutParam outParamQueryDataSet = new OutParam();
                outParamQueryDataSet.setName("查找的记录");
                outParamQueryDataSet.setNumber("QueryDataSet");
                String formIdByApiId = OpenApiUtil.getFormIdByApiId(node.getApiId());
                String resultVarType = "refbill";
                // The form behind the API decides the variable type: bos_user gives "user",
                // bos_adminorg gives "org", and any other form gives "refbill".
                if ("bos_user".equalsIgnoreCase(formIdByApiId)) {
                    resultVarType = "user";
                } else if ("bos_adminorg".equalsIgnoreCase(formIdByApiId)) {
                    resultVarType = "org";
                }
                outParamQueryDataSet.setType(resultVarType);
                outParamQueryDataSet.getOption().put("canJudge", Boolean.FALSE);
                outParams.add(outParamQueryDataSet);
                // 添加一个ids 变量，主要用于调用自动任务
                outParams.add(addRefBillIdOutParam(outParamQueryDataSet, true));
            } else {
                // 目标单据不存在，不需要返回参数
                // 多条记录
                String refbillField = node.getRefbillField();
                // Only relation mode fills the cached form id here; filter mode relies on its own
                // formId through getTargetFormId.
                if (StringUtils.isNotBlank(refbillField) && node.getQueryModel() == WfConsts.QueryModeEnum.byrela) {
                    // 从树变量中，获取关联目标单据的信息
                    String relaFormId = node.getRefBillFormId();
                    if (StringUtils.isBlank(relaFormId)) {
                        relaFormId = VariableHelper.getFormIdFromRefbillVariable(
                                node.getId(),
                                node.getRefbillField(),
                                ctx.getVariables(),
                                ncMetaData,
                                ctx);
                        // 设置关联单据表单ID
                        node.setRefBillFormId(relaFormId);
                    }
                }
                // 加载查找目标单据数据信息返回
                if (StringUtils.isEmpty(node.getTargetFormId())) {
                    // Returning here also skips the QueryResult variable appended at the end.
                    return;
                }
                // The inherited helper builds the multi-record output variable for the target
                // form.
                genMultiQueryDataOutParam(outParams, "查找的记录", node);
            }
        } else {
            // 单条记录
            if (node.getQueryModel() == WfConsts.QueryModeEnum.byfilter) {
                String formId = node.getFormId();
                if (StringUtils.isBlank(formId)) {
                    // A blank form id returns early, so no QueryResult variable is added either.
                    return;
                }
                // 判断实体存不存在
                if (NcEntityTypeUtil.isFormExist(formId)) {
                    // Each display column, including the primary key, becomes one output variable
                    // named by the column id.
                    List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(formId);
                    if (showColumns != null && !showColumns.isEmpty()) {
                        for (ShowColumnInfo showColumn : showColumns) {
                            OutParam outParam = new OutParam();
                            outParam.setName(showColumn.getCaption());
                            outParam.setType(showColumn.getType());
                            outParam.setNumber(showColumn.getId());
                            outParam.setOption(showColumn.getOption());
                            outParams.add(outParam);
                            // 如果是基础资料、拟定单据等等，需要添加额外的ID参数变量
                            if (isRefBill(outParam.getType())) {
                                // Reference-type columns get a companion id variable, so an order
                                // column of a referenced bill produces two outputs.
                                outParams.add(addRefBillIdOutParam(outParam, false));
                            }
                        }
                    }
                }
            } else if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
                String apiId = node.getApiId();
                if (StringUtils.isBlank(apiId)) {
                    return;
                }
                // API columns produce plain outputs with no companion id variables.
                List<ShowColumnInfo> showColumns = OpenApiUtil.getOpenApiOutParams(apiId);
                if (showColumns != null && !showColumns.isEmpty()) {
                    for (ShowColumnInfo showColumn : showColumns) {
                        OutParam outParam = new OutParam();
                        outParam.setName(showColumn.getCaption());
                        outParam.setType(showColumn.getType());
                        outParam.setNumber(showColumn.getId());
                        outParam.setOption(showColumn.getOption());
                        outParams.add(outParam);
                        // 目前单条记录API，暂不判断引用字段
                    }
                }
            } else {
                String refbillField = node.getRefbillField();
                if (StringUtils.isBlank(refbillField)) {
                    return;
                }
                // 从树变量中，获取关联目标单据的信息
                String relaFormId = node.getRefBillFormId();
                if (StringUtils.isBlank(relaFormId)) {
                    // The resolved id is cached on the node so that later conversions skip the
                    // variable lookup.
                    relaFormId = VariableHelper.getFormIdFromRefbillVariable(
                            node.getId(),
                            node.getRefbillField(),
                            ctx.getVariables(),
                            ncMetaData,
                            ctx);
                    // 设置关联单据表单ID
                    node.setRefBillFormId(relaFormId);
                }
                // A form that does not exist yields no field variables, but the QueryResult
                // variable is still added below.
                if (NcEntityTypeUtil.isFormExist(relaFormId)) {
                    List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(relaFormId);
                    if (showColumns != null && !showColumns.isEmpty()) {
                        for (ShowColumnInfo showColumn : showColumns) {
                            OutParam outParam = new OutParam();
                            outParam.setName(showColumn.getCaption());
                            outParam.setType(showColumn.getType());
                            outParam.setNumber(showColumn.getId());
                            outParam.setOption(showColumn.getOption());
                            outParams.add(outParam);
                            // 如果是基础资料、拟定单据等等，需要添加额外的ID参数变量
                            if (isRefBill(outParam.getType())) {
                                outParams.add(addRefBillIdOutParam(outParam, false));
                            }
                        }
                    }
                }
            }
        }

        // 查找结果字段
        OutParam outParamQueryResult = new OutParam();
        // Every branch that does not return early ends with this combo variable, whose choices
        // come from QueryResultEnum.
        outParamQueryResult.setName("查找结果");
        outParamQueryResult.setNumber("QueryResult");
        outParamQueryResult.setType("combo");
        // 传递选项列表
        outParamQueryResult.getOption().put("valueItems", WfConsts.QueryResultEnum.getItems());
        outParams.add(outParamQueryResult);

    }

    @Override
    public void onAfterLoad(NoCodeWfNodeQueryData node) {
        // 如果关联目标单据 + 单据变量中的refBillFormId 不存在，则需要从树变量中获取
        if (StringUtils.isBlank(node.getRefBillFormId()) && StringUtils.isNotBlank(node.getRefbillField())) {
            String relaFormId = VariableHelper.getFormIdFromRefbillVariable(
                    node.getId(),
                    node.getRefbillField(),
                    ctx.getVariables(),
                    ncMetaData,
                    ctx);
            node.setRefBillFormId(relaFormId);
        }
        super.onAfterLoad(node);
    }
}
