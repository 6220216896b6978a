/*
 * Converts judge (condition) nodes. Before save, each filter item that refers to a workflow
 * variable gets that variable's type, and the filter list is then turned into an expression string
 * by the default-value calculator service. If building fails the expression is left null, and an
 * empty filter gives an empty string. A new version is needed when the serialized filter changes.
 */
package kd.bos.nocode.wf.designer.convert.node;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

import org.apache.commons.collections4.CollectionUtils;

public class WfModelJudgeConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeJudge> {
    private static final Log log = LogFactory.getLog(WfModelJudgeConvert.class);

    public WfModelJudgeConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeJudge convertTo_CreateNode() {
        return new NoCodeWfNodeJudge();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeJudge node, NoCodeWfNodeJudge disp) {
        // Display conversion copies nothing, yet always reports success.
        List<FilterItem> filter = node.getFilter();
        if (!filter.isEmpty()) {
        }
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeJudge node, NoCodeWfNodeJudge oldNode) {
        if (oldNode == null || node == null) {
            // A missing node on either side always counts as a change.
            return true;
        }

        String newFilter = SerializationUtils.toJsonString(node.getFilter());
        String oldFilter = SerializationUtils.toJsonString(oldNode.getFilter());
        // Compared as JSON text, so equal filters must serialize identically.
        return !StringUtils.equals(newFilter, oldFilter);
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeJudge node, NoCodeWfNodeJudge oldNode) {
        super.onBeforeSave(node, oldNode);

        List<FilterItem> filter = node.getFilter();

        if (CollectionUtils.isNotEmpty(filter)) {
            // Field types must be attached before serializing, so that the service sees them in
            // the maps.
            attachFieldType(filter, node);

            String filterStr = SerializationUtils.toJsonString(filter);
            // The round trip through JSON turns the filter objects into plain maps, which is the
            // form getFilterInfo takes.
            List<Map<String, Object>> filters = SerializationUtils.fromJsonStringToList(filterStr, Map.class);

            String expression = null;
            try {
                NoCodeDefValueCalculatorService defValueCalculatorService = (NoCodeDefValueCalculatorService)
                        ServiceFactory.getService("NoCodeDefValueCalculatorService");
                expression = defValueCalculatorService.getFilterInfo(filters);
            } catch (Exception e) {
                // A failing service call is only logged at debug level, and the node then gets a
                // null expression.
                log.debug("无效的filter构建：{}", filterStr, e);
            }
            node.setExpression(expression);
        } else {
            // No filter means an empty expression, not null.
            node.setExpression("");
        }
    }

    private void attachFieldType(List<FilterItem> filter, NoCodeWfNodeJudge node) {
        if (filter.isEmpty()) {
            return;
        }
        for (FilterItem filterItem : filter) {
            String fieldName = filterItem.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            // Every variable reference inside the field name is looked up; unresolved or empty
            // ones are skipped.
            Matcher mValue = WfConsts.varPattern.matcher(fieldName);

            while (mValue.find()) {
                String varStr = mValue.group();

                JSONObject variable = VariableHelper.findVariable(node.getId(), varStr,
                        ctx.getVariables(), ncMetaData, ctx);
                if (variable == null || variable.isEmpty()) {
                    continue;
                }
                // When a field name holds several variables, the type of the last one found wins.
                filterItem.setFieldType(VariableHelper.getVarType(variable));
            }
        }
    }


}
