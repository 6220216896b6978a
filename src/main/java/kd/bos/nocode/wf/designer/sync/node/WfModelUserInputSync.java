/*
 * Builds variables and errors for a workflow node where a person fills in a form record. The node
 * name and input-person variables are produced regardless of node content. genErrors checks the
 * name, the referenced record node, the input-person participants and the trigger-process
 * settings. The participant check rebuilds the node's input-user data and writes it back onto the
 * node, so validation changes the node.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;
import kd.bos.orm.util.CollectionUtils;

/**
 * 录入节点的同步处理
 */
public class WfModelUserInputSync extends AbstractWfModelSync<NoCodeWfNodeUserInput> {
    /**
     * Error type key passed to addErr for errors that are not required-field errors.
     */
    public final static String ERROR = "error";

    public WfModelUserInputSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeUserInput node) {
        // Returns true regardless of the node's settings.
        return true;
    }

    @Override
    protected void genVars(NoCodeWfNodeUserInput node, JSONArray fieldVars) {
        addNodeNameVar(node, fieldVars);
        // The assignee variable is labelled with the caption for the input person.
        addAssigneeVar("录入人", node, fieldVars);
    }

    @Override
    protected void genErrors(NoCodeWfNodeUserInput node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        if (StringUtils.isBlank(node.getRefNodeId())) {
            addRequiredErr("refNodeId", "录入表单", errors);
        } else {
            // The three checks after resolution run in order, and only the first failure is
            // reported.
            String variable = VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(), ncMetaData, ctx.getVariables(), ctx);
            if (null == variable) {
                addErr(ERROR, "录入表单引用失效", "refNodeId", errors);
            } else if (isMultiQueryDataset(node.getRefNodeId())) {
                addErr(ERROR, "多条记录无法录入，请选择单条记录", "refNodeId", errors);
            } else if (isRefUserOrOrgBill(node.getRefNodeId())) {
                addErr(ERROR, "录入表单引用失效", "refNodeId", errors);
            }
        }
        ParticipantInfo participantInfo = ParticipantHelper.getParticipantInfo(node, node.getInputUser(), ctx, ncMetaData);
        // Replaces the node's input user with the rebuilt participant info as a side effect of
        // validation.
        node.setInputUser(participantInfo);
        if (CollectionUtils.isEmpty(participantInfo.getSourceData())) {
            addRequiredErr("inputUser", "录入人", errors);
        } else {
            List<ParticipantItem> sourceData = participantInfo.getSourceData();
            // Any invalid participant gives a single error and skips the variable type check
            // below.
            if (sourceData.stream().anyMatch(e -> !e.isValid())) {
                addErr(ERROR, "存在失效的录入人", "inputUser", errors);
            } else {
                String[] person = participantInfo.getPerson();
                // Each entry starting with "${" is a variable reference. One error is added per
                // resolved reference whose type is not "user" (compared case-insensitively), so
                // several can appear; unresolved references add no error here.
                Arrays.stream(person).forEach(userId -> {
                    if (StringUtils.isNotBlank(userId) && userId.startsWith("${")) {
                        JSONObject variable = VariableHelper.findVariable(node.getId(), userId, ctx.getVariables(), ncMetaData, ctx);
                        if (variable != null) {
                            String varType = VariableHelper.getVarType(variable);
                            if (!"user".equalsIgnoreCase(varType)) {
                                addErr(ERROR, "录入人只能关联人员类型", "inputUser", errors);
                            }
                        }
                    }
                });
            }
        }
        // Trigger-process errors are checked after the participant checks, whatever their result.
        genErrors_TriggerProcess(node, errors);
    }

    /**
     * 判断被引用节点的 目标单据是否是用户或组织，如果是，则抛错，因为无法进行录入操作
     */
    private boolean isRefUserOrOrgBill(String nodeId) {
        // Takes the first node whose id matches case-insensitively; an absent node or a node that
        // is not a query-data node gives false.
        Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream()
                .filter(n -> n.getId().equalsIgnoreCase(nodeId)).findFirst();
        if (first.isPresent()) {
            NoCodeWfNode noCodeWfNode = first.get();
            if (noCodeWfNode instanceof NoCodeWfNodeQueryData) {
                NoCodeWfNodeQueryData queryNode = (NoCodeWfNodeQueryData) noCodeWfNode;
                // Target form ids are compared case-insensitively.
                return queryNode.getTargetFormId().equalsIgnoreCase("bos_user") || queryNode.getTargetFormId().equalsIgnoreCase("bos_adminorg");
            }
        }
        return false;
    }

}
