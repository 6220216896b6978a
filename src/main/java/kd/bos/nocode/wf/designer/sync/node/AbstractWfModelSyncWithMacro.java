/*
 * Validates the assignment settings of workflow cells and reports the problems as JSON error
 * objects. genError2Settings runs genError2Setting once per setting. genError2Setting stops at the
 * first failing stage, in this order: the assignment target, the value expression, then a
 * type-compatibility test. That test compares the target field with the single variable the
 * expression refers to. Subclasses shape the checks through overridable hooks such as
 * getAssignmentFieldInfo, isExpressionMustInput, checkSettingsRepeat and getAssignmentTitle.
 * Macros are read from the designer context once, at construction, and every cell of this kind
 * publishes its node-name variable.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * 带自动化微服务同步器
 *
 */
public abstract class AbstractWfModelSyncWithMacro<T extends NoCodeWfGraphCell> extends AbstractWfModelSync<T> {
	protected static final Log logger = LogFactory.getLog(AbstractWfModelSyncWithMacro.class);

	/**
	 * Error type written into every error object this class builds, including the grouped setting
	 * error.
	 */
	public static final String ERROR = "error";

	/**
	 * Initialized to an empty list, so getMacros still returns a list if reading from the context
	 * fails.
	 */
	private List<NodeMacro> macros = new ArrayList<>();

	public AbstractWfModelSyncWithMacro(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs,
	                                    NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
		super(ctx, syncArgs, ncMetaData);

		initNodeMacro(ncMetaData, oldNcMetaData);
	}

	private void initNodeMacro(NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
		// A failure reading macros is only logged as a warning, so construction never fails on it
		// and the empty list is kept.
		try {
			this.macros = ctx.getMacros();
		} catch (Exception e) {
			logger.warn(e);
		}
	}

	public List<NodeMacro> getMacros() {
		return this.macros;
	}

	public NodeMacro getMacroByNode(NoCodeWfNode node) {
		// Delegates to the context on every call rather than searching the cached macros list.
		return ctx.getMacroByNode(node);
	}

	// 判断赋值项是否为空
	protected boolean isEmptyMacroItem(MacroItem macroItem) {
		// An item is empty only when data type, name and number are all blank; one filled field
		// makes it non-empty.
		return StringUtils.isBlank(macroItem.getDataType()) && StringUtils.isBlank(macroItem.getName())
				&& StringUtils.isBlank(macroItem.getNumber());
	}

	/**
	 * 对未分组的自动化微服务进行校验（自动化微服务使用）
	 *
	 * @param <S>      SettingItem子类
	 * @param settings
	 * @param errors
	 * @param node
	 */
	protected <S extends SettingItem> void genError2Settings(List<S> settings, JSONArray errors, T node) {
		if (settings == null || settings.isEmpty()) {
			return;
		}

		// msg maps each setting's calc id to that setting's error array. Settings without errors
		// get no key, and a later setting with the same calc id replaces the earlier entry.
		JSONObject msg = new JSONObject();
		for (S setting : settings) {
			JSONArray errs = new JSONArray();
			genError2Setting(setting, errs, node);
			if (!errs.isEmpty()) {
				msg.put(setting.getCalcId(), errs);
			}
		}

		// Runs after the per-setting checks so that an override can add repeat errors into the
		// same msg map.
		checkSettingsRepeat(settings, msg);

		if (msg.isEmpty()) {
			return;
		}

		// All setting problems are wrapped into one object, for example {type: error, prop:
		// setting, msg: {id1: [...]}}, and appended to errors once.
		JSONObject settingErr = new JSONObject();
		settingErr.put("type", ERROR);
		settingErr.put("msg", msg);
		settingErr.put("prop", "setting");
		errors.add(settingErr);
	}

	/**
	 * 校验设置项是否重复，默认不校验
	 *
	 * @param settings
	 * @param msg
	 * @param <S>
	 */
	protected <S extends SettingItem> void checkSettingsRepeat(List<S> settings, JSONObject msg) {
	}

	protected <S extends SettingItem> void genError2Setting(S setting, JSONArray errors, T node) {
		// Each stage returns true when it reported an error, so each setting gets messages from
		// one stage at most. The type check runs only when both the target and the expression
		// pass.
		boolean hasErr = genAssignmentErrors(setting, errors, node);
		if (hasErr) {
			return;
		}

		hasErr = genExpressionErrors(setting, errors, node);
		if (hasErr) {
			return;
		}

		genAssignTypeCompatible(setting, errors, node);
	}

	/**
	 * 校验赋值对象
	 *
	 * @param setting
	 * @param errors
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> boolean genAssignmentErrors(S setting, JSONArray errors, T node) {
		if (StringUtils.isBlank(setting.getAssignment())) {
			// The required-field title comes from getAssignmentTitle, so subclasses can name the
			// target differently.
			addRequiredErr("assignment", getAssignmentTitle(setting, node), errors);
			return true;
		}
		// A target matching the multi-row query result pattern is rejected, because such a result
		// set cannot be updated.
		if (WfConsts.VAR_PROC_PATTERN_OF_EXECUTERESULT_QUERYDATASET.matcher(setting.getAssignment()).matches()) {
			addErr(ERROR, "多条结果集不可更新", "assignment", errors);
			return true;
		}

		// The model-reference check runs before the process-reference check. The true flag marks
		// this text as an assignment target; value expressions pass false.
		String sError = ExpressDesignMetaHelper.checkExpressionRefModel(setting.getAssignment(), node.getId(), variables, true, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sError)) {
			addErr(ERROR, sError, "assignment", errors);
			return true;
		}

		String sErrorRefProc = ExpressDesignMetaHelper.checkExpressionRefProc(setting.getAssignment(), node.getId(), true, variables, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sErrorRefProc)) {
			addErr(ERROR, sErrorRefProc, "assignment", errors);
			return true;
		}

		return false;
	}

	/**
	 * 校验赋值表达式
	 *
	 * @param setting
	 * @param errors
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> boolean genExpressionErrors(S setting, JSONArray errors, T node) {
		// A blank value is an error only when isExpressionMustInput says so. Otherwise it falls
		// through to the reference checks.
		if (StringUtils.isBlank(setting.getExpression()) && this.isExpressionMustInput(setting, node)) {
			addRequiredErr("expression", "值", errors);
			return true;
		}

		String sError = ExpressDesignMetaHelper.checkExpressionRefModel(setting.getExpression(), node.getId(), variables, false, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sError)) {
			addErr(ERROR, sError, "expression", errors);
			return true;
		}

		String sErrorRefProc = ExpressDesignMetaHelper.checkExpressionRefProc(setting.getExpression(), node.getId(), false, variables, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sErrorRefProc)) {
			addErr(ERROR, sErrorRefProc, "expression", errors);
			return true;
		}

		// Per isNeedCheckExpression, only expressions containing @@ or consisting of a whole
		// variable reach the syntax check.
		if (isNeedCheckExpression(setting, node)) {
			// 校验表达式语法和逻辑
			String sErrorCheckExp = ExpressDesignMetaHelper.checkExpression(setting, node, ctx, ncMetaData);
			if (StringUtils.isNotBlank(sErrorCheckExp)) {
				addErr(ERROR, sErrorCheckExp, "expression", errors);
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs the same two reference checks as genExpressionErrors, without the required or syntax
	 * checks, and files errors under the caller's prop name.
	 */
	protected boolean checkExpressionErrors(String expression, JSONArray errors, T node, String prop) {
		String sError = ExpressDesignMetaHelper.checkExpressionRefModel(expression, node.getId(), variables, false, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sError)) {
			addErr(ERROR, sError, prop, errors);
			return true;
		}

		String sErrorRefProc = ExpressDesignMetaHelper.checkExpressionRefProc(expression, node.getId(), false, variables, ncMetaData, ctx);
		if (StringUtils.isNotBlank(sErrorRefProc)) {
			addErr(ERROR, sErrorRefProc, prop, errors);
			return true;
		}

		return false;
	}

	protected <S extends SettingItem> void genAssignTypeCompatible(S setting, JSONArray errors, T node) {
		// The default getAssignmentFieldInfo returns null, so without an override this method
		// returns here and does nothing.
		AssignmentInfo assignmentFieldInfo = getAssignmentFieldInfo(setting, node);

		// 如果赋值对象或赋值表达式没值，不进行赋值类型判断
		if (assignmentFieldInfo == null || setting.getExpression() == null) {
			return;
		}
		// 校验赋值对象的表达式是否为变量。
		if (!WfConsts.varPattern.matcher(setting.getExpression()).matches()) {
			// 单据FormRefBill情景：校验引用的记录是否存在
			if (NcEntityTypeUtil.isRefBill(assignmentFieldInfo.getType())
					&& NcEntityTypeUtil.isRecPk(setting.getExpression())) {
				// The record is looked up under the billEntityId held in the target field's
				// options.
				if (!NcEntityTypeUtil.isFormRecExist((String) assignmentFieldInfo.getOption().get("billEntityId"),
						setting.getExpression())) {
					addErr(ERROR, "引用失效", "expression", errors);
				}
			}
			return;
		}

		// 比较赋值对象的类型和赋值表达式的类型是否兼容。
		JSONObject varExpression = findVarFromExpression(setting.getExpression(), node.getId());

		// 未找到唯一变量时不进行检验
		if (varExpression == null) {
			return;
		}

		String typeExpression = (String) varExpression.get("type");

		// A missing type on either side fails this test, so such a pair is reported as
		// incompatible.
		if (!isTypeCompatible(assignmentFieldInfo, varExpression, typeExpression)) {
			addErr(ERROR, "赋值数据类型不兼容", "expression", errors);
		}
	}

	/**
	 * 获取赋值对象的类型
	 *
	 * @param setting
	 * @param node
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, T node) {
		return null;
	}

	/**
	 * 判断赋值对象与变量的类型是否兼容
	 *
	 * @param assignmentFieldInfo
	 * @param varExpression
	 * @param typeExpression
	 * @return
	 */
	private boolean isTypeCompatible(AssignmentInfo assignmentFieldInfo, JSONObject varExpression,
	                                 String typeExpression) {
		String typeAssignment = assignmentFieldInfo.getType();

		// A blank type on either side counts as incompatible.
		if (StringUtils.isBlank(typeExpression) || StringUtils.isBlank(typeAssignment)) {
			return false;
		}

		boolean isSameType = typeAssignment.equalsIgnoreCase(typeExpression);

		// For bill references, these cases pass: the same type with matching multiplicity; a
		// single-valued variable assigned to a multi-valued target of the same type; any other
		// type when the variable type is pk. Example: a multi-valued target with a single-valued
		// variable of the same type passes the second test.
		if (NcEntityTypeUtil.isRefBill(typeAssignment)) {
			boolean isAssignmentMultiRefBill = isMultiRefBill(assignmentFieldInfo);
			boolean isExpMultiRefBill = isMultiRefBill(varExpression);

			if (isSameType && isAssignmentMultiRefBill == isExpMultiRefBill) {
				return true;
			}

			if (isSameType && isAssignmentMultiRefBill && !isExpMultiRefBill) {
				return true;
			}

			if (!isSameType && "pk".equalsIgnoreCase(typeExpression)) {
				return true;
			}

			// With the same type, this is reached only when the target is single-valued and the
			// variable multi-valued.
			if (isSameType && isAssignmentMultiRefBill != isExpMultiRefBill) {
				return false;
			}
		}

		// Non-bill types, and bill references against a different non-pk type, need
		// case-insensitive equal type names.
		return isSameType;
	}

	/**
	 * Scans display, model and process references in that order. Once one reference has resolved
	 * to a variable, any further match returns null, so only a single resolvable reference yields
	 * a variable.
	 */
	private JSONObject findVarFromExpression(String expression, String currentNodeId) {
		if (StringUtils.isBlank(expression)) {
			return null;
		}

		JSONObject varObj = null;
		// Matching runs on the runtime form of the expression, not on the stored design text.
		expression = NcEntityTypeUtil.getRuntimeExpression(expression);

		Matcher varDispMatcher = WfConsts.VAR_DISP_PATTERN.matcher(expression);
		while (varDispMatcher.find()) {
			String dispVar = varDispMatcher.group();
			if (varObj != null) {
				return null;
			}
			varObj = VariableHelper.findVariable(currentNodeId, dispVar, this.variables, this.ncMetaData, this.ctx);
		}

		Matcher varModelMatcher = WfConsts.varModelPattern.matcher(expression);
		while (varModelMatcher.find()) {
			String modelVar = varModelMatcher.group();
			if (varObj != null) {
				return null;
			}
			varObj = VariableHelper.findVariable(currentNodeId, modelVar, this.variables, this.ncMetaData, this.ctx);
		}

		Matcher varProcMatcher = WfConsts.varProcPattern.matcher(expression);
		while (varProcMatcher.find()) {
			String procVar = varProcMatcher.group();
			// 流程名称变量不参与查找
			if("${proc.procName}".equalsIgnoreCase(procVar)){
				continue;
			}

			if (varObj != null) {
				return null;
			}

			varObj = VariableHelper.findVariable(currentNodeId, procVar, this.variables, this.ncMetaData, this.ctx);
		}

		return varObj;
	}

	private boolean isMultiRefBill(JSONObject varObj) {
		// A missing option map or a missing isMulti key means single-valued.
		if (!varObj.containsKey("option")) {
			return false;
		}
		Map option = (Map) varObj.get("option");
		if (option == null) {
			return false;
		}
		return option.containsKey("isMulti") && (boolean) option.get("isMulti");
	}

	/**
	 * 判断单据引用FormRefBill类型是否是多值
	 *
	 * @param assignmentFieldInfo
	 * @return
	 */
	private boolean isMultiRefBill(AssignmentInfo assignmentFieldInfo) {
		// Non-bill targets always count as single-valued here.
		if (assignmentFieldInfo == null || !NcEntityTypeUtil.isRefBill(assignmentFieldInfo.getType())) {
			return false;
		}
		Map option = assignmentFieldInfo.getOption();
		if (option == null) {
			return false;
		}
		return option.containsKey("isMulti") && (boolean) option.get("isMulti");
	}

	/**
	 * 赋值表达式是否必填
	 *
	 * @param setting
	 * @param node
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> boolean isExpressionMustInput(S setting, T node) {
		// By default the value is required; an override returning false allows a blank expression.
		return true;
	}

	protected <S extends SettingItem> boolean isNeedCheckExpression(S setting, T node) {
		String expression = setting.getExpression();
		if (StringUtils.isBlank(expression)) {
			return false;
		}

		// 仅需要检查带微服务公式，带变量情景
		return expression.indexOf("@@") != -1 || WfConsts.varPattern.matcher(expression).matches();
	}

	/**
	 * 赋值对象的标题
	 *
	 * @param setting
	 * @param node
	 * @param <S>
	 * @return
	 */
	protected <S extends SettingItem> String getAssignmentTitle(S setting, T node) {
		return "赋值对象";
	}

	@Override
	protected boolean hasVar(T node) {
		// Every cell handled by this class publishes variables, and genVars adds the node-name
		// one.
		return true;
	}

	@Override
	protected void genVars(T node, JSONArray fieldVars) {
		addNodeNameVar(node, fieldVars);
	}
}
