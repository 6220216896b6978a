/*
 * Container form plugin that opens a target bill form inside its content panel and saves it
 * through the container's own save and submit buttons. afterBindData reads the target form id and
 * an optional record id from the show parameters, checks both, and caches them with the child page
 * id in the page cache. It then shows the child form with field hiding and field rules built from
 * the inputContent parameter. A click on either button finds the child view by the cached page id
 * and runs the entity's save operation there. On success it may write the new record id into a
 * parent record, refresh the parent page and trigger a workflow, then closes the container window;
 * beforeBindData sets the two buttons' client state from the container's operation status.
 */
package kd.bos.nocode.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.useragent.util.UserAgentUtils;

/**
 *
 * 嵌套表单容器
 * 目前的功能是:
 * 1. 通过容器中按钮保存子表单,返回保存结果,并刷新父表单的数据
 *
 */
public class NoCodeNestedBillContainerPlugin extends AbstractFormPlugin {

    /**
     * Target key of the panel the child form is shown in, with ShowType.InContainer.
     */
    private static final String CONTENT_PANEL = "contentpanel";
    private static final String OPERATE_PANEL = "operatepanel";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SUBMIT = "btnsubmit";
    /**
     * Used both as the show-parameter key read by getTargetFormId and as the page-cache key read
     * by saveData; afterBindData copies the value from the first to the second.
     */
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String APPID = "appid";
    /**
     * Show-parameter key for the requested record id, and page-cache key for it once
     * checkAndCachePkId has confirmed the record exists.
     */
    private static final String TARGET_PK_ID = "pkId";
    private static final String STATUS = "Status";
    private static final String STATUS_VIEW = "view";
    private static final String STATUS_COPY = "copy";
    /**
     * Page-cache key for the child form's page id, written in showBillForm and read by
     * getTargetView to reach the child view on save.
     */
    private static final String TARGET_FORM_PAGE_ID = "targetFormPageId";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    private static final Log LOG = LogFactory.getLog(NoCodeNestedBillContainerPlugin.class);

    public static final String API_SAVE_0 = "ApiSave_0";

    /**
     * Keys of custom parameters on the container's show parameters; trigger, update, refresh and
     * refreshAll are read as Boolean values.
     */
    private static final String TRIGGER = "trigger";

    private static final String TRIGGER_PROCESS = "triggerProcess";

    private static final String TRIGGER_PKID = "triggerPkId";

    private static final String UPDATE = "update";

    private static final String PARENT_FORM_ID = "parentFormId";

    private static final String PARENT_PK_ID = "parentPkId";

    private static final String UPDATE_FIELD = "updateField";

    private static final String REFRESH = "refresh";

    private static final String PARENT_PAGE_ID = "parentPageId";

    private static final String REFRESH_ALL = "refreshAll";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
        this.addClickListeners(BTN_SUBMIT);
    }

    @Override
    public void click(EventObject evt) {
        LOG.debug("触发点击事件：", evt);
        super.click(evt);
        // Only the two keys registered above are handled; both buttons run the same save path.
        Button btn = (Button) evt.getSource();
        if (btn.getKey().equals(BTN_SAVE) || btn.getKey().equals(BTN_SUBMIT)) {
            this.saveData();
        }
    }

    /**
     * 获取子表单中的view
     *
     * @return children view
     */
    private IFormView getTargetView() {
        String pageId = this.getPageCache().get(TARGET_FORM_PAGE_ID);
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * 保存数据并更新父表单的数据
     */
    private void saveData() {
        LOG.debug("执行保存操作");
        LOG.debug("当前pageCache={}", this.getPageCache());
        // 获取表单的view并保存数据
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        // 获取选定表单的view
        IFormView view = this.getTargetView();
        // No save happens when the child view is not found or its model has no data loaded; the
        // click then does nothing.
        if (view == null) {
            return;
        }
        if (!view.getModel().isDataLoaded()) {
            return;
        }
        // The form's entity type, not the form id itself, decides which operation key counts as
        // save.
        FormConfig formConfig = FormMetadataCache.getFormConfig(targetFormId);
        LOG.debug("获取FormConfig，targetFormId: {}，formConfig: {}", targetFormId, formConfig);
        LOG.debug("获取FormConfig，formConfig json：{}", SerializationUtils.toJsonString(formConfig));
        String entityTypeId = formConfig.getEntityTypeId();
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityTypeId);
        // A blank save key means the entity has no save operation configured, so the click fails
        // with a business exception naming the form.
        String save = operations.getSave();
        // 检查是否可以保存
        if (StringUtils.isBlank(save)) {
            // 业务对象未配置保存操作
            throw new KDBizException(ResManager.loadKDString("%s 业务对象未配置保存操作", API_SAVE_0, "", targetFormId));
        }
        // The save runs in the child view, so the child's own operation handling applies; the
        // result carries the saved primary keys.
        OperationResult operationResult = view.invokeOperation(save);
        if (operationResult.isSuccess()) {
            Map<String, Object> arg = new HashMap<>(1);
            // Sends the child view's actions with this container's response; the failure branch
            // below does the same so the user sees the child's messages.
            this.getView().sendFormAction(view);
            boolean success = true;
            try {
                // Only the first saved pk id is passed on. A failure here is logged and shown,
                // skips the workflow trigger, but still lets the window close.
                this.updateParentForm(operationResult.getSuccessPkIds().get(0));
            } catch (Exception e) {
                LOG.warn(e);
                success = false;
                this.getView().showErrorNotification("更新关联表单记录值失败");
            }

            if (success) {
                try {
                    // The workflow is triggered only after the parent update succeeded; its own
                    // failure is reported but does not stop the close.
                    this.triggerProcess();
                } catch (Exception e) {
                    LOG.warn(e);
                    this.getView().showErrorNotification("触发录入后流程失败");
                }
            }

            // The closeWindow action with this container's page id closes the container after a
            // successful save; on failure the window stays open for correction.
            arg.put("pageId", this.getView().getPageId());
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("closeWindow", arg);
        } else {
            this.getView().sendFormAction(view);
        }
    }

    /**
     * Starts the workflow model whose id is the triggerProcess parameter, parsed as a long, for
     * the record in triggerPkId, with operation bizOperate. Nothing happens unless trigger is
     * true. A missing triggerPkId throws, and saveData catches and reports it.
     */
    private void triggerProcess() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        Boolean trigger = (Boolean) containerShowParameter.getCustomParam(TRIGGER);
        if (trigger) {
            String triggerProcess = (String) containerShowParameter.getCustomParam(TRIGGER_PROCESS);
            Object triggerPkId = containerShowParameter.getCustomParam(TRIGGER_PKID);
            long modelId = Long.parseLong(triggerProcess);
            if (triggerPkId == null) {
                LOG.debug("getPkId invalid");
                throw new KDBizException("getPkId invalid");
            }
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, triggerPkId.toString(), "bizOperate");
        }
    }

    /**
     * Links the new record to the parent. When update is true, the parent record is loaded by
     * parentFormId and parentPkId, its updateField set to the new pk, and saved to the database.
     * When refresh is true, the open parent page is updated as well.
     */
    private void updateParentForm(Object pkId) {

        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        Boolean update = (Boolean) containerShowParameter.getCustomParam(UPDATE);
        if (update) {
            String parentFormId = (String) containerShowParameter.getCustomParam(PARENT_FORM_ID);
            Object parentPkId = containerShowParameter.getCustomParam(PARENT_PK_ID);
            String updateField = (String) containerShowParameter.getCustomParam(UPDATE_FIELD);
            // The parent is changed in storage here, independent of whether its page is open.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentPkId, parentFormId);
            dynamicObject.set(updateField, pkId);
            // 更新父表单的当前表单数据
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

        Boolean refresh = (Boolean) containerShowParameter.getCustomParam(REFRESH);
        if (refresh) {
            String parentPageId = (String) containerShowParameter.getCustomParam(PARENT_PAGE_ID);
            IFormView view = SessionManager.getCurrent().getView(parentPageId);
            IDataModel model = view.getModel();

            String updateField = (String) containerShowParameter.getCustomParam(UPDATE_FIELD);
            // updateField may be absent when only a refresh is requested; then only the reload
            // below changes the parent page.
            if (updateField != null) {
                model.setValue(updateField, pkId);
            }

            Boolean refreshAll = (Boolean) containerShowParameter.getCustomParam(REFRESH_ALL);
            // refreshAll reloads the parent model's fields from the database. The reload runs
            // between beginInit and endInit, as during initial loading. setDataChanged(false)
            // keeps the parent from counting the reloaded values as user edits.
            if (refreshAll) {
                model.beginInit();
                // Collects the field names of every entity in the parent's data entity type into
                // one flat list for syncDataFromDB.
                List<String> fields = model.getDataEntityType().getAllEntities().values().stream()
                        .map(f -> f.getFields().keySet())
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                ((IBillModel) model).syncDataFromDB(fields);
                model.endInit();
                model.setDataChanged(false);
            }

            // The parent is a different page, so after redrawing it its actions are sent
            // explicitly with this container's response.
            view.updateView();
            this.getView().sendFormAction(view);
        }

    }

    /**
     * Sets the client state of the two buttons by operation status: ADDNEW sends 4 for save and 1
     * for submit, and EDIT the reverse. Any other status sends an empty list.
     */
    @Override
    public void beforeBindData(EventObject e) {

        OperationStatus operationStatus = this.getContainerOperationStatus();

        ArrayList<Map<String, Object>> args = new ArrayList<>();
        if (operationStatus == OperationStatus.ADDNEW) {

            args.add(Maps.of("k", BTN_SAVE, "v", "4"));
            args.add(Maps.of("k", BTN_SUBMIT, "v", "1"));
        } else if (operationStatus == OperationStatus.EDIT) {

            args.add(Maps.of("k", BTN_SAVE, "v", "1"));
            args.add(Maps.of("k", BTN_SUBMIT, "v", "4"));
        }

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("setControlState", args);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 获取要显示的表单,
        String targetFormId = getTargetFormId();
        if (StringUtils.isBlank(targetFormId)) {
            // Without a target form id there is nothing to show, so binding fails.
            throw new KDBizException("need targetFormId param");
        }
        this.getPageCache().put(TARGET_FORM_ID, targetFormId);
        // 获取表单对应的appId以便后续权限的判断
        String appId = MetadataDao.getAppIdByFormId(targetFormId);
        if (StringUtils.isBlank(appId)) {
            throw new KDBizException(ResManager.loadKDString("表单：%s 不存在，可能已被删除", "NoCodeFormDesignerPlugin_form_not_exist", BOS_NOCODE_FORMPLUGIN, targetFormId));
        }

        // A non-null result is a message for the user; the child form is then not opened.
        String sErrorPkId = checkAndCachePkId(targetFormId);
        if (StringUtils.isNotBlank(sErrorPkId)) {
            this.getView().showErrorNotification(sErrorPkId);
            return;
        }

        this.getPageCache().put(APPID, appId);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        OperationStatus operationStatus = this.getContainerOperationStatus();

        // Drops any queued setFormStatus client action, then sets the container to the same status
        // the child will receive.
        clientViewProxy.removeAction("setFormStatus");
        this.getView().setStatus(operationStatus);
        // Read from the page cache, so it is non-null only when checkAndCachePkId verified the
        // record.
        Object pkId = this.getPkId();
        // 显示表单
        this.showBillForm(targetFormId, pkId, operationStatus, appId);
    }

    /**
     * Opens the target form in contentpanel with the container's status, app id and record id. A
     * Status parameter equal to copy, in any case, adds iscopy. Every child gets nested=true and
     * the rules from anaButtonRules, which may be null.
     */
    private void showBillForm(String targetFormId, Object pkId, OperationStatus operationStatus, String appId) {

        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();

        parameter.setFormId(targetFormId);
        parameter.setStatus(operationStatus);
        parameter.setNocodeBillStatus(operationStatus);
        parameter.setAppId(appId);
        parameter.setPkId(pkId);
        parameter.setCustomParam("checkRightAppId", appId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(CONTENT_PANEL);
        if (STATUS_COPY.equalsIgnoreCase(this.getCustomParamStatus())) {
            parameter.getCustomParams().put("iscopy", true);
        }
        parameter.getCustomParams().put("nested", true);
        parameter.getCustomParams().put("buttonRules", anaButtonRules());
        // The page id is taken from the parameter before showing, so getTargetView can find the
        // child later.
        String pageId = parameter.getPageId();
        this.getPageCache().put(TARGET_FORM_PAGE_ID, pageId);
        this.getView().showForm(parameter);

    }


    private String getCustomParamStatus() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam(STATUS);
    }

    /**
     * 解析规则并构造规则
     */
    private JSONArray anaButtonRules() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        // inputContent is a JSON object whose value array holds one entry per configured field
        // with fieldName, compareType and an optional value.
        String inputContent = (String) containerShowParameter.getCustomParam("inputContent");
        if (StringUtils.isEmpty(inputContent)) {
            return null;
        }
        JSONArray array = JSON.parseObject(inputContent).getJSONArray("value");
        // An empty configuration returns null, so the child gets no rules and no hidden fields.
        if (array.size() == 0) {
            return null;
        }
        JSONArray ret = new JSONArray();
        //配置中的字段
        HashSet<String> displayFields = new HashSet<>();
        HashMap<String,String> fieldStatus = new HashMap<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String field = object.getString("fieldName");
            displayFields.add(field);
            JSONObject rule = new JSONObject();
            String compareType = object.getString("compareType");
            // compareType maps to an actionType code for the force rule built below: edit 1,
            // mustinput 5, disabled 2, readonly 3. Other types leave the field without a status
            // entry.
            switch (compareType) {
                case "edit":
                    fieldStatus.put(field,"1");
                    break;
                case "mustinput":
                    fieldStatus.put(field,"5");
                    break;
                case "disabled":
                    fieldStatus.put(field,"2");
                    break;
                case "readonly":
                    fieldStatus.put(field,"3");
                    break;
                default:
                    break;
            }
            // The value is a JSON array of expressions, and each one overwrites rule's expression,
            // so the last one that sets it wins. valueType 1 with value uses the whole object.
            // valueType 1 without value, or a missing valueType, goes through buildExp on
            // fieldValue. valueType 2 uses its rule object.
            if (object.containsKey("value")) {
                String value = object.getString("value");
                if (StringUtils.isNotEmpty(value)) {
                    try {
                        JSONArray values = JSON.parseArray(value);
                        for (int j = 0; j < values.size(); j++) {
                            JSONObject exp = values.getJSONObject(j);
                            if (exp.containsKey("valueType")) {
                                if (exp.getInteger("valueType") == 1) {
                                    //静态值
                                    if (exp.containsKey("value")) {
                                        rule.put("expression", exp);
                                    } else {
                                        buildExp(rule, exp.getString("fieldValue"));
                                    }
                                } else if (exp.getInteger("valueType") == 2) {
                                    //公式
                                    if (exp.containsKey("rule")) {
                                        rule.put("expression", exp.getJSONObject("rule"));
                                    }
                                }
                            } else {
                                buildExp(rule, exp.getString("fieldValue"));
                            }
                        }
                    } catch (Exception e) {
                        // If parsing or reading the array fails, the raw value string is used as a
                        // static value instead.
                        LOG.warn(e);
                        buildExp(rule, value);
                    }

                    // Each field whose expression ended up non-empty becomes a type 1 rule
                    // affecting only that field; the others are dropped.
                    rule.put("affectfldkeys", field);
                    rule.put("formid", getTargetFormId());
                    rule.put("ruletype", "1");
                    if (rule.containsKey("expression") && StringUtils.isNotEmpty(rule.getString("expression"))) {
                        ret.add(rule);
                    }
                }
            }
        }
        // Every property of the target entity not named in the config is hidden. Date-range names
        // are compared without the _startdate or _enddate suffix: d_startdate becomes d, and stays
        // hidden unless d is listed. dateRangeFields then keeps d visible when the config lists
        // d_startdate or d_enddate.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(getTargetFormId());
        DataEntityPropertyCollection properties = dt.getProperties();
        Set<String> hideFields = properties.stream().map(IMetadata::getName).map(f -> {
            if (f.endsWith("_startdate")) {
                return f.replace("_startdate", "");
            } else if (f.endsWith("_enddate")) {
                return f.replace("_enddate", "");
            }
            return f;
        }).filter(e -> !displayFields.contains(e)).collect(Collectors.toSet());
        Set<String> dateRangeFields = displayFields.stream().filter(f -> f.endsWith("_startdate") || f.endsWith("_enddate")).map(f -> {
            if (f.endsWith("_startdate")) {
                return f.replace("_startdate", "");
            } else {
                return f.replace("_enddate", "");
            }
        }).collect(Collectors.toSet());
        hideFields.removeAll(dateRangeFields);
        String fields = String.join(",", hideFields);
        JSONObject rule = new JSONObject();
        rule.put("affectfldkeys", fields);
        // Builds the trueaction JSON by hand. There is one actionType 4 entry per hidden field,
        // then one entry per compareType status, and the trailing comma is removed. For example,
        // hidden a plus b as mustinput gives
        // [{"actionType":4,"fieldName":"a"},{"actionType":5,"fieldName":"b"}].
        StringBuilder exp = new StringBuilder();
        exp.append("[");
        hideFields.forEach(field -> exp.append("{\"actionType\":4,").append("\"fieldName\":\"").append(field).append("\"},"));
        fieldStatus.forEach((k,v) -> exp.append("{\"actionType\":").append(v).append(",").append("\"fieldName\":\"").append(k).append("\"},"));
        exp.deleteCharAt(exp.length() - 1);
        exp.append("]");
        rule.put("trueaction",exp.toString());
        // This rule has the fixed expression force:true and rule type 0, unlike the type 1 value
        // rules above, and affects all the hidden fields at once.
        rule.put("expression", "force:true");
        rule.put("formid", getTargetFormId());
        rule.put("ruletype", "0");
        ret.add(rule);

        // The configured field names are also stored on the container's own show parameters.
        containerShowParameter.getCustomParams().put("displayFields", displayFields);

        return ret;

    }

    private static void buildExp(JSONObject rule, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        JSONObject exp = new JSONObject();
        exp.put("valueType", 1);
        if (value.contains("@")) {
            exp.put("value", value);
        } else {
            StringBuilder builder = new StringBuilder();
            builder
                    .append("'")
                    .append(value)
                    .append("'")
                    .append("@@")
                    .append("'")
                    .append(value)
                    .append("'")
                    .append("@@")
                    .append("1");
            exp.put("value", builder.toString());
        }
        rule.put("expression", exp.toJSONString());
    }

    /**
     * Returns null when there is no pkId or the record exists, caching the id only in the latter
     * case. It returns the message 数据不存在 when the id is not all digits or no record is found. The
     * lookup uses the real bill entity number derived from the form id.
     */
    private String checkAndCachePkId(String targetFormId) {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        String sPkId = (String) containerShowParameter.getCustomParam(TARGET_PK_ID);
        if (StringUtils.isBlank(sPkId)) {
            return null;
        }
        if (!StringUtils.isNumeric(sPkId)) {
            return "数据不存在";
        }
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
        // 判断数据是否存在
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(sPkId), formNumber);
        if (dynamicObject == null) {
            return "数据不存在";
        }
        this.getPageCache().put(TARGET_PK_ID, sPkId);
        return null;
    }


    protected String getTargetFormId() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam(TARGET_FORM_ID);
    }

    /**
     * Only numeric strings are cached by checkAndCachePkId, so the cached value is parsed straight
     * to a long.
     */
    protected Object getPkId() {
        String sPkId = this.getPageCache().get(TARGET_PK_ID);
        if (StringUtils.isBlank(sPkId)) {
            return null;
        }
        return Long.parseLong(sPkId);
    }

    /**
     * The container's own status, which showBillForm also passes to the child form.
     */
    protected OperationStatus getContainerOperationStatus() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return containerShowParameter.getStatus();
    }

    /**
     * True when the request's user agent parses to a mobile operating system.
     */
    private boolean isMobile() {
        String userAgent = RequestContext.get().getUserAgent();
        return UserAgentUtils.parseUserAgentString(userAgent).getOperatingSystem().isMobileDevice();
    }

}
