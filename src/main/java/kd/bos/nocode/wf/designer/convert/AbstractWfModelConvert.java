/*
 * Base for cell converters: keeps the designer context and workflow metadata given to the
 * constructor for subclasses, plus a helper that reads localized JSON text.
 */
package kd.bos.nocode.wf.designer.convert;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

public abstract class AbstractWfModelConvert<T extends NoCodeWfGraphCell> implements IWfModelConvert<T> {
	protected static final Log logger = LogFactory.getLog(AbstractWfModelConvert.class);
	
	protected NoCodeWfMetaData ncMetaData;
	protected WfDesignerCtx ctx;
	
	protected AbstractWfModelConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
		this.ctx = ctx;
		this.ncMetaData = ncMetaData;
	}
	
	/**
	 * Only non-blank text starting with a brace is parsed as a LocaleString; null, blank or plain
	 * text is returned unchanged.
	 */
	protected String getLocaleValue(String value) {
		if(StringUtils.isNotBlank(value) && value.startsWith("{")) {
			LocaleString locale = SerializationUtils.fromJsonString(value, LocaleString.class);
			return locale.getLocaleValue();
		}
		return value;
	}
}
