// Stand-in for the Kingdee Cosmic platform: actions on a workflow task (the name is the action code).
package kd.bos.nocode.constant;

public enum WfTaskActionEnum {
    handle, Reject
}
