/*
 * Converts a workflow start node between its stored form and its designer display form. A target
 * form from another app is shown as "appId,formId": onAfterLoad adds that prefix and onBeforeSave
 * strips it again. For time-triggered starts, onBeforeSave also builds the cron expressions, the
 * query parameters and the automatic service target that the scheduled task calls. After both load
 * and save, formId and queryFormId are set to the target form id, and a form that already has
 * process definitions marks the node as published.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.constant.LoopTypeEnum;
import kd.bos.nocode.constant.TriggerModeEnum;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.entity.WfTriggerTime;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.TriggerTime;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.utils.CronUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.NoCodeWfService;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;

public class WfModelStartConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeStart> {

    public WfModelStartConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeStart convertTo_CreateNode() {
        return new NoCodeWfNodeStart();
    }

    /**
     * Enum codes are turned into display names, and both form fields show the same caption.
     */
    @Override
    protected boolean convertTo_disp(NoCodeWfNodeStart node, NoCodeWfNodeStart disp) {
        // 设置特殊字段的描述方式
        String formId = node.getTargetFormId();
        if (StringUtils.isNotBlank(formId)) {
            String formCaption = NcEntityTypeUtil.getFormCaption(formId);
            disp.setFormId(formCaption);
            disp.setQueryFormId(formCaption);
        }
        disp.setFireType(WfConsts.FireTypeEnum.getByCode(node.getFireType()).getName());
        disp.setTriggerMode(TriggerModeEnum.getByCode(node.getTriggerMode()).getName());
        disp.setLoopType(LoopTypeEnum.getByCode(node.getLoopType()).getName());
        disp.setQueryNumber(node.getQueryNumber());
        disp.setTopNumber(node.getTopNumber());

        return true;
    }


    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeStart node, NoCodeWfNodeStart oldNode) {
        // 原始对象为空，新对象不为空，返回
        if (oldNode == null || node == null) {
            return true;
        }
        // Any difference seen by the node's own equals forces a new version.
        return !node.equals(oldNode);
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeStart node, NoCodeWfNodeStart oldNode) {
        // The base save runs before the app prefix is removed and the trigger fields are adjusted.
        super.onBeforeSave(node, oldNode);
        // 去除单据ID中的AppId前冗余信息
        removeAppIdFromFormId(node);
        // 去除不需要的标记
        if (StringUtils.isBlank(node.getFireKind()) || !node.getFireKind().contains("billSubmit")) {
            // fireType is kept only when fireKind contains "billSubmit"; otherwise it is cleared
            // before saving.
            node.setFireType(null);
        }
        // 如果是定时触发则
        if (TriggerModeEnum.TIME.getCode().equals(node.getTriggerMode())) {
            // The cron expressions, parameters and service target are rebuilt on every save, but
            // only in TIME trigger mode.
            node.setCronExpression(buildCronExpression(node.getLoopType(), node.getTriggerTime()));
            node.setParams(genInParams(node, oldNode));
            // 使用自动任务触发调起流程
            genAutoService(node);
        }
        // from form id and query from id
        syncFormIdAndQueryFormId(node);
    }

    /**
     * Points the scheduled trigger at queryStartNodeFormData on NoCodeWfService in the bos cloud's
     * nocode app.
     */
    private void genAutoService(NoCodeWfNodeStart node) {
        AutoService autoService = node.getAutoService();
        autoService.setCloudId("bos");
        autoService.setAppId("nocode");
        autoService.setServiceName(NoCodeWfService.class.getSimpleName());
        autoService.setMethodName("queryStartNodeFormData");
    }

    /**
     * 生成自动服务的入参
     *
     * @param node
     * @param oldNode
     */
    private List<InParam> genInParams(NoCodeWfNodeStart node, NoCodeWfNodeStart oldNode) {
        // 设置入参
        List<InParam> params = new ArrayList<>(10);
        // table number
        InParam entityNumberParam = new InParam();
        entityNumberParam.setNumber("entityNumber");
        entityNumberParam.setValue(node.getEntityNumberWithoutAppId());
        params.add(entityNumberParam);
        // userId
        InParam userIdParam = new InParam();
        userIdParam.setNumber("userId");
        // The id of the user saving the node is stored, not the user who runs the flow later.
        userIdParam.setValue(String.valueOf(RequestContext.get().getCurrUserId()));
        params.add(userIdParam);
        // filter
        InParam filterInParam = new InParam();
        filterInParam.setNumber("filter");
        filterInParam.setValue(node.getFilter());
        params.add(filterInParam);
        // orderby
        InParam orderbyInParam = new InParam();
        orderbyInParam.setNumber("orderby");
        orderbyInParam.setValue(node.getOrderBy());
        params.add(orderbyInParam);
        // topnumber
        InParam topNumberInParam = new InParam();
        topNumberInParam.setNumber("topNumber");
        int topNumber = 1;
        // topNumber counts only in multi mode; single mode always queries 1 row, even if topNumber
        // is "20".
        if (StringUtils.isNotBlank(node.getTopNumber()) && WfConsts.QueryNumberEnum.multi == node.getQueryNumber()) {
            topNumber = Integer.parseInt(node.getTopNumber());
        }
        topNumberInParam.setValue(topNumber);
        params.add(topNumberInParam);

        return params;
    }

    private String[] buildCronExpression(String loopType, TriggerTime triggerTime) {
        WfTriggerTime wfTriggerTime = new WfTriggerTime();
        wfTriggerTime.setLoopTypeEnum(LoopTypeEnum.getByCode(loopType));
        wfTriggerTime.setDate(triggerTime.getDate());
        wfTriggerTime.setTime(triggerTime.getTime());
        // The cron builder's list is copied into a plain array for the node.
        return CronUtils.buildCronExpression(wfTriggerTime).toArray(new String[0]);
    }

    @Override
    public void onAfterLoad(NoCodeWfNodeStart node) {
        super.onAfterLoad(node);
        // 填充AppId到单据ID的前缀中
        fixupAppIdToFormId(node);
        // from form id and query from id 添加应用ID前缀
        syncFormIdAndQueryFormId(node);
        // load 实体是否有发布的流程，如果有的话，设置当前流程为已发布
        String realFormId = node.getTargetFormId();
        if (StringUtils.isNotBlank(realFormId)) {
            // A null trigger mode is passed, so any process definition for the form marks the node
            // as published.
            List<ProcessDefinitionInfo> processDefinitions = NoCodeWorkflowServiceHelper.getProcessDefinitionsByTriggerMode(realFormId, null);
            if (processDefinitions != null && !processDefinitions.isEmpty()) {
                node.setPublished(true);
            }
        }
    }

    private void syncFormIdAndQueryFormId(NoCodeWfNodeStart node) {
        // from form id and query from id
        node.setFormId(node.getTargetFormId());
        node.setQueryFormId(node.getTargetFormId());
    }

    private void removeAppIdFromFormId(NoCodeWfNodeStart node) {
        String formId = node.getTargetFormId();
        // Only an "appId,formId" value with a non-empty prefix is split: "app1,form1" becomes
        // "form1", while ",form1" is left unchanged.
        if (StringUtils.isNotBlank(formId) && formId.indexOf(",") > 0) {
            node.setFormId(formId.split(",")[1]);
            node.setQueryFormId(formId.split(",")[1]);
        }
    }

    private void fixupAppIdToFormId(NoCodeWfNodeStart node) {
        String formId = node.getTargetFormId();
        if (StringUtils.isNotBlank(formId)) {
            // 截取应用信息，拼接到单据ID上
            String appIdByFormId = MetadataDao.getAppIdByFormId(formId);
            // The prefix is added only when the form belongs to a different app from the
            // designer's app, giving for example "appB,form1".
            if (!ctx.getAppId().equalsIgnoreCase(appIdByFormId)) {
                node.setFormId(String.format("%s,%s", appIdByFormId, formId));
                node.setQueryFormId(String.format("%s,%s", appIdByFormId, formId));
            }
        }
    }
}
