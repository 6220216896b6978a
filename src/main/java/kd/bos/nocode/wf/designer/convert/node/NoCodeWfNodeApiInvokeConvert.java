/*
 * Converter for API-invoke nodes. The display copy carries the method, URL and query number, and a
 * new version is needed when any request-defining setting changes. The generated auto-service
 * calls invokeApi, with every setting passed as one input parameter. Outputs depend on the query
 * number: single-record queries expose each named response parameter, and any other value exposes
 * a record set plus a hidden source entity id.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 流程模型转换 - 调用API
 */
public class NoCodeWfNodeApiInvokeConvert extends WfModelAutoMicroServiceConvert<NoCodeWfNodeApiInvoke> {

    public NoCodeWfNodeApiInvokeConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeApiInvoke convertTo_CreateNode() {
        return new NoCodeWfNodeApiInvoke();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke disp) {
        // The display copy holds only these three values, and this method always reports that a
        // copy was made.
        disp.setMethod(node.getMethod());
        disp.setUrl(node.getUrl());
        disp.setQueryNumber(node.getQueryNumber());
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {
        // When either side is missing, as for a node with no saved predecessor, a new version is
        // always required.
        if (oldNode == null || node == null) {
            return true;
        }
        // Both sides are serialized with the same fixed field order, so the strings differ only
        // when one of the listed values serializes differently.
        return !StringUtils.equals(requestJson(node), requestJson(oldNode));
    }

    private static String requestJson(NoCodeWfNodeApiInvoke n) {
        // Serializes the listed settings as one JSON array; a setting not in this list, such as
        // the node name, has no effect on the version check.
        return SerializationUtils.toJsonString(Arrays.asList(n.getMethod(), n.getUrl(), n.getAuthType(),
                n.getAccessTokenUrl(), n.getUsername(), n.getPassword(), n.getRequestHeader(), n.getRequestBody(),
                n.getTimeout(), n.isSslAuth(), n.getQueryNumber(), n.getMultiArgName(), n.getResponseParams()));
    }

    @Override
    protected void genAutoService(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {
        // The base class builds the auto-service first, and this call then overrides only its
        // method name, so it must run after super.
        super.genAutoService(node, oldNode);
        node.getAutoService().setMethodName("invokeApi");
    }

    @Override
    protected void genInParams(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {
        // A capacity of 16 covers the fourteen parameters added below.
        List<InParam> params = new ArrayList<>(16);
        // businessKey is not taken from the node; it is passed as the expression text
        // ${execution.businessKey} rather than as a value.
        addParam(params, "businessKey", String.format("${execution.%s}", "businessKey"));
        addParam(params, "method", node.getMethod());
        addParam(params, "url", node.getUrl());
        addParam(params, "authType", node.getAuthType());
        addParam(params, "accessTokenUrl", node.getAccessTokenUrl());
        addParam(params, "username", node.getUsername());
        addParam(params, "password", node.getPassword());
        // The structured settings (header, body and response parameters) are passed as JSON
        // strings, while the scalar settings are passed as they are.
        addParam(params, "requestHeader", SerializationUtils.toJsonString(node.getRequestHeader()));
        addParam(params, "requestBody", SerializationUtils.toJsonString(node.getRequestBody()));
        addParam(params, "timeout", node.getTimeout());
        addParam(params, "sslAuth", node.isSslAuth());
        addParam(params, "queryNumber", node.getQueryNumber());
        addParam(params, "multiArgName", node.getMultiArgName());
        addParam(params, "responseParams", SerializationUtils.toJsonString(node.getResponseParams()));
        InParams inParams = new InParams();
        inParams.setParams(params);
        // All parameters go in as a single InParams group appended to the node's list.
        node.getInParams().add(inParams);
    }

    /**
     * Builds one input parameter whose number is the given key; the value is stored without any
     * null check.
     */
    private static void addParam(List<InParam> params, String number, Object value) {
        InParam p = new InParam();
        p.setNumber(number);
        p.setValue(value);
        params.add(p);
    }

    /** 单条：每个响应参数一个变量；多条：返回的记录集合及其来源标识 */
    @Override
    protected void genOutParams(NoCodeWfNodeApiInvoke node, NoCodeWfNodeApiInvoke oldNode) {
        List<OutParam> outParams = node.getOutParams();
        // equalsIgnoreCase accepts any casing of single, and a null query number is not equal, so
        // null takes the record-set branch below.
        if (WfConsts.ApiQueryNumberEnum.single.name().equalsIgnoreCase(node.getQueryNumber())) {
            for (ParameterSetting p : node.getResponseParams()) {
                // Response parameters without a name are skipped, because the name becomes the
                // output parameter's number.
                if (StringUtils.isBlank(p.getName())) {
                    continue;
                }
                OutParam out = new OutParam();
                out.setNumber(p.getName());
                out.setName(p.getFieldName());
                out.setType(p.getFieldType());
                outParams.add(out);
            }
            return;
        }
        // Two outputs are produced: QueryDataSet, typed refbill with canJudge set to false, and
        // billEntityId, a text value with visible set to false.
        OutParam dataSet = new OutParam();
        dataSet.setNumber("QueryDataSet");
        dataSet.setName("返回的记录");
        dataSet.setType("refbill");
        dataSet.getOption().put("canJudge", Boolean.FALSE);
        outParams.add(dataSet);
        OutParam entityId = new OutParam();
        entityId.setNumber("billEntityId");
        entityId.setName("billEntityId");
        entityId.setType("text");
        entityId.getOption().put("visible", false);
        outParams.add(entityId);
    }
}
