/*
 * Audit actions; toString gives the lowercase name, such as "approve".
 */
package kd.bos.nocode.wf.designer.pojo;

public enum WfAuditTypeEnum {
	
	// 同意
	APPROVE,
	// 终止
	TERMINATE,
	// 驳回
	REJECT;
	
	public String toString() {
		return this.name().toLowerCase();
	}

}
