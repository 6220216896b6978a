// Stand-in for the Kingdee Cosmic platform: participant fields read from the record of a workflow node.
package kd.bos.nocode.ext.metadata.wf.info;

public class BillIdAndFieldsInfo {
    private String billId;
    private String[] fields;

    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
    public String[] getFields() { return fields; }
    public void setFields(String[] fields) { this.fields = fields; }
}
