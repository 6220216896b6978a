// Stand-in for the Kingdee Cosmic platform: the status of a bill form.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
