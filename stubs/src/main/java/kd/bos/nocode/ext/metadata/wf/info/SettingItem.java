// Stand-in for the Kingdee Cosmic platform: one "assign expression to field" setting of a workflow node.
package kd.bos.nocode.ext.metadata.wf.info;

public class SettingItem {
    private String assignment;
    private String expression;
    private String calcId;

    public String getAssignment() { return assignment; }
    public void setAssignment(String assignment) { this.assignment = assignment; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    /** The setting's own id, keying its errors. */
    public String getCalcId() { return calcId; }
    public void setCalcId(String calcId) { this.calcId = calcId; }
}
