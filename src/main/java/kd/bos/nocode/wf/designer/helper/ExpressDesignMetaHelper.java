/*
 * Supplies the rule editor's design data and checks workflow formulas at design time.
 * getExpressDesignMeta packs the sorted, visible function groups from parseToJsonObject together
 * with the ordered operator table, and getRealFuncId picks the id each function is shown under.
 * checkExpressionRefModel and checkExpressionRefProc scan a formula's ${...} references, resolve
 * each through VariableHelper and collect one message line per bad reference. checkExpression
 * swaps every model and proc reference for a typed mock value and hands the result to
 * NoCodeRuntimeService. isNeedCallExpressParse decides whether a formula needs parsing at all.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.utils.FuncUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.service.ServiceFactory;

/**
 * Holds only static members; the private constructor throws so the type cannot be instantiated,
 * not even through reflection.
 */
public class ExpressDesignMetaHelper {
    private static Log log = LogFactory.getLog(ExpressDesignMetaHelper.class);

    //规则编辑器获取函数设计数据事件key
    public static final String KEY_SET_DESIGN_META = "setDesignMeta";

    //规则编辑器meta类型
    private static final String RULES_DESIGN_META_FUNCTION_TYPES = "functionTypes";

    /**
     * Result-map key under which the operator table from operationCharacter is sent to the editor.
     */
    private static final String RULES_DESIGN_META_FUNCTION_OPERATIONS = "functionOperations";

    private ExpressDesignMetaHelper(){
        throw new IllegalStateException("ExpressDesignMetaHelper class");
    }
    /**
     * 获取规则编辑器的设计元信息，目前只支持函数设计器
     *
     * @param metaType 规则编辑器meta类型
     * @param xmlFuncs 函数xml描述，当前未使用
     * @return 函数组、函数、操作数等设计数据
     */
    synchronized public static Map<String, Object> getExpressDesignMeta(String metaType, String xmlFuncs,boolean isWf) {
        // The result carries three entries: the requested metaType echoed back, the function group
        // array and the operator map.
        Map<String, Object> ret = new HashMap<>();
        ret.put("metaType", metaType);
        // The function catalogue comes from FuncUtil, not from xmlFuncs, so that argument has no
        // effect on the result.
        FunctionTypes functionTypes= FuncUtil.getNoCodeFunctionType();
        ret.put(RULES_DESIGN_META_FUNCTION_TYPES, parseToJsonObject(functionTypes,isWf));
        ret.put(RULES_DESIGN_META_FUNCTION_OPERATIONS, operationCharacter);
        return ret;
    }

    /**
     * Loads the catalogue described by xmlFuncs when it is non-blank, otherwise the default
     * catalogue, and returns the first type whose id equals functionId ignoring case, or null when
     * none matches.
     */
    public static FunctionType getFunctionType(final String functionId, final String xmlFuncs){
        FunctionTypes functionTypes = null;
        if(StringUtils.isNotBlank(xmlFuncs)){
            functionTypes= FunctionTypes.get(xmlFuncs);
        }else{
            functionTypes= FunctionTypes.get();
        }

        Optional<FunctionType> first = functionTypes.getFunctionTypes().stream().filter(f -> f.getId().equalsIgnoreCase(functionId)).findFirst();
        if(first.isPresent()){
            return first.get();
        }
        return null;
    }
    //不要修改，顺序有用
    private static final Map<String, String> operationCharacter = new LinkedHashMap<>(21);

    static {
        operationCharacter.put("plus", "+");
        operationCharacter.put("subtract", "-");
        operationCharacter.put("multiple", "*");
        operationCharacter.put("divide", "/");
        operationCharacter.put("equal", "=");
        operationCharacter.put("squarebrackets", "<>");
        operationCharacter.put("less", "<");
        operationCharacter.put("lessequal", "<=");
        operationCharacter.put("greater", ">");
        operationCharacter.put("greaterequal", ">=");
        operationCharacter.put("leftparentheses", "(");
        operationCharacter.put("rightparentheses", ")");
        operationCharacter.put("and", "and");
        operationCharacter.put("or", "or");
        operationCharacter.put("not", "NOT");
        operationCharacter.put("in", "IN");
        operationCharacter.put("notin", "NOT IN");
        operationCharacter.put("like", "LIKE");
        operationCharacter.put("notlike", "NOT LIKE");
        operationCharacter.put("clr", "CLR");
        operationCharacter.put("backspace", "Backspace");
    }

    /**
     * Sorts groups and their types by seq and drops invisible groups, excluded types and groups
     * left empty; each surviving group becomes a JSON object whose types array holds the visible
     * functions. Synchronized because it sorts the catalogue's group list in place.
     */
    synchronized private static JSONArray parseToJsonObject(FunctionTypes functionTypes,boolean isWf) {
        JSONArray data = new JSONArray();
        // This is the catalogue's own list, so the sort below reorders it for every later reader
        // too.
        List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
        //functionGroup按照seq属性升序排列
        Collections.sort(functionGroups, Comparator.comparingInt(FunctionGroup::getSeq));

        // Registered functions keyed by name, consulted by getRealFuncId to choose each displayed
        // id.
        Map<String, BOSUDFunction> funcMap = FunctionManage.get().getFuncMap();
        for (FunctionGroup functionGroup : functionGroups) {
            if (!functionGroup.isVisible()) {
                continue;
            }
            JSONObject group = new JSONObject();
            group.put("id", functionGroup.getId());
            group.put("name", functionGroup.getName().toString());
            group.put("seq", functionGroup.getSeq());
            group.put("expend", functionGroup.isExpend());
            //过滤出当前函数组的函数列表
            List<FunctionType> types = functionTypes.getFunctionTypes().stream()
                    .filter(t -> functionGroup.getId().equalsIgnoreCase(t.getGroupId())).collect(Collectors.toList());
            //按照seq属性升序排列
            Collections.sort(types, Comparator.comparingInt(FunctionType::getSeq));
            JSONArray typesData = new JSONArray();
            for (FunctionType functionType : types) {
                // && binds tighter than ||. A type is skipped when it has a setting form outside
                // the DateTime group, or when its id is disp. Example: setting form "f" in group
                // "Math" is skipped, setting form "f" in group "DateTime" with id "today" is kept,
                // and id "disp" is skipped in any group.
                if(StringUtils.isNotBlank(functionType.getSettingFormId())
                        && !"DateTime".equals(functionType.getGroupId())
                        || "disp".equalsIgnoreCase(functionType.getId())) {
                    continue;
                }
                JSONObject type = new JSONObject();
                String id = getRealFuncId(funcMap, functionType);
                type.put("id", id);
                type.put("name", functionType.getName().toString());
                type.put("def", functionType.getDef());
                type.put("returnType", functionType.getReturnType());
                // Turns the two-character sequence backslash-n stored in the description into a
                // real line break.
                type.put("desc", functionType.getDesc().toString().replace("\\n", "\n"));
                type.put("runClass", functionType.getRunClass());
                type.put("settingFormId", functionType.getSettingFormId());
                type.put("seq", functionType.getSeq());
                typesData.add(type);
            }

            // A group whose types were all filtered out is left out of the result completely.
            if (typesData.isEmpty()) {
                continue;
            }
            group.put("types", typesData);
            data.add(group);
        }
        return data;
    }

    /**
     * Returns the type id when it is already a key of funcMap. Otherwise it builds the run class
     * and uses that instance's getName(), and falls back to the type id when the build fails.
     * Example: id "myfn", not in the map, whose class reports "MYFN", yields "MYFN".
     */
    private static String getRealFuncId(Map<String, BOSUDFunction> funcMap, FunctionType functionType) {

        if (funcMap.containsKey(functionType.getId())) {
            return functionType.getId();
        }
        BOSUDFunction funcInstance = createFuncInstance(functionType.getRunClass());
        if (funcInstance != null) {
            return funcInstance.getName();
        }
        return functionType.getId();
    }

    /**
     * 校验表达式与当前节点的单据模型字段的引用
     * @param expression              表达式
     * @param currentNodeId           当前节点id
     * @param noCodeWfMetaData        流程信息
     * @return
     */
    public static String checkExpressionRefModel(String expression, String currentNodeId, JSONObject variables,boolean isAssignment, NoCodeWfMetaData noCodeWfMetaData,WfDesignerCtx ctx) {
        // A blank expression returns null, while a checked expression with no problems returns an
        // empty string, so callers can tell "nothing to check" from "valid".
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        // Both scans run over the runtime form of the expression, so the patterns match the
        // converted ${...} syntax, not the text as typed.
        String rtExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
        StringBuilder sb = new StringBuilder();
        Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(rtExpression);
        while (matcherDisp.find()) {
            /*
             * dispVar:
             *  ${disp.key}
             */
            String dispVar = matcherDisp.group();
            JSONObject varItem = VariableHelper.findVariable(currentNodeId, dispVar, variables, noCodeWfMetaData, ctx);
            if (varItem == null) {
                log.debug("nocode:字段引用失效,dispVar:" + dispVar);
                sb.append("字段引用失效").append("\n");
            }
        }

        // Each reference that cannot be resolved adds one line. In assignment mode a resolved
        // reference that is restricted (see isRec) adds one line instead, so one reference gives
        // at most one line.
        Matcher m = WfConsts.varModelPattern.matcher(rtExpression);
        while (m.find()) {
            /*
             * modelVar:
             *  ${key} ;  ${key.uuid.name}
             */
            String modelVar = m.group();
            JSONObject varItem = VariableHelper.findVariable(currentNodeId, modelVar, variables, noCodeWfMetaData, ctx);
            if (varItem == null) {
                log.debug("nocode:字段引用失效,modelVar:" + modelVar);
                sb.append("字段引用失效").append("\n");
            } else if(isAssignment && isRec(varItem)){//当对应公式为赋值公式，判断变量字段是否为受限字段
                sb.append("不可修改的赋值对象").append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * 校验表达式与当前节点的流程变量的引用
     * @param expression              表达式
     * @param currentNodeId           当前节点id
     * @param checkIsResult           是否检测不可赋值变量
     * @param noCodeWfMetaData        节点元素信息
     * @return
     */
    public static String checkExpressionRefProc(String expression, String currentNodeId, boolean checkIsResult, JSONObject variables, NoCodeWfMetaData noCodeWfMetaData,WfDesignerCtx ctx) {
        // Same null versus empty-string contract as checkExpressionRefModel.
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        String rtExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
        StringBuilder sb = new StringBuilder();
        Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(rtExpression);
        while (matcherDisp.find()) {
            /*
             * dispVar:
             *  ${disp.key}
             */
            String dispVar = matcherDisp.group();
            JSONObject varItem = VariableHelper.findVariable(currentNodeId, dispVar, variables, noCodeWfMetaData,ctx);
            if (varItem == null) {
                log.debug("nocode:字段引用失效,dispVar:" + dispVar);
                sb.append("字段引用失效").append("\n");
            }
        }

        Matcher m = WfConsts.varProcPattern.matcher(rtExpression);
        while (m.find()) {
            /*
             * procVar:
             *  ${proc.key} ; ${proc.procName}流程名称
             */
            String procVar = m.group();
            // The process-name reference always exists, so it is never resolved or reported.
            if ("${proc.procName}".equalsIgnoreCase(procVar)) {
                continue;
            }
            JSONObject varItem = VariableHelper.findVariable(currentNodeId, procVar, variables, noCodeWfMetaData,ctx);
            if (varItem == null) {
                log.debug("nocode:字段引用失效,procVar:" + procVar);
                sb.append("字段引用失效").append("\n");
                // The continue statements stop at the first failed rule, so each proc reference
                // adds at most one message line.
                continue;
            } else if (checkIsResult && varItem.containsKey("isResult")) {
                // The flag is only read when present; a variable without isResult falls through to
                // the assignee and restriction checks.
                boolean isResult = (boolean)varItem.get("isResult");
                if (isResult) {//当isResult为true时为不可赋值变量
                    sb.append("不可修改的赋值对象").append("\n");
                    continue;
                }
            }

            // When checkIsResult is set, assignee variables are rejected by their name pattern
            // even if their own flags allow assignment.
            if (checkIsResult && VariableHelper.isAssigneeVar(procVar)) {
                sb.append("不可修改的赋值对象").append("\n");
                continue;
            }

            if(checkIsResult && isRec(varItem)){//当对应公式为赋值公式，判断变量字段是否为受限字段
                sb.append("不可修改的赋值对象").append("\n");
            }

        }

        return sb.toString();
    }

    /**
     * 受限字段判断(系统匹配)
     * @param fieldVar 变量信息
     * @return
     */
    private static boolean isRec(JSONObject fieldVar){
        // Returns true only when the variable's option map exists, contains isRec, and that value
        // is true; a missing option or key counts as unrestricted.
        Map<String,Object> option = (Map<String,Object>)fieldVar.get("option");
        if(option == null){
            return false;
        }

        return option.containsKey("isRec") && (boolean)option.get("isRec");
    }

    /**
     * Any failure to build or cast the class, including a null or unknown class name, is swallowed
     * and reported as null.
     */
    private static BOSUDFunction createFuncInstance(String funcRunClass) {
        try {
            return (BOSUDFunction) TypesContainer.createInstance(funcRunClass);
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * 公式统一校验
     */
    public static String checkExpression(SettingItem settingItem, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData){
        // Every exception in the mock-and-check path is logged and turned into the single message
        // 公式错误, so callers get a message back and never an exception.
        try{
            String expression = settingItem.getExpression();
            if(StringUtils.isBlank(expression)){
                return null;
            }
            String rtExpression = NcEntityTypeUtil.getRuntimeExpression(expression);
            String newRtExpression = "";
            // A null runtime expression is checked as an empty formula rather than being rejected
            // here.
            if(rtExpression == null){
                newRtExpression = "";
            }else {
                // Model references are replaced first; the proc pass then scans the text that
                // already holds the model mock values.
                newRtExpression = mockModelFieldVar(rtExpression, node, ctx, ncMetaData);
                newRtExpression = mockProcVar(newRtExpression ,node,ctx,ncMetaData);
            }
            NoCodeRuntimeService service =ServiceFactory.getService(NoCodeRuntimeService.class);
            String finalExpression = newRtExpression;
            NoCodeExpCtx expCtx = new NoCodeExpCtx() {
                @Override
                public String getExpression() {
                    return finalExpression;
                }
                // Every variable lookup returns its own key, so the check can run without real
                // workflow data.
                public Object getVarValue(String key){
                    //模拟取值引用
                    return key;
                }
            };

            return service.checkExpression(expCtx);
        }catch (Exception ex){
            log.warn(ex);
            return "公式错误";
        }
    }

    /**
     * Looks up the output parameter whose number equals the setting's assignment target, ignoring
     * case, and returns its declared type; a blank assignment or no match gives null.
     */
    private static String getAssignmentDataType(SettingItem settingItem, NoCodeWfNodeAutoMicroSrv node) {
        if(StringUtils.isBlank(settingItem.getAssignment())){
            return null;
        }
        Optional<OutParam> first = node.getOutParams().stream().filter(p -> settingItem.getAssignment().equalsIgnoreCase(p.getNumber())).findFirst();
        if(first.isPresent()){
            return first.get().getType();
        }
        return null;
    }

    private static String mockModelFieldVar(String rtExpression, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        // The matcher is bound to the original string, so replacing text in rtExpression below
        // does not change which matches are found.
        Matcher m = WfConsts.varModelPattern.matcher(rtExpression);
        while (m.find()) {
            /*
             * modelVar:
             *  ${key} ;  ${key.uuid.name}
             */
            String modelVar = m.group();
            Object mockData = null;
            JSONObject varItem = VariableHelper.findVariable(node.getId(), modelVar, ctx.getVariables(), ncMetaData,ctx);
            // In a formula that uses a date function, a text variable is mocked as the current
            // date-time in quotes, so the function receives a parseable date string and not a
            // generic text mock.
            if("text".equalsIgnoreCase((String)varItem.get("type")) && isIncludeDateFunc(rtExpression)){
                mockData = "\""+ DateTimeUtils.formatDateTime(new Date())+"\"";
            }else{
                mockData = NcEntityTypeUtil.getMockDataByType(varItem);
            }
            // A null mock is replaced by an empty string, which removes the reference from the
            // formula.
            final String sMockData = mockData == null ? "" : mockData.toString();
            // String.replace substitutes every occurrence, so a repeated reference is already gone
            // when the matcher reaches it again and the second replace changes nothing.
            rtExpression = rtExpression.replace(modelVar, sMockData);

        }
        return rtExpression;
    }

    /**
     * Uses matches(), so the pattern has to cover the whole expression, not just part of it.
     */
    private static boolean isIncludeDateFunc(String rtExpression) {
        if(StringUtils.isBlank(rtExpression)){
            return false;
        }
        return FuncUtil.HAS_DATE_FUNC_PATTERN.matcher(rtExpression).matches();
    }

    private static String mockProcVar(String rtExpression, NoCodeWfGraphCell node, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        Matcher m = WfConsts.varProcPattern.matcher(rtExpression);
        while (m.find()) {
            /*
             * procVar:
             *  ${proc.key} ; ${proc.procName}流程名称
             */
            String procVar = m.group();
            // The process name has no variable entry; it is mocked as a fixed quoted string
            // literal.
            if ("${proc.procName}".equalsIgnoreCase(procVar)) {
                rtExpression = rtExpression.replace(procVar, "\"流程名称\"");
                continue;
            }

            Object mockData = null;
            JSONObject varItem = VariableHelper.findVariable(node.getId(), procVar, ctx.getVariables(),ncMetaData,ctx);

            // Same date handling as mockModelFieldVar; the check uses the partly mocked
            // expression, whose model references were already replaced.
            if("text".equalsIgnoreCase((String)varItem.get("type")) && isIncludeDateFunc(rtExpression)){
                mockData = "\""+ DateTimeUtils.formatDateTime(new Date())+"\"";
            }else{
                mockData = NcEntityTypeUtil.getMockDataByType(varItem);
            }
            final String sMockData = mockData == null ? "" : mockData.toString();
            rtExpression = rtExpression.replace(procVar, sMockData);
        }
        return rtExpression;
    }

    /**
     * 是否需要调用表达式解析
     * @param expression 公式
     * @return
     */
    public static boolean isNeedCallExpressParse(String expression) {
        // Returns true when "@@" appears anywhere, or when the whole expression, not just a part
        // of it, matches the variable pattern; a blank expression returns false.
        if(StringUtils.isBlank(expression)){
            return false;
        }
        // 含有@@或整体匹配变量格式时才需要解析
        return expression.indexOf("@@") != -1 || WfConsts.varPattern.matcher(expression).matches();
    }
}
