/*
 * Builds the designer variables and validation errors for a workflow start node. The node is
 * either bill-triggered by a form, or time-triggered by a scheduled query. genVars turns each
 * displayed column of the chosen form, primary key included, into a ${model.<column id>} variable.
 * Bill reference columns also get a hidden pk variable and their child fields expanded. genErrors
 * checks the name and then only the rules of the active trigger mode; time mode also checks the
 * schedule and the filter rows through the private helpers below.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.nocode.constant.LoopTypeEnum;
import kd.bos.nocode.constant.TriggerModeEnum;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.info.TriggerTime;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 开始节点的同步处理
 */
public class WfModelStartSync extends AbstractWfModelSync<NoCodeWfNodeStart> {

    public WfModelStartSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeStart node) {
        // Only the form id is checked here, although genVars reads the entity number when the node
        // is time-triggered.
        return StringUtils.isNotBlank(node.getFormIdWithoutAppId());
    }

    @Override
    protected void genVars(NoCodeWfNodeStart node, JSONArray fieldVars) {
        String formId;
        //触发模式，时间：定时触发
        if (Objects.equals(node.getTriggerMode(), TriggerModeEnum.TIME.getCode())) {
            formId = node.getEntityNumberWithoutAppId();
        } else {
            formId = node.getFormIdWithoutAppId();
        }
        // An unknown form produces no variables rather than an error; missing forms are reported
        // by genErrors instead.
        if (!NcEntityTypeUtil.isFormExist(formId)) {
            return;
        }
        List<ShowColumnInfo> showColumns = VariableHelper.getShowColumnsIncludePk(formId);
        if (showColumns == null || showColumns.isEmpty()) {
            return;
        }
        for (ShowColumnInfo showColumn : showColumns) {
            // For a column with id "amount" this gives "${model.amount}".
            String value = String.format("${model.%s}", showColumn.getId());
            boolean multiRefBill = NcEntityTypeUtil.isMultiRefBill(showColumn.getType(), showColumn.getOption());
            // A multi-select bill column gets its referenced bill's fields, key included, expanded
            // under the id-appended path. This happens before the column variable itself is added.
            if (multiRefBill) {
                //多选单据，得到指定的单据下所有的字段，包含主键的字段
                String refFormId = (String) showColumn.getOption().get("billEntityId");
                String newValue = WfUtils.appendId(value);
                expendChildrenToMultiRefBill(showColumn.getOption(), refFormId, newValue, true);
            }
            //生成变量，如果是单据 是 单据名称的值，但是数据类型是单据；如果是多选，则是json，数据类型也是json
            addVar(String.format(KEY_TITLE_FORMAT, showColumn.getTypeCaption(), showColumn.getCaption()), value, showColumn.getType(), showColumn.getOption(), fieldVars, node);
            if (NcEntityTypeUtil.isRefBill(showColumn.getType())) {
                //单选 则是单据Id值
                value = String.format("${model.%s}", showColumn.getId() + ".id");
                // The option is copied so that hiding it and setting multiPk leave the column's
                // own option map unchanged.
                Map<String, Object> newOption = new HashMap<>();
                newOption.putAll(showColumn.getOption());
                newOption.put("visible", false);
                // multiPk records whether this pk variable belongs to a multi-select reference.
                newOption.put("multiPk", multiRefBill);
                //添加的是pk变量供其他节点使用
                addVar("visible", value, "pk", newOption, fieldVars, node);
                //不是多选，单选的展开
                if (!multiRefBill) {
                    String refFormId = (String) showColumn.getOption().get("billEntityId");
                    expendChildrenToSimpleRefBill(showColumn.getOption(), refFormId, value, false);
                }
            }
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeStart node, JSONArray errors) {
        // A name is required in every trigger mode.
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        String formId = node.getFormIdWithoutAppId();
        // Bill mode checks in order for a blank form, an unknown form and a cross-app
        // authorization failure, reporting only the first. The authorization check uses getFormId
        // rather than the app-stripped id.
        if (Objects.equals(node.getTriggerMode(), TriggerModeEnum.BILL.getCode())) {
            if (StringUtils.isBlank(formId)) {
                addRequiredErr("formId", "触发表单", errors);
            } else if (!NcEntityTypeUtil.isFormExist(formId)) {
                addErr("error", "关联表单不存在", "formId", errors);
            } else if (!NoCodePermHelper.checkPublishEnt(ctx.getAppId(), node.getFormId())) {
                addErr("error", "跨应用表单未授权", "formId", errors);
            }
        } else {
            //触发模式 定时触发 校验
            String queryFormId = node.getQueryFormId();
            // Any mode other than BILL is validated as time-triggered. The query form, start time,
            // end time, loop type, trigger time and filters each add their own error, so several
            // can be reported together.
            if (StringUtils.isBlank(queryFormId)) {
                addRequiredErr("queryFormId", "查找表单", errors);
            } else if (!NcEntityTypeUtil.isFormExist(queryFormId)) {
                addErr("error", "关联表单不存在", "queryFormId", errors);
            }
            if (StringUtils.isEmpty(node.getStartTime())) {
                addRequiredErr("startTime", WfConsts.NODE_START_START_TIME_NAME, errors);
            }
            if (StringUtils.isEmpty(node.getEndTime())) {
                addRequiredErr("endTime", WfConsts.NODE_START_END_TIME_NAME, errors);
            }
            if (StringUtils.isEmpty(node.getLoopType())) {
                addRequiredErr("loopType", WfConsts.NODE_START_LOOP_TYPE_NAME, errors);
            }
            // Which parts of the trigger time are needed depends on the loop type.
            if (isTriggerTimeEmpty(node.getLoopType(), node.getTriggerTime())) {
                addRequiredErr("triggerTime", WfConsts.NODE_START_TRIGGER_TIME_NAME, errors);
            }
            // Only the first faulty filter row is reported, as a single error on "filter".
            String filterError = getFilterError(node);
            if (StringUtils.isNotBlank(filterError)) {
                addErr("error", filterError, "filter", errors);
            }
        }
    }

    /**
     * Returns null when the list is null or empty or when every row passes. Otherwise it returns
     * the message for the first failing row; a missing compare type or field name is checked
     * before the value.
     */
    private String getFilterError(NoCodeWfNodeStart node) {
        //校验筛选条件
        List<FilterItem> filters = node.getFilter();
        logger.debug("流程模型filters: {}", SerializationUtils.toJsonString(filters));
        if (null != filters && !filters.isEmpty()) {
            for (FilterItem filter : filters) {
                if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                    return "筛选条件不完整";
                }
                String filterValueError = getFilterValueError(filter, node);
                if (StringUtils.isNotBlank(filterValueError)) {
                    return filterValueError;
                }
            }
        }
        return null;
    }

    private String getFilterValueError(FilterItem filter, NoCodeWfNodeStart node) {
        // The entity type is resolved from the node's form id for each row. If it cannot be found,
        // value checks are skipped and no error is raised.
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(node.getFormId());
        if (Objects.isNull(dt)) {
            return null;
        }
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, filter.getFieldName());
        if (Objects.isNull(property)) {
            // The field named by the row no longer exists on the form.
            return "字段引用失效";
        }
        if (!mustHasValue(filter)) {
            return null;
        }
        // A blank value or an empty JSON array "[]" counts as missing. For example, a compare type
        // that needs a value fails with "[]", while an EMPTY row with "" already returned null
        // above.
        if (StringUtils.isBlank(filter.getValue()) || "[]".equalsIgnoreCase(filter.getValue())) {
            return "筛选条件不完整";
        }
        return null;
    }

    /**
     * 比较类型是否必须有值，[为空][不为空][为当前用户][不为当前用户]不需要值
     *
     * @return [true]必须有值 [false]可以无值
     */
    private boolean mustHasValue(FilterItem filter) {
        // Compare type ids are matched case-insensitively; any other type, including an
        // unrecognised one, requires a value.
        return !(CompareTypeEnum.EMPTY.getId().equalsIgnoreCase(filter.getCompareType()) ||
                CompareTypeEnum.NOT_EMPTY.getId().equalsIgnoreCase(filter.getCompareType()) ||
                CompareTypeEnum.CUR_USER.getId().equalsIgnoreCase(filter.getCompareType()) ||
                CompareTypeEnum.NOT_CUR_USER.getId().equalsIgnoreCase(filter.getCompareType()));
    }

    private boolean isTriggerTimeEmpty(String loopType, TriggerTime triggerTime) {
        List<String> date = triggerTime.getDate();
        String time = triggerTime.getTime();
        // With neither a date nor a time, the trigger time is empty whatever the loop type.
        if (CollectionUtils.isEmpty(date) && StringUtils.isEmpty(time)) {
            return true;
        }
        LoopTypeEnum code = LoopTypeEnum.getByCode(loopType);
        // For example, WEEK with time "08:00" but no date returns true, while DAY with the same
        // time returns false.
        switch (code) {
            //如果是日，必须要有时间
            case DAY:
                return StringUtils.isEmpty(time);
            //如果是周，月，年，必须有时间和日期
            case WEEK:
            case MONTH:
            case YEAR:
                return CollectionUtils.isEmpty(date) || StringUtils.isEmpty(time);
            // Other loop types accept any partial setting that passed the first check.
            default:
                return false;
        }
    }


}
