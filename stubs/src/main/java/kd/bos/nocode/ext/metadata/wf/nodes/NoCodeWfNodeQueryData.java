// Stand-in for the Kingdee Cosmic platform: a node finding records by filter, by open API or through a reference field.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

public class NoCodeWfNodeQueryData extends NoCodeWfNodeAutoMicroSrv implements IHasFormId, IHasResultInfo {
    private WfConsts.QueryModeEnum queryModel;
    private WfConsts.QueryNumberEnum queryNumber;
    private String formId;
    private String apiId;
    private String refbillField;
    private String refBillFormId;
    private List<FilterItem> filter = new ArrayList<>();
    private List<Map<String, Object>> apiFilter;
    private String orderby;
    private String topNumber;

    /** byrela: the form the reference field points to; otherwise formId. */
    @Override
    @JSONField(serialize = false)
    public String getTargetFormId() { return queryModel == WfConsts.QueryModeEnum.byrela ? refBillFormId : formId; }

    @Override
    @JSONField(serialize = false)
    public boolean isMulti() { return queryNumber == WfConsts.QueryNumberEnum.multi; }

    public WfConsts.QueryModeEnum getQueryModel() { return queryModel; }
    public void setQueryModel(WfConsts.QueryModeEnum queryModel) { this.queryModel = queryModel; }
    public WfConsts.QueryNumberEnum getQueryNumber() { return queryNumber; }
    public void setQueryNumber(WfConsts.QueryNumberEnum queryNumber) { this.queryNumber = queryNumber; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getApiId() { return apiId; }
    public void setApiId(String apiId) { this.apiId = apiId; }
    public String getRefbillField() { return refbillField; }
    public void setRefbillField(String refbillField) { this.refbillField = refbillField; }
    public String getRefBillFormId() { return refBillFormId; }
    public void setRefBillFormId(String refBillFormId) { this.refBillFormId = refBillFormId; }
    public List<FilterItem> getFilter() { return filter; }
    public void setFilter(List<FilterItem> filter) { this.filter = filter; }
    public List<Map<String, Object>> getApiFilter() { return apiFilter; }
    public void setApiFilter(List<Map<String, Object>> apiFilter) { this.apiFilter = apiFilter; }
    public String getOrderby() { return orderby; }
    public void setOrderby(String orderby) { this.orderby = orderby; }
    public String getTopNumber() { return topNumber; }
    public void setTopNumber(String topNumber) { this.topNumber = topNumber; }
}
