package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;

/**
 * 元数据更新
 */
public interface IWfModelSync<T extends NoCodeWfGraphCell> {

    /**
     * 生成变量
     *  @param variables 变量清单
     * @param node      节点
     */
    void buildVariable(JSONObject variables, T node);

    /**
     * 生成校验信息
     *
     * @param errors 校验信息
     * @param node   节点
     */
    void buildError(JSONObject errors, T node);

}
