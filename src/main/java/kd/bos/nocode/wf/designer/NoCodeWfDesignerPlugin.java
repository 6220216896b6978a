/*
 * Backs the no-code workflow designer form. On load it works out a model id from the show
 * parameters and stores it in the page cache; a "processInstanceId-pkid" value is first resolved
 * to its definition and model. It then loads the process model, adds output parameters, node
 * macros and validation sync data, and opens it in the designer control. After that the designer
 * calls back into the listener methods for save, sync, list queries, participant pickers, field
 * trees and API tests, and each answer goes back by invoking a named method on the designer
 * control. State between requests lives in the page cache: the model and process ids, the app id,
 * and the JSON of the last loaded or saved model, which save, sync and menu building use as the
 * "old" side of a comparison. A WfDesignerCtx is borrowed from the page cache with use and handed
 * back with endUse.
 */
package kd.bos.nocode.wf.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import de.odysseus.nocode.ExpressionFactoryImpl;
import de.odysseus.nocode.util.SimpleContext;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.StringType;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.entity.WorkflowHttpResponse;
import kd.bos.nocode.entity.WorkflowTestApiRequestInfo;
import kd.bos.nocode.entity.WorkflowTestApiResponse;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.ext.wf.control.NoCodeWfDesigner;
import kd.bos.nocode.ext.wf.control.NoCodeWfDesignerListener;
import kd.bos.nocode.ext.wf.control.WfDesignerSyncListener;
import kd.bos.nocode.ext.wf.control.events.WfDesignerApproverEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerBarEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.RestApiWrap;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.common.constant.HttpMethodEnum;
import kd.bos.nocode.restapi.common.constant.RequestBodyTypeEnum;
import kd.bos.nocode.restapi.common.util.NameValueTypePair;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcErrorUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.NoCodeTreeNode;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.WorkflowHttpClientUtils;
import kd.bos.nocode.wf.NoCodeWfRecordApiService;
import kd.bos.nocode.wf.designer.convert.WfModelConvert;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtxManager;
import kd.bos.nocode.wf.designer.pojo.HandlerFieldSuffixEnum;
import kd.bos.nocode.wf.designer.pojo.UserOrOrgFieldInfo;
import kd.bos.nocode.wf.designer.sync.WfModelSync;
import kd.bos.nocode.wf.designer.sync.node.NoCodeWfNodeApiInvokeSync;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.jetbrains.annotations.NotNull;

/**
 * Server side of the workflow designer page. It is registered with the designer control as a
 * designer listener, a property-button listener and a sync listener, so all client requests from
 * the designer arrive at the public methods below.
 */
public class NoCodeWfDesignerPlugin extends AbstractFormPlugin implements NoCodeWfDesignerListener, WfDesignerSyncListener, PropertyListener {
    private static final Log log = LogFactory.getLog(NoCodeWfDesignerPlugin.class);
    /**
     * Custom-parameter names checked in order by initialize to find the model id: wfmodelId first,
     * then id, then targetFormId.
     */
    private static final String ID = "id";
    private static final String WF_MODEL_ID = "wfmodelId";
    /**
     * Page-cache keys for the process instance, business record and process definition, filled
     * only when the incoming id has the instance-separator form.
     */
    private static final String WF_PROC_INST_ID = "wfProcInstId";
    private static final String WF_PROC_PK_ID = "wfProcPkId";
    private static final String WF_PROC_DEFINE_ID = "wfProcDefineId";
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String NO_CODE_WF_DESIGNER = "nocodewfdesigner";
    private static final String SAVE = "save";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    /**
     * Names of client-side methods on the designer control, passed to invokeControlMethod to
     * deliver each response.
     */
    private static final String CALL_ACTION_SET_REF_BILL_DATA = "setRefBillData";
    private static final String CALL_ACTION_GET_REF_BILL_PROPS = "refbillProps";
    private static final String CALL_ACTION_SET_REF_BILL_PROPS = "setRefbillProps";
    private static final String CALL_ACTION_SETSYNCDATA = "setSyncData";
    private static final String CALL_ACTION_CLOSEWFSAVELOADING = "closeWfSaveLoading";
    private static final String CALL_ACTION_SETQUERY = "setQuery";
    private static final String CALL_ACTION_SETLISTCONFIG = "setListConfig";
    private static final String CALL_ACTION_FILTERITEMLOOK = "filterItemLook";
    private static final String CALL_ACTION_APPROVER_MENU = "approverMenu";
    /**
     * Page-cache key for the JSON of the ProcessModel last loaded or saved; getOldWfMetaData
     * rebuilds the baseline metadata from it.
     */
    private static final String WF_MODEL_OLD_DATA = "wf_model_old_data";
    /**
     * Page-cache key for the app id of the loaded model, used for the manage-permission check and
     * app-role lookups.
     */
    private static final String BIZ_APPID = "bizappid";
    public static final int NUMBER_OF_MAP = 10;
    public static final int MAX_FORM_NUMBER_LENGTH = 25;
    private static final String META_TYPE_ENTITY_META = "entitymeta";
    private static final String ARGS = "args";
    private static final String DATA = "data";
    /**
     * Splits an incoming id of the form "processInstanceId-pkid" into its two parts.
     */
    private static final String SEPARATOR = "-";
    /**
     * Key in the save event's parameters; when present the save also triggers a run, and the value
     * "timer" selects a scheduled trigger instead of a record id.
     */
    private static final String PKID = "pkid";
    private static final String CALL_ACTION_SET_TRIGGER_PROCESS = "setTriggerProcess";
    private static final String CALL_ACTION_SET_TEST_API = "setTestApi";
    private static final String CALL_ACTION_SET_NOCODE_IP_LIST = "setNoCodeIpList";
    private static final String CALL_ACTION_SETLISTTREECONFIG = "setListTreeConfig";

    /**
     * Key of the designer control. Every invokeControlMethod call and getDesigner go through this
     * method, so a subclass that overrides it redirects all traffic to another control.
     */
    protected String getDesignerKey() {
        return NO_CODE_WF_DESIGNER;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        NoCodeWfDesigner designer = this.getDesigner();
        designer.addWfDesignerListeners(this);
        designer.addPropertyButtonClickListener(this);
        designer.addSyncListener(this);
    }

    //以表单的方式打开，传递自定义参数wfmodelId
    @Override
    public void initialize() {
        // Runs before afterBindData and only fills the page cache, which later reads depend on. If
        // no id parameter is given nothing is cached, and getModelId will then throw.
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String wfModelId = (String) showParameter.getCustomParam(WF_MODEL_ID);
        if(StringUtils.isBlank(wfModelId)){
            wfModelId = (String) showParameter.getCustomParam(ID);
        }
        if(StringUtils.isBlank(wfModelId)){
            wfModelId = (String) showParameter.getCustomParam(TARGET_FORM_ID);
        }
        String wfProcDefineId = null;
        String wfProcInstId = null;
        String wfProcPkId = null;
        if(wfModelId != null) {
            // Example: "1001-2002" sets the instance id to 1001 and the pkid to 2002, then asks
            // the workflow service for the definition of instance 1001 to get the definition id
            // and the model id. A plain id such as "3003" skips this and leaves the three process
            // keys null.
            if(wfModelId.indexOf(SEPARATOR) > -1) {
                //字符串格式为 流程实例ID+SEPARATOR+pkid
                String[] split = wfModelId.split(SEPARATOR);
                wfProcInstId = split[0];
                wfProcPkId = split[1];
                // Long.parseLong throws for a non-numeric instance part, and the exception is not
                // caught here.
                ProcessDefinitionInfo processInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(Long.parseLong(wfProcInstId));
                wfProcDefineId = String.valueOf(processInfo.getId());
                wfModelId = String.valueOf(processInfo.getModelId());
            }
            // All four keys are written together, so a plain model id clears the process keys to
            // null and afterBindData takes the editable branch.
            this.getPageCache().put(WF_MODEL_ID, wfModelId);
            this.getPageCache().put(WF_PROC_DEFINE_ID, wfProcDefineId);
            this.getPageCache().put(WF_PROC_INST_ID, wfProcInstId);
            this.getPageCache().put(WF_PROC_PK_ID, wfProcPkId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Loads the model and opens the designer. The timestamps only feed the debug logs that
        // time each step.
        long startTime = System.currentTimeMillis();
        super.afterBindData(e);
        // Read before the try, so a missing or non-numeric cached id throws instead of showing the
        // load-failed notice; the view-only branch also needs it, because initialize cached the
        // model id taken from the instance.
        long modelId = getModelId();

        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        //从数据库中加载模型定义数据
        ProcessModel procModel;
        try {
            // A cached definition id means a running instance is being viewed. The model is then
            // built from the published definition, and nodes are marked with their approval status
            // instead of loading the editable model.
            String wfProcDefineId = this.getPageCache().get(WF_PROC_DEFINE_ID);
            if(StringUtils.isNotBlank(wfProcDefineId)) {
                long lWfProcDefineId = Long.parseLong(wfProcDefineId);
                //调用流程接口，根据流程ID获取ProcessModel
                procModel = new ProcessModel();
                ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoById(lWfProcDefineId);
                String entityId = procDefInfo.getEntityId();
                procModel.setEntityId(entityId);
                String appIdByFormId = MetadataDao.getAppIdByFormId(entityId);
                procModel.setAppId(appIdByFormId);

                String procInstId = this.getPageCache().get(WF_PROC_INST_ID);

                // The definition data is JSON. It is turned into a map and then into designer
                // metadata, so nodes can be decorated before it is serialized back.
                NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(
                        SerializationUtils.fromJsonString(procDefInfo.getData(), Map.class), null);
                // 给节点加上处理状态
                final List<NoCodeWfNode> nodes = noCodeWfMetaData.getNodes();
                addNodeHandleStatusField(entityId, procInstId, nodes);
                noCodeWfMetaData.setProcInstId(procInstId);
                String data = NoCodeWfMetaHelper.serializeToString(noCodeWfMetaData);
                procModel.setData(data);

                if(StringUtils.isBlank(procModel.getData())) {
                    throw new KDBizException("获取流程定义模型失败："+procDefInfo.getId());
                }
                // Removing the client's setFormStatus action together with the VIEW status keeps
                // the designer read-only for instance viewing.
                proxy.removeAction("setFormStatus"); // 审批设计时只有查看功能
                getView().setStatus(OperationStatus.VIEW);
            } else {
                procModel = NoCodeWorkflowServiceHelper.getProcess(modelId);
            }
        } catch (Exception ex){
            log.warn(ex);
            this.getView().showErrorNotification("加载流程模型失败");
            return ;
        }

        if(procModel == null){
            return ;
        }
        long endLoadModeItem = System.currentTimeMillis();
        log.debug(String.format("nocode: loadMode - %s", endLoadModeItem - startTime));
        // Cached for saveDataCheck's permission check and for queryAppRole.
        this.getPageCache().put(BIZ_APPID, procModel.getAppId());

        WfDesignerCtx ctx = WfDesignerCtxManager.use(this.getPageCache());
        NoCodeWfMetaData noCodeWfMetaData = null;

        // When the stored data equals the empty-properties literal (case-insensitively;
        // getProcessMode writes the same literal), a blank metadata object is built from the
        // model's id, name and number and written back into the model. The snapshot below then
        // already contains usable designer data.
        if ("{\"properties\":{}}".equalsIgnoreCase(procModel.getData())) {
            noCodeWfMetaData = new NoCodeWfMetaData();
            noCodeWfMetaData.setId(String.valueOf(procModel.getId()));
            noCodeWfMetaData.setName(procModel.getName().toString());
            noCodeWfMetaData.setKey(procModel.getNumber());
            Map<String, Object> content = NoCodeWfMetaHelper.serializeToMap(noCodeWfMetaData);
            procModel.setData(SerializationUtils.toJsonString(content));
        }
        else {
            Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);
            noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        }
        //保存加载到内存中的原始模型数据
        this.getPageCache().put(WF_MODEL_OLD_DATA, SerializationUtils.toJsonString(procModel));

        long endDeserializeTime = System.currentTimeMillis();
        log.debug(String.format("nocode: deserialize to NoCodeWfMetaData - %s", endDeserializeTime - endLoadModeItem));
        try {
            Map<String, Object> immutableCtx = new HashMap<>();

            // The optional functiontypes custom parameter narrows the expression functions
            // offered; the result is sent once at open as immutable context.
            String xmlFuncs = (String) this.getView().getFormShowParameter().getCustomParam("functiontypes");
            Map<String, Object> expressDesignMeta = ExpressDesignMetaHelper.getExpressDesignMeta(META_TYPE_ENTITY_META, xmlFuncs, true);
            immutableCtx.put("expression", expressDesignMeta);
            // Output parameters are fixed up before macros and sync data are built, so both see
            // the corrected metadata.
            WfModelConvert.fixupOutParams(ctx, noCodeWfMetaData);

            long fixupOutParamsTime = System.currentTimeMillis();
            log.debug(String.format("nocode: fixupOutParams - %s", fixupOutParamsTime - endDeserializeTime));

            // Macro lookup is best effort: a failure is only logged, and the designer still opens
            // without macros. The execute-result macros are computed from the current metadata,
            // while node-name and assignee macros come from the stored model id.
            try{
                // 获取节点执行结果字段
                List<NodeMacro> macros = NoCodeWorkflowServiceHelper.getNodeMacros(NoCodeWfMetaHelper.serializeToString(noCodeWfMetaData), "ExecuteResult");
                ctx.setMacros(macros);
                // 获取节点名称字段
                ctx.setNodeNameMacros(NoCodeWorkflowServiceHelper.getNodeMacros(modelId, "NodeName"));
                ctx.setAssigneeMacros(NoCodeWorkflowServiceHelper.getNodeMacros(modelId, "Assignee"));
            }catch (Exception exc){
                log.warn(exc);
            }

            // The initial validation passes the same metadata as both new and old, with the init
            // flag set. Because getAllSyncArgs leaves the type list empty for ALL, no type filter
            // is sent.
            JSONObject initSyncData = WfModelSync.buildSyncData(ctx, noCodeWfMetaData, noCodeWfMetaData, this.getAllSyncArgs(WfConsts.SyncTypeEnum.ALL, true));

            long initSyncDataTime = System.currentTimeMillis();
            log.debug(String.format("nocode: initSyncData - %s", initSyncDataTime - fixupOutParamsTime));

            // Runs after the initial sync data is built, so validation sees the metadata before
            // the load-time conversion.
            WfModelConvert.onAfterLoad(ctx, noCodeWfMetaData);

            long onAfterLoadTime = System.currentTimeMillis();
            log.debug(String.format("nocode: onAfterLoad - %s", onAfterLoadTime - initSyncDataTime));

            Map<String, Object> content = NoCodeWfMetaHelper.serializeToMap(noCodeWfMetaData);

            // The client "open" method receives three arguments in this order: the serialized
            // model, the immutable expression context and the initial sync data.
            proxy.invokeControlMethod(this.getDesignerKey(), "open", new Object[]{content, immutableCtx, initSyncData});
            WfDesignerCtxManager.endUse(this.getPageCache(), ctx);

            long endTime = System.currentTimeMillis();
            log.debug(String.format("nocode: serializeToMap - %s", endTime - onAfterLoadTime));

        } catch (KDException ex) {
            log.warn(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Returns the cached model id as a number. A blank value and an unparsable value both end in
     * KDBizException, with different messages; the parse failure is logged first.
     */
    private Long getModelId() {
        String wfModelId = this.getPageCache().get(WF_MODEL_ID);
        if (StringUtils.isBlank(wfModelId)) {
            throw new KDBizException("targetFormId is empty");
        }
        long modelId;
        try {
            modelId = Long.parseLong(wfModelId);
        }catch (Exception ex){
            log.warn(ex);
            throw new KDBizException("找不到对应页面，请检查");
        }
        return modelId;
    }

    /**
     * Sets a handle status on every node for view mode. Approval records are fetched for the
     * entity and the cached pkid, keyed by process instance id, and only the list for the viewed
     * instance is used. If that list is empty or missing, the nodes are left without a status.
     */
    private void addNodeHandleStatusField(String entityId,
                                          String procInstId,
                                          List<NoCodeWfNode> nodes) {
        final NoCodeWfRecordApiService noCodeWfRecordApiService = (NoCodeWfRecordApiService) ServiceFactory.getService("NoCodeWfRecordApiService");
        String pkId = this.getPageCache().get(WF_PROC_PK_ID);
        final Map<Long, List<ApprovalRecord>> approvalRecordMap = noCodeWfRecordApiService.getApprovalRecords(entityId,pkId);
        // procInstId must be numeric here; the map is keyed by Long, so a string key would never
        // match.
        final List<ApprovalRecord> approvalRecordList = approvalRecordMap.get(Long.parseLong(procInstId));

        if (CollectionUtils.isEmpty(approvalRecordList)){
            return;
        }

        // 取出所有节点的状态
        final Map<String, String> nodeId2StatusMap = getNodeId2StatusMap(approvalRecordList);

        // 给所有节点加上状态
        for (NoCodeWfNode node : nodes) {
            final String nodeId = node.getId();
            nodeId2StatusMap.put(nodeId, nodeId2StatusMap.getOrDefault(nodeId, "todo"));
            node.setHandleStatus(nodeId2StatusMap.get(nodeId));
        }
    }

    /**
     * 取出所有节点状态
     */
    private Map<String, String> getNodeId2StatusMap(List<ApprovalRecord> approvalRecordList) {
        // Maps node ids to status text, keeping only the first record seen for each node, so the
        // order of the records decides. For example, records [n1:A, n1:B, n2:C] give {n1=A, n2=C}.
        // The value is the record's flow-chart status in string form.
        final Map<String, String> nodeId2StatusMap = new HashMap<>(approvalRecordList.size());
        String nodeId;
        for (ApprovalRecord approvalRecord : approvalRecordList) {
            nodeId = approvalRecord.getNodeId();

            approvalRecord.getHandleState();
            if (nodeId2StatusMap.containsKey(nodeId)){
                continue;
            }

            nodeId2StatusMap.put(nodeId, approvalRecord.getFlowChartStatus().toString());
        }
        return nodeId2StatusMap;
    }

    /**
     * Only the save bar item is handled; any other key throws NotImplementedException. The pkid
     * parameter picks one of three flows. "timer" saves and then triggers only if the save
     * succeeded. Any other non-null pkid triggers without saving. No pkid just saves. The client's
     * save spinner is closed after whichever flow ran, unless an exception escapes.
     */
    public void designerBarClick(WfDesignerBarEvent e) {
        String barItemKey = e.getBarItemKey();
        if (barItemKey.equals(SAVE)) {
            boolean isExecuteImmediately = e.getParam().get(PKID) != null;
            boolean isExecuteImmediatelyForSchedule = e.getParam().get(PKID) != null && "timer".equalsIgnoreCase((String) e.getParam().get(PKID));

            if (isExecuteImmediatelyForSchedule) {
                // The timer trigger runs against the stored model, so it waits for a successful
                // save; isExecuteImmediately is true whenever this branch is taken.
                boolean saveSuccess = this.saveData(e.getParam());
                if (saveSuccess && isExecuteImmediately) {
                    this.executeImmediately(e.getParam());
                }
            } else if (isExecuteImmediately) {
                this.executeImmediately(e.getParam());
            } else {
                this.saveData(e.getParam());
            }

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_CLOSEWFSAVELOADING, null);
        } else {
            throw new NotImplementedException();
        }
    }

    /**
     * Saves the designer content. The steps run in order: deserialize the client content, load the
     * cached baseline, run the pre-save conversion against that baseline, then validate. Only a
     * model that passes validation is written and published. Returns false when validation fails
     * or any step throws. The result of publishProcess is not used, so a model that saved but
     * failed to publish still returns true.
     */
    private boolean saveData(Map<String, Object> param) {
        boolean isSaveWithExecuteImmediately = param.get(PKID) != null;

        NoCodeWfDesigner designer = this.getDesigner();
        Map<String, Object> content = designer.getContent();

        WfDesignerCtx ctx = WfDesignerCtxManager.use(this.getPageCache());
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(content, null);

        // With no cached snapshot both items are null. getProcessMode then throws inside the try
        // below, and the error is shown as a notification.
        Tuple<ProcessModel, NoCodeWfMetaData> oldWfMetaData = getOldWfMetaData();
        ProcessModel oldProcessModel = oldWfMetaData.item1;
        NoCodeWfMetaData oldNoCodeWfMetaData = oldWfMetaData.item2;

        // Conversion runs before validation so the checks see the same derived data that will be
        // stored.
        WfModelConvert.onBeforeSave(ctx, noCodeWfMetaData, oldNoCodeWfMetaData);

        if (!saveDataCheck(ctx, noCodeWfMetaData, oldNoCodeWfMetaData)) {
            WfDesignerCtxManager.endUse(this.getPageCache(), ctx);
            return false;
        }

        try{
            // The cached model object is reused and updated, so identifying fields such as its id
            // carry over into saveProcess.
            final ProcessModel processModel = getProcessMode(noCodeWfMetaData, oldProcessModel);
            processModel.setBusinessId(noCodeWfMetaData.getKey());
            // The owning org is the main admin org of the user who saves.
            processModel.setOrgId(getCurrentUserAdminOrg());
            Map<String, Object> noCodeWfMetaDataMap = NoCodeWfMetaHelper.serializeToMap(noCodeWfMetaData);
            processModel.setData(SerializationUtils.toJsonString(noCodeWfMetaDataMap));

            Long modelId = NoCodeWorkflowServiceHelper.saveProcess(processModel);
            // A positive id counts as a successful save. The model is then reloaded so the new
            // snapshot reflects what the server stored, not what was sent.
            if(modelId > 0L){
                // 保存成功，缓存重新加载的模型
                ProcessModel processModelReLoad = NoCodeWorkflowServiceHelper.getProcess(modelId);
                this.getPageCache().put(WF_MODEL_OLD_DATA, SerializationUtils.toJsonString(processModelReLoad));

                publishProcess(noCodeWfMetaData, modelId, ctx, isSaveWithExecuteImmediately);
            }

            // The success path passes true as the extra endUse argument; the failure paths call
            // the two-argument form.
            WfDesignerCtxManager.endUse(this.getPageCache(), ctx, true);
        }catch (Exception e){
            log.warn(e);
            this.getView().showErrorNotification(e.getMessage());
            WfDesignerCtxManager.endUse(this.getPageCache(), ctx);
            return false;
        }
        return true;
    }

    /**
     * Triggers the saved process at once. "timer" (any case) starts it as a timer run with no
     * record; any other value is passed as the record pkid for a business-operation run. The
     * success notice is shown once the trigger call returns.
     */
    private void executeImmediately(Map<String, Object> param) {
        String pkid = (String) param.get(PKID);
        long modelId = getModelId();
        if ("timer".equalsIgnoreCase(pkid)) {
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, null, "timer");
        } else {
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, pkid, "bizOperate");
        }
        String successMsg = ResManager.loadKDString("执行成功","NoCodeFormDesignerPlugin_trigger_success", BOS_NOCODE_FORMPLUGIN, new Object[]{});
        this.getView().showSuccessNotification(successMsg);
    }

    /**
     * Publishes after a save. When the metadata says no new version is needed, only the latest
     * definition's default scheme is updated. If that update throws KDException, it is logged and
     * the code falls through to a full publish. Success notices are skipped when the caller will
     * trigger a run, because executeImmediately shows its own notice.
     */
    private boolean publishProcess(NoCodeWfMetaData noCodeWfMetaData, Long modelId, WfDesignerCtx ctx,
                                   boolean isExecuteImmediately) {
        // 发布
        try {
            if (!noCodeWfMetaData.isNeedPublishNewVersion()){
                try{
                    NoCodeWorkflowServiceHelper.updateLatestProcessDefaultScheme(modelId);
                    if (!isExecuteImmediately) {
                        String successMsg = ResManager.loadKDString("更新成功","NoCodeFormDesignerPlugin_update_success", BOS_NOCODE_FORMPLUGIN, new Object[]{});
                        this.getView().showSuccessNotification(successMsg);
                    }
                    return true;
                }catch (KDException ex){
                    log.warn(ex);
                }
            }

            // The publish is sent with validation info ignored. A failed result is turned into
            // sync error data, whose error count goes into the message and which is pushed to the
            // designer so the faulty nodes can be shown.
            Map<String, Object> config = new HashMap<>();
            config.put("ignoreValidateInfo", true);
            ProcPublishResult procPublishResult = NoCodeWorkflowServiceHelper.publishProcess(modelId, config);
            if(procPublishResult.isSuccess()){
                if (!isExecuteImmediately) {
                    String successMsg = ResManager.loadKDString("发布成功","NoCodeFormDesignerPlugin_publish_success", BOS_NOCODE_FORMPLUGIN, new Object[]{});
                    this.getView().showSuccessNotification(successMsg);
                }
                return true;
            }
            JSONObject errData = WfModelSync.buildSyncDataFromPublish(noCodeWfMetaData, procPublishResult, ctx);
            int errorCount = WfModelSync.calcErrorCount(errData);
            String errorMsg = ResManager.loadKDString("存在有%s条错误，请修复后再发布","NoCodeWfDesignerPlugin_publish_error", BOS_NOCODE_FORMPLUGIN, new Object[]{ String.valueOf(errorCount) });
            this.getView().showErrorNotification(errorMsg);
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETSYNCDATA, new Object[]{errData});
            return false;
        } catch (Exception e) {
            log.warn(e);
            // An exception with a blank message is reported with its stack-trace text instead, so
            // the notice is never empty after the prefix.
            String errorMsg =  e.getMessage();
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = NcErrorUtil.getStackTrace(e);
            }
            errorMsg = "流程发布失败，程序错误:" + errorMsg;
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
    }

    /**
     * 用 NoCodeWfMetaData 更新已经存在的 ProcessModel 并返回
     */
    public static ProcessModel getProcessMode(NoCodeWfMetaData ncMetaData, ProcessModel oldProcessModel) {
        oldProcessModel.setName(new LocaleString(ncMetaData.getName()));
        oldProcessModel.setNumber(ncMetaData.getKey());
        oldProcessModel.setData("{\"properties\":{}}");
        return oldProcessModel;
    }

    /**
     * Checks the manage permission for the cached app first, then runs a full validation of the
     * new metadata against the baseline with init unset. Any error count above zero shows a
     * notice, pushes the error data to the designer and returns false.
     */
    private boolean saveDataCheck(WfDesignerCtx ctx, NoCodeWfMetaData noCodeWfMetaData, NoCodeWfMetaData oldNoCodeWfMetaData) {
        String bizappId = this.getPageCache().get(BIZ_APPID);
        NoCodePermHelper.verifyManage(bizappId);

        JSONObject errData = WfModelSync.buildSyncData(ctx, noCodeWfMetaData, oldNoCodeWfMetaData, this.getAllSyncArgs(WfConsts.SyncTypeEnum.ALL, false));
        int errorCount = WfModelSync.calcErrorCount(errData);
        if (errorCount > 0) {
            String errorMsg = ResManager.loadKDString("存在有%s条错误，请修复后再发布","NoCodeWfDesignerPlugin_publish_error", BOS_NOCODE_FORMPLUGIN, new Object[]{ String.valueOf(errorCount) });
            this.getView().showErrorNotification(errorMsg);
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETSYNCDATA, new Object[]{errData});
            return false;
        }
        return true;
    }

    /**
     * Returns an empty list when there is no start node or the start node has no form id.
     * Otherwise it asks for definitions by trigger mode for that form, with no mode filter.
     */
    private List<ProcessDefinitionInfo> getProcessDefinitions(NoCodeWfMetaData noCodeWfMetaData) {
        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(noCodeWfMetaData);
        if(startNode == null || StringUtils.isBlank(startNode.getFormId())){
            return Collections.emptyList();
        }
        return NoCodeWorkflowServiceHelper.getProcessDefinitionsByTriggerMode(startNode.getFormId(), null);
    }

    /**
     * Handles property-editor button clicks by their meta type. refbillProps sends the column tree
     * of the form whose id arrives in the property name, tagging each column with its editor type.
     * refbilltype editors, or a property named formId, get either a tree or flat reference data,
     * depending on the showTree flag. Other meta types are ignored.
     */
    public void click(PropertyEvent e) {
        // 获取编辑器类型
        String propertName = e.getPropertName();
        Map<String, Object> param = e.getParam();
        String editorType = e.getMetaType();
        String bizappId = this.getPageCache().get(BIZ_APPID);

        if (CALL_ACTION_GET_REF_BILL_PROPS.equalsIgnoreCase(editorType)) {
            String formId = propertName; //参数里面是 formId
            if (StringUtils.isBlank(formId)) {
                return ;
            }
            List<ShowColumnInfo> data = NcEntityTypeUtil.buildRefBillPropsDataWithInfoCustom(formId, (property, info) -> {
                String fieldType = ExtEntityItemTypes.getFieldType(property);
                if (StringUtils.isNotBlank(fieldType)) {
                    info.getOption().put("editorType", fieldType);
                }
            });
            //自定义一个method，用来返回关联实体的元数据
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_REF_BILL_PROPS, new Object[]{data});
        } else if ("refbilltype".equalsIgnoreCase(editorType)||
                "formId".equalsIgnoreCase(propertName)) {
            // Tree mode: an isOpenApi value of "true" gives the open-API tree built from root "0".
            // A blank or false value gives the app's bill tree under parentId, which can leave out
            // platform forms depending on ignoreCosmicForm.
            if(param.get("showTree") != null && param.get("showTree").toString().equals("true")) {
                String parentId = param.get("parentId")==null?null:param.get("parentId").toString();
                String ignoreCosmicForm = param.get("ignoreCosmicForm")==null?null:param.get("ignoreCosmicForm").toString();
                String isOpenApiStr = param.get("isOpenApi")==null?null:param.get("isOpenApi").toString();
                NoCodeTreeNode root;
                if (StringUtils.isBlank(isOpenApiStr) || !Boolean.parseBoolean(isOpenApiStr)) {
                    //解析前端传的tree的数据结构
                    root = NcEntityTypeUtil.buildRefBillTreeData(bizappId, parentId, ignoreCosmicForm);
                } else {
                    root = OpenApiUtil.buildRefOpenApiTreeData("0");
                }
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setRefBillTreeData", new Object[]{root});

            } else {
                //解析tree的数据结构
                JSONObject data =NcEntityTypeUtil.buildRefBillData(param, bizappId);
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_REF_BILL_DATA, new Object[]{data});
            }
        }
    }

    /**
     * Alias lookup is not supported; every call throws NotImplementedException.
     */
    public void getPropertyAlias(PropertyEvent e) {
        throw new NotImplementedException();
    }

    private NoCodeWfDesigner getDesigner() {
        return (NoCodeWfDesigner) this.getView().getControl(this.getDesignerKey());
    }

    /**
     * Rebuilds validation or variable data for the designer. The current content is converted
     * against the cached baseline and then run through the sync builder with the client's own sync
     * arguments. Empty content does nothing, and a null result sends nothing.
     */
    public void sync(WfDesignerMetaSyncEvent syncArgs) {
        NoCodeWfDesigner designer = this.getDesigner();
        Map<String, Object> content = designer.getContent();
        if (content == null || content.isEmpty()) {
            return ;
        }
        try{
            NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(content, null);

            Tuple<ProcessModel, NoCodeWfMetaData> oldWfMetaData = getOldWfMetaData();
            NoCodeWfMetaData oldNoCodeWfMetaData = oldWfMetaData.item2;
            WfDesignerCtx ctx = WfDesignerCtxManager.use(this.getPageCache());
            WfModelConvert.onBeforeSave(ctx, noCodeWfMetaData, oldNoCodeWfMetaData);
            JSONObject data = WfModelSync.buildSyncData(ctx, noCodeWfMetaData, oldNoCodeWfMetaData, syncArgs);
            if (data != null) {
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETSYNCDATA, new Object[]{data});
            }
            WfDesignerCtxManager.endUse(this.getPageCache(), ctx);
        }catch (KDException ex){
            log.warn(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Builds a sync request. VARIABLES and ERRORS each add their own code to the type list; any
     * other value, including ALL, leaves the list empty. The other lists and the map are always
     * empty, and init is passed through.
     */
    private WfDesignerMetaSyncEvent getAllSyncArgs(WfConsts.SyncTypeEnum syncType, boolean init) {
        List<String> types = new ArrayList<String>();
        switch (syncType) {
            case VARIABLES:
                types.add(WfConsts.SyncTypeEnum.VARIABLES.getCode());
                break;
            case ERRORS:
                types.add(WfConsts.SyncTypeEnum.ERRORS.getCode());
                break;
            default:
                types.clear();
                break;
        }

        return new WfDesignerMetaSyncEvent(new ArrayList<>(), types, new ArrayList<>(), new HashMap<>(), init);
    }

    /**
     * Runs a list query through the RestApiWrap service of the nocode_sys app, using the event's
     * real form id and parameters. The original event goes back under args so the client can match
     * the reply to its request.
     */
    public void query(WfDesignerCommonEvent arg) {
        try{
            Map<String, Object> result = (Map)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys", RestApiWrap.class.getSimpleName(), "query", new Object[]{ arg.getRealFormId(), arg.getParam() });
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETQUERY, new Object[]{ result });
        }catch (KDException ex){
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Like query, but fetches filter-item lookup data. Every exception is caught, a notice is
     * shown only when the message is non-blank, and the exception is always logged.
     */
    public void getFilterItemLook(WfDesignerCommonEvent arg) {
        try {
            Map<String, Object> result = (Map)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys", RestApiWrap.class.getSimpleName(), "getFilterItemLook", new Object[]{ arg.getRealFormId(), arg.getParam()});
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_FILTERITEMLOOK, new Object[]{result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            log.warn(ex);
        }
    }

    /**
     * 审批人选择弹窗控件的菜单
     */
    public void participantMenu(String targetNodeId) {
        Map<String,Object> result = new HashMap<>(2);
        result.put(DATA, getParticipantMenuData(targetNodeId));
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_APPROVER_MENU, new Object[]{result});
    }

    /**
     * The menu order is fixed: user, org, org manager, app role, then one entry per upstream
     * workflow node. Org manager reuses the org entity and columns, and app roles use a fixed
     * column list because they are not a form.
     */
    private List<Map<String, Object>> getParticipantMenuData(String targetNodeId) {
        // 左侧树形菜单
        List<Map<String, Object>> menus = new ArrayList<>(16);
        // 获取用户元数据
        String userSelectProperties = NcEntityTypeUtil.getDisplayProperties("bos_user");
        // 获取组织元数据
        String orgSelectProperties = NcEntityTypeUtil.getDisplayProperties("bos_adminorg");
        // 获取角色元数据
        String appRoleSelectProperties = "id,roleName,roleDesc";

        // 用户
        menus.add(ParticipantHelper.buildMenuItem("bos_user", CommonConstants.USER_DESC, "user", "bos_user", userSelectProperties, ListConfigUtils.getWfUserApproverListConfig()));
        // 组织
        menus.add(ParticipantHelper.buildMenuItem("bos_adminorg", CommonConstants.ORG_DESC, "org", "bos_adminorg", orgSelectProperties, ListConfigUtils.getWfOrgApproverListConfig()));
        // 部门负责人
        menus.add(ParticipantHelper.buildMenuItem("org_manager", CommonConstants.ORG_MANAGER_DESC, "org_manager", "bos_adminorg", orgSelectProperties, ListConfigUtils.getWfOrgApproverListConfig()));
        // 应用角色
        menus.add(ParticipantHelper.buildMenuItem("appRole", CommonConstants.APP_ROLE_DESC, "appRole", "appRole", appRoleSelectProperties, ListConfigUtils.getWfAppRoleApproverListConfig()));

        // 节点字段
        menus.addAll(buildWfNodeMenus(targetNodeId));
        return menus;
    }

    /**
     * 构建流程节点菜单
     */
    private List<Map<String, Object>> buildWfNodeMenus(String targetNodeId) {
        WfDesignerCtx ctx = WfDesignerCtxManager.use(this.getPageCache());
        try{
            NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(this.getDesigner().getContent(), null);

            Tuple<ProcessModel, NoCodeWfMetaData> oldWfMetaData = getOldWfMetaData();
            NoCodeWfMetaData oldNoCodeWfMetaData = oldWfMetaData.item2;
            WfModelConvert.onBeforeSave(ctx, noCodeWfMetaData, oldNoCodeWfMetaData);

            final List<NoCodeWfNode> nodes = noCodeWfMetaData.getNodes();

            // The walk stops at the id stored at the top level of the designer content.
            final String rootId = (String) this.getDesigner().getContent().get(ID);

            List<String> parentNodes = getParentNodes(targetNodeId, rootId, nodes);

            List<NoCodeWfNode> menuNodes = ParticipantHelper.getMenuNodes(nodes, node -> parentNodes.contains(node.getId()));

            List<Map<String, Object>> nodeMenus = menuNodes.stream()
                    .map(ParticipantHelper::wrapNode2MenuItem)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            WfDesignerCtxManager.endUse(this.getPageCache(), ctx);
            return nodeMenus;
        }catch (Exception e){
            log.debug(e.getMessage(), e);
            WfDesignerCtxManager.endUse(this.getPageCache(), ctx);
            this.getView().showErrorNotification("查询人员失败："+e.getMessage());
            return Lists.newArrayList();
        }
    }

    /**
     * Builds a node-to-parents map, walks up from the target, then takes the target itself out of
     * the result. Example: nodes A (parent root) and B (parent A) with target B give [A].
     * Collectors.toMap throws on duplicate node ids, which buildWfNodeMenus reports as a failure.
     */
    private List<String> getParentNodes(String targetNodeId, String rootId, List<NoCodeWfNode> nodes) {
        Map<String, List<String>> id2ParentIds = nodes.stream()
                .collect(Collectors.toMap(NoCodeWfGraphCell::getId,  this::getParentIds));

        List<String> parentNodes = new ArrayList<>(nodes.size());
        addParentNodes(targetNodeId, rootId, parentNodes, id2ParentIds);
        // The walk adds the target first; List.remove(Object) removes only that first occurrence.
        parentNodes.remove(targetNodeId);
        return parentNodes;
    }

    /**
     * A node's parents are its own parentId plus, for gateways, the comma-separated parentIds. For
     * example, parentId "g0" and parentIds "a,b" give [g0, a, b]. The splitter neither trims nor
     * drops empty parts.
     */
    private List<String> getParentIds(NoCodeWfNode node) {
        List<String> result = new ArrayList<>(16);
        // 网关分割参数
        Splitter splitter = Splitter.on(",");
        String parentId = node.getParentId();
        Optional.ofNullable(parentId).ifPresent(result::add);
        if(node instanceof NoCodeWfNodeGateway){
            String parentIds = ((NoCodeWfNodeGateway) node).getParentIds();
            Optional.ofNullable(parentIds).ifPresent(e -> result.addAll(splitter.splitToList(e)));
        }
        return result;
    }

    /**
     * 递归获取父节点
     * <p>
     *     从当前节点向上寻找父节点
     * </p>
     */
    private void addParentNodes(String targetNodeId, String rootId, List<String> resultNodes, Map<String, List<String>> id2ParentId) {
        // Ids reached through several paths, such as both branches of a gateway, are added again.
        // Ids missing from the map end the walk, because their parent list is null. The walk
        // expects the parent links to have no cycle, since it does not track visited ids.
        if(targetNodeId.equals(rootId)){
            return ;
        }
        resultNodes.add(targetNodeId);
        List<String> parentIds = id2ParentId.get(targetNodeId);
        if(CollectionUtils.isNotEmpty(parentIds)){
            parentIds.forEach( e -> addParentNodes(e, rootId, resultNodes, id2ParentId));
        }
    }

    /**
     * 参与人选择弹窗
     */
    public void queryParticipantData(WfDesignerApproverEvent arg) {
        String type = arg.getType();
        switch (type) {
            case "user":
            case "org":
            case "org_manager":
                this.queryParticipant(arg);
                break;
            case "node":
                // 当前节点只有一个 审批人 字段
                // 否则查找表中对应的 用户或组织 字段
                String formNumber = arg.getFormNumber();
                if(Objects.equals(formNumber, "auditNode")){
                    this.queryAuditNodeField(arg);
                }else{
                    this.queryFormUserOrOrgField(arg);
                }
                break;
            case "appRole":
                this.queryAppRole(arg);
                break;
            default:
                break;
        }
    }

    /**
     * 查询审批节点的审批人字段
     */
    private void queryAuditNodeField(WfDesignerApproverEvent arg) {

        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{
                        ID, "fieldName", "fieldType", "name"},
                new DataType[]{new StringType(), new StringType(), new StringType(), new StringType()});
        Object[] rowData = getAssigneeRowData(arg.getNodeId(), "审批人");

        List<Object[]> rows = Lists.newArrayList();
        rows.add(rowData);

        handlePageAndSearchQuery(arg, rowMeta, rows);
    }

    /**
     * 查询当前节点的审批人字段信息
     */
    private Object[] getAssigneeRowData(String nodeId, String assigneeDesc){
        WfDesignerCtx ctx = WfDesignerCtxManager.use(this.getPageCache());
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(this.getDesigner().getContent(), null);
        String assigneeVar = VariableHelper.getNodeAssigneeVar(nodeId, ctx, noCodeWfMetaData);
        WfDesignerCtxManager.endUse(this.getPageCache(), ctx);
        return new Object[]{assigneeVar, assigneeDesc, "关联表单：人员", assigneeDesc};
    }

    /**
     * Lists the app's roles as an in-memory dataset so search and paging work like the field
     * queries. The resolved role name fills both roleName and name, and the search matches role
     * name or description.
     */
    private void queryAppRole(WfDesignerApproverEvent arg) {
        final Map<String, Object> result = new HashMap<>(16);
        final String appId = this.getPageCache().get(BIZ_APPID);
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appId);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{
                        ID, "roleName", "roleDesc", "name"},
                new DataType[]{new StringType(), new StringType(), new StringType(), new StringType()});
        List<Object[]> rows = roles.stream()
                .map(role -> new Object[]{
                        role.getId(),
                        NoCodePermHelper.getRoleName(role.getName()),
                        role.getDescription(),
                        NoCodePermHelper.getRoleName(role.getName())})
                .collect(Collectors.toList());

        // page_no is 1-based and must be present along with page_size, because both are unboxed in
        // the arithmetic below.
        Integer pageNo = (Integer) arg.getParam().get("page_no");
        Integer pageSize = (Integer) arg.getParam().get("page_size");
        String search = (String) arg.getParam().get("search");
        // Single quotes in the search text are doubled before it goes into the like filter. For
        // example, O'Neil becomes '%O''Neil%', so the quote cannot end the literal.
        try (DataSet dataSet = Algo.create("queryAppRole").createDataSet(rows, rowMeta);
             DataSet filteredDataSet = StringUtils.isNotBlank(search) ? dataSet.where(String.format("roleName like '%s' OR roleDesc like '%s'", "%" + search.replace("'", "''") + "%", "%" + search.replace("'", "''") + "%")) : dataSet) {

            // Counts on a copy so the filtered dataset can still be used for range.
            int totalCount = filteredDataSet.copy().count(ID, false);
            // Example: page 3 with size 10 starts at row 20. totalPage is
            // (totalCount-1)/pageSize+1, so 25 rows give 3 pages, and 0 rows give 1 because
            // integer division truncates -1/10 to 0.
            try (DataSet pageDataSet = filteredDataSet.range((pageNo - 1) * pageSize, pageSize)) {
                int totalPage = (totalCount - 1) / pageSize + 1;

                final List<Map<String, Object>> resultRows = new ArrayList<>(rows.size());
                Row next;
                Map<String, Object> item;
                while (pageDataSet.hasNext()) {
                    next = pageDataSet.next();
                    item = new HashMap<>(4);

                    item.put(ID, next.getString(ID));
                    item.put("roleName", next.getString("roleName"));
                    item.put("roleDesc", next.getString("roleDesc"));
                    item.put("name", next.getString("name"));

                    resultRows.add(item);
                }

                result.put(ARGS, arg);

                RestApiQueryResult data = new RestApiQueryResult();
                data.setRows(resultRows);
                data.setLastPage(pageNo >= totalPage);
                data.setPageNo(pageNo);
                data.setPageSize(pageSize);
                data.setTotalCount(totalCount);
                result.put(DATA, data);

                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETQUERY, new Object[]{result});
            }
        }
    }

    /**
     * Generic user, org or org-manager picker query, run on the form named by the event's form
     * number. The reply goes to setQuery with the event attached, and errors are handled as in
     * getFilterItemLook.
     */
    public void queryParticipant(WfDesignerApproverEvent arg) {
        try{
            Map<String, Object> result = (Map) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys", RestApiWrap.class.getSimpleName(), "query", new Object[]{arg.getFormNumber(), arg.getParam()});
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETQUERY, new Object[]{result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            log.warn(ex);
        }
    }

    /**
     * 实时获取表单中的人员和组织字段，不从缓存读取
     */
    private void queryFormUserOrOrgField(WfDesignerApproverEvent arg){
        String formNumber = arg.getFormNumber();
        Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(formNumber);
        Stream<IDataEntityProperty> userAndOrgFields = directFields.entrySet().stream()
                .filter(this::filterUserAndOrgProp)
                .map(Map.Entry::getValue);
       List<UserOrOrgFieldInfo> userAndOrgFieldInfos = getUserAndOrgFieldInfo(userAndOrgFields);

        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{
                        ID, "fieldName", "fieldType", "name"},
                new DataType[]{new StringType(), new StringType(), new StringType(), new StringType()});
        List<Object[]> rows = userAndOrgFieldInfos.stream()
                .map(e ->
                        new Object[]{
                                e.getId(),
                                e.getFieldName(),
                                e.getFieldType(),
                                e.getName()
                        }
                )
                .collect(Collectors.toList());

        // 流程提交节点可以选择制单人作为审批人字段
        if(WfProcessUtils.isUserInputNode(arg.getNodeId())){
            rows.add(getAssigneeRowData(arg.getNodeId(), "录入人"));
        }

        handlePageAndSearchQuery(arg, rowMeta, rows);
    }

    /**
     * 处理分页，搜索功能
     */
    private void handlePageAndSearchQuery(WfDesignerApproverEvent arg, RowMeta rowMeta, List<Object[]> rows) {
        Integer pageNo = (Integer) arg.getParam().get("page_no");
        Integer pageSize = (Integer) arg.getParam().get("page_size");
        String search = (String) arg.getParam().get("search");
        // Quotes are doubled before the search text is put into the filter, as in queryAppRole.
        try (DataSet dataSet = Algo.create("queryFormUserField").createDataSet(rows, rowMeta);
             DataSet filterDataSet = StringUtils.isNotBlank(search) ? dataSet.where(String.format("fieldName like '%s' OR fieldType like '%s'", "%" + search.replace("'", "''") + "%", "%" + search.replace("'", "''") + "%")) : dataSet) {
            // 实际总数
            int totalCount = filterDataSet.copy().count(ID, false);
            try (DataSet pageDataSet = filterDataSet.range((pageNo - 1) * pageSize, pageSize)) {
                int totalPage = (totalCount - 1) / pageSize + 1;
                final List<Map<String, Object>> resultRows = new ArrayList<>(rows.size());
                Row next;
                Map<String, Object> item;
                while (pageDataSet.hasNext()) {
                    next = pageDataSet.next();
                    item = new HashMap<>(4);
                    item.put(ID, next.getString(ID));
                    item.put("fieldName", next.getString("fieldName"));
                    item.put("fieldType", next.getString("fieldType"));
                    item.put("name", next.getString("name"));
                    resultRows.add(item);
                }
                final Map<String, Object> result = new HashMap<>(16);
                result.put(ARGS, arg);

                RestApiQueryResult data = new RestApiQueryResult();
                data.setRows(resultRows);
                data.setLastPage(pageNo >= totalPage);
                data.setPageNo(pageNo);
                data.setPageSize(pageSize);
                data.setTotalCount(totalCount);
                result.put(DATA, data);
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETQUERY, new Object[]{result});
            }
        }
    }

    @NotNull
    private List<UserOrOrgFieldInfo> getUserAndOrgFieldInfo(Stream<IDataEntityProperty> userAndOrgFields) {
        return userAndOrgFields
                .flatMap(e -> {
                    String billEntityNumber = ((INoCodeRefBillProp) e).getBillEntityNumber();
                    String fieldKey = e.getName();
                    String displayName = e.getDisplayName().getLocaleValue();
                    List<UserOrOrgFieldInfo> userAndOrgFieldInfos = new ArrayList<>(2);
                    if("bos_user".equalsIgnoreCase(billEntityNumber)){
                        // 人员字段
                        UserOrOrgFieldInfo userFieldInfo1 = new UserOrOrgFieldInfo();
                        userFieldInfo1.setFieldName(displayName);
                        userFieldInfo1.setFieldType("关联表单：人员");
                        userFieldInfo1.setName(displayName);
                        userFieldInfo1.setId(fieldKey);

                        // 人员字段上级
                        UserOrOrgFieldInfo userFieldInfo2 = new UserOrOrgFieldInfo();
                        userFieldInfo2.setFieldName(displayName + HandlerFieldSuffixEnum.superior.getSuffixDesc());
                        userFieldInfo2.setFieldType("关联表单：人员");
                        userFieldInfo2.setName(displayName + HandlerFieldSuffixEnum.superior.getSuffixDesc());
                        userFieldInfo2.setId(fieldKey + HandlerFieldSuffixEnum.superior);

                        userAndOrgFieldInfos.add(userFieldInfo1);
                        userAndOrgFieldInfos.add(userFieldInfo2);
                        return userAndOrgFieldInfos.stream();
                    }else {
                        // 组织字段
                        UserOrOrgFieldInfo orgFieldInfo1 = new UserOrOrgFieldInfo();
                        orgFieldInfo1.setFieldName(displayName);
                        orgFieldInfo1.setFieldType("关联表单：组织");
                        orgFieldInfo1.setName(displayName);
                        orgFieldInfo1.setId(fieldKey + HandlerFieldSuffixEnum.org);

                        // 组织对应的部门负责人字段
                        UserOrOrgFieldInfo orgFieldInfo2 = new UserOrOrgFieldInfo();
                        orgFieldInfo2.setFieldName(displayName + HandlerFieldSuffixEnum.org_manager.getSuffixDesc());
                        orgFieldInfo2.setFieldType("关联表单：人员");
                        orgFieldInfo2.setName(displayName + HandlerFieldSuffixEnum.org_manager.getSuffixDesc());
                        orgFieldInfo2.setId(fieldKey + HandlerFieldSuffixEnum.org_manager);

                        userAndOrgFieldInfos.add(orgFieldInfo1);
                        userAndOrgFieldInfos.add(orgFieldInfo2);
                        return userAndOrgFieldInfos.stream();
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Keeps only reference fields pointing at bos_user or bos_adminorg (case-insensitive). Null
     * properties and blank entity numbers are logged at debug level and dropped.
     */
    private boolean filterUserAndOrgProp(Map.Entry<String, IDataEntityProperty> e) {
        IDataEntityProperty prop = e.getValue();
        if(Objects.isNull(prop)){
            log.debug("筛选用户字段，发现prop为空，key={}。", e.getKey());
        }else if(prop instanceof INoCodeRefBillProp){
            String billEntityNumber = ((INoCodeRefBillProp) prop).getBillEntityNumber();
            if(StringUtils.isBlank(billEntityNumber)){
                log.debug("筛选用户字段，发现entityNumber为空，key={}。", e.getKey());
            }
        }
        return Objects.nonNull(prop) && prop instanceof INoCodeRefBillProp &&
                ("bos_user".equalsIgnoreCase(((INoCodeRefBillProp) prop).getBillEntityNumber())
                || "bos_adminorg".equalsIgnoreCase(((INoCodeRefBillProp) prop).getBillEntityNumber()));
    }

    /**
     * Sends list configuration only for forms that exist. For an unknown form id the client gets
     * no reply.
     */
    public void listconfig(WfDesignerCommonEvent arg) {
        if(NcEntityTypeUtil.isFormExist(arg.getRealFormId())){
            try {
                Map<String, Object> result = (Map)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys", RestApiWrap.class.getSimpleName(), "listConfig", new Object[]{ arg.getRealFormId(), arg.getParam()});
                result.put(ARGS, arg);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTCONFIG, new Object[]{ result });
            } catch (Exception ex){
                if (StringUtils.isNotBlank(ex.getMessage())){
                    this.getView().showErrorNotification(ex.getMessage());
                }
                log.warn(ex);
            }
        }
    }

    /**
     * Sends the field tree for a form. Bill-number fields and fields inside entry tables are left
     * out, and customInfo starts with a null parent key, so references expand from the top level.
     * Ids that are not existing forms but open-API list items get that API's input parameters. A
     * blank id, an empty result or an unknown id sends nothing.
     */
    public void listTreeConfig(WfDesignerCommonEvent arg){
        String formId = arg.getRealFormId();
        if(StringUtils.isBlank(formId)){
            return ;
        }
        if(NcEntityTypeUtil.isFormExist(formId)){
            List<ShowColumnInfo> showColumns = NcEntityTypeUtil.getShowColumnsWithCustom(formId
                    , property -> !(property instanceof BillNoField)
                            && !(property.getParent() instanceof EntryType)
                    , NcEntityTypeUtil::defaultOptionCustom
                    , (property, info) -> customInfo(formId, property, info, null), true);

            if(showColumns != null && !showColumns.isEmpty()){
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                Map<String, Object> result = new HashMap<>();
                result.put(ARGS,arg);
                result.put(DATA,showColumns);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTTREECONFIG, new Object[]{ result });
            }
        }else if (OpenApiUtil.isOpenApiListItem(formId)) {
            List<ShowColumnInfo> showColumns = OpenApiUtil.getOpenApiInParams(formId, true);
            if (showColumns != null && !showColumns.isEmpty()) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                Map<String, Object> result = new HashMap<>();
                result.put(ARGS, arg);
                result.put(DATA, showColumns);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTTREECONFIG, new Object[]{result});
            }
        }
    }

    /**
     * Recursive step used by customInfo to list a referenced form's columns. The filter is the
     * same as the top-level one, and the root form id is passed down so self-references are still
     * detected at any depth.
     */
    private static List<ShowColumnInfo> getShowColumns(String formId, String parentKey, String rootFormId) {
        return NcEntityTypeUtil.getShowColumnsWithCustom(formId
                , NoCodeWfDesignerPlugin::propertyPredicate
                , NcEntityTypeUtil::defaultOptionCustom
                , (property, info) -> customInfo(rootFormId, property, info, parentKey), true);
    }

    private static boolean propertyPredicate(IDataEntityProperty property) {
        return !(property instanceof BillNoField || property.getParent() instanceof EntryType);
    }

    /**
     * Sets the column's field type, then expands single-select references into children. A
     * reference back to the root form is only marked refSelf and not expanded, which stops the
     * tree from repeating itself. Multi-select references are never expanded.
     */
    private static void customInfo(String rootFormId, IDataEntityProperty property, ShowColumnInfo info, String parentKey) {
        final String fieldType = ExtEntityItemTypes.getFieldType(property);
        if(StringUtils.isNotBlank(fieldType)){
            info.setType(fieldType);
        }
        // 单选关联字段在层级不足3级时直接展开嵌套
        if(property instanceof INoCodeRefBillProp){
            final INoCodeRefBillProp refBillProp = (INoCodeRefBillProp)property;
            if(rootFormId.equalsIgnoreCase(refBillProp.getBillEntityId())){
                info.getOption().put("refSelf", true);
                return ;
            }
            // The depth is counted in parts of parentKey. Example: top ref a gets key "a" and
            // expands; ref b inside it gets "a.b"; ref c inside that gets "a.b.c". A ref inside c
            // sees 3 parts and is not expanded, so at most three reference levels are nested.
            boolean isNeedExp = parentKey == null || parentKey.split("\\.").length < 3;
            if(isNeedExp && !refBillProp.isMultiSelect()){
                parentKey = parentKey == null ? refBillProp.getName() : parentKey+"."+refBillProp.getName();
                final List<ShowColumnInfo> refColumns = getShowColumns(refBillProp.getBillEntityId(), parentKey, rootFormId);
                for (ShowColumnInfo refColumn : refColumns) {
                    // The nested call has already given deeper children full ids. Prefixing here
                    // only reaches the direct children, because setIdWithParentKey skips ids that
                    // already start with the key.
                    setIdWithParentKey(refColumn, parentKey);
                }
                info.getOption().put("children", refColumns);
            }
        }
    }
    /**
     * Prefixes a column id with its parent path and recurses into children. Example: key "a",
     * column "b" with child "c" gives "a.b" and "a.b.c". An id that already starts with the key
     * plus a dot is left as is, so a subtree cannot be prefixed twice.
     */
    private static void setIdWithParentKey(ShowColumnInfo column, String parentKey){
        if(column.getId().startsWith(parentKey + ".")){
            return ;
        }
        String subParentKey = parentKey+"."+column.getId();
        column.setId(subParentKey);
        //当前级别节点为组的，子级沿用同级的key
        if("group".equalsIgnoreCase(column.getType())){
            subParentKey = parentKey;
        }
        Object optionChildren = column.getOption().get("children");
        if(optionChildren instanceof List){
            List<ShowColumnInfo> refColumns = (List<ShowColumnInfo>) optionChildren;
            if(refColumns == null || refColumns.isEmpty()){
                return ;
            }
            for (ShowColumnInfo refColumn : refColumns) {
                setIdWithParentKey(refColumn, subParentKey);
            }
        }
    }

    /**
     * Main admin org of the user on the current request; saveData stores it as the model's owning
     * org.
     */
    private long getCurrentUserAdminOrg() {
        return UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
    }

    /**
     * 获取设计器旧数据
     */
    private Tuple<ProcessModel,NoCodeWfMetaData> getOldWfMetaData() {
        String cacheOldData = this.getPageCache().get(WF_MODEL_OLD_DATA);
        if(StringUtils.isBlank(cacheOldData)){
            return new Tuple<>(null, null);
        }
        ProcessModel oldProcessModel = SerializationUtils.fromJsonString(cacheOldData, ProcessModel.class);
        final Map<String, Object> oldContent = (Map<String, Object>) SerializationUtils.fromJsonString(oldProcessModel.getData(), Map.class);
        NoCodeWfMetaData oldMetaData = NoCodeWfMetaHelper.deserializeFromMap(oldContent, null);
        return new Tuple<>(oldProcessModel, oldMetaData);
    }

    @Override
    public void getTriggerProcess(WfDesignerCommonEvent arg) {
        NoCodeWfDesignerListener.super.getTriggerProcess(arg);
        String formId = arg.getRealFormId();
        if(StringUtils.isBlank(formId)){
            return;
        }
        List<Map<String, Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(formId);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_TRIGGER_PROCESS, new Object[]{ ret });
    }

    /**
     * Opens a modal add form for a new record of the referenced entity, inside the designer. Only
     * no-code bills are supported, and the user needs input permission on them. The parameters
     * tell the nested form its target entity, the page and control to call back on save, and the
     * wfAddRef nested mode.
     */
    public void addNewRef(WfDesignerCommonEvent arg) {
        String formId = arg.getRealFormId();
        if (StringUtils.isBlank(formId)) {
            return;
        }
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        //判断是否无代码实体
        boolean isNoCodeBill = NcEntityTypeUtil.isNoCodeBill(entityNumber);
        if (isNoCodeBill) {
            //权限判断
            boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, entityNumber);
            if(!check){
                this.getView().showErrorNotification("权限不足");
                return;
            }
            //弹出从表弹层，进行赋值
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_nocode_bill_nested2");
            String appId = this.getModel().getDataEntityType().getAppId();
            // The service app id is built as "bos." plus the app id of this form's data entity
            // type.
            parameter.setCustomParam("ServiceAppId", "bos." + appId);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setParentPageId(this.getView().getPageId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("isAddRef", true);
            parameter.setCustomParam(TARGET_FORM_ID, entityNumber);
            parameter.setCustomParam("saveCallbackProps", this.getView().getPageId());
            parameter.setCustomParam("controlKey", this.getDesignerKey());
            parameter.setCustomParam("nested", true);
            parameter.setCustomParam("nestedType", "wfAddRef");
            parameter.setCustomParam("Status", OperationStatus.ADDNEW);
            parameter.setCaption("录入");
            this.getView().showForm(parameter);
        } else{
            this.getView().showTipNotification("该表单暂时无法新增");
        }
    }

    /**
     * Sends a real test call for an API node and returns the timing, status, headers and parsed
     * body to the designer. The node is validated first, and any errors are joined into one notice
     * so that no request is sent. The variable suffix is stripped from the URL, headers and body
     * so that raw values are sent.
     */
    public void testApi(NoCodeWfNodeApiInvoke apiNodeInfo) {
        JSONArray errors = new JSONArray();
        NoCodeWfNodeApiInvokeSync.checkProperties(apiNodeInfo, errors, true);
        if (CollectionUtils.isNotEmpty(errors)) {
            String errorMessage = errors.stream()
                    .map(e -> getErrorMessage((JSONObject) e))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining("，"));
            this.getView().showErrorNotification(errorMessage);
            return;
        }
        String method = apiNodeInfo.getMethod();

        // 去掉url中的变量后缀
        String url = WfProcessUtils.removeVarSuffix(apiNodeInfo.getUrl());
        // OAuth2 nodes test their access-token URL instead of the business URL.
        if(WfProcessUtils.isOAuth2Node(apiNodeInfo)){
            // OAuth2 节点请求 accessTokenUrl
            url = WfProcessUtils.removeVarSuffix(apiNodeInfo.getAccessTokenUrl());
        }
        if(StringUtils.isNotEmpty(url)){
            url = url.trim();
        }
        Map<String, String> headers = getHeaders(apiNodeInfo);
        RequestBody requestBody = apiNodeInfo.getRequestBody();
        int timeout = apiNodeInfo.getTimeout();
        boolean sslAuth = apiNodeInfo.isSslAuth();
        String queryNumber = apiNodeInfo.getQueryNumber();
        Instant startTime = Instant.now();
        // The timeout is set in seconds on the node and sent in milliseconds; 30 becomes 30000.
        WorkflowHttpResponse response = sendRequest(method, url, headers, requestBody, timeout * 1000, sslAuth);
        Instant endTime = Instant.now();
        // Example: 1250 ms gives a cost of 1.25 seconds.
        double costSeconds = Duration.between(startTime, endTime).toMillis() / 1000.0;
        WorkflowTestApiResponse testApiResponse = new WorkflowTestApiResponse();
        ZoneId zoneId = ZoneId.systemDefault();
        // The request time is the send start, formatted in the server's default time zone.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(startTime, zoneId);
        WorkflowTestApiRequestInfo requestInfo = new WorkflowTestApiRequestInfo();
        requestInfo.setRequestTime(localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        requestInfo.setCost(String.valueOf(costSeconds));
        requestInfo.setStatusCode(response.getStatusCode());
        testApiResponse.setRequestInfo(requestInfo);
        Map<String, String> originHeaders = response.getOriginHeaders();
        // Response headers are always labelled as text; null values become empty strings.
        List<NameValueTypePair> header = originHeaders.entrySet().stream()
                .map(e -> {
                    String name = e.getKey();
                    Object value = e.getValue();
                    String type = "文本";
                    return new NameValueTypePair(name, value == null ? "" : value.toString(), type);
                })
                .collect(Collectors.toList());
        testApiResponse.setHeader(header);

        String responseBody = response.getResponseBody();
        // A blank body still returns the request info and headers, just without body rows.
        if (StringUtils.isBlank(responseBody)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_TEST_API, new Object[]{testApiResponse});
            return;
        }

        String responseBodyStr = responseBody.trim();
        Map<String, Object> bodyMap;
        // A single result expects a JSON object; any other query number uses the multi-result
        // rules with the node's result path.
        if (WfConsts.ApiQueryNumberEnum.single.toString().equals(queryNumber)) {
            bodyMap = wrapSingleResult(responseBodyStr);
        } else {
            bodyMap = wrapMultiResult(responseBodyStr, apiNodeInfo.getMultiArgName());
        }

        // Each top-level field of the parsed body becomes one row. Nested lists and maps are
        // serialized back to JSON text but keep their array or object type label.
        List<NameValueTypePair> body = bodyMap.entrySet().stream()
                .map(e -> {
                    String name = e.getKey();
                    Object value = e.getValue();
                    String type = getValueType(value);
                    if (value instanceof Collection || value instanceof Map) {
                        value = SerializationUtils.toJsonString(value);
                    }
                    return new NameValueTypePair(name, value == null ? "" : value.toString(), type);
                })
                .collect(Collectors.toList());
        testApiResponse.setBody(body);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_TEST_API, new Object[]{testApiResponse});
    }

    /**
     * Turns one validation error into text. A string msg is used as is. An object msg holds arrays
     * of error objects, whose non-blank msg values are joined with a full-width comma in map
     * iteration order. Anything else uses toString, and null gives an empty string.
     */
    private static String getErrorMessage(JSONObject errorObj) {
        Object msg = errorObj.get("msg");
        if (msg instanceof String) {
            return (String) msg;
        } else if (msg instanceof JSONObject) {
            return ((JSONObject) msg).values().stream()
                    .map(JSONArray.class::cast)
                    .flatMap(Collection::stream)
                    .map(JSONObject.class::cast)
                    .map(e -> e.getString("msg"))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining("，"));
        }
        return msg == null ? "" : msg.toString();
    }

    /**
     * Drops headers with an empty name or value. For a repeated name the later value wins, e.g.
     * X:1 then X:2 sends X:2.
     */
    private Map<String, String> getHeaders(NoCodeWfNodeApiInvoke apiNodeInfo) {
        List<ParameterSetting> requestHeader = apiNodeInfo.getRequestHeader();
        return requestHeader.stream()
                .filter(e -> StringUtils.isNotEmpty(e.getName()) && StringUtils.isNotEmpty(e.getValue()))
                .collect(Collectors.toMap(
                        ParameterSetting::getName,
                        settingItem -> WfProcessUtils.removeVarSuffix(settingItem.getValue()),
                        (first, second) -> second));
    }

    @NotNull
    private WorkflowHttpResponse sendRequest(String method, String url, Map<String, String> headers, RequestBody requestBody, int timeoutMillis, boolean sslAuth) {
        WorkflowHttpResponse workflowHttpResponse = new WorkflowHttpResponse();

        try {
            if (HttpMethodEnum.GET.toString().equalsIgnoreCase(method)) {
                workflowHttpResponse = WorkflowHttpClientUtils.get(url, headers, timeoutMillis, timeoutMillis, sslAuth);
            } else if (HttpMethodEnum.POST.toString().equalsIgnoreCase(method)) {
                String enctype = requestBody.getEnctype();
                if (RequestBodyTypeEnum.json.toString().equalsIgnoreCase(enctype)) {
                    String json = WfProcessUtils.removeVarSuffix(requestBody.getJson());
                    workflowHttpResponse = WorkflowHttpClientUtils.postJson(url, headers, json, timeoutMillis, timeoutMillis, sslAuth);
                } else if (RequestBodyTypeEnum.formData.toString().equals(enctype)) {
                    // 表单数据
                    List<ParameterSetting> formDataList = requestBody.getFormData();
                    List<WorkflowHttpClientUtils.FormDataEntity> formDataEntityList = formDataList.stream()
                            .map(e -> new WorkflowHttpClientUtils.FormDataEntity(e.getName(), WfProcessUtils.removeVarSuffix(e.getValue())))
                            .collect(Collectors.toList());
                    workflowHttpResponse = WorkflowHttpClientUtils.postFormData(url, headers, formDataEntityList, timeoutMillis, timeoutMillis, sslAuth);
                }
            }
        } catch (Exception e) {
            log.debug("sendRequest Error: {}", e.getMessage(), e);
            this.getView().showErrorNotification("请求失败：" + e.getMessage());
        }

        return workflowHttpResponse;
    }

    /**
     * Type label shown beside each body value. Strings and numbers get their own labels,
     * collections are arrays, maps are objects, and null or anything else counts as text.
     */
    private String getValueType(Object value) {
        if (value instanceof String) {
            return "文本";
        } else if (value instanceof Number) {
            return "数值";
        } else if (value instanceof Collection) {
            return "数组";
        } else if (value instanceof Map) {
            return "对象";
        }
        return "文本";
    }

    /**
     * Picks the first row of a multi-row reply. Without a result path the body must be a JSON
     * array; with one, the path is read from a JSON object. An empty list gives an empty map. A
     * value that is not a list, or any parse error, gives the error body map built from the raw
     * text. Example: path result.items and body {"result":{"items":[{"a":1},{"a":2}]}} give
     * {"a":1}.
     */
    private static Map<String, Object> wrapMultiResult(String responseBodyStr, String multiArgName) {
        Map<String, Object> bodyMap = new HashMap<>(16);
        try {
            if (StringUtils.isEmpty(multiArgName)) {
                if (responseBodyStr.startsWith("[")) {
                    List<Map<String, Object>> items = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(responseBodyStr, Map.class);
                    if (CollectionUtils.isNotEmpty(items)) {
                        bodyMap = items.get(0);
                    }
                } else {
                    bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
                }
            } else {
                Object data = getMultiArgData((Map<String, Object>) SerializationUtils.fromJsonString(responseBodyStr, Map.class), multiArgName);
                if (data instanceof List) {
                    List<Map<String, Object>> rows = (List<Map<String, Object>>) data;
                    if (CollectionUtils.isNotEmpty(rows)) {
                        bodyMap = rows.get(0);
                    }
                } else {
                    bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
                }
            }
        } catch (Exception e) {
            bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
            log.debug("wrapSingleResult: {}", e.getMessage(), e);
        }

        return bodyMap;
    }

    /**
     * Only bodies starting with "{" are parsed as a map. Arrays, plain text and parse failures all
     * give the error body map.
     */
    private static Map<String, Object> wrapSingleResult(String responseBodyStr) {
        Map<String, Object> bodyMap;
        try {
            if (responseBodyStr.startsWith("{")) {
                bodyMap = (Map<String, Object>) SerializationUtils.fromJsonString(responseBodyStr, Map.class);
            } else {
                bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
            }
        } catch (Exception e) {
            bodyMap = WfProcessUtils.buildErrorBodyMap(responseBodyStr);
            log.debug("wrapSingleResult error: {}", e.getMessage(), e);
        }

        return bodyMap;
    }

    /**
     * Resolves the result path with an EL expression over the parsed body bound as the variable
     * data. The path "result.items" becomes ${data.result.items}, so dotted names walk nested
     * maps. A failed evaluation returns null, which wrapMultiResult treats as an error body.
     */
    private static Object getMultiArgData(Map<String, Object> data, String multiArgName) {
        // el表达式处理
        ExpressionFactory factory = new ExpressionFactoryImpl();
        ELContext context = new SimpleContext();
        context.getVariableMapper().setVariable(DATA, factory.createValueExpression(data, Object.class));
        try {
            ValueExpression expression = factory.createValueExpression(context, String.format("${data.%s}", multiArgName), Object.class);
            return expression.getValue(context);
        } catch (Exception e) {
            log.debug("getMultiArgData Error: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Sends a fixed comma-separated string to the designer's setNoCodeIpList method. Nothing is
     * looked up or configured here.
     */
    public void getNoCodeIpList() {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_NOCODE_IP_LIST, new Object[]{ "203.0.113.10,203.0.113.11,203.0.113.12" });
    }

}
