// Stand-in for the Kingdee Cosmic platform: the show parameter of a no-code bill.
package kd.bos.nocode;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class NoCodeBillShowParameter extends FormShowParameter {
    private Object pkId;
    private String appId;
    private OperationStatus nocodeBillStatus;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getNocodeBillStatus() {
        return nocodeBillStatus;
    }

    public void setNocodeBillStatus(OperationStatus status) {
        this.nocodeBillStatus = status;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
