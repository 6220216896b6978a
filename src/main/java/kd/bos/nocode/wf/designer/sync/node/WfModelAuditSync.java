/*
 * Sets up an approval node in the designer: it always offers variables, and it checks the node's
 * name, approvers, notification message and decision options. genVars adds the node-name and
 * approver variables, plus a combo variable whose choices are the decision options other than the
 * reject action. genErrors first resolves the participant info through ParticipantHelper and
 * stores it back on the node, so the node is changed as a side effect before the other checks read
 * it.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class WfModelAuditSync extends AbstractWfModelSync<NoCodeWfNodeAudit> {

    public WfModelAuditSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    /**
     * Approval nodes always expose variables, whatever their settings.
     */
    @Override
    protected boolean hasVar(NoCodeWfNodeAudit node) {
        return true;
    }

    @Override
    protected void genVars(NoCodeWfNodeAudit node, JSONArray fieldVars) {
        addNodeNameVar(node, fieldVars);
        //增加审批人变量
        addAssigneeVar("审批人", node, fieldVars);

        // 添加审批结果下拉的变量
        Map<String, Object> option = new HashMap<>(1);
        option.put("valueItems", buildItemsFromDecisionOptions(node));
        option.put("isResult", true);
        addVar("[选项]审批结果", String.format("${proc.%sAuditNumber}", node.getId()), "combo", option, fieldVars, node);
    }

    /**
     * A null or empty option list gives an empty list. Otherwise, options whose number equals the
     * Reject action name, ignoring case, are left out, and the rest keep their order.
     */
    private List<ValueMapItem> buildItemsFromDecisionOptions(NoCodeWfNodeAudit node) {
        List<DecisionOption> decisionOptions = node.getDecisionOptions();

        if (CollectionUtils.isEmpty(decisionOptions)) {
            return Collections.emptyList();
        }

        return decisionOptions.stream()
                .filter(e -> !e.getNumber().equalsIgnoreCase(WfTaskActionEnum.Reject.toString()))
                .map(this::buildItem).collect(Collectors.toList());
    }

    private ValueMapItem buildItem(DecisionOption option) {
        ValueMapItem item = new ValueMapItem();
        item.setName(new LocaleString(option.getName()));
        item.setValue(option.getNumber());
        return item;
    }

    @Override
    protected void genErrors(NoCodeWfNodeAudit node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }

        // The resolved info replaces the node's participant, so the checks below and later readers
        // of the node see the resolved form.
        ParticipantInfo participantInfo = ParticipantHelper.getParticipantInfo(node, node.getParticipant(), ctx, ncMetaData);
        node.setParticipant(participantInfo);

        if (CollectionUtils.isEmpty(participantInfo.getSourceData())) {
            addRequiredErr("participant", "审批人", errors);
        } else {
            List<ParticipantItem> sourceData = participantInfo.getSourceData();
            // Any invalid approver produces one error, and in that case the variable type check
            // below is skipped.
            if (sourceData.stream().anyMatch(e -> !e.isValid())) {
                addErr("error", "存在失效的审批人", "participant", errors);
            } else {
                String[] person = participantInfo.getPerson();
                // Person ids starting with ${ are variable references. One error is added for each
                // such variable that resolves to a non-user type, while a reference that does not
                // resolve adds no error here.
                Arrays.stream(person).forEach(userId -> {
                    if (StringUtils.isNotBlank(userId) && userId.startsWith("${")) {
                        JSONObject variable = VariableHelper.findVariable(node.getId(), userId, ctx.getVariables(), ncMetaData, ctx);
                        if (variable != null) {
                            String varType = VariableHelper.getVarType(variable);
                            if(!"user".equalsIgnoreCase(varType)){
                                addErr("error", "审批人只能关联人员类型", "participant", errors);
                            }
                        }
                    }
                });
            }
        }

        MsgItem notifyApproverMsg = node.getNotifyApproverMsg();
        if (notifyApproverMsg != null) {
            // Content is required only when the approver notification is switched on.
            if (notifyApproverMsg.isCheck() && StringUtils.isBlank(notifyApproverMsg.getContent())) {
                addRequiredErr("notifyApproverMsg", "待审批时通知内容", errors);
            }
        }

        List<DecisionOption> decisionOptions = node.getDecisionOptions();
        if (CollectionUtils.isEmpty(decisionOptions)) {
            addRequiredErr("decisionOptions", "决策项", errors);
        } else {
            genError2DecisionOptions(decisionOptions, errors, node);
        }
    }

    /**
     * Per-option errors are stored in msg under the option's number, and at most one aggregate
     * error is added for decisionOptions. Two options both named Agree give a count of 2, so each
     * is flagged as a duplicate.
     */
    private void genError2DecisionOptions(List<DecisionOption> decisionOptions, JSONArray errors, NoCodeWfNodeAudit node) {

        JSONObject msg = new JSONObject();

        Map<String, Long> name2CountMap = decisionOptions.stream().map(DecisionOption::getName).filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        for (DecisionOption decisionOption : decisionOptions) {

            JSONArray errs = new JSONArray();
            genErrors2DecisionOption(decisionOption, errs, node, name2CountMap);
            if (CollectionUtils.isNotEmpty(errs)) {
                msg.put(decisionOption.getNumber(), errs);
            }
        }

        if (MapUtils.isEmpty(msg)) {
            return;
        }

        JSONObject settingErr = new JSONObject();
        settingErr.put("type", "error");
        settingErr.put("msg", msg);
        settingErr.put("prop", "decisionOptions");
        errors.add(settingErr);
    }

    private void genErrors2DecisionOption(DecisionOption decisionOption,
                                          JSONArray errs, NoCodeWfNodeAudit node, Map<String, Long> name2CountMap) {
        genNameErrors(decisionOption, errs, node, name2CountMap);
        genMessageErrors(decisionOption, errs, node);
    }

    /**
     * The message text is required only when the option is set to send a message.
     */
    private void genMessageErrors(DecisionOption decisionOption, JSONArray errs, NoCodeWfNodeAudit node) {
        if (decisionOption.isSendMessage()) {
            if (StringUtils.isBlank(decisionOption.getMessage())) {
                addRequiredErr("message", "消息内容", errs);
            }
        }
    }

    private void genNameErrors(DecisionOption decisionOption, JSONArray errs, NoCodeWfNodeAudit node, Map<String, Long> name2CountMap) {
        if (StringUtils.isBlank(decisionOption.getName())) {
            addRequiredErr("name", "决策名称", errs);
        } else {
            // The name is non-blank here, so it was counted and the lookup cannot return null.
            if (name2CountMap.get(decisionOption.getName()) > 1) {
                JSONObject err = new JSONObject();
                err.put("type", "error");
                err.put("msg", "决策名称不能重复");
                err.put("prop", "name");
                errs.add(err);
            }
        }
    }

}
