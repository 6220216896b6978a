/*
 * Hosts a no-code bill form inside a container page and turns the container's toolbar clicks into
 * operations on that embedded form. Before binding, the plugin copies show parameters (share id,
 * nested flags, callback props, control key) into the page cache and may redirect share-link users
 * to an existing record. After binding, it validates the target form and primary key, works out
 * the status from the Status parameter, the workflow lock and the task assignees, checks
 * permission, and then opens the bill in the content panel, caching its page id. Each click
 * handler finds the embedded view through that cached page id, re-checks permission, invokes an
 * operation on it and forwards its client actions. The page cache is the shared state, so a click
 * only reaches the bill after afterBindData has shown it.
 */
package kd.bos.nocode.form;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.constant.WfConsts.WfLockStatusEnum;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.form.control.NoCodeBizButton;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.BizButtonUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.ShareInputMode;
import kd.bos.nocode.wf.NoCodeWfRecordApiService;
import kd.bos.nocode.wf.NoCodeWfService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.useragent.util.UserAgentUtils;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * 无代码业务对象容器插件.
 *
 */
public class NoCodeBillContainerPlugin extends AbstractFormPlugin {
    private static final String CONTENT_PANEL = "contentpanel";
    private static final String OPERATE_PANEL = "operatepanel";
    /**
     * Every BTN_ constant begins with this prefix, so onGetControl leaves all standard toolbar
     * buttons to the base control lookup and only builds business buttons for other keys.
     */
    private static final String STD_BTN_PREFIX = "btn";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_SUBMIT = "btnsubmit";
    private static final String BTN_SAVE_AND_NEW = "btnsaveandnew";
    private static final String BTN_SAVE_AND_COPY = "btnsaveandcopy";
    private static final String BTN_COPY = "btncopy";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_DEL = "btndel";
    private static final String OPERATE_KEY_COPY = "copy";
    private static final String OPERATE_KEY_DELETE = "delete";
    private static final String OPT_SAVEANDNEW = "saveandnew";
    private static final String OPT_NEW = "new";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String NAME = "name";
    /**
     * Serves both as the custom show-parameter name read in getTargetFormId and as the page cache
     * key that afterBindData fills for the click handlers.
     */
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String APPID = "appid";
    /**
     * One key with three roles: the custom parameter naming the record to open, the page cache key
     * read by getPkId, and the key carrying the saved id in the map that afterSave sends to the
     * parent.
     */
    private static final String TARGET_PK_ID = "pkId";
    private static final String STATUS = "Status";
    private static final String STATUS_VIEW = "view";
    private static final String STATUS_COPY = "copy";
    /**
     * Written by showBillForm just before the bill is shown, then read by getTargetView and
     * onGetControl to reach the embedded bill view.
     */
    private static final String TARGET_FORM_PAGE_ID = "targetFormPageId";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    private static final String BIZ_BTN = "bizbtn_";
    private static final Log LOG = LogFactory.getLog(NoCodeBillContainerPlugin.class);

    public static final String WF_LOCK_MESSAGE = "流程锁定中，不可编辑";
    /**
     * Resource id passed to ResManager for the localized messages raised when an operation is
     * missing; the message format takes the target form id.
     */
    public static final String API_SAVE_0 = "ApiSave_0";
    /**
     * A workflow activity id or business key equal to this text, in any case, is treated as
     * absent.
     */
    public static final String UNDEFINED = "undefined";

    /**
     * Page cache flag set to "true" by applyShareInputMode in INPUT_EDIT share mode;
     * checkSaveExisting and edit then accept the user without the function and data edit checks.
     */
    private final String PASS_EDIT_PERM = "passEditPermCheck";
    /**
     * Page cache flag set when a share link is redirected to an existing record; afterBindData
     * then skips checkPermAfterBindData.
     */
    private final String PASS_VIEW_PERM = "passViewPermCheck";
    /**
     * Created lazily by saveData for share-link input and run at the end of afterSave. Once set it
     * is never cleared, so every later successful save by this plugin instance runs it again.
     */
    CallBackAfterSave addShareInputRecord;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these eight keys are routed by click; business buttons get their controls from
        // onGetControl instead.
        this.addClickListeners(BTN_SAVE, BTN_SUBMIT, BTN_SAVE_AND_NEW, BTN_SAVE_AND_COPY,
                BTN_COPY, BTN_DEL, BTN_NEW, BTN_EDIT);
    }

    @Override
    public void click(EventObject evt) {
        LOG.info("触发点击事件：", evt);
        super.click(evt);
        Button btn = (Button) evt.getSource();
        // Save and submit share one path; any key not listed falls through to the empty default.
        switch (btn.getKey()) {
            case BTN_SAVE:
            case BTN_SUBMIT:
                this.saveData();
                break;
            case BTN_SAVE_AND_NEW:
                this.saveAndNewData();
                break;
            case BTN_SAVE_AND_COPY:
                this.saveAndCopy();
                break;
            case BTN_COPY:
                this.copy();
                break;
            case BTN_NEW:
                this.add();
                break;
            case BTN_DEL:
                this.del();
                break;
            case BTN_EDIT:
                this.edit();
                break;
            default:
                break;

        }
    }

    /**
     * Callers treat a null result as "no bill shown yet" and return without acting, because the
     * page id is only cached once showBillForm has run.
     */
    private IFormView getTargetView() {
        String pageId = this.getPageCache().get(TARGET_FORM_PAGE_ID);
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * afterBindData normally stores the app id already, so this is mostly a cache hit; otherwise
     * the id is resolved from the cached target form id and stored for later calls.
     */
    private String getAppIdFromCache() {
        String appid = this.getPageCache().get(APPID);
        if (appid == null) {
            String formid = this.getPageCache().get(TARGET_FORM_ID);
            appid = MetadataDao.getAppIdByFormId(formid);
            this.getPageCache().put(APPID, appid);
        }
        return appid;
    }

    /**
     * Runs a fixed order of gates: the embedded view exists and has loaded data, checkSaveExisting
     * passes for existing records, new records pass the input check, the entity defines a save
     * operation, and any workflow task still belongs to the user. Only then is save invoked on the
     * embedded view.
     */
    private void saveData() {
        LOG.info("执行保存操作");
        LOG.info("当前pageCache={}", getPageCache());
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = this.getTargetView();
        if (view == null) {
            return;
        }
        // A bill whose model has not loaded data yet is skipped without a notification.
        if(!view.getModel().isDataLoaded()){
            return;
        }
        // The status comes from the embedded view's show parameter, not the container's, so a
        // switch made by edit() or copy() is seen here.
        final OperationStatus status = this.getTargetOperationStatus();
        String formid = this.getTargetFormId();
        if ( !this.checkSaveExisting(formid)) {
            return;
        }
        String appid = getAppIdFromCache();
        // For a new record, a user listed as the task's input user is let through. Anyone else
        // needs either a valid share link for this app and form or the input function permission.
        if (status == OperationStatus.ADDNEW && !this.isCurrentInputUser()) {
            boolean check;
            String shareId = getShareId();
            if (NoCodePermHelper.isShare(appid, formid, shareId)) {
                check = true;
                ShareInputMode mode = NoCodePermHelper.getAddShareMode(shareId);
                // The record-writing callback is not created for ALWAYS mode and is built only
                // once; it runs after the save succeeds, so the share record can point at the
                // newly saved primary key.
                if (addShareInputRecord == null && mode != ShareInputMode.ALWAYS) {
                    addShareInputRecord = newShareInputRecord();
                }
            } else {
                check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
            }
            if ( !check) {
                getView().showErrorNotification("权限不足");
                return;
            }
        }
        FormConfig formConfig = FormMetadataCache.getFormConfig(targetFormId);
        LOG.info("获取FormConfig，targetFormId: {}，formConfig: {}", targetFormId, formConfig);
        LOG.info("获取FormConfig，formConfig json：{}", SerializationUtils.toJsonString(formConfig));
        // The form config gives the entity type, and that type's operation set must name a save
        // operation. A blank name throws, with the form id put into the message.
        String entityTypeId = formConfig.getEntityTypeId();
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityTypeId);
        String save = operations.getSave();
        if (StringUtils.isBlank(save)) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置保存操作", API_SAVE_0, "", targetFormId));
        }

        // getTaskId returns an empty string unless the process instance, activity id and business
        // key are all present, so only workflow-opened bills do the task checks below.
        String taskId = getTaskId();
        if (StringUtils.isNotBlank(taskId) && status == OperationStatus.EDIT) {
            try {
                LOG.info("页面提交，taskId={}", taskId);
                // taskId 为 0 表示当前用户已不是任务的处理人
                if (Objects.equals("0", taskId)) {
                    this.getView().showErrorNotification("您已经不是任务的处理人，不能操作");
                    return;
                }
            } catch (Exception e) {
                LOG.error("完成任务失败：{}", e.getMessage(), e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
        }

        boolean mobile = isMobile();
        // 移动端保存时忽略单据规则
        if (mobile) {
            // The flag is written on the embedded view's show parameter before the operation runs;
            // copy() sets the same flag on every platform.
            view.getFormShowParameter().setCustomParam("ignoreRules", "true");
        }
        // The outcome of this single call decides the rest. When it fails, only the embedded
        // view's actions are forwarded, so the client still receives the operation's messages.
        OperationResult operationResult = view.invokeOperation(save);
        if (operationResult.isSuccess()) {
            // 完成当前待办任务
            if (StringUtils.isNotBlank(taskId) && !"0".equalsIgnoreCase(taskId) && status == OperationStatus.EDIT) {
                // The task is completed only after a successful save, only in EDIT status and only
                // with a real task id, so a failed save leaves the task open.
                NoCodeWfRecordApiService noCodeWfRecordApiService = (NoCodeWfRecordApiService) ServiceFactory.getService("NoCodeWfRecordApiService");
                noCodeWfRecordApiService.completeTask(Long.parseLong(taskId), WfTaskActionEnum.handle.toString());
            }

            if (!mobile) {
                this.getView().sendFormAction(view);
            }

            if (mobile) {
                // On mobile the save's pending notification action is dropped before the embedded
                // actions are forwarded. The model cache is then updated, and mobSaveSuccess is
                // queued on the container so the client handles the success itself.
                IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                proxy.removeAction("ShowNotificationMsg");
                this.getView().sendFormAction(view);
                view.getModel().updateCache();
                proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("mobSaveSuccess", null);
            }

            // Each saved id is sent to the client as a string. For example, a new bill saved with
            // id 1001 sends ["1001"], caches "1001", and getPkId then returns 1001L for afterSave
            // and the share record callback.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                List<String> pkIds = new ArrayList<>(successPkIds.size());
                successPkIds.forEach(pk -> pkIds.add(pk.toString()));
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("setPkId", pkIds);
                // 缓存第一个保存成功的主键
                this.getPageCache().put(TARGET_PK_ID, pkIds.get(0));
            }
            // afterSave runs after the new id is cached, since its nested branches and the share
            // callback read that id.
            afterSave(view);
        } else {
            // On a failed save, none of the success steps run: no task completion, no id caching
            // and no afterSave.
            this.getView().sendFormAction(view);
        }
    }

    /**
     * The lambda reads the id, IP and share id when exec runs, not when it is created, so it
     * records the id cached by the save. It upserts one record per login IP and share-id prefix
     * before the first underscore; for example, "abc_2" is stored as "abc". getShareRecordId reads
     * the same two keys.
     */
    private CallBackAfterSave newShareInputRecord() {
        return () -> {
            Object pkId = this.getPkId();
            String ip = RequestContext.get().getLoginIP();
            QFilter ipFilter = new QFilter("ip", "=", ip);
            String shareId = this.getShareId();
            QFilter shareIdFilter = new QFilter("shareid", "=", shareId.split("_")[0]);
            DynamicObject record = BusinessDataServiceHelper.loadSingle("bos_nocode_share_record", new QFilter[]{ipFilter, shareIdFilter});
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("bos_nocode_share_record");
            }
            LOG.warn("ip={},shareid={},recordid={}.", ip, shareId, pkId);
            record.set("ip", ip);
            record.set("shareid", shareId.split("_")[0]);
            record.set("recordid", pkId);
            SaveServiceHelper.save(new DynamicObject[]{record});
        };
    }

    private void afterSave(IFormView view) {
        // 内嵌打开时，保存后通知上层视图
        boolean nested = Boolean.parseBoolean(getPageCache().get("nested"));
        if (nested) {
            if (isMobile()) {
                this.getView().sendFormAction(view);
            }
            String type = getPageCache().get("nestedType");
            // nestedType is cached by beforeBindData only for nested opens, defaulting to an empty
            // string, which falls to the default branch.
            switch (type) {
                case "showInfo": {
                    // The parent is refreshed and its actions forwarded, and a closeWindow action
                    // is queued for this container page.
                    this.getView().getParentView().updateView();
                    this.getView().sendFormAction(this.getView().getParentView());
                    IClientViewProxy infoProxy = this.getView().getService(IClientViewProxy.class);
                    infoProxy.addAction("closeWindow", Maps.of("pageId", this.getView().getPageId()));
                    break;
                }
                case "addRef":
                case "editF7":
                    // 回传保存后的主键及回调所需字段，刷新上层引用列表
                    String props = getPageCache().get("saveCallbackProps");
                    String key = getPageCache().get("controlKey");
                    Map<String, Object> ret = new HashMap<>();
                    String pkId = this.getPageCache().get(TARGET_PK_ID);
                    String formId = this.getPageCache().get(TARGET_FORM_ID);
                    // The record is reloaded using the id cached by saveData and the cached form
                    // id. The select set holds every property name of the entity type, so toMap
                    // can supply any requested field.
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, formId);
                    Set<String> select = dy.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
                    Map<String, Object> map = PropertyHandleUtil.toMap(pkId, formId, "$", dy, select, true);
                    ret.put(TARGET_PK_ID, pkId);
                    if ( !props.isEmpty()) {
                        if (props.contains(",")) {
                            String[] split = props.split(",");
                            for (String prop : split) {
                                ret.put(prop, map.get(prop));
                            }
                        } else {
                            ret.put(props, map.get(props));
                        }
                    }
                    IFormView parentView = this.getView().getParentView();
                    IClientViewProxy proxy = parentView.getService(IClientViewProxy.class);
                    // The parent control named by controlKey gets refreshRefList with a
                    // one-element list holding ret. The container is then queued to close, and the
                    // parent's actions are sent.
                    proxy.addAction("InvokeControlMethod", Maps.of("key", key, "methodname", "refreshRefList", "args", Collections.singletonList(ret)));
                    proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("closeWindow", Maps.of("pageId", this.getView().getPageId()));
                    this.getView().sendFormAction(parentView);
                    break;
                case "wfAddRef":
                    // 通知流程页面刷新引用列表
                    String wfPageId = getPageCache().get("saveCallbackProps");
                    String ctlKey = getPageCache().get("controlKey");
                    IFormView wfView = SessionManager.getCurrent().getView(wfPageId);
                    String formid = this.getPageCache().get(TARGET_FORM_ID);
                    IClientViewProxy proxy1 = wfView.getService(IClientViewProxy.class);
                    proxy1.addAction("InvokeControlMethod", Maps.of("key", ctlKey, "methodname", "refreshRefList", "args", formid));
                    proxy1 = this.getView().getService(IClientViewProxy.class);
                    proxy1.addAction("closeWindow", Maps.of("pageId", this.getView().getPageId()));
                    this.getView().sendFormAction(wfView);
                    break;
                default:
                    break;
            }
        }
        // This runs whether or not the page is nested, after any nested notification above.
        if (addShareInputRecord != null) {
            addShareInputRecord.exec();
        }
    }

    /**
     * userTaskCurrentUserId is a comma-separated list of user ids compared as strings. For
     * example, "101,205" with current user "205" gives true; a blank list gives false.
     */
    private boolean isCurrentInputUser() {
        String userTaskCurrentUserId = this.getUserTaskCurrentUserId();
        return StringUtils.isNotBlank(userTaskCurrentUserId) && Arrays.asList(userTaskCurrentUserId.split(",")).contains(RequestContext.get().getUserId());
    }

    /**
     * 保存已有单据前的校验，与保存一致：流程锁定时不可保存，非录入人需编辑及数据编辑权限.
     */
    private boolean checkSaveExisting(String formid) {
        OperationStatus status = this.getTargetOperationStatus();
        // New records pass here; saveData checks their input permission separately.
        if (status == OperationStatus.ADDNEW) {
            return true;
        }
        // A workflow lock blocks saving only in EDIT status outside a user task; a user task can
        // still save a locked record.
        if (status == OperationStatus.EDIT && getWfLockStatus() == WfLockStatusEnum.LOCKED && !this.isUserTask()) {
            this.getView().showErrorNotification(WF_LOCK_MESSAGE);
            return false;
        }
        // && binds tighter than ||, so this reads as: input user, or the share edit-pass flag, or
        // both the edit function permission and data edit permission on the cached id.
        boolean check = this.isCurrentInputUser() || "true".equals(this.getPageCache().get(PASS_EDIT_PERM))
                || NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid)
                && NoCodePermHelper.checkDataEditPermInNoCode(formid, this.getPkId());
        if ( !check) {
            this.getView().showErrorNotification("权限不足");
        }
        return check;
    }

    /**
     * Needs the input permission and the existing-record checks, and the entity must define a
     * saveandnew operation. The operation result is not inspected, and the embedded actions are
     * forwarded either way.
     */
    private void saveAndNewData() {
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = this.getTargetView();
        if (view == null) {
            return;
        }
        String formid = this.getPageCache().get(TARGET_FORM_ID);
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if ( !check) {
            this.getView().showErrorNotification("权限不足");
            return;
        }
        if ( !this.checkSaveExisting(formid)) {
            return;
        }
        String entityTypeId = FormMetadataCache.getFormConfig(targetFormId).getEntityTypeId();
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityTypeId, OPT_SAVEANDNEW);
        if (operate == null) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置保存并新建操作", API_SAVE_0, "", targetFormId));
        }

        view.invokeOperation(OPT_SAVEANDNEW);
        this.getView().sendFormAction(view);
    }

    /**
     * Only the input permission is checked, not the lock or edit rights, because this starts a new
     * record. A missing "new" operation throws.
     */
    private void add() {
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = this.getTargetView();
        if (view == null) {
            return;
        }
        String formid = this.getPageCache().get(TARGET_FORM_ID);
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if ( !check) {
            this.getView().showErrorNotification("权限不足");
            return;
        }
        String entityTypeId = FormMetadataCache.getFormConfig(targetFormId).getEntityTypeId();
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityTypeId, OPT_NEW);
        if (operate == null) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置新建操作", API_SAVE_0, "", targetFormId));
        }

        view.invokeOperation(OPT_NEW);
        this.getView().sendFormAction(view);
    }

    /**
     * The copy operation runs only if the save succeeded, and the embedded view's actions are
     * forwarded in both cases so the client sees the save messages.
     */
    private void saveAndCopy() {
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = this.getTargetView();
        if (view == null) {
            return;
        }
        String formid = this.getPageCache().get(TARGET_FORM_ID);
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if ( !check) {
            this.getView().showErrorNotification("权限不足");
            return;
        }
        if ( !this.checkSaveExisting(formid)) {
            return;
        }
        String entityTypeId = FormMetadataCache.getFormConfig(targetFormId).getEntityTypeId();
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityTypeId);
        String save = operations.getSave();
        if (StringUtils.isBlank(save)) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置保存操作", API_SAVE_0, "", targetFormId));
        } else {
            OperationResult operationResult = view.invokeOperation(save);
            if (operationResult.isSuccess()) {
                view.invokeOperation(OPERATE_KEY_COPY);
            }

            this.getView().sendFormAction(view);
        }
    }

    /**
     * Needs only the input permission, since the result is a new record.
     */
    private void copy() {
        IFormView view = this.getTargetView();
        if (view == null) {
            return;
        }
        String formid = this.getPageCache().get(TARGET_FORM_ID);
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if ( !check) {
            this.getView().showErrorNotification("权限不足");
            return;
        }
        OperationStatus targetOperationStatus = this.getTargetOperationStatus();
        // A viewed bill is switched to ADDNEW in its no-code status and the parameter is
        // re-cached, so the embedded view treats the copied data as new. This cast relies on
        // showBillForm having opened it with a NoCodeBillShowParameter.
        if (targetOperationStatus == OperationStatus.VIEW) {
            NoCodeBillShowParameter noCodeBillShowParameter = (NoCodeBillShowParameter) view.getFormShowParameter();
            noCodeBillShowParameter.setNocodeBillStatus(OperationStatus.ADDNEW);
            view.cacheFormShowParameter();
        }
        String entityTypeId = FormMetadataCache.getFormConfig(formid).getEntityTypeId();
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityTypeId, OPERATE_KEY_COPY);
        // A missing copy operation throws instead of silently doing nothing.
        if (operate == null) {
            throw new KDException("表单需要重新发布");
        }
        view.getFormShowParameter().setCustomParam("ignoreRules", "true");
        view.invokeOperation(OPERATE_KEY_COPY);
        this.getView().sendFormAction(view);
    }

    /**
     * Deleting needs both the delete function permission and data delete permission on the cached
     * id, and is refused while the workflow lock holds.
     */
    private void del() {
        IFormView view = this.getTargetView();
        if (view == null) {
            return;
        }
        String formid = this.getPageCache().get(TARGET_FORM_ID);
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.delete, formid) && NoCodePermHelper.checkDataDelPermInNoCode(formid, this.getPkId());
        if ( !check) {
            this.getView().showErrorNotification("权限不足");
            return;
        }

        WfLockStatusEnum wfLockStatus = getWfLockStatus();
        if (wfLockStatus == WfLockStatusEnum.LOCKED) {
            this.getView().showErrorNotification("流程锁定中，不可删除");
            // A locked record also puts the container into VIEW status.
            this.getView().setStatus(OperationStatus.VIEW);
            return;
        }

        // The embedded actions are forwarded before the result is checked, so the delete messages
        // reach the client whether it succeeded or not.
        OperationResult operationResult = view.invokeOperation(OPERATE_KEY_DELETE);
        this.getView().sendFormAction(view);
        if (operationResult.isSuccess()) {
            // On success the container is closed, and workflow info keyed by the form id and the
            // id's string form is removed. The id is still in the page cache at this point.
            Map<String, Object> arg = new HashMap<>(1);
            arg.put("pageId", this.getView().getPageId());
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("closeWindow", arg);

            // 删除流程记录
            NoCodeWfService noCodeWfService = (NoCodeWfService) ServiceFactory.getService("NoCodeWfService");
            noCodeWfService.deleteWfInfoByEntityNumberAndBusinessKey(formid, String.valueOf(this.getPkId()));
        }
    }

    private void edit() {
        IFormView view = this.getTargetView();
        if (view == null) {
            return;
        }
        String formid = this.getPageCache().get(TARGET_FORM_ID);
        // The share edit-pass flag is consulted only after the input-user and permission checks
        // fail; the end result matches checkSaveExisting minus the lock rule for user tasks.
        boolean isCurrentInputUser = this.isCurrentInputUser();
        boolean check = isCurrentInputUser
                || NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid)
                && NoCodePermHelper.checkDataEditPermInNoCode(formid, this.getPkId());
        if ( !check) {
            String pass = this.getPageCache().get(PASS_EDIT_PERM);
            check = "true".equals(pass);
        }
        if ( !check) {
            this.getView().showErrorNotification("权限不足");
            return;
        }
        WfLockStatusEnum wfLockStatus = getWfLockStatus();
        // Unlike checkSaveExisting, a lock here refuses editing even inside a user task.
        if (wfLockStatus == WfLockStatusEnum.LOCKED) {
            this.getView().showErrorNotification(WF_LOCK_MESSAGE);
            this.getView().setStatus(OperationStatus.VIEW);
            return;
        }

        // Three status fields on the embedded show parameter are set to EDIT and re-cached before
        // the reload, so the reload and the later saveData see the bill as being edited.
        NoCodeBillShowParameter noCodeBillShowParameter = (NoCodeBillShowParameter) view.getFormShowParameter();
        noCodeBillShowParameter.setStatus(OperationStatus.EDIT);
        noCodeBillShowParameter.setBillStatus(BillOperationStatus.EDIT);
        noCodeBillShowParameter.setNocodeBillStatus(OperationStatus.EDIT);
        view.cacheFormShowParameter();
        // 容器 也需设置为编辑
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Any queued setFormStatus action is dropped before the container's own status is set to
        // EDIT.
        clientViewProxy.removeAction("setFormStatus");
        this.getView().setStatus(OperationStatus.EDIT);

        // The embedded view's status is set after the reload, and its actions are sent last so the
        // client gets the reloaded data in edit state.
        reloadBill(view,formid);
        view.setStatus(OperationStatus.EDIT);
        this.getView().sendFormAction(view);
    }

    /**
     * 以编辑态重新加载单据数据，并重新隐藏无查看权限的字段.
     */
    private void reloadBill(IFormView view,String formid) {
        // beginInit and endInit bracket the load, and the primary key is set before loading the
        // cached id. After-load events are then fired on the embedded view's plugins, as on a
        // normal open.
        IBillModel billModel = (IBillModel) view.getModel();
        billModel.beginInit();
        Object pkId = getPkId();
        billModel.setPKValue(pkId);
        billModel.load(pkId);
        BillViewPluginProxy proxy = (BillViewPluginProxy) view.getService(FormViewPluginProxy.class);
        proxy.fireAfterLoadData(new EventObject(view));
        billModel.endInit();
        // Container buttons are refreshed through the embedded view's parent with the literal
        // "EDIT"; setButtonStatus acts only on nested opens.
        this.setButtonStatus(OperationStatus.EDIT.toString(), view.getParentView());

        // 隐藏无查看权限的字段
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formid);
        if ( !hides.isEmpty()) {
            // Each field lacking view permission becomes one entry {k: field, v: "1"} in a single
            // setControlState action.
            List<Map<String, String>> args = hides.stream().map(f -> Maps.of("k", f, "v", "1")).collect(Collectors.toList());
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("setControlState", args);
        }
        view.updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Establishes everything later calls depend on. It caches the target form id, app id,
        // primary key and lock code, decides the status, checks permission and finally opens the
        // bill. An early return leaves no embedded view, so later clicks stop at getTargetView.
        long startTime = System.currentTimeMillis();
        // 打开当前表单时，动态取targetFormId校验，target pkId是否存在，若不存在则返回错误提示
        String targetFormId = this.getTargetFormId();
        if (StringUtils.isBlank(targetFormId)) {
            throw new KDBizException("need targetFormId param");
        }
        // Cached before the app id lookup and the later calls that read it.
        this.getPageCache().put(TARGET_FORM_ID, targetFormId);
        String appId = MetadataDao.getAppIdByFormId(targetFormId);
        if (StringUtils.isBlank(appId)) {
            throw new KDBizException(
                    ResManager.loadKDString("表单：%s 不存在，可能已被删除", "NoCodeFormDesignerPlugin_form_not_exist",
                            BOS_NOCODE_FORMPLUGIN, targetFormId));
        }
        // A blank id passes with nothing cached, leading to ADDNEW status. A non-numeric or
        // missing id shows its message and stops before any bill is shown.
        String sErrorPkId = this.checkAndCachePkId(targetFormId);
        if (StringUtils.isNotBlank(sErrorPkId)) {
            this.getView().showErrorNotification(sErrorPkId);
            return;
        }
        this.getPageCache().put(APPID, appId);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        WfLockStatusEnum wfLockStatus = getWfLockStatus();
        // The lock code is kept in the page cache under "wflock".
        getView().getPageCache().put("wflock", wfLockStatus.getCode());
        OperationStatus operationStatus = this.getContainerOperationStatus();
        // A locked record opened for editing outside a user task is downgraded to VIEW with a tip
        // instead of an error.
        if (wfLockStatus == WfLockStatusEnum.LOCKED) {
            if (operationStatus == OperationStatus.EDIT && !isUserTask()) {
                operationStatus = OperationStatus.VIEW;
                this.getView().showTipNotification(WF_LOCK_MESSAGE);
            }
        }
        String userTaskCurrentUserId = getUserTaskCurrentUserId();
        boolean isCurrentInputUser = isCurrentInputUser();
        long uid = RequestContext.get().getCurrUserId();
        // A user task whose input-user list lacks the current user is opened read-only. For
        // example, list "101" with user 205 gives VIEW.
        if (StringUtils.isNotBlank(userTaskCurrentUserId) && !isCurrentInputUser) {
            LOG.info(String.format("录入人：%s 当前用户：%s", userTaskCurrentUserId, uid));
            operationStatus = OperationStatus.VIEW;
        }

        clientViewProxy.removeAction("setFormStatus");
        this.getView().setStatus(operationStatus);

        long startTimePerm = System.currentTimeMillis();
        boolean pass = "true".equals(getPageCache().get(PASS_VIEW_PERM));
        // Any of three routes is enough: the share view-pass flag, being the input user, or
        // checkPermAfterBindData for the final status.
        boolean isCheckFuncPerm = pass || isCurrentInputUser || this.checkPermAfterBindData(operationStatus);//录入人有特权
        long endTimePerm = System.currentTimeMillis();
        if ( !isCheckFuncPerm) {
            this.getView().showErrorNotification("权限不足");
            return;
        }
        // VIEW status hides the operate panel, so the save-related buttons are not offered.
        if (OperationStatus.VIEW == operationStatus) {
            this.getView().setVisible(false, OPERATE_PANEL);
        }

        Object pkId = this.getPkId();
        this.showBillForm(targetFormId, pkId, operationStatus, appId);

        long endTime = System.currentTimeMillis();
        LOG.info(String.format("nocode: afterBindData time- start2Perm:%s perm:%s perm2End:%s", startTimePerm - startTime, endTimePerm - startTimePerm, endTime - endTimePerm));
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String shareId = this.getShareId();
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        // The status is read before applyShareInputMode runs, so setButtonStatus below uses the
        // status as passed in even if the share mode redirected to VIEW.
        String status = (String) containerShowParameter.getCustomParam(STATUS);
        applyShareInputMode(shareId, containerShowParameter, status);
        getView().getPageCache().put("noCodeShareId", shareId);

        // A missing nested flag defaults to false, and the flag is cached as the string "true" or
        // "false" that afterSave and setButtonStatus parse.
        boolean nested = (boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("nested", false);
        getView().getPageCache().put("nested", String.valueOf(nested));
        if (nested) {
            String nestedType = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("nestedType", "");
            getView().getPageCache().put("nestedType", nestedType);
        }
        // Both callback values default to an empty string, so afterSave finds a value to test
        // instead of a missing one.
        String saveCallbackProps = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("saveCallbackProps", "");
        getView().getPageCache().put("saveCallbackProps", saveCallbackProps);

        String controlKey = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("controlKey", "");
        getView().getPageCache().put("controlKey", controlKey);
        this.setButtonStatus(status, this.getView());
    }
    /**
     * 分享录入：按录入模式放开权限校验，已有录入记录时改为以查看态打开该记录.
     */
    private void applyShareInputMode(String shareId, FormShowParameter containerShowParameter, String status) {
        // This applies only to links opened with status ADDNEW whose share id is valid.
        if ("ADDNEW".equalsIgnoreCase(status) && NoCodePermHelper.isShare(null, null, shareId)) {
            ShareInputMode mode = NoCodePermHelper.getAddShareMode(shareId);
            // INPUT_EDIT always grants the edit pass. When this IP already has a live record, it
            // also grants the view pass and reopens that record in VIEW. INPUT_ONCE only does the
            // redirect, and any other mode changes nothing.
            if (mode == ShareInputMode.INPUT_EDIT) {
                String recordId = getShareRecordId(shareId);
                getPageCache().put(PASS_EDIT_PERM, "true");
                if (StringUtils.isNotEmpty(recordId)) {
                    getPageCache().put(PASS_VIEW_PERM, "true");
                    containerShowParameter.getCustomParams().put(TARGET_PK_ID, recordId);
                    containerShowParameter.getCustomParams().put(STATUS, "VIEW");
                }
            } else if (mode == ShareInputMode.INPUT_ONCE) {
                String recordId = getShareRecordId(shareId);
                if (StringUtils.isNotEmpty(recordId)) {
                    getPageCache().put(PASS_VIEW_PERM, "true");
                    containerShowParameter.getCustomParams().put(TARGET_PK_ID, recordId);
                    containerShowParameter.getCustomParams().put(STATUS, "VIEW");
                }
            }
        }
    }
    /**
     * The share record is found by login IP and the share-id prefix before the first underscore.
     * Its record id is returned only if that record still exists in the target form. Otherwise the
     * result is null, so a deleted record lets the user input again.
     */
    private String getShareRecordId(String shareId) {
        String ip = RequestContext.get().getLoginIP();
        QFilter ipFilter = new QFilter("ip", "=", ip);
        QFilter shareIdFilter = new QFilter("shareid", "=", shareId.split("_")[0]);
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bos_nocode_share_record", new QFilter[]{ipFilter, shareIdFilter});
        if (record != null) {
            String recordid = record.getString("recordid");
            if (StringUtils.isNotEmpty(recordid)) {
                String fid = getTargetFormId();
                boolean exists = QueryServiceHelper.exists(fid, recordid);
                if (exists) {
                    return recordid;
                }
            }
        }
        return null;
    }

    private void setButtonStatus(String operationStatus, IFormView view) {
        // This reads the container's nested flag even when it is called with the embedded view,
        // because only the container's page cache holds that flag.
        boolean nested = Boolean.parseBoolean(getView().getPageCache().get("nested"));
        // 仅内嵌打开时控制容器按钮状态
        if (nested) {
            HashSet<String> hides = new HashSet<>();
            Set<String> all = Sets.newHashSet(BTN_EDIT, BTN_SAVE, BTN_SUBMIT);
            String formid = this.getTargetFormId();
            FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
            // The id comes from the show parameters, not the page cache, because beforeBindData
            // calls this before afterBindData caches the id.
            String userTaskBusinessKey = getUserTaskBusinessKey();
            String sPkId;
            if (StringUtils.isNotBlank(userTaskBusinessKey)) {
                sPkId = userTaskBusinessKey;
            } else {
                sPkId = (String) containerShowParameter.getCustomParam(TARGET_PK_ID);
            }
            // Status strings match only in upper case; any other value hides nothing, so all three
            // buttons get "1".
            switch (operationStatus) {
                case "EDIT":
                    hides.add(BTN_EDIT);
                    hides.add(BTN_SUBMIT);
                    break;
                case "VIEW":
                    hides.add(BTN_SAVE);
                    hides.add(BTN_SUBMIT);
                    // For VIEW, a share open hides edit, and so does missing edit permission on
                    // the record. For example, VIEW without permission hides save, submit and
                    // edit.
                    boolean share = (boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("share", false);
                    if (share) {
                        hides.add(BTN_EDIT);
                    }
                    boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid)
                            && NoCodePermHelper.checkDataEditPermInNoCode(formid, sPkId);
                    if ( !check) {
                        hides.add(BTN_EDIT);
                    }
                    break;
                case "ADDNEW":
                    hides.add(BTN_EDIT);
                    hides.add(BTN_SAVE);
                    break;
                default:
                    break;
            }
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            // Hidden keys are sent with "4" and the rest of the three buttons with "1", all in one
            // setControlState action. For example, EDIT sends edit and submit as "4" and save as
            // "1".
            List<Map<String, String>> args = hides.stream().map(s -> Maps.of("k", s, "v", "4")).collect(Collectors.toList());
            all.removeAll(hides);
            all.stream().map(s -> Maps.of("k", s, "v", "1")).forEach(args::add);
            clientViewProxy.addAction("setControlState", args);
        }
    }

    private void showBillForm(String targetFormId, Object pkId, OperationStatus operationStatus, String appId) {
        // The same status goes into both the standard and the no-code status, and the app id is
        // also passed as checkRightAppId. The bill opens inside contentpanel.
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        parameter.setFormId(targetFormId);
        parameter.setStatus(operationStatus);
        parameter.setNocodeBillStatus(operationStatus);
        parameter.setAppId(appId);
        parameter.setPkId(pkId);
        parameter.setCustomParam("checkRightAppId", appId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(CONTENT_PANEL);
        // A Status parameter of "copy", in any case, marks the bill with iscopy;
        // getContainerOperationStatus has already turned that case into ADDNEW.
        if (STATUS_COPY.equalsIgnoreCase(this.getCustomParamStatus())) {
            parameter.getCustomParams().put("iscopy", true);
        }
        // 透传上层传入的内嵌及跳过标记
        boolean nested = (boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("nested", false);
        parameter.setCustomParam("nested", nested);
        boolean skip = (boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("skip", false);
        parameter.setCustomParam("skip", skip);
        // The "close" callback is matched in closedCallBack, so closing the bill also closes the
        // container.
        CloseCallBack closeCallBack = new CloseCallBack(this, "close");
        parameter.setCloseCallBack(closeCallBack);
        // The page id is cached before showForm so the click handlers and onGetControl can reach
        // the new view.
        String pageId = parameter.getPageId();
        this.getPageCache().put(TARGET_FORM_PAGE_ID, pageId);
        this.getView().showForm(parameter);
    }

    private String checkAndCachePkId(String targetFormId) {
        // A workflow business key takes priority over the pkId parameter. A blank id returns null
        // with nothing cached; a non-numeric id or one absent from the real bill entity returns an
        // error text. For example, "1001" that exists is cached and gives null.
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        String userTaskBusinessKey = getUserTaskBusinessKey();
        String sPkId;
        if (StringUtils.isNotBlank(userTaskBusinessKey)) {
            sPkId = userTaskBusinessKey;
        } else {
            sPkId = (String) containerShowParameter.getCustomParam(TARGET_PK_ID);
        }

        if (StringUtils.isBlank(sPkId)) {
            return null;
        } else if ( !StringUtils.isNumeric(sPkId)) {
            return "数据不存在";
        } else {
            String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
            if ( !QueryServiceHelper.exists(formNumber, Long.parseLong(sPkId))) {
                return "数据不存在";
            }
            this.getPageCache().put(TARGET_PK_ID, sPkId);
            return null;
        }
    }

    protected String getTargetFormId() {
        // Inside a user task, the form comes from the workflow node rather than the show
        // parameter, so tasks open the node's configured form.
        String userTaskActivityId = getUserTaskActivityId();
        String formId;
        if (StringUtils.isNotBlank(userTaskActivityId)) {
            formId = getFormIdFromUserTaskActivity(userTaskActivityId);
        } else {
            FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
            formId = (String) containerShowParameter.getCustomParam(TARGET_FORM_ID);
        }

        return formId;
    }

    protected String getFormIdFromUserTaskActivity(String userTaskActivityId) {
        NoCodeWfNodeUserInput userTaskActivityNode = getUserTaskActivityNode(userTaskActivityId);
        if (userTaskActivityNode == null) {
            return null;
        }
        return userTaskActivityNode.getFormId();
    }

    protected NoCodeWfNodeUserInput getUserTaskActivityNode(String userTaskActivityId) {
        // A node cached earlier as JSON is reused, sparing later calls the process definition
        // lookup.
        String noCodeWfNodeUserInputStr = getPageCache().get("NoCodeWfNodeUserInput");
        if (StringUtils.isNotBlank(noCodeWfNodeUserInputStr)) {
            return SerializationUtils.fromJsonString(noCodeWfNodeUserInputStr, NoCodeWfNodeUserInput.class);
        }

        String procInstId = this.getProcInstId();
        if (StringUtils.isBlank(procInstId)) {
            // A user task without a process instance id cannot be resolved and throws.
            throw new KDBizException("need procInstId param");
        }
        long lProcInstId = Long.parseLong(procInstId);
        ProcessModel procModel = new ProcessModel();
        ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lProcInstId);
        String entityId = procDefInfo.getEntityId();
        procModel.setEntityId(entityId);
        String appIdByFormId = MetadataDao.getAppIdByFormId(entityId);
        procModel.setAppId(appIdByFormId);
        procModel.setData(procDefInfo.getData());
        // An empty definition model throws, naming the definition id.
        if (StringUtils.isBlank(procModel.getData())) {
            throw new KDBizException("获取流程定义模型失败：" + procDefInfo.getId());
        }
        Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        // The first user-input node whose id equals the activity id, ignoring case, is chosen.
        // When none matches, null is returned and nothing is cached, so the lookup repeats on each
        // call.
        NoCodeWfNodeUserInput node = noCodeWfMetaData.getNodes().stream()
                .filter(n -> n instanceof NoCodeWfNodeUserInput).map(NoCodeWfNodeUserInput.class::cast).filter(u -> u.getId().equalsIgnoreCase(userTaskActivityId))
                .findFirst().orElse(null);
        if (node == null) {
            return null;
        }
        // Both the node and its input content are cached as JSON; only the node entry is read back
        // here.
        this.getPageCache().put("NoCodeWfNodeUserInput", SerializationUtils.toJsonString(node));
        this.getPageCache().put("NoCodeWfNodeUserInputContent", SerializationUtils.toJsonString(node.getInputContent()));
        return node;
    }

    protected String getProcInstId() {
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam("procInstId");
    }

    protected String getUserTaskCurrentUserId() {
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam("userTaskCurrentUserId");
    }

    protected String getTaskId() {
        // The task is looked up for the current user, process instance and activity, then turned
        // into a string; saveData reads "0" as the user no longer holding it.
        String procInstId = this.getProcInstId();
        String userTaskActivityId = this.getUserTaskActivityId();
        String userTaskBusinessKey = this.getUserTaskBusinessKey();
        if (StringUtils.isNotEmpty(procInstId) && StringUtils.isNotEmpty(userTaskBusinessKey) && StringUtils.isNotEmpty(userTaskActivityId)) {
            return NoCodeWorkflowServiceHelper.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long.valueOf(procInstId), userTaskActivityId, RequestContext.get().getCurrUserId()) + "";
        } else {
            return "";
        }
    }

    protected String getUserTaskActivityId() {
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        String userTaskActivityId = (String) containerShowParameter.getCustomParam("userTaskActivityId");
        // A null or real activity id is returned as it is; only the "undefined" text becomes null.
        if (UNDEFINED.equalsIgnoreCase(userTaskActivityId)) {
            return null;
        } else {
            return userTaskActivityId;
        }
    }

    private boolean isUserTask() {
        return StringUtils.isNotBlank(this.getUserTaskActivityId());
    }

    protected String getUserTaskBusinessKey() {
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        String userTaskBusinessKey = (String) containerShowParameter.getCustomParam("userTaskBusinessKey");
        if (UNDEFINED.equalsIgnoreCase(userTaskBusinessKey)) {
            return null;
        } else {
            return userTaskBusinessKey;
        }
    }

    /**
     * A blank cache gives null, which getContainerOperationStatus treats as a new record.
     */
    protected Object getPkId() {
        String sPkId = this.getPageCache().get(TARGET_PK_ID);
        if (StringUtils.isBlank(sPkId)) {
            return null;
        } else {
            return Long.parseLong(sPkId);
        }
    }

    protected WfLockStatusEnum getWfLockStatus() {
        // Before afterBindData caches an id, this is queried with a null primary key.
        String targetFormId = this.getTargetFormId();
        Object pkId = this.getPkId();
        return WfProcessUtils.getWfLockStatus(targetFormId, pkId);
    }

    protected OperationStatus getContainerOperationStatus() {
        String status = getCustomParamStatus();
        // VIEW wins over every other rule. Then a missing id or "copy" gives ADDNEW, and anything
        // else gives EDIT. For example, no Status with id 1001 gives EDIT, and "copy" with id 1001
        // gives ADDNEW.
        if (StringUtils.isNotBlank(status) && STATUS_VIEW.equalsIgnoreCase(status)) {
            return OperationStatus.VIEW;
        } else if (Objects.isNull(this.getPkId()) || STATUS_COPY.equalsIgnoreCase(status)) {
            return OperationStatus.ADDNEW;
        } else {
            return OperationStatus.EDIT;
        }
    }

    private String getCustomParamStatus() {
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam(STATUS);
    }

    protected OperationStatus getTargetOperationStatus() {
        IFormView view = this.getTargetView();
        // Without an embedded view the bill counts as VIEW, so checkSaveExisting then runs the
        // edit checks.
        if (view == null) {
            return OperationStatus.VIEW;
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        return showParameter.getStatus();
    }

    protected boolean checkPermAfterBindData(OperationStatus operationStatus) {
        // Bills opened from a process instance, and apps that are templates, pass without further
        // checks.
        String procInstId = this.getProcInstId();
        if (StringUtils.isNotBlank(procInstId)) {
            return true;
        }
        String appid = this.getAppIdFromCache();
        if (NoCodeTemplateUtil.queryTemplateAppIds().contains(appid)) {
            return true;
        }
        String formid = this.getTargetFormId();

        String shareId = this.getShareId();
        // VIEW accepts a view share link, or else needs the view function permission and data
        // permission on the cached id. ADDNEW and EDIT both accept an add share link, then fall
        // back to input or edit checks; any other status passes.
        if (operationStatus == OperationStatus.VIEW) {
            if (NoCodePermHelper.isShare(appid, formid, shareId) && NoCodePermHelper.isViewShare(shareId)) {
                return true;
            } else {
                return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.view, formid)
                        && NoCodePermHelper.checkDataPermInNoCode(formid, this.getPkId());
            }
        } else if (operationStatus == OperationStatus.ADDNEW) {
            if (NoCodePermHelper.isShare(appid, formid, shareId) && NoCodePermHelper.isAddShare(shareId)) {
                return true;
            } else {
                return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
            }
        } else if (operationStatus == OperationStatus.EDIT) {
            if (NoCodePermHelper.isShare(appid, formid, shareId) && NoCodePermHelper.isAddShare(shareId)) {
                return true;
            } else {
                return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid)
                        && NoCodePermHelper.checkDataEditPermInNoCode(formid, this.getPkId());
            }
        } else {
            return true;
        }
    }

    private String getShareId() {
        // With one parameter, the value after "=" is returned. Otherwise the first segment
        // containing noCodeShareId is used; for example, "a=1&noCodeShareId=xyz_2" gives "xyz_2".
        // With no such parameter the result is null.
        String queryString = RequestContext.get().getQueryString();
        if (queryString.contains("noCodeShareId")) {
            if ( !queryString.contains("&")) {
                return queryString.split("=")[1];
            } else {
                Optional<String> first = Arrays.stream(queryString.split("&")).filter(s -> s.contains("noCodeShareId")).findFirst();
                if (first.isPresent()) {
                    return first.get().split("=")[1];
                }
            }
        }
        return null;
    }

    protected long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the callback registered in showBillForm closes the container.
        if ("close".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
    }

    private boolean isMobile() {
        // The mobile decision comes from the operating system parsed out of the request's user
        // agent.
        String userAgent = RequestContext.get().getUserAgent();
        return UserAgentUtils.parseUserAgentString(userAgent).getOperatingSystem().isMobileDevice();
    }

    /**
     * 非标准按钮按业务按钮设计元数据动态构建运行时控件.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Standard toolbar buttons keep their default controls.
        if (key.startsWith(STD_BTN_PREFIX)) {
            return;
        }
        String targetFormId = this.getTargetFormId();
        // When design metadata exists for the key, a runtime business button is built and given
        // the cached id, its caption, the container view and the embedded page id. Otherwise the
        // control from the base lookup stays.
        NoCodeBizButtonAp noCodeBizButtonAp = (NoCodeBizButtonAp) BizButtonUtil.getBizButtonDesignMeta(targetFormId, key);
        if (noCodeBizButtonAp != null) {
            NoCodeBizButton bizButton = (NoCodeBizButton) noCodeBizButtonAp.buildRuntimeControl();
            bizButton.setPkId(this.getPkId());
            bizButton.setOperationCaption(noCodeBizButtonAp.getName().toString());
            bizButton.setView(this.getView());
            bizButton.setParentPageId(this.getPageCache().get(TARGET_FORM_PAGE_ID));
            e.setControl(bizButton);
        }
    }

    /**
     * Single-method hook that afterSave runs after a successful save; addShareInputRecord holds
     * the only instance here.
     */
    public interface CallBackAfterSave {
        void exec();
    }
}
