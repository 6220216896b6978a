/*
 * Server-side plugin for the no-code form designer control. On bind it loads a form's designer
 * metadata, sends it to the client and caches the form id, entity id, app id, DB route and a
 * snapshot of the saved metadata in the page cache. Toolbar, shortcut and callback events then
 * become saves, previews, rule edits, association edits and field-tree queries. A save compares
 * the designer content with the cached snapshot, generates related-table metadata and can also
 * write a template copy; on success it refreshes the snapshot and queues menu-name sync and
 * logging on a shared thread pool. Most handlers answer by invoking a named method on the designer
 * control, and afterBindData must run first because later handlers read back the ids it caches.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigEvent;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener;
import kd.bos.nocode.ext.defvalue.RuleListener;
import kd.bos.nocode.ext.form.control.NoCodeFormDesigner;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.mservice.NoCodeRefBillTableService;
import kd.bos.nocode.mservice.NoCodeRuleService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.RestApiWrap;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodeTreeNode;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class NoCodeFormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener,
        ShortCutKeyListener, DesignerBarListener, DesignerCallListener, NoCodeFilterConfigListener, RuleListener {
    /**
     * Key under which the expression design metadata goes to the client, and also the rule-table
     * column that holds a rule's expression text.
     */
    public static final String EXPRESSION = "expression";

    /**
     * 表单实体ISV缓存key
     */
    public static final String FORM_ISV = "FORM_ISV";
    /**
     * Fixed pool of three threads shared by every instance of this plugin; analyseSaveResult
     * queues post-save menu sync and logging on it, so that work runs off the request thread.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("NoCodeFormDesignerPlugin", 3);

    private static Log log = LogFactory.getLog(NoCodeFormDesignerPlugin.class);
    private static final String BIZ_APPID = "bizappid";

    private static final String GET_USER_THEME = "getUserTheme";

    /**
     * Page-cache key for the form number; its text equals COMPATIBLE_TYPE_NUMBER, though the two
     * constants are used for unrelated purposes.
     */
    public static final String NUMBER = "number";
    /**
     * DB路由
     */
    private static final String DB_ROUTE_R = "dbRoute";


    /**
     * Key in an element type's accept map that holds its compatibility class; the field-type
     * switch logic compares only the date, refbill and number values below.
     */
    private static final String COMPATIBLE_TYPE = "CompatibleType";

    private static final String COMPATIBLE_TYPE_DATE = "date";
    private static final String COMPATIBLE_TYPE_REFBILL = "refbill";
    private static final String COMPATIBLE_TYPE_NUMBER = "number";

    /**
     * Ids of the two domain-model categories whose Field element types are offered as switch
     * targets, the general category first and then the business one.
     */
    private static final String CATEGORY_GENERAL_CONTENT = "CategoryGeneralContent";
    private static final String CATEGORY_BIZ_CONTENT = "CategoryBizContent";
    /**
     * Client method names that the list-config, list-tree-config and filter-item handlers invoke
     * on the designer control to deliver their results.
     */
    private static final String CALL_ACTION_SETLISTCONFIG = "setListConfig";

    private static final String CALL_ACTION_SETLISTTREECONFIG = "setListTreeConfig";

    private static final String CALL_ACTION_FILTERITEMLOOK = "filterItemLook";
    private static final String ARGS = "args";
    private static final String DATA = "data";

    private static final String PREVIEW = "preview";

    private static final String PC_PREVIEW = "pc_preview";

    private static final String MOBILE_PREVIEW = "mobile_preview";

    private static final String EXPORT = "export";

    private static final String PUBLISH = "publish";

    private static final String SAVE = "save";

    private static final String SAVE_AND_VISIT = "saveandvisit";

    private static final String BTN_PC = "btnpc";

    private static final String BTN_MOBILE = "btnmobile";

    private static final String BTN_PC_LIST = "btnpclist";

    private static final String BTN_MOBILE_LIST = "btnmobilelist";

    private static final String BTN_XML = "btnxml";
    private static final String BTN_USER = "btnuser";
    private static final String NO_CODE_FORM_DESIGNER = "nocodeformdesigner";

    private static final String DESIGNER = "designer";
    private static final String MERGE_VERSION = "mergeVersion";
    /**
     * 缓存:oldFormNum
     */
    private static final String CACHE_KEY_OLD_FORM_NUM = "cache_oldformnum";
    /**
     * Keys of the form half and entity half of designer metadata; each half holds an "Items" list
     * of element maps.
     */
    private static final String FORM_META = "formmeta";

    private static final String TABLE_NAME = "TableName";

    private static final String ENTITY_META = "entitymeta";

    private static final String ITEMS = "Items";

    private static final String MULTI = "Multi";

    /**
     * Key of an element map's type name; multi-select related fields may carry a suffixed name,
     * the base type plus "_" and an element id, until fixupContent normalizes it.
     */
    private static final String TYPE = "_Type_";

    private static final String NOCODE_MUL_REF_BILL_FIELD = "NoCodeMulRefBillField";
    /**
     * Holds "BillEntityId", while BillEntityIdEx and BILL_ENTITY_ID both hold "BillEntityIdEx", so
     * the two spellings address different entries of an element map.
     */
    private static final String BillEntityId = "BillEntityId";
    private static final String BillEntityIdEx = "BillEntityIdEx";
    private static final String DEFAULT = "default";
    /**
     * Same text as PROPS_DISPLAY; both address the comma-separated display-property list of a
     * related field.
     */
    private static final String PropsDisplay = "PropsDisplay";

    public static final String CACHE_KEY_ALLMETADATA = "cache_all_metadata";
    public static final String BOS_NOCODE_PREVIEW = "bos_nocode_preview";
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MODEL_TYPE_U = "ModelType";
    private static final String ENTITY_ID = "entityId";
    /**
     * Key of the boolean outcome in save results, related-table results and app-save results.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String MESSAGE = "message";

    /**
     * Keys the client adds to designer content to request a template copy; saveData removes them
     * before the main save and setUpTemplate puts them back on the copy.
     */
    private static final String SAVEASTEMPLATE = "saveAsTemplate";
    private static final String TEMPLATECONFIG = "templateConfig";

    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";

    private static final String BILL_ENTITY_ID = "BillEntityIdEx";
    private static final String ITEM_KEY = "itemKey";
    private static final String PROPS_DISPLAY = "PropsDisplay";
    private static final String PROPS_INPUT_FORM = "InputForm";
    private static final String CALL_ACTION_SET_REF_BILL_DATA = "setRefBillData";

    private static final String CALL_ACTION_SET_REF_PROP_DISP = "setRefPropDisp";
    private static final String CALL_ACTION_SET_INPUT_FORM = "setInputForm";
    private static final String CALL_ACTION_SET_INPUT_CONTENT = "setInputContent";
    private static final String CALL_ACTION_CAN_SWITCH_FIELD_TYPES = "canSwitchFieldTypes";
    private static final String CALL_ACTION_SET_SWITCH_FIELD_TYPES = "setSwitchFieldTypes";

    private static final String CALL_ACTION_GET_TRIGGER_PROCESS = "getTriggerProcess";

    private static final String CALL_ACTION_GET_INPUT_CONTENT = "getInputContent";
    private static final String CALL_ACTION_SET_TRIGGER_PROCESS = "setTriggerProcess";

    public static final int NUMBER_OF_MAP = 10;
    /**
     * Length limit that autoFormNumber applies when it builds form numbers.
     */
    public static final int MAX_FORM_NUMBER_LENGTH = 25;

    /**
     * Rule-table columns listing, as comma-separated field keys, the fields a rule reads from and
     * the fields it writes to.
     */
    private static final String DEP_FLD_KEYS = "depfldkeys";

    private static final String AFFECT_FLD_KEYS = "affectfldkeys";

    private static final String CALL_ACTION_SETQUERY = "setQuery";

    private static final String KINGDEE = "kingdee";

    private static final String ERRORS = "errors";

    /**
     * Form id remembered by listTreeConfig when it lists an existing saved form; customTableInfo
     * then loads that form's saved metadata instead of the live designer content. Only that branch
     * of listTreeConfig assigns it.
     */
    private String listTree_formId;


    /**
     * 设计器控件key
     *
     * @return String
     */
    @Override
    protected String getDesignerKey() {
        return NO_CODE_FORM_DESIGNER;
    }

    @Override
    public void initialize() {
        // Copies the "id" and "number" launch parameters into the page cache, because later
        // handlers look the form up only through the cache; an absent parameter leaves its cache
        // entry untouched.
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String id = (String) showParameter.getCustomParam("id");
        if (id != null) {
            this.getPageCache().put("id", id);
        }
        String number = (String) showParameter.getCustomParam(NUMBER);
        if (number != null) {
            this.getPageCache().put(NUMBER, number);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin to the designer control as bar, call, shortcut, form-designer and
        // rule listener, plus two element-creation listeners, and registers click handling for the
        // listed buttons; click itself acts only on save, preview and save-and-visit.
        NoCodeFormDesigner designer = this.getView().getControl(this.getDesignerKey());
        designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(this.getView()));
        designer.addBarListener(this);
        designer.addCallListener(this);
        super.registerListener(e);

        this.addClickListeners(SAVE, SAVE_AND_VISIT, PREVIEW, PC_PREVIEW, MOBILE_PREVIEW, EXPORT, PUBLISH, BTN_PC,
                BTN_MOBILE, BTN_PC_LIST, BTN_MOBILE_LIST, BTN_XML, BTN_USER);
        designer.addShortCutKeyListener(this);
        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
        designer.addFormDesignerListeners(this);

        designer.addRuleListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // While the platform is deploying, opening the designer only shows a notice; saveDataCheck
        // refuses saves in the same state.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试",
                    "FormDesignerPlugin_31", BOS_DESIGNER_PLUGIN);
            this.getView().showMessage(msg);
        }
    }

    /**
     * Reads the owning app id from the form design table by form id; when no row matches, the
     * result is an empty string.
     */
    private String getAppIdByFormId(String id) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fbizappid from t_meta_formdesign where ");
        builder.appendIn("fid", new String[]{id});
        return DB.query(DBRoute.meta, builder, rs -> {
            String appId = "";
            if (rs.next()) {
                appId = rs.getString(1);
            }
            return appId;
        });
    }


    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        super.beforeShowPropertyEdit(e, showParameter);
        // The basedata-number property editor opens with access granted, and every property editor
        // is told through a custom parameter that it was opened from this designer.
        if ("BasdataNumber".equals(e.getPropertName())) {
            showParameter.setHasRight(true);
        }
        showParameter.setCustomParam("fromProFormDesigner", "true");
    }


    @Override
    public void afterBindData(EventObject e) {
        // Requires the form id cached by initialize; without it the method throws a KDBizException
        // rather than opening an empty designer.
        String id = this.getPageCache().get("id");
        String modelType = "";
        Map<String, Object> designerMetadata = null;
        String dbRoute = "";
        if (id != null) {
            // The form number as stored before any edit is cached under the old-number key; the
            // metadata is then loaded in the request language and its stale related-field display
            // lists are pruned.
            String oldFormNum = FormMetaUtil.getFormNumberById(id);
            this.getPageCache().put(CACHE_KEY_OLD_FORM_NUM, oldFormNum);
            designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            //按照逻辑清除表单无效的关联字段
            clearInvalidRefProp(designerMetadata);
            Map<String, Object> formMeta = (Map) designerMetadata.get(FORM_META);
            Object formIsv = formMeta.get("Isv");
            // The DB route is read from the first form item; getCanSwitchFieldTypes uses it to
            // reach the physical tables and falls back to the entity metadata route when it is
            // blank.
            dbRoute = (String) ((Map) ((List) formMeta.get(ITEMS)).get(0)).get(DB_ROUTE_R);
            // A blank ISV is cached as an empty string, so readers of this key get a string rather
            // than null.
            this.getPageCache().put(FORM_ISV, StringUtils.isBlank(formIsv) ? "" : formIsv.toString());
            this.getPageCache().put(MERGE_VERSION, (String) designerMetadata.get(MERGE_VERSION));
            modelType = (String) designerMetadata.get("modelType");
            this.getPageCache().put("modelType", modelType);
            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv", ISVService.getISVInfo().getId());
            // The app id comes from the launch parameter when given, otherwise from the form
            // design table; it is cached because saves, previews, rule handlers and tree builders
            // read it back.
            String bizappId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APPID);
            if (StringUtils.isBlank(bizappId)) {
                bizappId = this.getAppIdByFormId(id);
            }
            this.getView().setVisible(false, new String[]{PUBLISH});
            designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
            designerMetadata.put(BIZ_APPID, bizappId);
            this.getPageCache().put(BIZ_APPID, bizappId);
            Map<String, Object> formData = new HashMap<>();
            formData.put("id", FORM_META);
            Object formName = designerMetadata.get("caption");
            formData.put("name", String.valueOf(formName));

            formData.put("isPC", true);
            formData.put(DATA, designerMetadata);
            formData.put("type", "表单");
            List<Map<String, Object>> tableMetas = FormMetadataUtils.getTableMetas(designerMetadata);
            Map<String, Object> tableMetaData = new HashMap<>();
            tableMetaData.put("tableMetas", tableMetas);
            Map<String, Object> immutableCtx = new HashMap<>();
            Map<String, Object> expressDesignMeta = ExpressDesignMetaHelper.getExpressDesignMeta(ENTITY_META, null,
                    false);
            immutableCtx.put(EXPRESSION, expressDesignMeta);
            Map<String, Object> refBillData = new HashMap<>();
            // Root of the app's related-form tree, built with an empty parent id and "true" as the
            // third argument, the same call the property-click handler makes when the client asks
            // for the tree.
            NoCodeTreeNode root = NcEntityTypeUtil.buildRefBillTreeData(bizappId, "", "true");
            refBillData.put("refBillData", root);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The client "open" method receives, in order: the model type, a true flag, the
            // form-data wrapper around the metadata, an immutable context carrying the expression
            // design meta, the related-form tree and the table metas.
            proxy.invokeControlMethod(this.getDesignerKey(), "open", new Object[]{modelType, true, formData, immutableCtx, refBillData, tableMetaData});
            // Locale items are removed only after the client has received them and are kept in the
            // page cache on their own; saveData puts them back into the content, and the snapshot
            // written below does not include them.
            this.getPageCache().put("localeItems", SerializationUtils.toJsonString(designerMetadata.remove("localeItems")));
            this.getPageCache().put(DB_ROUTE_R, dbRoute);
            // The entity id feeds rule lookups, field-type switching and tree building; the entity
            // model type falls back to the form model type when the entity half has no modelType
            // entry.
            String entityId = ((Map) designerMetadata.get(FORM_META)).get("EntityId").toString();
            String entityModelType = modelType;
            if (designerMetadata.get(ENTITY_META) != null) {
                entityModelType = ((Map) designerMetadata.get(ENTITY_META)).getOrDefault("modelType", modelType).toString();
            }
            this.getPageCache().put("entityModelType", entityModelType);
            this.getPageCache().put(ENTITY_ID, entityId);
            this.getView().setVisible(false, new String[]{"back"});
            this.getPageCache().remove(DESIGNER);

            // Snapshot of the metadata as loaded; saveData compares the designer content against
            // it, and analyseSaveResult replaces it after every successful save.
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(designerMetadata));
            if (!designerMetadata.isEmpty()) {
                this.resourceCheck(designerMetadata);
            }
            this.switchPreviewLang(RequestContext.get().getLang().toString());
            String caption = String.format("配置：%s", designerMetadata.get("caption"));
            this.getView().executeClientCommand("setCaption", caption);
        } else {
            throw new KDBizException("formId is empty");
        }
    }

    /**
     * Prunes each related field's PropsDisplay list to the properties that still exist on the
     * referenced entity; for example "a,b,c" with b removed from the target becomes "a,c". Only
     * items holding both PropsDisplay and BillEntityId are touched, and when the target cannot be
     * resolved the KDException is logged and that item keeps its original list.
     */
    private void clearInvalidRefProp(Map<String, Object> designerMetadata) {
        Map<String, Object> entityMeta = (Map) designerMetadata.get(ENTITY_META);
        List<Map<String, Object>> items = (List) entityMeta.get(ITEMS);
        for (Map<String, Object> item : items) {
            if (item.containsKey(PROPS_DISPLAY) && item.containsKey(BillEntityId)) {
                String propsDisplay = (String) item.get(PROPS_DISPLAY);
                String[] props = propsDisplay.split(",");
                List<String> validProps = new ArrayList<>(props.length);
                try {
                    String realBillEntityId = NcEntityTypeUtil.getRealBillEntityId((String) item.get(BillEntityId));
                    MainEntityType dt = EntityMetadataCache.getDataEntityTypeById(realBillEntityId);
                    for (String prop : props) {
                        if (NcEntityTypeUtil.existProperty(dt, prop)) {
                            validProps.add(prop);
                        }
                    }
                } catch (KDException e) {
                    log.warn(e);
                    continue;
                }
                item.put(PROPS_DISPLAY, String.join(",", validProps));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Toolbar buttons: only save, preview and save-and-visit have handlers here; the other
        // registered buttons fall through to the empty default branch.
        Button btn = (Button) evt.getSource();
        switch (btn.getKey()) {
            case SAVE:
                this.saveData(false);
                break;
            case PREVIEW:
                this.doPcPreview();
                break;
            case SAVE_AND_VISIT:
                this.doSaveAndVisit();
                break;
            default:
                break;
        }
    }

    @Override
    public void designerBarClick(DesignerBarEvent e) {
        if (DesignerBarAction.Click == e.getActionId()) {
            // Bar keys are lower-cased with the English locale so mixed-case keys match the
            // lower-case constants, e.g. "PC_Preview" matches pc_preview; all three preview keys
            // run the same PC preview.
            String barItemKey = e.getBarItemKey().toLowerCase(Locale.ENGLISH);
            switch (barItemKey) {
                case SAVE:
                    this.saveData(false);
                    break;
                case PREVIEW:
                case PC_PREVIEW:
                case MOBILE_PREVIEW:
                    this.doPcPreview();
                    break;
                case SAVE_AND_VISIT:
                    this.doSaveAndVisit();
                    break;
                default:
                    break;
            }
        }
    }

    private void doPcPreview() {
        // Preview saves first with fromPreview set and opens nothing if that save fails; the id is
        // read only afterwards because a successful save refreshes it in the page cache.
        boolean saveSuccess = this.saveData(true);
        if (saveSuccess) {
            String id = this.getPageCache().get("id");
            String domainContextUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            // The URL has the shape "<domain>?formId=bos_nocode_preview&targetFormId=<id>" and is
            // handed to the designer's showPreview method instead of opening a new page.
            String url = String.format("%s?formId=%s&%s=%s", domainContextUrl, BOS_NOCODE_PREVIEW, TARGET_FORM_ID, id);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "showPreview", url);
        }

    }

    private void doSaveAndVisit() {
        boolean saveSuccess = this.saveData(false);
        if (saveSuccess) {
            String bizappId = this.getPageCache().get(BIZ_APPID);
            String id = this.getPageCache().get("id");
            String domainContextUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            // Opens "<domain>/nocode/<appId>/detail/<id>" only after a normal, non-preview save
            // succeeded.
            String url = String.format("%s/nocode/%s/detail/%s", domainContextUrl, bizappId, id);
            this.getView().openUrl(url);
        }
    }

    private boolean resourceCheck(Map<String, Object> content) {
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            currentIsv = KINGDEE;
        }
        String metadataIsv = this.getPageCache().get(FORM_ISV);
        if (KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadataIsv = currentIsv;
        }
        Boolean isDeveloper = (Boolean) content.get("isDeveloper");
        if (null != isDeveloper && !isDeveloper) {
            return true;
        }
        if (StringUtils.equals(currentIsv, metadataIsv)) {
            return true;
        }

        return true;
    }

    private Map<String, Object> getOldContent() {
        // Reads the last-saved snapshot; when the page cache no longer holds it, cacheFallback
        // reloads the metadata from storage and re-caches it.
        String oldContent = this.getPageCache().get("oldmetadata");
        if (Objects.isNull(oldContent)) {
            oldContent = cacheFallback();
        }
        return SerializationUtils.fromJsonString(oldContent, Map.class);
    }

    /**
     * Returns whether the save, and any template copy, succeeded. A refusal by saveDataCheck
     * returns false without saving; template setup or copy failures show their own notification;
     * every other outcome is reported through analyseSaveResult.
     */
    private boolean saveData(boolean fromPreview) {

        NoCodeFormDesigner designer = this.getView().getControl(NO_CODE_FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
        if (!this.saveDataCheck(content)) {
            return false;
        }

        // Normalizes suffixed related-field types and fills their defaults before the content is
        // compared or converted; it throws KDBizException when a field's element type no longer
        // exists in the domain model.
        fixupContent(content);

        String modelType = (String) content.get("modelType");
        Map<String, Object> formMetaContent = (Map) content.get(FORM_META);
        // Copies the top-level model type onto the form half when the client left ModelType unset.
        if (formMetaContent.get(MODEL_TYPE_U) == null) {
            formMetaContent.put(MODEL_TYPE_U, modelType);
        }
        NoCodeDesignerData designerData = new NoCodeDesignerData();
        // Restores the locale items that afterBindData removed from the content it sent to the
        // client.
        Map<String, Object> allLocaleData = SerializationUtils.fromJsonString(this.getPageCache().get("localeItems"), Map.class);
        content.put("localeItems", allLocaleData);
        // The template flag and config are removed here so the main save does not store them; both
        // are null unless the client asked for a template.
        Boolean isTemplate = (Boolean) content.remove(SAVEASTEMPLATE);
        Map<String, Object> templateConfig = (Map) content.remove(TEMPLATECONFIG);
        Map<String, Object> oldContentMap = getOldContent();
        NoCodeRefBillTableService refBillTableService = (NoCodeRefBillTableService) ServiceFactory.getService("NoCodeRefBillTableService");
        // Related-table generation compares the new content with the old snapshot; its tableNames
        // map is handed to the designer data before saving, and a result with success false stops
        // before the main save and is reported as the outcome.
        Map<String, Object> refBillMap = refBillTableService.generateRefBill(content, oldContentMap);
        if (refBillMap != null && refBillMap.containsKey("tableNames")) {
            Map<String, String> tableNameMap = (Map) refBillMap.get("tableNames");
            designerData.setTableNameMap(tableNameMap);
        }
        if (refBillMap != null && refBillMap.containsKey(KEY_SUCCESS) && !(Boolean) refBillMap.get(KEY_SUCCESS)) {
            return this.analyseSaveResult(content, refBillMap, fromPreview, isTemplate);
        } else {
            Map<String, Object> result = designerData.save(content, oldContentMap, fromPreview);
            // Template copy: the just-saved metadata is reloaded, given a new URL-friendly id,
            // stripped by setUpTemplate and saved again; the copy's save result replaces the main
            // result for everything below.
            if ((Boolean) result.get(KEY_SUCCESS) && isTemplate != null && isTemplate) {
                String sourceId = (String) content.get("id");
                String id = FormMetaUtil.genIdUrlFriendly();
                String local = RequestContext.get().getLang().toString();
                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(sourceId, local);
                FormMetadata formMeta = designerData.generateTemplateMeta(metadata, id);
                Map copy;
                try {
                    copy = this.setUpTemplate(isTemplate, templateConfig, sourceId, formMeta);
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                    return false;
                }

                try {
                    result = designerData.save(copy, true, fromPreview);
                } catch (Exception e) {
                    log.debug("designerData.save error: {}", e.getMessage(), e);
                    this.getView().showErrorNotification(e.getMessage());
                    return false;
                }

            }

            // After a successful save, multi-select related fields that vanished from the top
            // level lose their association records, then related-table metadata is saved; if that
            // second save reports failure, its result is reported instead of the main one.
            if (result.containsKey(KEY_SUCCESS) && (Boolean) result.get(KEY_SUCCESS)) {
                //获取当前被删除的多选基础资料字段的Key
                List<String> refBillKeys = new ArrayList<>();
                List<Map<String, Object>> deletedItems = getDeletedFieldItems(content, oldContentMap);
                for (Map<String, Object> item : deletedItems) {
                    String fieldType = item.get(TYPE) == null ? "" : item.get(TYPE).toString();
                    if (StringUtils.isNotBlank(fieldType) && fieldType.equals(NOCODE_MUL_REF_BILL_FIELD)) {
                        refBillKeys.add((String) item.get("Key"));
                    }
                }
                if (!refBillKeys.isEmpty()) {
                    AssociationServiceHelper.deleteAssociations(getEntityId(), refBillKeys);
                }
                Map<String, Object> res = refBillTableService.saveRefTableMetas(content, refBillMap);
                if (res.containsKey(KEY_SUCCESS) && !(Boolean) res.get(KEY_SUCCESS)) {
                    return this.analyseSaveResult(content, res, fromPreview, isTemplate);
                }
            }
            return this.analyseSaveResult(content, result, fromPreview, isTemplate);
        }
    }

    /**
     * 获取已删除的字段
     */
    private List<Map<String, Object>> getDeletedFieldItems(Map<String, Object> content, Map<String, Object> oldContent) {
        // A deleted item is a top-level old item, one without ParentId, whose Key appears in no
        // item of the new content; nested items are never reported. For example old keys a, b and
        // new keys a, c give [b].
        Map<String, Object> oldEntityMeta = (Map) oldContent.get(ENTITY_META);
        Map<String, Object> entityMeta = (Map) content.get(ENTITY_META);
        List<Map<String, Object>> oldItems = (List) oldEntityMeta.get(ITEMS);
        List<Map<String, Object>> items = (List) entityMeta.get(ITEMS);
        return oldItems.stream().filter(oldItem -> !oldItem.containsKey("ParentId"))
                .filter(oldItem -> items.stream().noneMatch(item -> item.get("Key").equals(oldItem.get("Key")))).collect(Collectors.toList());
    }


    /**
     * Multi-select related fields whose type carries an element-id suffix, e.g.
     * "NoCodeMulRefBillField_x", are renamed to the base type. When BillEntityIdEx or PropsDisplay
     * is missing, the suffixed type is looked up in the form's domain model and the property
     * editors' default values fill the gaps; an unknown type throws a KDBizException naming the
     * field. The content map is changed in place.
     */
    private void fixupContent(Map<String, Object> content) {
        Map<String, Object> em = (Map) content.get(ENTITY_META);
        List<Map<String, Object>> entityItems = (List) em.get(ITEMS);
        List<Map<String, Object>> bizFieldItems = entityItems.stream().filter(i ->
                i.get(TYPE) != null && ((String) i.get(TYPE)).startsWith(NOCODE_MUL_REF_BILL_FIELD + "_")).collect(Collectors.toList());
        if (!bizFieldItems.isEmpty()) {
            // The domain model is fetched only when such fields exist, and
            // getNoCodeDomainModelType caches it per thread.
            String entityId = getPageCache().get(ENTITY_ID);
            DomainModelType noCodeDomainModelType = this.getNoCodeDomainModelType(entityId);

            for (Map<String, Object> entityItem : bizFieldItems) {
                String type = (String) entityItem.get(TYPE);
                // The type is rewritten before the skip check, so even fully configured items lose
                // the suffix.
                entityItem.put(TYPE, NOCODE_MUL_REF_BILL_FIELD);
                if (entityItem.get(BILL_ENTITY_ID) != null && entityItem.get(PROPS_DISPLAY) != null) {
                    continue;
                }

                ElementType elementType = noCodeDomainModelType.getElementType(type);
                if (elementType == null) {
                    String errorMsg = String.format(ResManager.loadKDString("“%s”中的属性“关联其他表单”已被删除", "NoCodeRefBillField_BillEntityId_Is_InValid", "nocode_system"), entityItem.get("Name"));
                    throw new KDBizException(errorMsg);
                }
                if (entityItem.get(BILL_ENTITY_ID) == null) {
                    Optional<Property> firstBillEntityIdExProperty = elementType.getProperties().stream().filter(p -> BILL_ENTITY_ID.equalsIgnoreCase(p.getPropertyName())).findFirst();
                    if (firstBillEntityIdExProperty.isPresent()) {
                        Property property = firstBillEntityIdExProperty.get();
                        Object defaultValue = property.getEditor().get(DEFAULT);
                        if (defaultValue != null) {
                            // The same default value fills both BillEntityIdEx and BillEntityId.
                            entityItem.put(BILL_ENTITY_ID, defaultValue);
                            entityItem.put(BillEntityId, defaultValue);
                        }
                    }
                }
                if (entityItem.get(PROPS_DISPLAY) == null) {
                    Optional<Property> firstPropsDisplayProperty = elementType.getProperties().stream().filter(p -> PROPS_DISPLAY.equalsIgnoreCase(p.getPropertyName())).findFirst();
                    if (firstPropsDisplayProperty.isPresent()) {
                        Property property = firstPropsDisplayProperty.get();
                        Object defaultValue = property.getEditor().get(DEFAULT);
                        if (defaultValue != null) {
                            entityItem.put(PROPS_DISPLAY, defaultValue);
                        }
                    }
                }
            }

        }


    }

    private DomainModelType getNoCodeDomainModelType(String targetFormId) {

        // Cached in ThreadCache under a key per form id, so repeated lookups within one thread
        // reuse a single deserialized model. The model arrives as JSON from the nocode service and
        // is bound with the current locale before deserializing.
        return ThreadCache.get("nc.domainModelType." + targetFormId, () -> {
            final String modelTypeStr = (String) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys", NoCodeDesignMetadataService.class.getSimpleName(),
                    "getNoCodeDomainModel", "NoCodeModel", targetFormId);
            Map<String, Object> map = SerializationUtils.fromJsonString(modelTypeStr, Map.class);
            List<IDataEntityType> dts = DomainModelType.getDomainModelTypeEntityTypes();
            DcJsonSerializer jser = new DcJsonSerializer(dts);
            String locale = Lang.get().getLocale().toString();
            jser.getBinder().setLCId(locale);
            return (DomainModelType) jser.deserializeFromMap(map, (IDataEntityType) null);
        });

    }

    private String cacheFallback() {
        // Repeats the metadata loading and part of the page-cache writes of afterBindData without
        // touching the client, and returns the JSON it stored as the snapshot; like afterBindData
        // it throws when no id is cached.
        String id = this.getPageCache().get("id");
        if (id != null) {
            String oldFormNum = FormMetaUtil.getFormNumberById(id);
            this.getPageCache().put(CACHE_KEY_OLD_FORM_NUM, oldFormNum);
            Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            //按照逻辑清除表单无效的关联字段
            clearInvalidRefProp(designerMetadata);
            Map<String, Object> formMeta = (Map) designerMetadata.get(FORM_META);
            Object formIsv = formMeta.get("Isv");
            this.getPageCache().put(FORM_ISV, StringUtils.isBlank(formIsv) ? "" : formIsv.toString());
            this.getPageCache().put(MERGE_VERSION, (String) designerMetadata.get(MERGE_VERSION));
            String modelType = (String) designerMetadata.get("modelType");
            this.getPageCache().put("modelType", modelType);
            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv", ISVService.getISVInfo().getId());
            String bizappId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APPID);
            if (StringUtils.isBlank(bizappId)) {
                bizappId = this.getAppIdByFormId(id);
            }
            designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
            designerMetadata.put(BIZ_APPID, bizappId);
            this.getPageCache().put(BIZ_APPID, bizappId);
            String oldContent = SerializationUtils.toJsonString(designerMetadata);
            this.getPageCache().put("oldmetadata", oldContent);
            return oldContent;
        } else {
            throw new KDBizException("formId is empty");
        }
    }

    private boolean saveDataCheck(Map<String, Object> content) {
        // Saves are refused with an error notice during platform deployment, and without any
        // notice when the designer content is empty.
        if (EnvTypeHelper.isDeploying()) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试", "FormDesignerPlugin_31", BOS_DESIGNER_PLUGIN);
            this.getView().showErrorNotification(errorMsg);
            return false;
        } else {
            return !content.isEmpty() && this.resourceCheck(content);
        }
    }

    /**
     * Prepares the template copy: business buttons lose their trigger processes and input
     * settings, the copy and its entity move to the template app, and the design metadata is
     * rebuilt in zh_CN.
     */
    private Map<String, Object> setUpTemplate(Boolean isTemplate, Map<String, Object> templateConfig, String sourceId, FormMetadata formMeta) {
        formMeta.getItems().stream().filter((i) -> {
            return i instanceof NoCodeBizButtonAp;
        }).forEach((i) -> {
            ((NoCodeBizButtonAp) i).setTriggerProcess("");
            ((NoCodeBizButtonAp) i).setTriggerProcessAfterInput("");
            ((NoCodeBizButtonAp) i).setInputForm("");
            ((NoCodeBizButtonAp) i).setInputContent("");
        });
        String bizappId = NoCodeTemplateUtil.queryFormTemplateAppId();
        formMeta.setBizappId(bizappId);
        formMeta.getEntityMetadata().setBizappId(bizappId);

        Map<String, Object> copy = formMeta.buildDesignMeta("zh_CN");
        Map<String, Object> em = (Map) copy.get(ENTITY_META);
        List<Map<String, Object>> entityItems = (List) em.get(ITEMS);
        Map<String, Object> noCodeBillEntity = entityItems.get(0);
        // TableName is removed from the first entity item and the first form item, and below from
        // attachment fields, entry entities and attachment form items, so the copy carries none of
        // the source's physical table names.
        noCodeBillEntity.remove(TABLE_NAME);
        Map<String, Object> fm = (Map) copy.get(FORM_META);
        List<Map<String, Object>> formItems = (List) fm.get(ITEMS);
        Map<String, Object> noCodeBillForm = formItems.get(0);
        noCodeBillForm.remove(TABLE_NAME);

        for (Map<String, Object> entityItem : entityItems) {
            if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeRefBillField") || entityItem.get(TYPE).equals(NOCODE_MUL_REF_BILL_FIELD) || entityItem.get(TYPE).equals("NoCodeRefBillTable"))) {
                Object bill = entityItem.get(BillEntityId);
                // Related fields pointing at bos_user or bos_adminorg keep their settings. Any
                // other non-null target blocks the template: the field, or its related table when
                // ShowType is "2" and RefTableId is set, is marked in the designer and
                // RestApiException is thrown. Related fields with no target only lose their target
                // and display keys.
                if (!"bos_user".equals(bill) && !"bos_adminorg".equals(bill)) {
                    if (bill != null) {
                        ErrorInfo e = new ErrorInfo("当前表单存在关联表单或表格，无法保存为模板");
                        String showType = entityItem.get("ShowType") == null ? null : (String) entityItem.get("ShowType");
                        String refTableId = entityItem.get("RefTableId") == null ? null : (String) entityItem.get("RefTableId");
                        if (StringUtils.isNotBlank(refTableId) && "2".equals(showType)) {
                            e.setItemId(refTableId);
                        } else {
                            e.setItemId((String) entityItem.get("Id"));
                        }
                        this.showDesignerError(Lists.newArrayList(new ErrorInfo[]{e}));
                        throw new RestApiException(e.getError());
                    }
                    entityItem.remove(BILL_ENTITY_ID);
                    entityItem.remove(BillEntityId);
                    entityItem.remove(PROPS_DISPLAY);
                }
            }
            if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeAttachmentUploadField") || entityItem.get(TYPE).equals("NoCodeEntryEntity"))) {
                entityItem.remove(TABLE_NAME);
            }
        }

        for (Map<String, Object> formItem : formItems) {
            if (formItem.containsKey(TYPE) && formItem.get(TYPE).equals("NoCodeAttachmentUploadFieldAp")) {
                formItem.remove(TABLE_NAME);
            }
        }

        // The client's template config is annotated with the source form id and attached to the
        // copy together with the template flag that saveData had removed from the original.
        templateConfig.put("sourceId", sourceId);
        copy.put(TEMPLATECONFIG, templateConfig);
        copy.put(SAVEASTEMPLATE, isTemplate);
        return copy;
    }

    /**
     * 展示错误信息并且将保存结果中错误键值对移除后显示
     */
    private boolean analyseSaveResult(Map<String, Object> content, Map<String, Object> result,
                                      boolean fromPreview, Boolean isTemplate) {
        NoCodeFormDesigner designer = this.getView().getControl(this.getDesignerKey());
        boolean success = (boolean) result.get(KEY_SUCCESS);
        if (success) {
            // On success the saved content becomes the new comparison base, and the cached id and
            // number follow the form half so preview and later saves use the current key.
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(content));

            String openformId = (String) ((Map<String, Object>) content.get(FORM_META)).get("Key");
            Map<String, Object> contentMap = (Map<String, Object>) content.get(FORM_META);
            Map<String, String> cacheValues = new HashMap<>(10);
            cacheValues.put("id", (String) contentMap.get("Id"));
            cacheValues.put(NUMBER, (String) contentMap.get("Key"));
            getPageCache().put(cacheValues);

            // Menu-name sync, the app log and the metadata log run on the shared pool with the
            // request context passed along; the form key and name are taken from this content.
            pool.execute(() -> {
                //发布成功后，需要同步更新下应用菜单中的名称
                String formName = (String) contentMap.get("Name");
                String bizappId = this.getPageCache().get(BIZ_APPID);
                this.syncMenuName(bizappId, openformId, formName);

                //构建日志
                this.buildLogInfo(openformId);
                this.writeLog((String) contentMap.get("Id"), openformId);
            }, RequestContext.get());

            // A warning result shows its message as a tip; both success branches clear the
            // designer's error markers by sending an empty error list.
            if (Boolean.TRUE.equals(result.get("warning"))) {
                this.getView().showTipNotification((String) result.get(MESSAGE));
                this.showDesignerError(new ArrayList());
            } else {
                // The success text reads "published", or "saved" when this was a template save.
                String successMsg = ResManager.loadKDString("发布成功", "NoCodeFormDesignerPlugin_publish_success", BOS_NOCODE_FORMPLUGIN);
                if (isTemplate != null && isTemplate) {
                    successMsg = ResManager.loadKDString("保存成功", "NoCodeFormDesignerPlugin_save_success", BOS_NOCODE_FORMPLUGIN);
                }
                this.getView().showSuccessNotification(successMsg);
                this.showDesignerError(new ArrayList());
            }
            return true;
        } else {
            // On failure the errors list drives both a count message and per-item markers in the
            // designer.
            List<ErrorInfo> errorList = (List) result.get(ERRORS);
            this.getView().showErrorNotification(this.buildErrMsg(errorList));
            this.showDesignerError(errorList);
            return false;
        }
    }

    private void showDesignerError(List<ErrorInfo> errorList) {
        NoCodeFormDesigner designer = this.getView().getControl(this.getDesignerKey());
        // Errors are grouped by item id, with null ids under "", and round-tripped through JSON so
        // the client receives plain maps; an empty list sends an empty map.
        Map<String, List<ErrorInfo>> formatErrMsgMap = this.formatErrMsg(errorList);
        String strError = SerializationUtils.toJsonString(formatErrMsgMap);
        Map<String, Object> errorMap = (Map<String, Object>) SerializationUtils.fromJsonString(strError, Map.class);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(designer.getKey(), "showDesignerError", new Object[]{errorMap});
    }

    private Map<String, List<ErrorInfo>> formatErrMsg(List<ErrorInfo> buildErrors) {
        return buildErrors.stream().collect(Collectors.groupingBy((e) ->
                Optional.ofNullable(e.getItemId()).orElse("")));
    }

    private void syncMenuName(String bizappId, String openformId, String formName) {
        //发布成功后，需要同步更新下应用菜单中的名称
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizappId);

        // Only the first menu entry whose form id matches case-insensitively is considered; when
        // there is none, the menu stays as it is.
        Optional<AppMenuElement> first = appMetadata.getAppMenus().stream()
                .filter(m -> openformId.equalsIgnoreCase(m.getFormId()))
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        AppMenuElement appMenuElement = first.get();
        LocaleString name = appMenuElement.getName();
        // Names are compared case-insensitively, so a rename that only changes letter case is not
        // written to the app menu.
        if (!formName.equalsIgnoreCase(name.toString())) {
            name.setLocaleValue(formName);
            appMenuElement.setName(name);
            Map<String, Object> appSaveResult = AppMetaServiceHelper.save(appMetadata);
            // An empty app-save result is treated as success and shows nothing.
            if (appSaveResult.size() > 0 && !Boolean.parseBoolean(appSaveResult.get(KEY_SUCCESS).toString())) {
                this.getView().showErrorNotification(appSaveResult.get(MESSAGE).toString());
            }
        }
    }

    private String buildErrMsg(List<ErrorInfo> errorList) {
        // Logs the full error list at debug level and returns a message carrying only the number
        // of errors.
        log.debug("发布存在错误：{}", SerializationUtils.toJsonString(errorList));
        return String.format("存在有%s条错误，请修复后再发布", errorList.size());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String userIDStr = null;
        String themeIDStr = null;
        Long userId = null;
        Long themeId = null;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        switch (key) {
            // Theme requests from the page: the user id comes from the request context, and an id
            // that does not parse as a long ends the handler after a warning.
            case GET_USER_THEME:
                userIDStr = RequestContext.get().getUserId();
                try {
                    userId = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    return;
                }
                Map<String, Object> theme = UserServiceHelper.getUserTheme(userId);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), GET_USER_THEME, theme);
                break;
            case "setUserTheme":
                userIDStr = RequestContext.get().getUserId();
                themeIDStr = e.getEventArgs();
                try {
                    userId = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    return;
                }
                try {
                    // A theme argument that is not a long is logged and treated as 0, which
                    // selects the string overload; an explicit "0" takes that same path.
                    themeId = Long.parseLong(themeIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    themeId = 0L;
                }
                if (themeId == 0L) {
                    UserServiceHelper.setUserTheme(userId, themeIDStr);
                } else {
                    UserServiceHelper.setUserTheme(userId, themeId);
                }
                Map<String, Object> result = new HashMap<>();
                result.put("themeNum", themeIDStr);
                // The chosen theme number is also cached as JSON in the "bos" app cache under
                // "theme" plus the user id.
                AppCache.get("bos").put("theme" + userId, SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                String themeNum = e.getEventArgs();
                // An empty theme number gets an error message through the same client method
                // instead of CSS.
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum", "FormDesignerPlugin_21", BOS_DESIGNER_PLUGIN);
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", errorMessage);
                    return;
                }
                String css = UserServiceHelper.getThemeCSS(themeNum);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", css);
                break;
            default:
                break;
        }

    }

    @Override
    public void keyDown(KeyPressArgs keys) {
        //ctrl+s
        if (keys.isCtrlKey() && keys.getKeyCode() == 83) {
            this.saveData(false);
        }
    }

    /**
     * 构造日志对象
     */
    private void buildLogInfo(String formId) {
        ILogService logService = kd.bos.service.ServiceFactory.getService(ILogService.class);
        String msg = ResManager.loadKDString("表单元数据保存成功", "FormDesignerPlugin_22", BOS_DESIGNER_PLUGIN);
        AppLogInfo logInfo = doBuildLogInfo(formId, msg);
        logService.addLog(logInfo);
    }

    private AppLogInfo doBuildLogInfo(String formId, String msg) {
        AppLogInfo logInfo = new AppLogInfo();

        // The user id string is parsed as a long; the entry is filed under the app with number
        // "ide" with a fixed "save form metadata" operation name.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(
                ResManager.loadKDString("保存表单元数据", "FormDesignerPlugin_23", BOS_DESIGNER_PLUGIN));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    private void writeLog(String formId, String formNumber) {
        try {
            // Each metadata log entry gets a new global id; any failure is swallowed and logged at
            // debug level, so logging cannot fail the save.
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = kd.bos.service.ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.debug("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public String autoFormNumber(String formNumber, String tag, String formId, String masterId) {
        // A number that fits in 25 characters gets a positive count of same-master rows appended.
        // A longer number is cut so the tag, and a positive count, end it at exactly 25
        // characters: with 30 characters, tag "_ext" and count 12, the first 21 characters plus
        // "_ext" come first, then the first 19 of those plus "_ext12". For example "abc" with
        // count 2 becomes "abc2".
        int formCounts = this.getExtFormCounts(formId, masterId);
        if (formNumber.length() <= MAX_FORM_NUMBER_LENGTH) {
            if (formCounts > 0) {
                formNumber = formNumber + formCounts;
            }
        } else {
            int tagLen = tag.length();
            formNumber = formNumber.substring(0, MAX_FORM_NUMBER_LENGTH - tagLen) + tag;
            if (formCounts > 0) {
                int iLen = String.valueOf(formCounts).length();
                formNumber = formNumber.substring(0, MAX_FORM_NUMBER_LENGTH - tagLen - iLen) + tag + formCounts;
            }
        }

        return formNumber;
    }

    @Override
    public int getExtFormCounts(String formId, String masterId) {
        // Counts form design rows whose master id equals the given master id, or the form id when
        // the master id is blank; parameter type 12 is java.sql.Types.VARCHAR, and no row yields
        // 0.
        String sql = String.format("select count(1) from %s where FMASTERID = ? ", "T_META_FORMDESIGN");
        SqlParameter[] params = new SqlParameter[1];
        if (StringUtils.isBlank(masterId)) {
            params[0] = new SqlParameter(":FMASTERID", 12, formId);
        } else {
            params[0] = new SqlParameter(":FMASTERID", 12, masterId);
        }

        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int isvcount = 0;
                if (rs.next()) {
                    isvcount = rs.getInt(1);
                }
                return isvcount;
            }
        });
    }

    @Override
    public void click(PropertyEvent e) {
        // Property-editor callbacks from the designer; only BillEntityIdEx, PropsDisplay and
        // InputForm are handled, and any other property name throws IllegalStateException.
        String propertName = e.getPropertName();
        Map<String, Object> param = e.getParam();
        String bizappId = this.getPageCache().get(BIZ_APPID);
        String entityId = getPageCache().get(ENTITY_ID);
        if (BILL_ENTITY_ID.equalsIgnoreCase(propertName)) {
            // With showTree "true" the related-form tree for the app is built from the given
            // parent id and ignore flag; otherwise flat related-form data is built from the raw
            // parameters.
            if (param.get("showTree") != null && param.get("showTree").toString().equals("true")) {
                String parentId = param.get("parentId") == null ? null : param.get("parentId").toString();
                String ignoreCosmicForm = param.get("ignoreCosmicForm") == null ? null : param.get("ignoreCosmicForm").toString();
                NoCodeTreeNode root = NcEntityTypeUtil.buildRefBillTreeData(bizappId, parentId, ignoreCosmicForm);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setRefBillTreeData", root);
            } else {
                JSONObject data = NcEntityTypeUtil.buildRefBillData(param, bizappId);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_REF_BILL_DATA, data);
            }
        } else if (PROPS_DISPLAY.equalsIgnoreCase(propertName)) {
            //关联表单id
            String billEntityId = (String) param.get(BILL_ENTITY_ID);
            // The target id is resolved to its real id first; a blank id sends nothing, and a
            // target without entity metadata gets a "deleted" notice.
            billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
            String itemKey = (String) param.get(ITEM_KEY);
            if (StringUtils.isNotBlank(billEntityId)) {
                boolean valid = this.isBillEntityIdValid(billEntityId);
                if (valid) {
                    JSONArray data = buildRefPropDisplayData(billEntityId, itemKey);
                    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_REF_PROP_DISP, data);
                } else {
                    String errorMsg = String.format(ResManager.loadKDString("当前字段中的属性“%s”已被删除", "NoCodeRefBillField_BillEntityId_Is_InValid", "nocode_system"), "关联其他表单");
                    this.getView().showErrorNotification(errorMsg);
                }
            }
        } else {
            if (!PROPS_INPUT_FORM.equalsIgnoreCase(propertName)) {
                throw new IllegalStateException();
            } else {
                // The input-form tree is built for the current entity, and only while that entity
                // still has metadata.
                if (StringUtils.isNotBlank(entityId)) {
                    boolean valid = this.isBillEntityIdValid(entityId);
                    if (valid) {
                        NoCodeTreeNode root = buildInputFormList(entityId);
                        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                        clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_INPUT_FORM, root);
                    } else {
                        String errorMsg = String.format(ResManager.loadKDString("当前字段中的属性“%s”已被删除", "NoCodeRefBillField_BillEntityId_Is_InValid", "nocode_system"), "录入表单记录");
                        this.getView().showErrorNotification(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Builds the tree for input-form selection: a root for the current form, valued "$" plus the
     * entity id, whose children are its single-select related fields taken from the live designer
     * content, each child expanded one more level from saved metadata.
     */
    private NoCodeTreeNode buildInputFormList(String entityId) {
        NoCodeTreeNode root = new NoCodeTreeNode("当前表单", "$" + entityId, null, new ArrayList<>());
        NoCodeFormDesigner designer = this.getView().getControl(this.getDesignerKey());
        Map content = designer.getContent();
        queryChildren(root, content);
        root.getChildren().forEach(e -> {
            queryChildren(e, null);
        });
        String bizappId = this.getPageCache().get(BIZ_APPID);
        // The app tree loses its user and org nodes, and the current form's node under this app is
        // replaced by the root built above; the top node and first-level nodes are made
        // unselectable.
        NoCodeTreeNode ret = NcEntityTypeUtil.buildRefBillTreeData(bizappId, null, "true");
        ret.getChildren().removeIf(n -> n.getValue().equals("bos_user"));
        ret.getChildren().removeIf(n -> n.getValue().equals("bos_adminorg"));
        Optional<NoCodeTreeNode> first = ret.getChildren().stream().filter(s -> s.getValue().equals(bizappId)).findFirst();
        if (first.isPresent()) {
            NoCodeTreeNode node = first.get();
            for (int i = 0; i < node.getChildren().size(); i++) {
                if (node.getChildren().get(i).getValue().equals(entityId)) {
                    node.getChildren().set(i, root);
                    break;
                }
            }
        }
        ret.setSelectable(false);
        ret.getChildren().forEach(n -> {
            n.setSelectable(false);
        });
        return ret;
    }

    private void queryChildren(NoCodeTreeNode root, Map<String, Object> content) {
        // Derives the form id from a node value: the last dot segment, cut before any "[" and
        // stripped of "$". For example "$100.200[f1]" gives "200", and "$100" gives "100".
        String path = root.getValue();
        String formId = path;
        if (formId.contains(".")) {
            String[] split = path.split("\\.");
            formId = split[split.length - 1];
        }
        if (formId.contains("[")) {
            formId = formId.substring(0, formId.indexOf('['));
        }
        if (formId.contains("$")) {
            formId = formId.replace("$", "");
        }

        Map<String, Object> meta;
        // Empty content means the node stands for a saved form, which is loaded from storage; a
        // null load adds no children.
        if (MapUtils.isEmpty(content)) {
            meta = MetadataDao.loadDesignerMetadata(formId);
        } else {
            meta = content;
        }
        if (meta == null) {
            return;
        }
        Map<String, Object> entityMeta = (Map) meta.get(ENTITY_META);
        List<Map<String, Object>> items = (List) entityMeta.get(ITEMS);
        Set<Object> tables = items.stream().filter(i -> i.get(TYPE).equals("NoCodeEntryEntity")).map(i -> i.get("Id")).collect(Collectors.toSet());
        // Children come from items not nested in an entry entity whose type starts with a
        // related-field type name; only single-select items (Multi absent or "0") with a target
        // other than bos_user or bos_adminorg are kept, as maps of target, field key and name.
        List<Map<String, String>> collect = items.stream()
                .filter(i -> !i.containsKey("ParentId") || !tables.contains(i.get("ParentId")))
                .filter(i -> {
                    Object type = i.get(TYPE);
                    if (type instanceof String) {
                        String typeStr = (String) type;
                        return typeStr.startsWith("NoCodeRefBillField") || typeStr.startsWith(NOCODE_MUL_REF_BILL_FIELD);
                    } else {
                        return false;
                    }
                })
                .peek(i -> {
                    //基础资料字段
                    String type = (String) i.get(TYPE);
                    // A suffixed type without BillEntityIdEx takes the second "_"-separated part
                    // as its target, e.g. "NoCodeMulRefBillField_abc" yields "abc"; this writes
                    // into the item map itself, including live designer content.
                    if (!i.containsKey(BILL_ENTITY_ID) && type.contains("_")) {
                        String[] split1 = type.split("_");
                        if (split1.length > 1) {
                            i.put(BILL_ENTITY_ID, split1[1]);
                        }
                    }
                })
                .filter(i -> i.getOrDefault(MULTI, "0").equals("0"))
                .filter(i -> i.containsKey(BILL_ENTITY_ID))
                .filter(i -> !i.get(BILL_ENTITY_ID).equals("bos_user"))
                .filter(i -> !i.get(BILL_ENTITY_ID).equals("bos_adminorg"))
                .map(i -> Maps.of("ref", (String) i.get(BILL_ENTITY_ID), "field", (String) i.get("Key"), "name", (String) i.get("Name")))
                .collect(Collectors.toList());
        for (Map<String, String> map : collect) {
            String ref = map.get("ref");
            if (StringUtils.isNotEmpty(ref)) {
                String fieldName = map.get("name");
                // A comma-separated target keeps only its second part.
                if (ref.contains(",")) {
                    ref = ref.split(",")[1];
                }

                try {
                    MainEntityType dt = EntityMetadataCache.getDataEntityType(ref);
                    String formName = dt.getDisplayName().getLocaleValue();
                    StringBuilder name = new StringBuilder();
                    name.append("[").append(formName).append("]").append(fieldName);

                    // The child's value extends the parent path as "<parent>.<target>[<fieldKey>]"
                    // and its label is "[form name]field name"; targets whose entity type fails to
                    // load are logged and skipped.
                    String value = root.getValue() + "." + ref + "[" + map.get("field") + "]";
                    NoCodeTreeNode node = new NoCodeTreeNode(name.toString(), value, root.getValue(), new ArrayList());
                    root.getChildren().add(node);
                } catch (Exception e) {
                    log.warn(e);
                }
            }
        }
    }

    private JSONArray buildRefPropDisplayData(String billEntityId, String itemKey) {
        JSONArray data = new JSONArray();
        String entityId = this.getPageCache().get(ENTITY_ID);
        // Builds the display-property choices from the target's columns, dropping the current
        // field when the target is this form, then lets ListConfigUtils append extra fields to the
        // same array.
        List<ShowColumnInfo> showColumns = NcEntityTypeUtil.buildRefBillPropsData(billEntityId);
        if (showColumns != null && !showColumns.isEmpty()) {
            for (ShowColumnInfo showColumn : showColumns) {
                // 关联自身表单时排除当前字段
                if (billEntityId.equalsIgnoreCase(entityId) && StringUtils.isNotBlank(itemKey)
                        && itemKey.equalsIgnoreCase(showColumn.getId())) {
                    continue;
                }
                DispProp dispProp = new DispProp();
                dispProp.setProperyKey(showColumn.getId());
                dispProp.setPropertyCaption(showColumn.getCaption());
                data.add(dispProp);
            }
        }

        ListConfigUtils.addExtraFieldsForRefBill(billEntityId, data);

        return data;
    }

    private boolean isBillEntityIdValid(String billEntityId) {
        // An id counts as valid when entity metadata can be read for it.
        AbstractMetadata refMeta = MetadataDao.readMeta(billEntityId, MetaCategory.Entity);
        return refMeta != null;
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doCall(DesignerCallEvent e) {
        // Field-type switch query: the parameter is a flat list of field-key and client-type
        // pairs, and the answer is cached per thread under the list joined with ".", so an
        // identical request in the same thread reuses it.
        if (CALL_ACTION_CAN_SWITCH_FIELD_TYPES.equalsIgnoreCase(e.getActionId())) {
            List<String> fieldKeys = (List<String>) e.getParam();
            if (!fieldKeys.isEmpty()) {
                String keyStr = String.join(".", fieldKeys);
                Map<String, List<String>> ret = ThreadCache.get("nc.canSwitch." + keyStr,
                        () -> getCanSwitchFieldTypes(fieldKeys)
                );
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_SWITCH_FIELD_TYPES, ret);
            }
        }
        // Returns the workflow processes bound to the current entity for button trigger settings.
        if (CALL_ACTION_GET_TRIGGER_PROCESS.equalsIgnoreCase(e.getActionId())) {
            String entityId = getEntityId();
            List<Map<String, Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(entityId);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_TRIGGER_PROCESS, ret);
        }
        if (CALL_ACTION_GET_INPUT_CONTENT.equalsIgnoreCase(e.getActionId())) {
            String target = (String) e.getParam();
            if (StringUtils.isEmpty(target)) {
                String errorMsg = String.format(ResManager.loadKDString("当前字段中的属性“%s”不可为空", "NoCodeRefBillField_BillEntityId_Is_InValid", "nocode_system"), "录入表单记录");
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            // A path target such as "$100.200[f1]" is reduced to "200", and "$100" to "100"; the
            // saved designer metadata of that form is sent back if it still has entity metadata.
            if (target.contains(".")) {
                String[] split = target.split("\\.");
                target = split[split.length - 1];
                target = target.substring(0, target.indexOf('['));
            }
            if (target.contains("$")) {
                target = target.replace("$", "");
            }
            boolean valid = this.isBillEntityIdValid(target);
            if (valid) {
                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(target);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SET_INPUT_CONTENT, metadata);
            } else {
                String errorMsg = String.format(ResManager.loadKDString("当前字段中的属性“%s”已被删除", "NoCodeRefBillField_BillEntityId_Is_InValid", "nocode_system"), "录入表单记录");
                this.getView().showErrorNotification(errorMsg);
            }
        }
    }

    /**
     * 获取可以切换的字段类型
     */
    private Map<String, List<String>> getCanSwitchFieldTypes(List<String> fieldKeys) {
        // The pair count is half the list length, rounded down; a one-element list counts as one
        // pair with no client type. For example [a, X, b, Y] handles (a, X) and (b, Y), while a
        // three-element list handles only its first pair.
        int size = fieldKeys.size();
        if (size > 1) {
            size = Math.floorDiv(size, 2);
        }
        Map<String, List<String>> ret = new HashMap<>(size);
        String entityId = getPageCache().get(ENTITY_ID);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        DomainModelType domainModelType = getNoCodeDomainModelType(entityId);
        // Uses the route cached by afterBindData, else the route of the entity metadata.
        String dbRoute = getPageCache().get(DB_ROUTE_R);
        if (StringUtils.isBlank(dbRoute)) {
            dbRoute = entityMetadata.getDBRouteKey();
        }
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        List<ElementType> allFieldElementTypes = getAllFieldElementTypes(domainModelType);
        for (int i = 0; i < size; i++) {
            String fieldKey = fieldKeys.get(i * 2);
            //字段类型 前端传递，有的场景切换字段类型传递的是表格类型（如基础资料-多选切换为表格），而不是原字段类型
            String fieldTypeFromClient = fieldKeys.size() <= (i * 2 + 1) ? null : fieldKeys.get(i * 2 + 1);

            //关联表格视同关联表单字段
            String searchKey = fieldKey;
            // A related table is checked as its underlying multi-select field: its RefBillKey
            // becomes the search key and the type is treated as the multi-select related field.
            if ("NoCodeRefBillTable".equals(fieldTypeFromClient)) {
                Optional<EntityItem<?>> optional = entityMetadata.getItems().stream().filter(e -> fieldKey.equals(e.getKey())).findFirst();
                if (optional.isPresent()) {
                    NoCodeRefBillTable item = (NoCodeRefBillTable) optional.get();
                    //多选字段的key
                    searchKey = item.getRefBillKey();
                    fieldTypeFromClient = NOCODE_MUL_REF_BILL_FIELD;
                }
            }
            Tuple<String, Field<?>> tableFieldInfo = getTableFieldInfo(searchKey, entitys);
            String tableName = tableFieldInfo.item1;
            Field<?> field = tableFieldInfo.item2;
            // Keys that match no field in any entity get no entry in the result map.
            if (field != null) {
                List<String> theFldCanSwitchTypes = new ArrayList<>(10);
                // existBizValue picks the list: with stored data only same-class types are
                // offered, without data every type except the incompatible date pairs.
                boolean existData = existBizValue(field, tableName, dbRoute);
                if (existData) {
                    //有数据时只能与当前兼容类型切换
                    List<ElementType> canSwitchElementTypes = getCompatibleFieldElementTypes(field, fieldTypeFromClient, allFieldElementTypes);
                    for (ElementType fieldElementType : canSwitchElementTypes) {
                        theFldCanSwitchTypes.add(fieldElementType.getId());
                    }
                } else {
                    //无数据时可切换为其他任意类型，只要格式不冲突
                    List<ElementType> canSwitchElementTypes = getAllOtherFieldElementTypes(field, fieldTypeFromClient, allFieldElementTypes);
                    for (ElementType fieldElementType : canSwitchElementTypes) {
                        theFldCanSwitchTypes.add(fieldElementType.getId());
                    }
                }
                //处于分录内的字段需要排除富文本
                boolean isEntryField = isEntryField(fieldKey, entityMetadata);
                if (isEntryField) {
                    theFldCanSwitchTypes.removeIf(t -> t.equalsIgnoreCase("NoCodeRichTextField"));
                }

                ret.put(fieldKey, theFldCanSwitchTypes);
            }
        }

        return ret;
    }

    /**
     * 是否分录内字段
     */
    private boolean isEntryField(String fieldKey, EntityMetadata entityMetadata) {
        // True only when the field exists and its parent id names an entry entity; unknown keys
        // and top-level fields give false.
        Field<?> fieldByKey = entityMetadata.getFieldByKey(fieldKey);
        if (fieldByKey == null) {
            return false;
        }
        if (StringUtils.isBlank(fieldByKey.getParentId())) {
            return false;
        }
        EntryEntity entry = entityMetadata.getEntryById(fieldByKey.getParentId());
        return entry != null;
    }

    /**
     * 所有的字段元素类型
     */
    private static List<ElementType> getAllFieldElementTypes(DomainModelType domainModelType) {
        // Collects Field-based element types from the general category and then the business
        // category, skipping ids that CommonConstants marks as not implemented; a missing category
        // contributes nothing.
        List<ElementType> result = new ArrayList<>(10);

        Category categoryGeneral = domainModelType.getCategories().stream().filter(c -> CATEGORY_GENERAL_CONTENT.equalsIgnoreCase(c.getId()))
                .findFirst().orElse(null);
        if (categoryGeneral != null) {
            for (ElementType elementType : categoryGeneral.getElementTypes()) {
                if (!"Field".equalsIgnoreCase(elementType.getBaseType()) || CommonConstants.isNonImplElement(elementType.getId())) {
                    continue;
                }
                result.add(elementType);
            }
        }

        Category categoryBiz = domainModelType.getCategories().stream()
                .filter(c -> CATEGORY_BIZ_CONTENT.equalsIgnoreCase(c.getId()))
                .findFirst().orElse(null);
        if (categoryBiz != null) {
            for (ElementType elementType : categoryBiz.getElementTypes()) {
                if (!"Field".equalsIgnoreCase(elementType.getBaseType()) || CommonConstants.isNonImplElement(elementType.getId())) {
                    continue;
                }
                result.add(elementType);
            }
        }
        return result;
    }

    /**
     * 取字段所在的表名和字段对象
     */
    private Tuple<String, Field<?>> getTableFieldInfo(String fieldKey, List<Entity<?, ?>> entitys) {
        // Case-insensitive key search over every entity; a related-table item itself returns
        // (null, null) at once. A field inside a related table maps to "t_nc_" plus that table's
        // BillEntityIdEx, any other field to the table it reports for its entity. The break ends
        // only the inner loop, so a key found again in a later entity replaces the earlier match.
        String tableName = null;
        Field<?> field = null;
        for (Entity<?, ?> entity : entitys) {
            List<EntityItem<?>> items = entity.getItems();

            for (EntityItem<?> item : items) {
                if (fieldKey.equalsIgnoreCase(item.getKey())) {
                    if (item instanceof NoCodeRefBillTable) {
                        return new Tuple(tableName, field);
                    }
                    field = (Field<?>) item;
                    if (entity instanceof NoCodeRefBillTable) {
                        NoCodeRefBillTable table = (NoCodeRefBillTable) entity;
                        tableName = "t_nc_" + table.getBillEntityIdEx();
                    } else {
                        tableName = field.getTableName(entity);
                    }

                    break;
                }
            }
        }
        return new Tuple(tableName, field);
    }

    /**
     * 是否存在业务数据
     */
    private boolean existBizValue(Field<?> field, String tableName, String dbRoute) {
        // Any missing piece — table name, schema or columns, field, column name, or the column in
        // the schema — counts as no data, which widens the offered switch targets.
        if (StringUtils.isBlank(tableName)) {
            return false;
        }
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbRoute, tableName, false);
        if (table == null || table.getColumns().isEmpty()) {
            return false;
        }
        if (field == null) {
            return false;
        }
        String fieldName = field.getFieldName();
        // Date ranges are probed through their start-date column; attachment fields are probed by
        // row count of their own table instead.
        if (field instanceof NoCodeDateRangeField) {
            fieldName = ((NoCodeDateRangeField) field).getStartDateFieldName();
        } else if (field instanceof IAttachmentField) {
            return existBizValue2AttachmentField((IAttachmentField) field, dbRoute);
        }

        if (StringUtils.isBlank(fieldName)) {
            return false;
        }
        if (table.getColumns().get(fieldName) == null) {
            return false;
        }
        String whereClause;
        // For decimal, basedata and related fields 0 counts as empty, so a column holding only
        // zeros reports no data; any other field needs a non-null value.
        if (field instanceof DecimalField) {
            whereClause = String.format("isnull(%s,0) <> 0", fieldName);
        } else if (field instanceof BasedataField || field instanceof RefBillField) {
            whereClause = String.format("isnull(%s,0) <> 0", fieldName);
        } else {
            whereClause = fieldName + " is not null";
        }
        // Fetches at most one matching row; the answer is whether any row came back.
        String sql = String.format("select top 1 %s from %s where %s;", fieldName, tableName, whereClause);
        return (boolean) DB.query(new DBRoute(dbRoute), sql, null, rs -> {
            return rs.next();
        });
    }

    private boolean existBizValue2AttachmentField(IAttachmentField attachmentField, String dbRoute) {
        // True when the attachment field's table has at least one row.
        String sql = String.format("select top 1 fpkid from %s ;", attachmentField.getTableName());
        return (boolean) DB.query(new DBRoute(dbRoute), sql, null, rs -> {
            return rs.next();
        });
    }

    /**
     * 获取除当前字段外所有字段类型(包含独有的)
     */
    private List<ElementType> getAllOtherFieldElementTypes(Field<?> field, String fieldTypeFromClient, List<ElementType> allFieldElementTypes) {
        // Starts from the field's own element type and offers nothing when none matches; otherwise
        // every other Field type is offered unless isIncompatibleEvenNoData rejects the pair.
        List<ElementType> result = new ArrayList<>(allFieldElementTypes.size());
        ElementType currentFieldElementType = this.getElementTypeByField(field, fieldTypeFromClient, allFieldElementTypes);
        if (currentFieldElementType == null) {
            return result;
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            if (fieldElementType.getId().equalsIgnoreCase(currentFieldElementType.getId())) {
                continue;
            }
            if (isIncompatibleEvenNoData(currentFieldElementType, fieldElementType)) {
                continue;
            }
            result.add(fieldElementType);
        }
        return result;
    }

    /**
     * 即使原字段没有数据，数据的格式也是无法兼容的，如日期型-数字型 等
     */
    private boolean isIncompatibleEvenNoData(ElementType srcElement, ElementType targetElement) {
        // A side without a CompatibleType entry is never incompatible. Only date against number
        // and date against refbill, in either direction, are rejected; number against refbill is
        // allowed.
        if (srcElement == null
                || srcElement.getAccept() == null
                || !srcElement.getAccept().containsKey(COMPATIBLE_TYPE)
                || targetElement == null
                || targetElement.getAccept() == null
                || !targetElement.getAccept().containsKey(COMPATIBLE_TYPE)) {
            return false;
        }
        String srcCompatibleType = (String) srcElement.getAccept().get(COMPATIBLE_TYPE);
        String targetCompatibleType = (String) targetElement.getAccept().get(COMPATIBLE_TYPE);
        if ((COMPATIBLE_TYPE_DATE.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_NUMBER.equalsIgnoreCase(targetCompatibleType)
        )
                || COMPATIBLE_TYPE_NUMBER.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_DATE.equalsIgnoreCase(targetCompatibleType)
        ) {
            return true;
        }
        if ((COMPATIBLE_TYPE_DATE.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(targetCompatibleType)
        )
                || COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_DATE.equalsIgnoreCase(targetCompatibleType)
        ) {
            return true;
        }
        return false;
    }

    /**
     * 获取与当前字段兼容的其他字段(不包含自身)
     */
    private List<ElementType> getCompatibleFieldElementTypes(Field<?> field, String fieldTypeFromClient, List<ElementType> allFieldElementTypes) {
        // A type without a compatibility class, or in the refbill class, gets no targets;
        // otherwise all types with the same class, compared case-insensitively, except the field's
        // own, are returned. For example a number-class field lists the other number-class types.
        List<ElementType> result = new ArrayList<>(allFieldElementTypes.size());
        ElementType currentFieldElementType = this.getElementTypeByField(field, fieldTypeFromClient, allFieldElementTypes);
        if (currentFieldElementType == null
                || currentFieldElementType.getAccept() == null
                || !currentFieldElementType.getAccept().containsKey(COMPATIBLE_TYPE)
        ) {
            return result;
        }
        String compatibleType = (String) currentFieldElementType.getAccept().get(COMPATIBLE_TYPE);
        if (COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(compatibleType)) {
            //关联字段不允许转换为其他类型
            return result;
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            Map<String, Object> accept = fieldElementType.getAccept();
            if (accept != null && accept.containsKey(COMPATIBLE_TYPE) && !fieldElementType.getId().equalsIgnoreCase(currentFieldElementType.getId())) {
                if (compatibleType.equalsIgnoreCase((String) accept.get(COMPATIBLE_TYPE))) {
                    result.add(fieldElementType);
                }
            }
        }

        return result;
    }

    private ElementType getElementTypeByField(Field<?> field, String fieldTypeFromClient, List<ElementType> allFieldElementTypes) {
        // The client-sent type wins; otherwise the field's Java class simple name is matched
        // against element ids, case-insensitively, and no match gives null.
        String fieldTypeName = fieldTypeFromClient;
        if (StringUtils.isBlank(fieldTypeName)) {
            fieldTypeName = field.getClass().getSimpleName();
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            if (fieldElementType.getId().equalsIgnoreCase(fieldTypeName)) {
                return fieldElementType;
            }
        }
        return null;
    }

    @Override
    public void getFilterItemLook(final NoCodeFilterConfigEvent arg) {
        // The lookup runs on the nocode service; the original event is attached under "args"
        // before the answer goes to the client, and any exception becomes an error notification.
        try {
            Map<String, Object> result = (Map) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys",
                    RestApiWrap.class.getSimpleName(), "getFilterItemLook", arg.getRealFormId(), arg.getParam());
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_FILTERITEMLOOK, result);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void listconfig(final NoCodeFilterConfigEvent arg) {
        try {
            // Nothing is sent when the real form id names no existing form.
            if (NcEntityTypeUtil.isFormExist(arg.getRealFormId())) {
                Map<String, Object> result = (Map) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                        "nocode_sys", RestApiWrap.class.getSimpleName(), "listConfig", arg.getRealFormId(), arg.getParam());
                result.put(ARGS, arg);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTCONFIG, result);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void listTreeConfig(final NoCodeFilterConfigEvent arg) {
        try {
            // Three sources for the field tree: an existing saved form, whose id is remembered in
            // listTree_formId; else the live designer content, fixed up and converted so unsaved
            // fields appear; else the cached entity id. Each source leaves out bill-number fields
            // and entry-level properties and expands related fields through customInfo, in formula
            // mode when sourceType is "formula".
            String formId = arg.getRealFormId();
            List<ShowColumnInfo> showColumns;
            final String finalFormId = formId;
            String sourceType = arg.getParam().get("sourceType") == null ? null : (String) arg.getParam().get("sourceType");
            if (StringUtils.isNotBlank(formId) && NcEntityTypeUtil.isFormExist(formId)) {
                listTree_formId = formId;
                showColumns = NcEntityTypeUtil.getShowColumnsWithCustom(
                        formId,
                        (IDataEntityProperty property) ->
                                !(property instanceof BillNoField) && !(property.getParent() instanceof EntryType),
                        NcEntityTypeUtil::defaultOptionCustom,
                        (property, info) ->
                                this.customInfo(finalFormId, property, info, null, isFormula(sourceType)),
                        true);
            } else {
                NoCodeFormDesigner designer = this.getView().getControl(this.getDesignerKey());
                Map<String, Object> content = designer.getContent();
                if (content != null) {
                    NoCodeDesignerData designerData = new NoCodeDesignerData();
                    // fixupContent changes the designer content in place before it is merged with
                    // the old snapshot and converted to a form metadata object.
                    fixupContent(content);
                    Map<String, Object> oldContentMap = getOldContent();
                    Map<String, Object> fixupedContent = designerData.fixupContent(content, oldContentMap);
                    FormMetadata formMeta = (FormMetadata) designerData.convertTo(fixupedContent, "NoCodeModel");
                    MainEntityType entityType = formMeta.getEntityMetadata().getRootEntity().buildDataEntityType();
                    showColumns = NcEntityTypeUtil.getShowColumnsWithCustom(
                            (BillEntityType) entityType,
                            (IDataEntityProperty property) ->
                                    !(property instanceof BillNoField) && !(property.getParent() instanceof EntryType),
                            NcEntityTypeUtil::defaultOptionCustom,
                            (property, info) ->
                                    this.customInfo(entityType.getName(), property, info, null, isFormula(sourceType)),
                            true, fixupedContent);
                } else {
                    formId = this.getPageCache().get(ENTITY_ID);
                    String entityId = formId;
                    showColumns = NcEntityTypeUtil.getShowColumnsWithCustom(
                            formId,
                            (IDataEntityProperty property) ->
                                    !(property instanceof BillNoField) && !(property.getParent() instanceof EntryType),
                            NcEntityTypeUtil::defaultOptionCustom,
                            (property, info) ->
                                    this.customInfo(entityId, property, info, null, isFormula(sourceType)),
                            true);
                }
            }
            // After the compare types are adjusted, an empty column list sends nothing to the
            // client.
            handleEncryptOrDesensitizeField(showColumns);
            if (showColumns != null && !showColumns.isEmpty()) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                Map<String, Object> result = new HashMap<>();
                result.put(ARGS, arg);
                result.put(DATA, showColumns);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTTREECONFIG, result);
            }
        } catch (Exception e) {
            // Errors are logged and shown, using the stack-trace text when the exception has no
            // message.
            log.warn(e);
            String msg = e.getMessage();
            if (StringUtils.isBlank(msg)) {
                msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            this.getView().showErrorNotification(msg);
        }
    }

    private boolean isFormula(String sourceType) {
        return "formula".equals(sourceType);
    }

    /**
     * 处理脱敏加密字段的过滤条件比较类型，并递归处理子节点
     * 1.脱敏字段没有过滤条件比较
     * 2.加密字段使用类型13的比较条件
     */
    private static void handleEncryptOrDesensitizeField(List<ShowColumnInfo> showColumns) {
        showColumns.forEach(sc -> {
            if (sc.getOption().containsKey("isDesensitizeField")) {
                sc.getOption().put("compareTypes", new ArrayList<>(0));
            } else if (sc.getOption().containsKey("isEncryptField")) {
                sc.getOption().put("compareTypes", NoCodeFilterMetadata.get().getCompareTypes("13"));
            }
            List<ShowColumnInfo> children = (List<ShowColumnInfo>) sc.getOption().get("children");
            if (CollectionUtils.isNotEmpty(children)) {
                handleEncryptOrDesensitizeField(children);
            }
        });
    }

    /**
     * Lists a referenced form's columns with the same exclusions as propertyPredicate, expanding
     * each related property through customInfo under parentKey, so every call reaches one level
     * deeper.
     */
    private List<ShowColumnInfo> getShowColumns(String formId, String parentKey, boolean isFormula, String rootFormId) {
        return NcEntityTypeUtil.getShowColumnsWithCustom(
                formId,
                NoCodeFormDesignerPlugin::propertyPredicate,
                NcEntityTypeUtil::defaultOptionCustom,
                (property, info) ->
                        this.customInfo(rootFormId, property, info, parentKey, isFormula),
                true);
    }

    private void customMulRefFieldInfo(INoCodeRefBillProp refBillProp, ShowColumnInfo info, String parentKey, boolean isFormula, String rootFormId) {
        // Depth limit: a null parentKey, or one with fewer than three dot segments, expands. For
        // example "a.b" expands children under "a.b.c", whose own related fields then stop, so
        // nested paths stop at three segments.
        boolean isNeedExp = parentKey == null || parentKey.split("\\.").length < 3;
        if (!isNeedExp) {
            return;
        } else {
            parentKey = parentKey == null ? refBillProp.getName() : parentKey + "." + refBillProp.getName();
            List<ShowColumnInfo> refColumns = getShowColumns(refBillProp.getBillEntityId(), parentKey, isFormula, rootFormId);
            for (ShowColumnInfo refColumn : refColumns) {
                // Child ids are prefixed with the new parent key before they are attached as
                // children.
                setIdWithParentKey(refColumn, parentKey, null);
            }
            info.getOption().put("children", refColumns);
        }
    }

    private void customTableInfo(String rootFormId, INoCodeRefBillProp refBillProp, ShowColumnInfo info, String parentKey, boolean isFormula) {
        // Uses the same three-segment depth limit as customMulRefFieldInfo.
        boolean isNeedExp = parentKey == null || parentKey.split("\\.").length < 3;
        if (!isNeedExp) {
            return;
        }
        NoCodeFormDesigner designer = this.getView().getControl(this.getDesignerKey());
        Map<String, Object> content = designer.getContent();
        // Reads the saved metadata of the form remembered by listTreeConfig when set, otherwise
        // the live designer content.
        if (StringUtils.isNotBlank(listTree_formId)) {
            content = MetadataDao.loadDesignerMetadata(listTree_formId, RequestContext.get().getLang().toString());
        }
        String tableId = null;
        String tableKey = refBillProp.getRefTableKey();
        // The related table is the sibling property named by the field's RefTableKey; its id links
        // table items through ParentId, and its source form is passed to the client.
        Optional<IDataEntityProperty> first = refBillProp.getParent().getProperties().stream()
                .filter(d -> d.getName().equals(tableKey))
                .findFirst();
        if (first.isPresent()) {
            tableId = ((NoCodeRefBillTableProp) first.get()).getId();
            info.getOption().put("sourceForm", ((NoCodeRefBillTableProp) first.get()).getSourceForm());
        }

        NoCodeDesignerData designerData = new NoCodeDesignerData();
        FormMetadata formMeta = (FormMetadata) designerData.convertTo(content, "NoCodeModel");
        MainEntityType entityType = formMeta.getEntityMetadata().getRootEntity().buildDataEntityType();
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = entityMetadata.getItems();

        List<EntityItem<?>> tableItems = new ArrayList<>(10);
        for (EntityItem<?> item : items) {
            if (tableId != null && tableId.equalsIgnoreCase(item.getParentId())) {
                tableItems.add(item);
            }
        }
        // A table without items gets no children.
        if (tableItems.isEmpty()) {
            return;
        }

        // An empty "[]" in the type caption is filled with the related field's display name.
        if (info.getTypeCaption().indexOf("[]") != -1) {
            String typeCaption = info.getTypeCaption().replace("[]", "[" + refBillProp.getDisplayName().toString() + "]");
            info.setTypeCaption(typeCaption);
        }

        //关联表格
        if (isFormula) {
            // Formula mode presents the entry as the related table itself, keyed by the table key
            // and nested under the table property's name.
            info.setType("NoCodeRefBillTable");
            info.setId(tableKey);
            parentKey = parentKey == null ? first.get().getName() : parentKey + "." + first.get().getName();
            boolean isNeedExp2 = parentKey.split("\\.").length < 3;
            if (!isNeedExp2) {
                return;
            } else {
                if (StringUtils.isNotBlank(refBillProp.getBillEntityId())) {
                    List<ShowColumnInfo> refColumns = getShowColumns(refBillProp.getBillEntityId(), parentKey, true, rootFormId);
                    List<ShowColumnInfo> resColumns = new ArrayList<>();
                    for (EntityItem<?> item : tableItems) {
                        boolean isExists = false;
                        for (ShowColumnInfo refColumn : refColumns) {
                            // Table items correspond to target columns named "<column id>_<table
                            // id>": column "f1" and table "T9" match item key "f1_T9",
                            // case-insensitively. Matched columns take the item's key and name;
                            // unmatched items are built from this form's own properties, date
                            // ranges as separate start and end columns.
                            if ((refColumn.getId() + "_" + tableId).equalsIgnoreCase(item.getKey())) {
                                refColumn.setId(item.getKey());
                                refColumn.setCaption(item.getName() == null ? "" : item.getName().toString());
                                resColumns.add(refColumn);
                                setIdWithParentKey(refColumn, parentKey, null);
                                NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists) {
                            IDataEntityProperty prop = entityType.findProperty(item.getKey());
                            if (item instanceof NoCodeDateRangeField) {
                                prop = entityType.findProperty(item.getKey() + "_startdate");
                                addCustomInfo(rootFormId, prop, parentKey, resColumns);
                                IDataEntityProperty prop_end = entityType.findProperty(item.getKey() + "_enddate");
                                addCustomInfo(rootFormId, prop_end, parentKey, resColumns);
                            } else {
                                ShowColumnInfo refColumn = addCustomInfo(rootFormId, prop, parentKey, resColumns);
                                NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                            }
                        }
                    }
                    info.getOption().put("children", resColumns);
                } else {
                    // Without a target form, every table item is built from this form's own
                    // properties.
                    List<ShowColumnInfo> resColumns = new ArrayList<>();
                    for (EntityItem<?> item : tableItems) {
                        IDataEntityProperty prop = entityType.findProperty(item.getKey());
                        if (item instanceof NoCodeDateRangeField) {
                            prop = entityType.findProperty(item.getKey() + "_startdate");
                            addCustomInfo(rootFormId, prop, parentKey, resColumns);
                            IDataEntityProperty prop_end = entityType.findProperty(item.getKey() + "_enddate");
                            ShowColumnInfo refColumn = addCustomInfo(rootFormId, prop_end, parentKey, resColumns);
                            NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                        } else {
                            ShowColumnInfo refColumn = addCustomInfo(rootFormId, prop, parentKey, resColumns);
                            NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                        }
                    }
                    info.getOption().put("children", resColumns);
                }
            }
        } else {
            //依然多选基础资料
            parentKey = parentKey == null ? refBillProp.getName() : parentKey + "." + refBillProp.getName();
            // Outside formula mode children nest under the related field's name and include only
            // target columns that have a matching table item, captioned by that item's name.
            boolean isNeedExp2 = parentKey.split("\\.").length < 3;
            if (!isNeedExp2) {
                return;
            } else {
                if (StringUtils.isBlank(refBillProp.getBillEntityId())) {
                    return;
                }
                List<ShowColumnInfo> refColumns = getShowColumns(refBillProp.getBillEntityId(), parentKey, false, rootFormId);
                List<ShowColumnInfo> resColumns = new ArrayList<>();
                for (ShowColumnInfo refColumn : refColumns) {
                    boolean ignoreField = true;
                    for (EntityItem<?> item : tableItems) {
                        if ((refColumn.getId() + "_" + tableId).equalsIgnoreCase(item.getKey())) {
                            ignoreField = false;
                            refColumn.setCaption(item.getName() == null ? "" : item.getName().toString());
                            break;
                        }
                    }
                    if (!ignoreField) {
                        resColumns.add(refColumn);
                        setIdWithParentKey(refColumn, parentKey, null);
                        NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                    }
                }
                info.getOption().put("children", resColumns);
            }
        }

    }

    private ShowColumnInfo addCustomInfo(String rootFormId, IDataEntityProperty prop, String parentKey, List<ShowColumnInfo> resColumns) {
        // A null property adds nothing and returns null.
        if (prop == null) {
            log.debug("无效的字段类型");
            return null;
        }
        // The nocode field type wins; the generic data type is used only when it is blank.
        String dataType = ExtEntityItemTypes.getFieldType(prop);
        if (StringUtils.isBlank(dataType)) {
            dataType = NcEntityTypeUtil.getDataType(prop);
        }
        String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(prop);
        ShowColumnInfo columnInfo = new ShowColumnInfo();
        columnInfo.setId(prop.getName());
        columnInfo.setCaption(prop.getDisplayName() == null ? "" : prop.getDisplayName().toString());
        columnInfo.setVisible(true);
        columnInfo.setType(dataType);
        columnInfo.setTypeCaption(dataTypeCaption);
        // Related properties record multi-select, editor type, display properties and target, and
        // are expanded in formula mode under "<parentKey>.<name>".
        if (prop instanceof INoCodeRefBillProp) {
            INoCodeRefBillProp refProp = (INoCodeRefBillProp) prop;
            columnInfo.getOption().put("isMulti", refProp.isMultiSelect());
            columnInfo.getOption().put("editorType", NOCODE_MUL_REF_BILL_FIELD);
            columnInfo.getOption().put("displayProp", refProp.getPropsDisplay());
            columnInfo.getOption().put("billEntityId", refProp.getBillEntityId());
            customInfo(rootFormId, prop, columnInfo, parentKey + "." + prop.getName(), true);
        }
        resColumns.add(columnInfo);
        setIdWithParentKey(columnInfo, parentKey, null);
        return columnInfo;
    }


    private void customInfo(String rootFormId, IDataEntityProperty property, ShowColumnInfo info, String parentKey, boolean isFormula) {
        // Applies the nocode field type, then handles related properties: one that points back at
        // the root form is marked refSelf and not expanded, which stops endless recursion through
        // the form itself.
        String fieldType = ExtEntityItemTypes.getFieldType(property);
        if (StringUtils.isNotBlank(fieldType)) {
            info.setType(fieldType);
        }
        //基础资料 多选基础资料
        if (property instanceof INoCodeRefBillProp) {
            // showType defaults to "1"; showType "1", or any nested position, expands as a related
            // field, while another showType at top level expands as a related table.
            String showType = ((DynamicProperty) property).getCustomProperty("showType") == null ? "1" : (String) ((DynamicProperty) property).getCustomProperty("showType");
            INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) property;
            if (rootFormId.equalsIgnoreCase(refBillProp.getBillEntityId())) {
                info.getOption().put("refSelf", true);
                return;
            }
            if (("1".equals(showType) || StringUtils.isNotBlank(parentKey))) {
                customMulRefFieldInfo(refBillProp, info, parentKey, isFormula, rootFormId);
            } else {
                customTableInfo(rootFormId, refBillProp, info, parentKey, isFormula);
            }
        }
    }

    private void addAttachmentProp() {

    }


    private static void setIdWithParentKey(ShowColumnInfo column, String parentKey, String tableId) {
        // Ids that already start with parentKey's text, without equalling it, are left alone, so a
        // second pass does not double the prefix.
        if (column.getId().startsWith(parentKey) && !column.getId().equalsIgnoreCase(parentKey)) {
            return;
        }
        // For example parentKey "a" and id "x" give "a.x", or "a.x_T" with table id "T".
        String id = parentKey + "." + column.getId();
        if (StringUtils.isNotEmpty(tableId)) {
            id = id + "_" + tableId;
        }
        column.setId(id);
        // Children of a group column are prefixed with the parent key rather than the group's own
        // id; children of other columns use the new id.
        if ("group".equalsIgnoreCase(column.getType())) {
            id = parentKey;
        }
        Object optionChildren = column.getOption().get("children");
        if (optionChildren instanceof List) {
            List<ShowColumnInfo> refColumns = (List) optionChildren;
            if (refColumns == null || refColumns.isEmpty()) {
                return;
            }

            for (ShowColumnInfo refColumn : refColumns) {
                setIdWithParentKey(refColumn, id, tableId);
            }
        }
    }

    private static boolean propertyPredicate(IDataEntityProperty property) {
        // Keeps every property except bill-number fields and those whose parent is an entry type.
        return !(property instanceof BillNoField || property.getParent() instanceof EntryType);
    }

    @Override
    public void query(WfDesignerCommonEvent arg) {
        try {
            // Runs the query on the nocode service and returns the answer with the original event
            // under "args"; exceptions are logged and shown only when they carry a message.
            Map<String, Object> result = (Map) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys",
                    RestApiWrap.class.getSimpleName(), "query", arg.getRealFormId(), arg.getParam());
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETQUERY, result);
        } catch (final Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            log.warn(ex);
        }
    }

    @Override
    public void getSvgLine() {
        try {
            // Fetches the line data from the nocode service; failures are logged, and shown only
            // when they carry a message.
            Map<String, Object> result = (Map) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper",
                    "nocode_sys", RestApiWrap.class.getSimpleName(), "getSvgLine");
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "getSvgLine", result);
        } catch (final Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                this.getView().showErrorNotification(ex.getMessage());
            }
            log.warn(ex);
        }
    }

    private static boolean isNoCodeForm(String formId) {
        return kd.bos.util.StringUtils.isNumeric(formId);
    }

    @Override
    public void getBizRule(Map<String, Object> data) {
        // Looks up, for the resolved form id, the value-type 1 business rule whose affected-keys
        // column equals the field key exactly.
        String billEntityId = (String) data.get("formId");
        billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
        String fieldKey = (String) data.get("fieldKey");
        QFilter[] qFilters = new QFilter[]{
                new QFilter("formid", "=", billEntityId),
                new QFilter(AFFECT_FLD_KEYS, "=", fieldKey),
                new QFilter("ruletype", "=", "1"),
                new QFilter("valuetype", "=", "1"),
        };
        Map<String, Object> map = getDependencyRules(qFilters, fieldKey);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setDefValueForFormula", map);
    }

    private Map<String, Object> getDependencyRules(QFilter[] filters, String fieldKey) {
        String selectFields = "id,expression,affectfldkeys";
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bos_nocode_rule",
                selectFields,
                filters);
        Map<String, Object> map = new HashMap<>();
        // With several matching rows the map ends with the last row's values; no rows give an
        // empty map.
        for (DynamicObject obj : collection) {
            map.put("bizRule", obj.getString(EXPRESSION));
            map.put("bizRuleId", obj.getPkValue());
            map.put("fieldKey", fieldKey);
            map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));
        }
        return map;
    }


    private List<Map<String, Object>> getRules(String billEntityId, QFilter[] filters, String fieldKey, int type) {
        String selectFields = "id,name,expression,depfldkeys,trueaction,affectfldkeys";
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bos_nocode_rule",
                selectFields,
                filters);
        List<DynamicObject> ruleList;
        // With a field key, rules whose dependency keys contain it come first, then those whose
        // affected keys contain it, then the rest; the test is a plain substring check, so "f1"
        // also matches a list holding "f10".
        if (StringUtils.isNotBlank(fieldKey)) {
            ruleList = new ArrayList<>();
            List<DynamicObject> depFldKeys = new ArrayList<>(collection.size());
            List<DynamicObject> affectFldKeys = new ArrayList<>(collection.size());
            List<DynamicObject> otherFldKeys = new ArrayList<>(collection.size());
            for (DynamicObject obj : collection) {
                if (obj.getString(DEP_FLD_KEYS) != null && obj.getString(DEP_FLD_KEYS).contains(fieldKey)) {
                    depFldKeys.add(obj);
                } else if (obj.getString(AFFECT_FLD_KEYS) != null && obj.getString(AFFECT_FLD_KEYS).contains(fieldKey)) {
                    affectFldKeys.add(obj);
                } else {
                    otherFldKeys.add(obj);
                }
            }
            ruleList.addAll(depFldKeys);
            ruleList.addAll(affectFldKeys);
            ruleList.addAll(otherFldKeys);
        } else {
            ruleList = collection;
        }
        List<Map<String, Object>> list = new ArrayList<>(ruleList.size());
        for (DynamicObject obj : ruleList) {
            Map<String, Object> map = new HashMap<>();
            Object pkId = obj.get("id");
            map.put("ruleId", pkId.toString());
            map.put("ruleName", obj.getString("name"));
            map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));
            String expression = obj.getString(EXPRESSION);
            // Type 2 rules send their expression parsed as a JSON list; type 1 rules send the raw
            // text as ruleInfo and get their dependency keys translated by setRefPropField.
            if (StringUtils.isNotBlank(expression) && type == 2) {
                map.put(EXPRESSION, SerializationUtils.fromJsonString(expression, List.class));
            } else {
                map.put("ruleInfo", expression);
            }

            String realDepKeys = obj.getString(DEP_FLD_KEYS);
            if (type == 1) {
                //取依赖字段,需要翻译为属性key
                realDepKeys = setRefPropField(billEntityId, expression, realDepKeys);
            }
            map.put(DEP_FLD_KEYS, realDepKeys);

            String trueAction = obj.getString("trueaction");
            if (StringUtils.isNotBlank(trueAction)) {
                // The true action is sent as a parsed JSON list only when present.
                map.put("trueaction", SerializationUtils.fromJsonString(trueAction, List.class));
            }

            list.add(map);
        }
        return list;
    }

    @Override
    public void getBizRules(Map<String, Object> data) {
        // Sends the type 1, value-type 0 rules of the given form id, ordered around the field key
        // when one is given.
        String billEntityId = (String) data.get("formId");
        QFilter[] qFilters = new QFilter[]{
                new QFilter("formid", "=", billEntityId),
                new QFilter("ruletype", "=", "1"),
                new QFilter("valuetype", "=", "0"),
        };
        String fieldKey = data.get("fieldKey") == null ? null : (String) data.get("fieldKey");
        List<Map<String, Object>> list = getRules(billEntityId, qFilters, fieldKey, 1);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setBizRules", list);

    }

    @Override
    public void getFormRules(Map<String, Object> data) {
        String billEntityId = (String) data.get("formId");
        // Sends the type 0 rules of the resolved form id, with their expressions parsed.
        billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("formid", "=", billEntityId),
                new QFilter("ruletype", "=", "0"),
        };
        String fieldKey = data.get("fieldKey") == null ? null : (String) data.get("fieldKey");
        List<Map<String, Object>> list = getRules(billEntityId, qFilters, fieldKey, 2);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setFormRules", list);
    }

    @Override
    public void saveBizRule(Map<String, Object> data) {
        try {
            this.saveRule(data, 1);
        } catch (KDBizException e) {
            // Known validation messages from genRule become user prompts; any other message is
            // shown as it is.
            if ("relationFormId is null".equals(e.getMessage())) {
                this.getView().showErrorNotification("请选择要查找的表单");
            } else if ("filterInfos is null".equals(e.getMessage())) {
                this.getView().showErrorNotification("请录入筛选条件");
            } else if ("result is null".equals(e.getMessage())) {
                this.getView().showErrorNotification("请录入赋值字段");
            } else {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private String setRefPropField(String formId, String ruleInfo, String targetKey) {

        // Translates dependency keys only for a JSON rule with valueType 2 whose relationFormId is
        // this form; unparsable or other rules return the keys unchanged.
        Map<String, Object> valMap;
        try {
            valMap = SerializationUtils.fromJsonString(ruleInfo, Map.class);
        } catch (Exception e) {
            return targetKey;
        }
        if (!valMap.containsKey("valueType")) {
            return targetKey;
        }
        int valueType = (int) valMap.get("valueType");
        if (valueType != 2) {
            return targetKey;
        }
        Map<String, Object> configs = (Map) valMap.get("value");
        String relateFormId = (String) configs.get("relationFormId");
        if (!formId.equals(relateFormId)) {
            //非本表单的关联字段与筛选出的关联字段无对应关系
            return targetKey;
        }
        //本表单的关联字段,需要将依赖字段转换为分割字段
        NoCodeFormDesigner designer = this.getView().getControl(this.getDesignerKey());
        Map<String, Object> content = designer.getContent();
        if (content == null) {
            return targetKey;
        }

        NoCodeDesignerData designerData = new NoCodeDesignerData();
        // Uses the live designer content, fixed up in place and converted to an entity type, to
        // resolve the related properties.
        fixupContent(content);
        FormMetadata formMeta = (FormMetadata) designerData.convertTo(content, "NoCodeModel");
        MainEntityType entityType = formMeta.getEntityMetadata().getRootEntity().buildDataEntityType();
        List<String> keys = new ArrayList<>(10);
        // A key "r1.name" whose property r1 has showType "2" is rewritten through its related
        // table: with table property "tbl" and id "ABC" it becomes "tbl.name_abc". Plain keys and
        // other related keys are kept as given.
        String[] array = targetKey.split(",");
        for (String s : array) {
            if (s.indexOf(".") == -1) {
                keys.add(s);
                continue;
            }
            String[] sp = s.split("\\.");
            if ("2".equals(entityType.getProperty(sp[0]).getCustomProperty("showType"))) {
                INoCodeRefBillProp refProp = (INoCodeRefBillProp) entityType.getProperty(sp[0]);
                NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) entityType.getProperty(refProp.getRefTableKey());
                keys.add(tableProp.getName() + "." + sp[1] + "_" + tableProp.getId().toLowerCase());
            } else {
                keys.add(s);
            }
        }
        return keys.stream().collect(Collectors.joining(","));
    }

    private void saveRule(Map<String, Object> data, int type) {
        // genRule builds the rule object from client data and may return null, in which case
        // nothing is saved or sent.
        NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
        DynamicObject obj = ruleService.genRule(data, type);
        if (obj == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        //依赖字段key需要翻译为属性key
        String ruleInfo = (String) data.get("ruleInfo");
        String realDepKeys = obj.getString(DEP_FLD_KEYS);
        if (type == 1) {
            String formId = (String) data.get("formId");
            realDepKeys = setRefPropField(formId, ruleInfo, realDepKeys);
        }
        map.put(DEP_FLD_KEYS, realDepKeys);
        map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));

        //保存
        Object[] objects = SaveServiceHelper.save(new DynamicObject[]{obj});
        Object pk = "";
        for (Object savedObject : objects) {
            if (savedObject instanceof DynamicObject) {
                pk = ((DynamicObject) savedObject).get("id");
            }
        }
        map.put("ruleId", pk.toString());

        this.getView().showSuccessNotification("保存成功");
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setRuleInfo", map);

    }

    @Override
    public void saveFormRule(Map<String, Object> data) {
        try {
            this.saveRule(data, 2);
        } catch (KDBizException e) {
            // Name validation messages become user prompts; any other message is shown as it is.
            if ("name is null".equals(e.getMessage())) {
                this.getView().showErrorNotification("请输入规则名称");
            } else if ("name is too long".equals(e.getMessage())) {
                this.getView().showErrorNotification("规则名称最长支持12个字符");
            } else {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    @Override
    public void deleteFormRule(Long ruleId) {
        // Deletes the rule row by id, then tells the designer which rule to drop.
        DeleteServiceHelper.delete("bos_nocode_rule", new QFilter[]{new QFilter("id", "=", ruleId)});
        this.getView().showSuccessNotification("删除成功");
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "deleteFormRule", ruleId.toString());
    }

    /**
     * 获取应用id
     */
    private String getAppId() {
        return this.getPageCache().get(BIZ_APPID);
    }

    /**
     * 实体id(表单id)
     */
    private String getEntityId() {
        return this.getPageCache().get(ENTITY_ID);
    }

    @Override
    public void deleteBizRule(Map<String, Object> data) {
        Object ruleId = data.get("ruleId");
        // Without a rule id, all type 1, value-type 1 rules of the form whose affected keys are
        // like the field key are deleted and the client is not told; with an id only that rule is
        // deleted and the client is notified.
        if (StringUtils.isBlank(ruleId)) {
            String formId = (String) data.get("formId");
            String fieldKey = (String) data.get("fieldKey");
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("formid", "=", formId),
                    QFilter.like(AFFECT_FLD_KEYS, fieldKey),
                    new QFilter("ruletype", "=", "1"),
                    new QFilter("valuetype", "=", "1"),
            };
            DeleteServiceHelper.delete("bos_nocode_rule", qFilters);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_nocode_rule");
            DeleteServiceHelper.delete(entityType, new Object[]{ruleId});
            this.getView().showSuccessNotification("删除成功");
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "deleteBizRule", ruleId.toString());

        }
    }

    @Override
    public void getAvailableAssociationFields(String sourceFormId, String sourceFieldKey, String targetFormId) {
        // Candidates are the target form's refbill columns that point at the source form. An
        // unbound column is offered only if it has no association of its own; a bound one only if
        // it is bound to this source field. The source field's current association, if any, is
        // sent as "selected".
        List<ShowColumnInfo> list = new ArrayList<>();
        Map<String, String> boundfieldKeys = AssociationServiceHelper.getAssociatedFields(targetFormId);
        List<ShowColumnInfo> columnInfos = NcEntityTypeUtil.getShowColumns(targetFormId, null);
        for (ShowColumnInfo columnInfo : columnInfos) {
            if ("refbill".equals(columnInfo.getType()) && sourceFormId.equals(columnInfo.getOption().get("billEntityId"))) {
                if (!boundfieldKeys.containsKey(columnInfo.getId())) {
                    Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(targetFormId, columnInfo.getId());
                    if (!tuple.item1) {
                        list.add(columnInfo);
                    }
                } else {
                    if (sourceFieldKey.equals(boundfieldKeys.get(columnInfo.getId()))) {
                        list.add(columnInfo);
                    }
                }
            }
        }

        Map<String, Object> result = new HashMap<>();
        Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(sourceFormId, sourceFieldKey);
        if (tuple.item1) {
            result.put("selected", tuple.item2);
        }
        result.put(DATA, list);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setAvailableAssociationFields", result);

    }

    @Override
    public void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey) {
        try {
            // A blank target form or field removes the association, otherwise it is updated; the
            // outcome goes to the client as a state, with the data-exists error translated.
            if (StringUtils.isBlank(targetFormId) || StringUtils.isBlank(targetFieldKey)) {
                AssociationServiceHelper.deleteAssociation(sourceFormId, sourceFieldKey);
            } else {
                AssociationServiceHelper.updateAssociation(sourceFormId, sourceFieldKey, targetFormId, targetFieldKey);
            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> result = new HashMap<>();
            result.put("state", "success");
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "updateAssociation", result);
        } catch (Exception e) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> result = new HashMap<>();
            result.put("state", "failure");
            result.put(MESSAGE, "targetFieldKey has data".equals(e.getMessage()) ? "表单内容已存在数据，无法关联" : e.getMessage());
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "updateAssociation", result);
        }
    }

    @Override
    public void getDesignerMetadata(String formId) {
        // Sends the designer metadata only for a form that exists; otherwise nothing is sent.
        if (NcEntityTypeUtil.isFormExist(formId)) {
            Map<String, Object> formData = FormMetadataUtils.getMetadataById(formId);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "loadDesignerMetadata", formData);
        }
    }
}
