/*
 * Base converter for workflow nodes that run as an auto microservice: on save it fills in the
 * service target, then clears and rebuilds the node's in-params and out-params through the
 * subclass's genInParams and genOutParams. After load and on fixup requests it regenerates
 * out-params when stored ones look stale, passing the node as its own old node. Shared helpers
 * build out-params for primary keys, multi-row query results and reference-bill ids. They also
 * rewrite reference-bill expressions so that model and process variables resolve to ids.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.NoCodeWfService;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply node creation and parameter generation, and may extend genAutoService with a
 * method name.
 */
public abstract class WfModelAutoMicroServiceConvert<T extends NoCodeWfNodeAutoMicroSrv> extends AbstractWfModelNodeConvert<T> {
    private static final Log log = LogFactory.getLog(WfModelAutoMicroServiceConvert.class);

    public WfModelAutoMicroServiceConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    public void onFixupOutParams(T node) {
        // Out-params are regenerated only when the check below finds a stale entry; the list is
        // cleared first because genOutParams appends.
        if (needFixupOutParams(node)) {
            node.getOutParams().clear();
            genOutParams(node, node);
        }
    }

    /**
     * An empty out-param list never needs fixing. Otherwise any typed param of kind combo*,
     * refbill, user or org whose option map is empty marks the list as stale, because those kinds
     * need options such as displayProp.
     */
    protected boolean needFixupOutParams(T node) {
        if (node.getOutParams().isEmpty()) {
            return false;
        }
        return node.getOutParams().stream().anyMatch(o ->
                o.getType() != null
                        && o.getOption().isEmpty()
                        && (o.getType().startsWith("combo")
                        || o.getType().equalsIgnoreCase("refbill")
                        || o.getType().equalsIgnoreCase("user")
                        || o.getType().equalsIgnoreCase("org"))
        );
    }

    @Override
    public void onAfterLoad(T node) {
        super.onAfterLoad(node);
        // Runs after the parent's load handling so that the loaded out-params are the ones
        // checked.
        fixupOutParams(node);
    }

    protected void fixupOutParams(T node) {
        if (!node.getOutParams().isEmpty()) {
            // This load-time check differs from needFixupOutParams: any combo* or refbill param
            // triggers regeneration even if its options are already filled, and null entries are
            // skipped.
            boolean needFixup = node.getOutParams().stream().anyMatch(p -> {
                log.debug("p: {}", SerializationUtils.toJsonString(p));
                return Objects.nonNull(p)
                        && Objects.nonNull(p.getType())
                        && (p.getType().startsWith("combo") ||
                        "refbill".equalsIgnoreCase(p.getType()));
            });
            if (needFixup) {
                node.getOutParams().clear();
                genOutParams(node, node);
            }
        }
    }

    @Override
    public void onBeforeSave(T node, T oldNode) {
        super.onBeforeSave(node, oldNode);

        // Order matters: the service target is set first, then each list is cleared before its
        // generator runs, since both generators append to the existing list.
        genAutoService(node, oldNode);
        node.getInParams().clear();
        genInParams(node, oldNode);

        node.getOutParams().clear();
        genOutParams(node, oldNode);
    }

    /**
     * Every auto-service node targets the same cloud, app and service class; subclasses add the
     * method name.
     */
    protected void genAutoService(T node, T oldNode) {
        AutoService autoService = node.getAutoService();
        autoService.setCloudId("bos");
        autoService.setAppId("nocode");
        autoService.setServiceName(NoCodeWfService.class.getSimpleName());
    }

    protected abstract void genInParams(T node, T oldNode);

    protected abstract void genOutParams(T node, T oldNode);

    /**
     * Adds two entries, the query data set and its hidden id companion, but only when the node has
     * a target form; with an empty form id nothing is added.
     */
    protected void genMultiQueryDataOutParam(List<OutParam> outParams, String title, IHasFormId hasFormIdNode) {
        OutParam outParamQueryDataSet = new OutParam();
        outParamQueryDataSet.setName(title);
        outParamQueryDataSet.setNumber("QueryDataSet");
        outParamQueryDataSet.setType(getMultiQueryDataVarType(hasFormIdNode));

        // 默认前5个
        String formId = hasFormIdNode.getTargetFormId();
        if (StringUtils.isNotEmpty(formId)) {
            List<ShowColumnInfo> showColumnInfos = NcEntityTypeUtil.buildRefBillPropsData(formId);
            // Uses the ids of at most the first five columns from the reference-bill column list,
            // joined by commas, for example "name,number".
            String displayProps = showColumnInfos.stream().limit(5).map(ShowColumnInfo::getId).collect(Collectors.joining(","));

            outParamQueryDataSet.getOption().put("displayProp", displayProps);
            outParams.add(outParamQueryDataSet);
            // addRefBillIdOutParam only builds the companion, so the caller adds it here.
            outParams.add(addRefBillIdOutParam(outParamQueryDataSet, true));
        }
    }

    @NotNull
    private static String getMultiQueryDataVarType(IHasFormId hasFormIdNode) {
        String resultVarType = "refbill";
        if (Objects.equals(hasFormIdNode.getTargetFormId(), "bos_user")) {
            resultVarType = "user";
        } else if (Objects.equals(hasFormIdNode.getTargetFormId(), "bos_adminorg")) {
            resultVarType = "org";
        }
        return resultVarType;
    }

    /**
     * Returns null and adds nothing for a blank form id or a form with no main entity type;
     * otherwise adds a non-selectable pk param named after the entity's primary key.
     */
    protected OutParam addPkIdOutParam(List<OutParam> outParams, String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }

        // pk
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
        if (dt != null) {
            OutParam pkIdOutParam = new OutParam();

            ISimpleProperty primaryKey = dt.getPrimaryKey();
            pkIdOutParam.setNumber(primaryKey.getName());
            pkIdOutParam.setName(primaryKey.getDisplayName() == null ? "内码" : primaryKey.getDisplayName().toString());

            pkIdOutParam.setType("pk");
            pkIdOutParam.getOption().put("ownerFormId", formId);
            pkIdOutParam.getOption().put("cannotSelect", true);
            outParams.add(pkIdOutParam);
            return pkIdOutParam;
        }
        return null;
    }

    protected boolean isRefBill(String dataType) {
        return WfFieldTypeUtils.isRefBill(dataType);
    }

    /**
     * Builds a hidden pk param whose number is the source number plus "_id", for example
     * QueryDataSet_id; isMulti records whether it holds several keys.
     */
    protected OutParam addRefBillIdOutParam(OutParam outParam, boolean isMulti) {
        OutParam refId = new OutParam();
        refId.setNumber(outParam.getNumber() + "_id");
        refId.setName("visible");
        refId.setType("pk");
        refId.getOption().put("visible", false);
        refId.getOption().put("multiPk", isMulti);
        return refId;
    }

    /**
     * Only reference-bill types are rewritten; blank input comes back unchanged.
     */
    protected String prepareExrpess(String expression, String dataType) {
        if (StringUtils.isBlank(expression) || StringUtils.isBlank(dataType)) {
            return expression;
        }
        if (isRefBill(dataType)) {// 根据参数类型构造expression
            // Only the text before the first "@@" is rewritten; the remaining segments are
            // re-joined unchanged.
            String[] split = expression.split("@@");
            String realExpression = split[0].trim();

            // A model variable without an id suffix gets ".id" before its closing brace, so
            // ${model.customer} becomes ${model.customer.id}.
            if (WfConsts.varModelPattern.matcher(realExpression).find()
                    && !WfConsts.varModelWithIdPattern.matcher(realExpression).find()) {
                realExpression = realExpression.replaceAll("(\\$\\{model\\..+?)(\\})", "$1.id$2");
            }

            // A process variable that is not an assignee and has no id suffix gets "_id" instead,
            // so ${proc.buyer} becomes ${proc.buyer_id}.
            if (WfConsts.varProcPattern.matcher(realExpression).find()
                    && !WfConsts.varProcPattern_ASSIGNEE.matcher(realExpression).find()
                    && !WfConsts.varProcWithIdPattern.matcher(realExpression).find()) {
                realExpression = realExpression.replaceAll("(\\$\\{proc\\..+?)(\\})", "$1_id$2");
            }

            split[0] = realExpression;
            expression = String.join("@@", split);
        }
        return expression;
    }
}
