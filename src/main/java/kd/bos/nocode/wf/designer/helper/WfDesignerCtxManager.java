/*
 * Keeps a WfDesignerCtx in the page cache as a JSON string under one key, so callers pair use,
 * which reads or creates it, with endUse, which writes it back, to carry it across requests. When
 * nothing is cached yet, use builds a fresh context from the cached bizappid value.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

/**
 * 
 * 流程设计期间的信息管理
 *
 */
public class WfDesignerCtxManager {
	
	private static final String WF_DESIGNER_CTX = "WfDesignerCtx";
	
	private static final String BIZ_APPID = "bizappid";
	
	private WfDesignerCtxManager() {
		throw new IllegalStateException("WfDesignerCtxManager class");
	}
	
	public static WfDesignerCtx use(IPageCache pageCache) {
		String sCtx = pageCache.get(WF_DESIGNER_CTX);
		if(StringUtils.isBlank(sCtx)) {
			String bizappId = pageCache.get(BIZ_APPID);
			return new WfDesignerCtx(bizappId);
		}else {
			return JSON.parseObject(sCtx, WfDesignerCtx.class);
		}
	}
	
	public static void endUse(IPageCache pageCache, WfDesignerCtx ctx) {
		String sCtx = JSON.toJSONString(ctx);
        pageCache.put(WF_DESIGNER_CTX, sCtx);
	}
	
	/**
	 * On a successful save the context is reset before serialising, so the cached JSON holds the
	 * reset state.
	 */
	public static void endUse(IPageCache pageCache, WfDesignerCtx ctx, boolean saveSuccess) {
        if(saveSuccess) {
            ctx.resetWhenSaveSuccess();
        }
        endUse(pageCache, ctx);
    }

}
