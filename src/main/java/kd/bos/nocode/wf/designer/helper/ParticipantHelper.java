/*
 * Builds the participant settings for a workflow node from the items picked in the designer. Each
 * picked item is first checked against stored users, organizations, app roles or workflow nodes.
 * Checked items get a display name, and items that fail the check are dropped. The remaining items
 * are split by menu type into plain id arrays and into node-field relations. Those relations are
 * grouped by id suffix and form number, and UserAndOrgCollector turns each group into field and
 * bill-id pairs. The remaining helpers list the nodes that can appear in the handler menu, build
 * their menu maps, and compare two participant settings.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.shaded.com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.BillIdAndFieldsInfo;
import kd.bos.nocode.ext.metadata.wf.info.OrgRelation;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.info.PersonRelation;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.core.util.QFilterUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.wf.designer.pojo.HandlerFieldSuffixEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless static helper; the logger is the only static field that is not a constant.
 */
public class ParticipantHelper {

    private static final Log logger = LogFactory.getLog(ParticipantHelper.class);

    public static final String USER = "user";

    public static final String NODE = "node";

    public static final String APP_ROLE = "appRole";

    /**
     * Classifier key for node fields whose id ends in "$superior"; it becomes the superior map of
     * PersonRelation.
     */
    private static final String SUPERIOR = "superior";

    /**
     * Default classifier for node fields with no recognised suffix; it becomes the oneself map.
     */
    private static final String SELF = "self";

    public static final String ORG = "org";

    public static final String ORG_MANAGER = "org_manager";

    /**
     * Key under which the fixed organization ids are stored next to the per-form arrays in both
     * org relation maps.
     */
    private static final String FIXED_ORGS = "_orgs_";

    /**
     * Key under which the process macro ids are stored inside the oneself map.
     */
    private static final String MACRO = "_macros_";

    /**
     * Validation runs first because it sets each item's valid flag and name, and the filtering
     * below depends on that flag. A null participant is replaced by a new ParticipantInfo, and the
     * same object is changed in place and returned.
     */
    public static ParticipantInfo getParticipantInfo(NoCodeWfNode node,
        ParticipantInfo participant,
            WfDesignerCtx ctx,
            NoCodeWfMetaData ncMetaData) {
        logger.debug("participant param：{}",participant);
        if (Objects.isNull(participant)) {
            participant = new ParticipantInfo();
        }
        List<ParticipantItem> sourceData = participant.getSourceData();
        // 设置sourceData的每一项的validField，并修改menu名称为用户和部门显示名称
        setSourceDataValidFieldAndUpdateName(sourceData, ctx, ncMetaData);
        // Keeps only the items the validation step left valid.
        sourceData = sourceData.stream()
            .filter(ParticipantItem::isValid)
            .collect(Collectors.toList());
        participant.setSourceData(sourceData);
        if (CollectionUtils.isEmpty(sourceData)) {
            participant.setSourceData(Lists.newArrayList());
        }

        // 直接指定用户
        String[] persons = getIdsByMenuType(sourceData, USER);
        participant.setPerson(persons);

        // 指定固定应用角色
        String[] appRoles = getIdsByMenuType(sourceData, APP_ROLE);
        participant.setAppRole(appRoles);

        // Plain org and org-manager ids are not grouped by form; they go under the _orgs_ key of
        // the matching relation map.
        String[] orgs = getIdsByMenuType(sourceData, ORG);
        String[] orgManagers = getIdsByMenuType(sourceData, ORG_MANAGER);

        // Macro ids are taken from every item, whatever its menu type, so they can be left out of
        // the node grouping below.
        List<String> macros = getMacros(sourceData);

        // 指定节点系统变量
        Map<String, Map<String, Object[]>> itemsByRelation = sourceData.stream()
            .filter(e -> Objects.equals(e.getMenuType(), NODE)
                    // 排除掉处理人的流程宏定义，合并到处理人数组中，内嵌到_macros_
                    && !macros.contains(e.getId()))
            .collect(Collectors.groupingBy(ParticipantHelper::getClassifier,
                Collectors.groupingBy(ParticipantItem::getFormNumber,
                        new UserAndOrgCollector(ctx, node, ncMetaData))));
        PersonRelation personRelation = new PersonRelation();
        // getOrDefault supplies a fresh map when a group is absent, so the put that follows always
        // has a map to write into.
        personRelation.setOneself(itemsByRelation.getOrDefault(SELF, Maps.newHashMap()));
        // The macro array is added even when it is empty, so the oneself map always holds the
        // _macros_ key.
        personRelation.getOneself().put(MACRO, macros.toArray());
        personRelation.setSuperior(itemsByRelation.getOrDefault(SUPERIOR, Maps.newHashMap()));
        participant.setPersonRelation(personRelation);
        OrgRelation orgRelation = new OrgRelation();
        orgRelation.setAll(itemsByRelation.getOrDefault(ORG, Maps.newHashMap()));
        orgRelation.getAll().put(FIXED_ORGS, orgs);
        orgRelation.setManager(itemsByRelation.getOrDefault(ORG_MANAGER, Maps.newHashMap()));
        orgRelation.getManager().put(FIXED_ORGS, orgManagers);
        participant.setOrgRelation(orgRelation);
        logger.debug("participant result：{}", participant);
        return participant;
    }

    /**
     * Collects, in their original order and with duplicates kept, the ids that start with "Proc".
     */
    private static List<String> getMacros(List<ParticipantItem> sourceData) {
        Iterator<ParticipantItem> iterator = sourceData.iterator();
        List<String> macros = new ArrayList<>(sourceData.size());
        while (iterator.hasNext()) {
            ParticipantItem item = iterator.next();
            if (item.getId().startsWith("Proc")) {
                macros.add(item.getId());
            }
        }
        return macros;
    }

    /**
     * Returns the ids of items with exactly this menu type, in list order, or an empty array if
     * there are none.
     */
    private static String[] getIdsByMenuType(@NotNull List<ParticipantItem> sourceData,
            @NotNull String type) {
        return sourceData.stream()
                    .filter(e -> Objects.equals(e.getMenuType(),
                            type))
                    .map(ParticipantItem::getId)
                    .toArray(String[]::new);
    }

    /**
     * Items are grouped by menu type so that each kind is checked once with a single batched
     * lookup. An unknown menu type throws RestApiException and aborts the whole call.
     */
    private static void setSourceDataValidFieldAndUpdateName(List<ParticipantItem> sourceData,
            WfDesignerCtx ctx,
            NoCodeWfMetaData ncMetaData) {
        Map<String, List<ParticipantItem>> menuType2Items = sourceData.stream()
            .collect(Collectors.groupingBy(ParticipantItem::getMenuType));
        for (Map.Entry<String, List<ParticipantItem>> entry : menuType2Items.entrySet()) {
            String menuType = entry.getKey();
            List<ParticipantItem> items = entry.getValue();
            switch (menuType) {
                case USER: {
                    checkUserValid(items);
                    break;
                }
                case ORG:
                case ORG_MANAGER: {
                    checkOrgValid(items, menuType.equals(ORG)?"[组织]":"[组织负责人]");
                    break;
                }
                case APP_ROLE: {
                    checkAppRoleValid(items, ctx.getAppId());
                    break;
                }
                case NODE: {
                    checkNodeValid(items, ncMetaData.getNodes());
                    break;
                }
                default: {
                    throw new RestApiException("invalid menu type");
                }
            }
        }
    }

    /**
     * An item is valid only if its menuId matches both a menu-eligible node's id and the "id" of
     * that node's menu item, which buildMenuItem fills from getItemId. Duplicate keys make
     * Collectors.toMap throw.
     */
    private static void checkNodeValid(List<ParticipantItem> items, List<NoCodeWfNode> nodes) {

        List<NoCodeWfNode> menuNodes = getMenuNodes(nodes);
        Map<String, NoCodeWfNode> id2Node = menuNodes.stream().collect(Collectors.toMap(
                NoCodeWfGraphCell::getId,
                Function.identity()));

        List<Map<String, Object>> nodeMenus = menuNodes.stream()
            .map(ParticipantHelper::wrapNode2MenuItem)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        Map<String, Map<String, Object>> id2MenuItem = nodeMenus.stream()
                .collect(Collectors.toMap(m -> (String) m.get("id"),
                        Function.identity()));

        for (ParticipantItem e : items) {
            String menuId = e.getMenuId();
            NoCodeWfNode noCodeWfNode = id2Node.get(menuId);
            Map<String, Object> menuItem = id2MenuItem.get(menuId);
            if (Objects.isNull(noCodeWfNode) || Objects.isNull(menuItem)) {
                // 节点不存在，则无效
                e.setValid(false);
            } else {
                String nodeName = menuNodes.stream()
                        .filter(node -> node.getId().equals(e.getMenuId()))
                    .findFirst()
                    .map(NoCodeWfNode::getName)
                    .orElse("");
                    // The id has the form fieldKey or fieldKey$suffix. Example: "creator$superior"
                    // gives the field key "creator" and the suffix description for "superior".
                    String[] fieldKeyAndSuffix = e.getId().split("\\$");
                    String fieldKey = fieldKeyAndSuffix[0];
                    String fieldSuffixDesc = "";
                    if (fieldKeyAndSuffix.length > 1) {
                    fieldSuffixDesc = HandlerFieldSuffixEnum.getSuffixDescByConstant(
                            fieldKeyAndSuffix[1]);
                }
                String formNumber = e.getFormNumber();
                // Audit-node items name the node's approvers and need no form field lookup.
                if (e.getFormNumber().equals("auditNode")) {
                    e.setName("[" + nodeName + "]审批人");
                } else if ((NcEntityTypeUtil.isFormExist(formNumber)
                        && Objects.equals(formNumber, menuItem.get("formNumber")))) {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(
                            formNumber);
                    DynamicProperty property = dataEntityType.getProperty(fieldKey);
                    // A field missing from the form makes the item invalid, with one exception. On
                    // a user-input node, a Proc-prefixed key is skipped with continue, so the item
                    // stays valid and keeps its old name.
                    if (Objects.isNull(property)) {
                            // 节点内指定处理人的字段 & 是用户指定节点，则允许找不到；举例：上级主管$oneself
                            if (WfProcessUtils.isUserInputNode(menuId) && fieldKey.startsWith("Proc")) {
                                continue;
                        }
                        e.setValid(false);
                    } else {
                        String formName = dataEntityType.getDisplayName().getLocaleValue();
                        String fieldName = property.getDisplayName().getLocaleValue();
                        // Example: node "Approve", form "Leave" and field "Applicant" give
                        // "[Approve（Leave）]Applicant" followed by the suffix description.
                        e.setName("[" + nodeName + "（" + formName + "）]" + fieldName + fieldSuffixDesc);
                    }
                } else {
                    // The form does not exist or differs from the form of the node's menu item.
                    e.setValid(false);
                }
            }
        }

    }

    /**
     * Loads every role of the app and maps role id to display name. Items whose id is not a role
     * id become invalid; the rest are renamed with the app-role prefix. A repeated role id makes
     * toMap throw.
     */
    private static void checkAppRoleValid(List<ParticipantItem> items, String appId) {

        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appId);
        Map<String, String> id2NameMap = roles.stream()
            .collect(Collectors.toMap(Role::getId, e -> NoCodePermHelper.getRoleName(e.getName())));

        Set<String> existIdList = id2NameMap.keySet();
        items.forEach(e -> {
            String id = e.getId();
            if(! existIdList.contains(id)) {
                e.setValid(false);
            }else {
                e.setName("[应用角色]" + id2NameMap.get(id));
            }
        });
    }

    /**
     * Item ids must be numeric, because parseLong throws on anything else. Only organizations that
     * pass both the embedded filters and the id filter count as existing, and the caller chooses
     * the name prefix.
     */
    private static void checkOrgValid(List<ParticipantItem> items, String namePrefix) {
        List<Long> orgIdList = items.stream()
            .map(ParticipantItem::getId)
                .map(Long::parseLong)
            .collect(Collectors.toList());
        List<QFilter> orgEmbeddedFilters = QFilterUtil.getOrgEmbeddedFilters();
        QFilter filter = new QFilter("id", "in", orgIdList);
        orgEmbeddedFilters.add(filter);
        DynamicObject[] existOrg = BusinessDataServiceHelper.load("bos_adminorg",
                "id,name",
                orgEmbeddedFilters.toArray(new QFilter[] {}));
        // Keys are the loaded primary keys, and the existence check below looks them up with a
        // Long.
        Map<Object, String> id2NameMap = Arrays.stream(existOrg)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e.getLocaleString("name").toString()));

        Set<Object> existPkIds = id2NameMap.keySet();
        items.forEach(e -> {
            Long id = Long.parseLong(e.getId());
            if(! existPkIds.contains(id)) {
                e.setValid(false);
            }else {
                e.setName(namePrefix + id2NameMap.get(id));
            }
        });
    }

    /**
     * Works like checkOrgValid but on bos_user with the user filters and the "[用户]" prefix.
     * Non-numeric ids throw NumberFormatException.
     */
    private static void checkUserValid(List<ParticipantItem> items) {
        List<Long> userIdList = items.stream()
            .map(ParticipantItem::getId)
            .map(Long::parseLong)
                .collect(Collectors.toList());
        List<QFilter> userEmbeddedFilters = QFilterUtil.getUserEmbeddedFilters();
        QFilter idFilter = new QFilter("id", "in", userIdList);
        userEmbeddedFilters.add(idFilter);
        DynamicObject[] existUsers = BusinessDataServiceHelper.load("bos_user",
                "id,name",
                userEmbeddedFilters.toArray(new QFilter[] {}));
        Map<Object, String> id2NameMap = Arrays.stream(existUsers)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e.getLocaleString("name").toString()));

        Set<Object> existPkIds = id2NameMap.keySet();
        items.forEach(e -> {
            Long id = Long.parseLong(e.getId());
            if (! existPkIds.contains(id)) {
                e.setValid(false);
            } else {
                e.setName("[用户]" + id2NameMap.get(id));
            }
        });
    }

    /**
     * Collects the node items of one (classifier, form) group into a list. The finisher then turns
     * each item into a field plus a bill id source.
     */
    private static class UserAndOrgCollector
            implements Collector<ParticipantItem, List<ParticipantItem>, Object[]> {

        private final WfDesignerCtx ctx;
        private final NoCodeWfNode node;
        private final NoCodeWfMetaData ncMetaData;

        public UserAndOrgCollector(WfDesignerCtx ctx,
                NoCodeWfNode node,
                NoCodeWfMetaData ncMetaData) {
            this.ctx = ctx;
            this.node = node;
            this.ncMetaData = ncMetaData;
        }

        @Override
        public Supplier<List<ParticipantItem>> supplier() {
            return ArrayList<ParticipantItem>::new;
        }

        @Override
        public BiConsumer<List<ParticipantItem>, ParticipantItem> accumulator() {
            return List::add;
        }

        @Override
        public BinaryOperator<List<ParticipantItem>> combiner() {
            return (list1, list2) -> {
                list1.addAll(list2);
                return list1;
            };
        }

        @Override
        public Function<List<ParticipantItem>, Object[]> finisher() {
            // The field is the id with its last "$suffix" removed. Example: "creator$superior"
            // becomes "creator". Items whose bill id cannot be resolved return null and are
            // filtered out.
            return e -> e.stream().map(e1 -> {
                logger.debug("聚合ApproverItem：{}", SerializationUtils.toJsonString(e1));
                BillIdAndFieldsInfo billIdAndFields = new BillIdAndFieldsInfo();
                String id = e1.getId();
                int lastIndex = id.lastIndexOf("$");
                if (lastIndex != -1) {
                    id = id.substring(0, lastIndex);
                }
                billIdAndFields.setFields(new String[] {id});
                String menuId = e1.getMenuId();
                // The node is matched on itemId, ignoring case; when nothing matches, menuNode is
                // null and the start-event or variable branches are used.
                NoCodeWfNode menuNode = ncMetaData.getNodes()
                        .stream()
                        .filter(metaNode -> metaNode.getItemId().equalsIgnoreCase(menuId))
                    .findFirst()
                    .orElse(null);
                // This check comes before the user-input check, so any menuId containing
                // StartSignalEvent uses the execution business key expression.
                if (menuId.contains("StartSignalEvent")) {
                    billIdAndFields.setBillId("${execution.businessKey}");
                } else if (Objects.nonNull(menuNode)
                        && menuNode instanceof NoCodeWfNodeUserInput) {
                    billIdAndFields.setBillId(((NoCodeWfNodeUserInput) menuNode).getBillId());
                } else {
                        // Any other node takes its bill id from the value of the first visible
                        // pk-typed variable listed under its menuId. A missing or empty list, or
                        // no such variable, drops the item.
                        JSONArray variables = ctx.getVariables().getJSONArray(menuId);
                        if (CollectionUtils.isEmpty(variables)) {
                            return null;
                        }
                        logger.debug("variables：{}", SerializationUtils.toJsonString(variables));
                        String billId = variables.stream()
                                .map(JSONObject.class::cast)
                                .filter(this::isPkVariable)
                        .findFirst()
                        .map(obj -> obj.getString("value"))
                        .orElse(StringUtils.EMPTY);
                    if (StringUtils.isEmpty(billId)) {
                                logger.debug("解析表单ID异常，未找到pk类型的宏变量, nodeType={}, menuId={}",
                                        node.getClass().getSimpleName(),
                                        menuId);
                                return null;
                    }
                    billIdAndFields.setBillId(billId);
                }
                return billIdAndFields;
            }).filter(Objects::nonNull)
                    .toArray(BillIdAndFieldsInfo[]::new);
        }

        @Override
        public Set<Characteristics> characteristics() {
            return Collections.emptySet();
        }

        /**
         * A variable qualifies when its type is "pk" in any case and canVisible accepts it.
         */
        private boolean isPkVariable(JSONObject obj) {
            return "pk".equalsIgnoreCase(obj.getString("type")) && canVisible(obj);
        }

        /**
         * A variable is visible when it has no option, the option has no "visible" key, or visible
         * is true. multiPk true also counts, so {"visible":false,"multiPk":true} passes.
         */
        private static boolean canVisible(JSONObject obj) {
            JSONObject option = obj.getJSONObject("option");
            return option == null || ! option.containsKey("visible") || option.getBooleanValue("visible")
                    || option.getBooleanValue("multiPk");
        }
    }

    /**
     * Compares the suffix, including its "$", case-insensitively. Example: "creator$ORG_MANAGER"
     * gives org_manager, while "creator$oneself" and "creator" give self.
     */
    @NotNull
    private static String getClassifier(ParticipantItem participantItem) {
        String id = participantItem.getId();
        String suffix = getSuffix(id);
        if (suffix.equalsIgnoreCase("$" + SUPERIOR)) {
            return SUPERIOR;
        } else if (suffix.equalsIgnoreCase("$" + ORG)) {
            return ORG;
        } else if (suffix.equalsIgnoreCase("$" + ORG_MANAGER)) {
            return ORG_MANAGER;
        } else {
            return SELF;
        }
    }

    /**
     * Returns the text from the last "$" inclusive, or an empty string if there is none. Example:
     * "a$b$superior" gives "$superior".
     */
    private static String getSuffix(String id) {
        int lastIndex = id.lastIndexOf("$");
        if (lastIndex == -1) {
            return StringUtils.EMPTY;
        }
        return id.substring(lastIndex);
    }

    /**
     * The result depends only on newInfo and oldInfo: false when both are null, true when exactly
     * one is null, otherwise the negation of equals.
     */
    public static boolean isDiff(NoCodeWfNode newNode,
            ParticipantInfo newInfo,
            NoCodeWfNode oldNode,
            ParticipantInfo oldInfo,
            WfDesignerCtx ctx,
            NoCodeWfMetaData ncMetaData) {
        if (Objects.isNull(newInfo) && Objects.isNull(oldInfo)) {
            // 均为空，未更改
            return false;
        } else if (Objects.isNull(newInfo) || Objects.isNull(oldInfo)) {
            // 其中一个为空，视为已更改
            return true;
        }
        return ! Objects.equals(newInfo, oldInfo);
    }

    /**
     * Same as the filtered overload with a filter that accepts every node.
     */
    public static List<NoCodeWfNode> getMenuNodes(List<NoCodeWfNode> nodes) {
        return getMenuNodes(nodes, e -> true);
    }

    /**
     * A node is kept only if it passes both canAdd2Menu and the caller's filter; list order is
     * preserved.
     */
    public static List<NoCodeWfNode> getMenuNodes(List<NoCodeWfNode> nodes,
            Predicate<NoCodeWfNode> customFilter) {
        return nodes.stream()
            .filter(e -> canAdd2Menu(e) && customFilter.test(e))
            .collect(Collectors.toList());
    }

    // 获取符合添加到处理人菜单条件的节点
    private static boolean canAdd2Menu(NoCodeWfNode node) {
        // Audit nodes qualify even without a form. Any other node must expose a target form id
        // that refers to an existing form.
        if (node instanceof NoCodeWfNodeAudit) {
            return true;
        }
        return node instanceof IHasFormId
                && NcEntityTypeUtil.isFormExist(((IHasFormId) node).getTargetFormId());
    }

    /**
     * Returns null for a node without a form unless it is an audit node. An audit node gets
     * formNumber "auditNode", the value checkNodeValid checks for when naming approvers.
     */
    @Nullable
    public static Map<String, Object> wrapNode2MenuItem(NoCodeWfNode node) {
        String formNumber = getFormNumber(node);
        final String selectProperties = "id,fieldName,fieldType";
        // 环节：审批节点
        if (StringUtils.isEmpty(formNumber)) {
            if (node instanceof NoCodeWfNodeAudit) {
                return buildMenuItem(node.getItemId(),
                        node.getName(),
                        NODE,
                        "auditNode",
                        selectProperties,
                        ListConfigUtils.getWfNodeApproverListConfig());
            }
            else {
                return null;
            }
        }
        // For a comma-separated form number the second element is used. Example: "a,b" becomes
        // "b".
        if (formNumber.contains(",")) {
            formNumber = formNumber.split(",")[1];
        }
        // 表单字段
        String itemId = node.getItemId();
        String nodeName = node.getName();
        String formName = getFormName(formNumber);
        // The menu label is the node name followed by the form caption in full-width parentheses.
        String menuName = nodeName + "（" + formName + "）";

        return buildMenuItem(itemId,
                menuName,
                NODE,
                formNumber,
                selectProperties,
                ListConfigUtils.getWfNodeApproverListConfig());
    }

    /**
     * Resolves a form-bearing node's target form id to its real bill entity number; other nodes
     * give an empty string.
     */
    private static String getFormNumber(NoCodeWfNode node) {
        if (node instanceof IHasFormId) {
            String formId = ((IHasFormId) node).getTargetFormId();
            return NcEntityTypeUtil.getRealBillEntityNumber(formId);
        }
        return StringUtils.EMPTY;
    }

    private static String getFormName(String formNumber) {
        return NcEntityTypeUtil.getFormCaption(formNumber);
    }

    // 单选/多选时返回给前端的，人员选择器的配置
    public static Map<String, Object> buildMenuItem(String id,
            String name,
            String type,
            String formNumber,
            String select,
            List<Map<String, Object>> listItemConfig) {
        // checkNodeValid reads the "id" and "formNumber" entries back when it validates node
        // items.
        Map<String, Object> menuItem = new HashMap<>(4);
        menuItem.put("id", id);
        menuItem.put("name", name);
        menuItem.put("type", type);
        menuItem.put("formNumber", formNumber);
        menuItem.put("select", select);
        menuItem.put("listItemConfig", listItemConfig);
        return menuItem;
    }

}
