// Stand-in for the Kingdee Cosmic platform: the start node of a workflow (form trigger or timer).
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.nocode.constant.TriggerModeEnum;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.info.TriggerTime;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;

public class NoCodeWfNodeStart extends NoCodeWfNode implements IHasFormId {
    private String formId;
    private String queryFormId;
    private String fireType;
    private String fireKind;
    private String triggerMode;
    private String loopType;
    private TriggerTime triggerTime = new TriggerTime();
    private String startTime;
    private String endTime;
    private String[] cronExpression;
    private WfConsts.QueryNumberEnum queryNumber;
    private String topNumber;
    private List<FilterItem> filter = new ArrayList<>();
    private String orderBy;
    private List<InParam> params = new ArrayList<>();
    private AutoService autoService = new AutoService();
    private boolean published;

    /** The timer queries queryFormId; a form trigger listens to formId. */
    @Override
    @JSONField(serialize = false)
    public String getTargetFormId() {
        return TriggerModeEnum.TIME.getCode().equals(triggerMode) ? queryFormId : formId;
    }

    @JSONField(serialize = false)
    public String getFormIdWithoutAppId() { return withoutAppId(formId); }

    @JSONField(serialize = false)
    public String getEntityNumberWithoutAppId() { return withoutAppId(queryFormId); }

    private static String withoutAppId(String id) {
        return id == null ? null : id.substring(id.indexOf(',') + 1);
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getQueryFormId() { return queryFormId; }
    public void setQueryFormId(String queryFormId) { this.queryFormId = queryFormId; }
    public String getFireType() { return fireType; }
    public void setFireType(String fireType) { this.fireType = fireType; }
    public String getFireKind() { return fireKind; }
    public void setFireKind(String fireKind) { this.fireKind = fireKind; }
    public String getTriggerMode() { return triggerMode; }
    public void setTriggerMode(String triggerMode) { this.triggerMode = triggerMode; }
    public String getLoopType() { return loopType; }
    public void setLoopType(String loopType) { this.loopType = loopType; }
    public TriggerTime getTriggerTime() { return triggerTime; }
    public void setTriggerTime(TriggerTime triggerTime) { this.triggerTime = triggerTime; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String[] getCronExpression() { return cronExpression; }
    public void setCronExpression(String[] cronExpression) { this.cronExpression = cronExpression; }
    public WfConsts.QueryNumberEnum getQueryNumber() { return queryNumber; }
    public void setQueryNumber(WfConsts.QueryNumberEnum queryNumber) { this.queryNumber = queryNumber; }
    public String getTopNumber() { return topNumber; }
    public void setTopNumber(String topNumber) { this.topNumber = topNumber; }
    public List<FilterItem> getFilter() { return filter; }
    public void setFilter(List<FilterItem> filter) { this.filter = filter; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public List<InParam> getParams() { return params; }
    public void setParams(List<InParam> params) { this.params = params; }
    public AutoService getAutoService() { return autoService; }
    public void setAutoService(AutoService autoService) { this.autoService = autoService; }
    public boolean isPublished() { return published; }
    public void setPublished(boolean published) { this.published = published; }

    /** Same settings: everything but the display copy and the published mark. */
    @Override
    public boolean equals(Object o) {
        return o instanceof NoCodeWfNodeStart && settings(this).equals(settings((NoCodeWfNodeStart) o));
    }

    @Override
    public int hashCode() {
        return settings(this).hashCode();
    }

    private static String settings(NoCodeWfNodeStart n) {
        JSONObject j = (JSONObject) JSON.toJSON(n);
        j.remove("disp");
        j.remove("published");
        return JSON.toJSONString(j, SerializerFeature.MapSortField);
    }
}
