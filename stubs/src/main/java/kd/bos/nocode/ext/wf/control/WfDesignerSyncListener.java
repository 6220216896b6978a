// Stand-in for the Kingdee Cosmic platform: receives the workflow designer's live validation requests.
package kd.bos.nocode.ext.wf.control;

import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;

public interface WfDesignerSyncListener {
    void sync(WfDesignerMetaSyncEvent e);
}
