/*
 * Turns an API-call workflow node into designer variables and validation errors. genVars first
 * adds the base-class variables, then adds one variable per non-empty item of the node's macro,
 * each carrying the option map of the output parameter with the same number. For the QueryDataSet
 * item, the response parameters are first expanded into child entries that point at the
 * billEntityId item's placeholder. genErrors runs the static required and format checks in
 * checkProperties, then checkVarProperties checks expressions in the fields the node's
 * authentication mode uses. Every problem is appended to the shared errors array as a JSON object
 * with type, msg and prop.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.MultiRefBillInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class NoCodeWfNodeApiInvokeSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeApiInvoke> {

    public NoCodeWfNodeApiInvokeSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeApiInvoke node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);

        // Without a macro, the node keeps only the variables the base class added.
        NodeMacro macro = getMacroByNode(node);
        if (Objects.isNull(macro)) {
            return;
        }

        List<MacroItem> items = macro.getItems();
        for (MacroItem item : items) {
            if (isEmptyMacroItem(item)) {
                continue;
            }
            // Output parameters are matched to the item by case-insensitive number, and the first
            // match wins; when none matches, a new empty map is used so expendChildren and addVar
            // still receive a map to work with.
            Map<String, Object> option = node.getOutParams().stream()
                    .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                    .map(OutParam::getOption)
                    .findFirst()
                    .orElseGet(HashMap::new);
            // For a macro numbered m1 and an item numbered QueryDataSet this yields
            // ${proc.m1.QueryDataSet}, which also becomes the parent value in each expanded child.
            String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
            if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                // 查询数据
                String billEntityIdVarValue = getBillEntityIdVarValue(macro, items);
                expendChildren(option, node.getResponseParamsBase62(), billEntityIdVarValue, value, false);
            }
            String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
            addVar(String.format(KEY_TITLE_FORMAT, dataTypeCaption, item.getName()), value, item.getDataType(), option, fieldVars, node);
        }
    }

    /**
     * Scans the same items as genVars, skipping empty ones, and builds the placeholder for the
     * first item whose number equals billEntityId ignoring case; returns an empty string if there
     * is none.
     */
    private String getBillEntityIdVarValue(NodeMacro macro, List<MacroItem> items) {
        for (MacroItem item : items) {
            if (isEmptyMacroItem(item)) {
                continue;
            }
            if (!item.getNumber().equalsIgnoreCase("billEntityId")) {
                continue;
            }
            return String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
        }
        return "";
    }

    /**
     * Builds one child entry per response parameter and replaces any existing children list in
     * option. Each child's caption comes from its field type with an empty option, and its value
     * encodes the form id, the parameter name and the parent value through MultiRefBillInfo.
     */
    private void expendChildren(Map<String, Object> option,
                                List<ParameterSetting> responseParams,
                                String formId, String value, boolean expendOnlyInExp) {
        JSONArray fieldVars = new JSONArray(responseParams.size());

        for (ParameterSetting responseParam : responseParams) {
            JSONObject fieldVar = new JSONObject();
            fieldVar.put("title", String.format(KEY_TITLE_FORMAT,
                    NcEntityTypeUtil.getDataTypeCaption(responseParam.getFieldType(), new HashMap<>()),
                    responseParam.getFieldName()));
            fieldVar.put("value", MultiRefBillInfo.encodeMultiRefBillInfo(new MultiRefBillInfo(formId, responseParam.getName(), value)));
            fieldVar.put("type", responseParam.getFieldType());
            fieldVar.put("option", new HashMap(16));
            fieldVars.add(fieldVar);
        }

        // The parent variable is marked as multi-valued, and as not assignable directly.
        option.put("children", fieldVars);
        option.put("isMulti", true);
        // 不能直接赋值
        option.put("cannotAssign", true);
        if (expendOnlyInExp) {
            // 仅在表达式中展开
            option.put("expendOnlyInExp", true);
        }
    }

    /**
     * Static property checks run before the expression checks, so both kinds of error can appear
     * in one pass.
     */
    @Override
    protected void genErrors(NoCodeWfNodeApiInvoke node, JSONArray errors) {

        checkProperties(node, errors, false);
        checkVarProperties(node, errors);
    }

    /**
     * Expression checks follow the same authentication branches as checkProperties: a basic-auth
     * node has only its username and password checked and returns early, so its URL, headers and
     * body are not examined here.
     */
    private void checkVarProperties(NoCodeWfNodeApiInvoke node, JSONArray errors) {

        if (WfProcessUtils.isBasicAuthNode(node)) {
            super.checkExpressionErrors(node.getUsername(), errors, node, "username");
            super.checkExpressionErrors(node.getPassword(), errors, node, "password");
            return;
        }

        if (WfProcessUtils.isOAuth2Node(node)) {
            super.checkExpressionErrors(node.getAccessTokenUrl(), errors, node, "accessTokenUrl");
        } else {
            super.checkExpressionErrors(node.getUrl(), errors, node, "url");
        }
        List<ParameterSetting> requestHeaders = node.getRequestHeader();

        // Only headers with a non-empty value are checked, and the loop stops at the first header
        // for which checkExpressionErrors returns true, so later headers are not checked.
        for (ParameterSetting header : requestHeaders) {
            if (StringUtils.isNotEmpty(header.getValue())) {
                if (super.checkExpressionErrors(header.getValue(), errors, node, "requestHeader")) {
                    break;
                }
            }

        }

        RequestBody requestBody = node.getRequestBody();
        // The enctype comparison ignores case, and any other enctype, including null, falls
        // through to the JSON branch.
        if ("formData".equalsIgnoreCase(requestBody.getEnctype())) {
            // form-data
            List<ParameterSetting> requestFormData = requestBody.getFormData();
            for (ParameterSetting formDataParam : requestFormData) {
                if (StringUtils.isNotEmpty(formDataParam.getValue())) {
                    if (super.checkExpressionErrors(formDataParam.getValue(), errors, node, "requestBody")) {
                        break;
                    }
                }
            }
        } else {
            // json
            super.checkExpressionErrors(requestBody.getJson(), errors, node,  "requestBody");
        }
    }

    /**
     * Checks required fields and URL format without evaluating expressions. Passing fromTestApi as
     * true skips the response-parameter checks, and a basic-auth node returns right after its
     * username and password, so its URL, headers, body and response parameters are not checked.
     */
    public static void checkProperties(NoCodeWfNodeApiInvoke node, JSONArray errors, boolean fromTestApi) {

        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }

        if (WfProcessUtils.isBasicAuthNode(node)) {
            if (StringUtils.isBlank(node.getUsername())) {
                addRequiredErr("username", "用户名", errors);
            }
            if (StringUtils.isBlank(node.getPassword())) {
                addRequiredErr("password", "密码", errors);
            }
            return;
        }

        // OAuth2 nodes validate the token URL in place of the API URL; a blank value gets only the
        // required error, not a format error.
        if (WfProcessUtils.isOAuth2Node(node)) {
            if (StringUtils.isBlank(node.getAccessTokenUrl())) {
                addRequiredErr("accessTokenUrl", "Access Token URL", errors);
            } else {
                checkUrlValid(node.getAccessTokenUrl(), "accessTokenUrl", "Access Token URL", errors);
            }
        } else {
            if (StringUtils.isBlank(node.getUrl())) {
                addRequiredErr("url", "API的URL", errors);
            } else {
                checkUrlValid(node.getUrl(), "url", "API的URL", errors);
            }
        }

        checkRequestHeader(node.getRequestHeader(), errors);

        checkRequestBody(node.getRequestBody(), errors);

        if (!fromTestApi) {
            checkResponseParams(node.getResponseParams(), errors);
        }
    }

    /**
     * Only a form-data body has its parameters checked; a JSON body gets no static check here.
     */
    private static void checkRequestBody(RequestBody requestBody, JSONArray errors) {
        String enctype = requestBody.getEnctype();
        if ("formData".equalsIgnoreCase(enctype)) {
            List<ParameterSetting> formData = requestBody.getFormData();
            checkParameterSettings(formData, "requestBody", errors, false);
        }
    }

    /**
     * Values recognised as variables skip the format test. Otherwise the whole string must be http
     * or https, then a host with no slash or colon, an optional port of one to five digits and an
     * optional path; an ftp scheme or a six-digit port fails.
     */
    private static void checkUrlValid(String url, String prop, String propName, JSONArray errors) {

        if (WfUtils.isVar(url)) {
            return;
        }

        Pattern pattern = Pattern.compile("^(https?://)([^/:]+)(:([0-9]{1,5}))?(/.*)?(\\?.*)?$");
        if (!pattern.matcher(url).matches()) {
            JSONObject err = new JSONObject();
            err.put("type", ERROR);
            err.put("msg", String.format("%s%s", propName, "不合法"));
            err.put("prop", prop);
            errors.add(err);
        }
    }

    private static void checkRequestHeader(List<ParameterSetting> requestHeader, JSONArray errors) {
        checkParameterSettings(requestHeader, "requestHeader", errors, false);
    }

    /**
     * Counts the non-null names first so each setting can be checked for duplicates. Each
     * setting's own errors are stored in msg under its id, and at most one aggregate error is
     * added for prop, and only when some setting failed.
     */
    private static void checkParameterSettings(List<ParameterSetting> parameterSettings, String prop, JSONArray errors, boolean isResponseParam) {

        // If two settings are both named a, the count for a is 2, and both are flagged when the
        // list holds response parameters.
        Map<String, Long> name2Count = parameterSettings.stream()
                                                        .map(ParameterSetting::getName)
                                                        .filter(Objects::nonNull)
                                                        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        JSONObject msg = new JSONObject();
        for (ParameterSetting parameterSetting : parameterSettings) {

            JSONArray errs = new JSONArray();
            genErrors2ParameterSetting(parameterSetting, errs, isResponseParam, name2Count);
            if (CollectionUtils.isNotEmpty(errs)) {
                msg.put(parameterSetting.getId(), errs);
            }
        }

        if (MapUtils.isEmpty(msg)) {
            return;
        }

        JSONObject settingErr = new JSONObject();
        settingErr.put("type", ERROR);
        settingErr.put("msg", msg);
        settingErr.put("prop", prop);
        errors.add(settingErr);
    }

    /**
     * Every setting needs a name. Response parameters also need a unique name, a field name, a
     * field type and a response type, while request settings need only a value.
     */
    private static void genErrors2ParameterSetting(ParameterSetting parameterSetting,
                                                   JSONArray errs, boolean isResponseParam, Map<String, Long> name2Count) {

        String name = parameterSetting.getName();
        if (StringUtils.isBlank(name)) {
            addRequiredErr("name", "参数名", errs);
        }
        if (isResponseParam) {
            if (StringUtils.isNotBlank(name)) {
                // The name is non-blank here, so it was counted and the lookup cannot return null.
                if (name2Count.get(name) > 1) {
                    JSONObject err = new JSONObject();
                    err.put("type", ERROR);
                    err.put("msg", "参数名不能重复");
                    err.put("prop", "name");
                    errs.add(err);
                }
            }
            if (StringUtils.isBlank(parameterSetting.getFieldName())) {
                addRequiredErr("fieldName", "变量名称", errs);
            }
            if (StringUtils.isBlank(parameterSetting.getFieldType())) {
                addRequiredErr("fieldType", "变量类型", errs);
            }
            if (StringUtils.isBlank(parameterSetting.getResponseType())) {
                addRequiredErr("responseType", "响应类型", errs);
            }
        } else {
            if (StringUtils.isBlank(parameterSetting.getValue())) {
                addRequiredErr("value", "参数值", errs);
            }
        }
    }

    private static void checkResponseParams(List<ParameterSetting> responseParams, JSONArray errors) {
        checkParameterSettings(responseParams, "responseParams", errors, true);
    }
}
